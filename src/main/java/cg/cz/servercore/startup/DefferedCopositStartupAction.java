/*
 * Builds an action on the calling thread through the given factory, then runs it on a new thread
 * named startup-deffered-thread, so perform returns without waiting for the work to finish. If the
 * factory throws, the exception reaches the caller and no thread starts. A null action also starts
 * no thread.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;
import cg.cz.servercore.IStartupActionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefferedCopositStartupAction implements IStartupAction {

    private final Log logger = LogFactory.getLog(DefferedCopositStartupAction.class);

    private final IStartupActionFactory startupActionFactory;
    private Thread deferredThread;

    public DefferedCopositStartupAction(IStartupActionFactory startupActionFactory) {
        this.startupActionFactory = startupActionFactory;
    }

    @Override
    public void perform() throws InterruptedException {

        logger.info("+perform");
        {
            logger.info("creating action...");
            IStartupAction startupAction =  startupActionFactory.create();

            if (startupAction != null) {

                logger.info("starting thread...");

                // An InterruptedException inside the thread is printed and ends that thread. Other
                // exceptions from the action are not caught here.
                deferredThread = new Thread(() -> {
                    try {
                        startupAction.perform();
                    }
                    catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }, "startup-deffered-thread");
                deferredThread.start();
            }
        }
        logger.info("-perform");
    }
}
