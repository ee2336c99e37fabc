/*
 * Creates a StartServiceImpl for the configured service name and keeps it, so the outcome of that
 * start can be read later. StartServiceNextImpl reads getExitValue and getExecutionTime to decide
 * whether to retry. Each create call replaces the kept instance, so the getters report the most
 * recently created one.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;
import cg.cz.servercore.IStartupActionFactory;

import java.time.LocalDateTime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartServiceFactory implements IStartupActionFactory {

    private final Log logger = LogFactory.getLog(StartServiceFactory.class);

    String serviceName;

    StartServiceImpl startOperation;


    public StartServiceFactory(String serviceName){
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public IStartupAction create() {
        logger.info("+create");
        IStartupAction result = null;
        try{
            this.startOperation = new StartServiceImpl(this.serviceName);
            result = startOperation;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        logger.info(String.format("-create|%s", result));
        return result;
    }

    /**
     * Returns null before create has run, and also while the kept start has not yet recorded an
     * exit value.
     */
    public Integer getExitValue(){
        Integer result;
        if(this.startOperation != null){
            result = startOperation.getExitValue();
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Null under the same conditions as getExitValue, because the time is only set once the
     * process has exited.
     */
    public LocalDateTime getExecutionTime(){
        LocalDateTime result;

        if(this.startOperation != null){
            result = startOperation.getExecutionTime();
        }
        else {
            result = null;
        }
        return result;
    }
}
