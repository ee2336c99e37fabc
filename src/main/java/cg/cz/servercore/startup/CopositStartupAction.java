/*
 * Runs a fixed array of startup actions one after another on the calling thread, in array order.
 * When one action throws, the error is logged and the next action still runs. An
 * InterruptedException instead stops the sequence and reaches the caller. A null array does
 * nothing, and a null element fails with a NullPointerException that is logged like any other
 * error.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopositStartupAction implements IStartupAction {

    private final Log logger = LogFactory.getLog(CopositStartupAction.class);

    private final IStartupAction[] startupActions;

    public CopositStartupAction(IStartupAction[] startupActions) {
        this.startupActions = startupActions;
    }

    @Override
    public void perform() throws InterruptedException {
        logger.info("+perform");

        {
            if (startupActions != null) {
                for (int i = 0; i < startupActions.length; i++) {
                    try {
                        logger.info(String.format("performing startup action %d/%d", i + 1, startupActions.length));
                        startupActions[i].perform();
                    }
                    catch (InterruptedException e){
                        throw e;
                    }
                    catch (Throwable ex){
                        logger.error(String.format("error during CopositStartupAction.perform|%s", ex.toString()));
                        ex.printStackTrace();
                    }
                }
            }
        }
        logger.info("-perform");
    }
}
