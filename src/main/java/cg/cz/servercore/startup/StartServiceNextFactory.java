/*
 * Creates a StartServiceNextImpl tied to an earlier StartServiceFactory. The factory object itself
 * is passed on, so the action reads that start's outcome when it runs, not when it is created.
 * previous must not be null, because the constructor calls getServiceName on it.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;
import cg.cz.servercore.IStartupActionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartServiceNextFactory implements IStartupActionFactory {

    private final Log logger = LogFactory.getLog(StartServiceNextFactory.class);

    String serviceName;

    StartServiceFactory previous;
    long retrySeconds;

    public StartServiceNextFactory(StartServiceFactory previous, long retrySeconds){
        this.serviceName = previous.getServiceName();
        this.previous = previous;
        this.retrySeconds = retrySeconds;
    }

    @Override
    public IStartupAction create() {
        logger.info("+create");
        IStartupAction result = null;
        try{
            result = new StartServiceNextImpl(this.previous, this.retrySeconds);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        logger.info(String.format("-create|%s", result));
        return result;
    }
}
