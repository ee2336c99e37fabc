/*
 * Sleeps the calling thread for a fixed number of seconds.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WaitImpl implements IStartupAction {

    private final Log logger = LogFactory.getLog(WaitImpl.class);

    private final int seconds;

    public WaitImpl(int seconds) {
        this.seconds = seconds;
    }

    @Override
    public void perform() throws InterruptedException {
        logger.info(String.format("+wait|%d", seconds));
        // The multiplication is done in int. Values above 2147483 seconds overflow, and a negative
        // result makes Thread.sleep throw IllegalArgumentException.
        Thread.sleep(this.seconds*1000);
        logger.info(String.format("-wait|%d", seconds));
    }
}
