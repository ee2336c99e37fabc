/*
 * Retries a service start once if the earlier start did not end with exit code 0. A null exit
 * value, meaning the start never ran or failed before finishing, also counts as a failure. Before
 * retrying, it sleeps until retrySeconds have passed since the earlier start finished, then runs a
 * fresh StartServiceImpl. It must run after the earlier start's action, or the exit value is still
 * null and a retry always happens.
 */
package cg.cz.servercore.startup;

import cg.cz.servercore.IStartupAction;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartServiceNextImpl implements IStartupAction {

    private final Log logger = LogFactory.getLog(StartServiceNextImpl.class);

    private final StartServiceFactory previous;
    private final long retrySeconds;


    public StartServiceNextImpl(StartServiceFactory previous, long retrySeconds){
        this.previous = previous;
        this.retrySeconds = retrySeconds;
    }


    /**
     * Returns the whole seconds left until executionTime plus retrySeconds, or 0 once that moment
     * has passed. For example, a start that finished 20 seconds ago with retrySeconds 60 gives 40.
     */
    static long extractWaitTime(LocalDateTime executionTime, long retrySeconds){
        LocalDateTime timeForRetryPlan = executionTime.plusSeconds(retrySeconds);
        LocalDateTime now = LocalDateTime.now();

        long seconds;
        if(now.compareTo(timeForRetryPlan) < 0) {
            // SECONDS.between truncates, so 39.7 seconds remaining gives 39.
            seconds = ChronoUnit.SECONDS.between(now, timeForRetryPlan);
        }
        else{
            seconds = 0;
        }

        return seconds;
    }

    @Override
    public void perform() throws InterruptedException {
        logger.info("+perform");

        String serviceName = extractServiceName(this.previous);
        logger.info(String.format("serviceName:%s", serviceName));

        boolean isFailedStartup = isFailedLastStartup(this.previous);

        if(isFailedStartup)
        {
            LocalDateTime executionTime = previous.getExecutionTime();
            // no recorded execution time means the previous start never completed, so there is nothing to wait for
            long seconds = executionTime != null ? extractWaitTime(executionTime, retrySeconds) : 0;

            if(seconds > 0) {
                logger.info(String.format("+wait|%d", seconds));
                // Converts seconds to milliseconds. An interrupt during the sleep ends perform
                // before the retry.
                Thread.sleep(seconds * 1000);
                logger.info(String.format("-wait|%d", seconds));
            }

            // A new instance is used, so the retry's outcome is not recorded in previous and no
            // further retry follows.
            StartServiceImpl service = new StartServiceImpl(this.previous.getServiceName());
            service.perform();

        }
        else{
            logger.info("service start retry not needed");
        }

        logger.info("-perform");

    }

    private boolean isFailedLastStartup(StartServiceFactory previous) {
        // Comparing with Integer.valueOf(0).equals treats a null exit value as a failure without
        // an unboxing NullPointerException.
        return (this.previous == null) || !Integer.valueOf(0).equals(this.previous.getExitValue());
    }

    private String extractServiceName(StartServiceFactory previous) {
        String result;

        if(previous != null){
            result = previous.getServiceName();
        }
        else {
            result = null;
        }

        return result;
    }
}
