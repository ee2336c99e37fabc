/*
 * Starts a Windows service by running powershell with Start-Service. It logs the process's
 * standard output and then its standard error, and records the exit code and the time the process
 * finished. perform wraps startService and swallows IOException, so on such a failure exitValue
 * stays null.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDateTime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartServiceImpl implements IStartupAction {
    private final Log logger = LogFactory.getLog(StartServiceImpl.class);

    private final String SERVERCORE_SERVICE_NAME = "cgm.servercore";

    private final String serviceName;

    private Integer exitValue;
    private LocalDateTime executionTime;

    public StartServiceImpl(String serviceName){
        this.exitValue = null;
        this.executionTime = null;
        this.serviceName = serviceName;
    }

    public void startService(String serviceName) throws IOException, InterruptedException {
        logger.info(String.format("+startService|%s", serviceName));

        // The service name is placed into the command as is. Runtime.exec(String) then splits the
        // whole command at whitespace.
        String command = String.format("powershell -command \"Start-Service %s\"", serviceName);

        Process powerShellProcess = Runtime.getRuntime().exec(command);

        logger.info(String.format("powershell isAlive %s", powerShellProcess.isAlive()));

        // Getting the results
        powerShellProcess.getOutputStream().close();

        String line = null;
        logger.info("Standard Output:");
        // Standard output is read to its end before standard error is read.
        BufferedReader stdout = new BufferedReader(new InputStreamReader(
                powerShellProcess.getInputStream()));

        try{
            while ((line = stdout.readLine()) != null) {
                logger.info(line);
            }
        }
        finally {
            stdout.close();
        }



        logger.info("Standard Error:");
        BufferedReader stderr = new BufferedReader(new InputStreamReader(
                powerShellProcess.getErrorStream()));
        try{
            while ((line = stderr.readLine()) != null) {
                logger.info(line);
            }
        }
        finally {
            stderr.close();
        }

        // Closed output streams do not yet mean that the process has ended, so wait for it.
        this.exitValue = powerShellProcess.waitFor();
        // Set only after waitFor returns, so a start that failed before this point leaves both
        // fields null.
        this.executionTime = LocalDateTime.now();

        logger.info(String.format("-startService|%d", this.exitValue));

    }

    public Integer getExitValue() {
        return exitValue;
    }

    public LocalDateTime getExecutionTime() {
        return executionTime;
    }

    /**
     * IOException is printed and swallowed, which leaves exitValue null. InterruptedException
     * reaches the caller.
     */
    @Override
    public void perform() throws InterruptedException {
        try {
            this.startService(this.serviceName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
