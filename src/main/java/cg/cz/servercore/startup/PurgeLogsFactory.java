/*
 * Creates a PurgeLogs action for ../logs, relative to the working directory. The directory is not
 * checked here, so a missing directory only shows up when the action runs, where purgeLogs catches
 * the error.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;
import cg.cz.servercore.IStartupActionFactory;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PurgeLogsFactory implements IStartupActionFactory {

    private final Log logger = LogFactory.getLog(PurgeLogsFactory.class);

    public PurgeLogsFactory() {
    }

    @Override
    public IStartupAction create() {
        logger.info("+create");
        IStartupAction result = null;
        try{
            Path jettyLogsDirPath = Paths.get("..").resolve("logs");
            logger.info(String.format("logs dir|%s", jettyLogsDirPath.toString()));
            result = new PurgeLogs(jettyLogsDirPath);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        logger.info(String.format("-create|%s", result));
        return  result;
    }
}
