/*
 * Unit tests of the start-up actions: the composite factory, the deferred runner, the log and
 * directory purges, and the service start with its follow-up retry. The purge tests work in JUnit
 * temporary directories. The service test watches the log records of StartServiceImpl.
 */
package cg.cz.servercore.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.servercore.IStartupActionFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupActionsTest {

    @Test
    void compositeSkipsBrokenFactoriesAndGoesOnAfterAFailingAction() throws Exception {
        List<String> ran = new ArrayList<>();
        // The factories cover each way of failing: a null entry, a factory that returns null, one
        // that throws, and an action that throws. The composite must skip each of them and still
        // run the two good actions in order.
        IStartupActionFactory[] factories = {
                null,
                () -> null,
                () -> { throw new IllegalStateException("broken factory"); },
                () -> () -> ran.add("first"),
                () -> () -> { throw new IllegalStateException("broken action"); },
                () -> () -> ran.add("second"),
        };
        new CopositStartupActionFactory(factories).create().perform();
        assertEquals(List.of("first", "second"), ran);
    }

    @Test
    void deferredCreatesOnTheCallersThreadAndRunsOnItsOwn() throws Exception {
        // The two slots record thread names across threads. The latch lets the test wait up to ten
        // seconds for the deferred action to finish.
        String[] threads = new String[2];
        CountDownLatch done = new CountDownLatch(1);
        new DefferedCopositStartupAction(() -> {
            threads[0] = Thread.currentThread().getName();
            return () -> {
                threads[1] = Thread.currentThread().getName();
                done.countDown();
            };
        }).perform();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Thread.currentThread().getName(), threads[0]);
        assertEquals("startup-deffered-thread", threads[1]);
    }

    @Test
    void purgeLogsDeletesFilesDatedTenDaysAgoOrEarlier(@TempDir Path logs) throws Exception {
        LocalDate today = LocalDate.now();
        // Files dated 10 and 30 days back are deleted. The second uses underscores in its date, as
        // in yyyy_MM_dd. The file from 9 days back and the one with no date stay.
        Path old = Files.createFile(logs.resolve("server-" + today.minusDays(10) + ".log"));
        Path oldUnderscore = Files.createFile(logs.resolve(
                "access_" + today.minusDays(30).format(DateTimeFormatter.ofPattern("yyyy_MM_dd")) + ".log"));
        Path recent = Files.createFile(logs.resolve("server-" + today.minusDays(9) + ".log"));
        Path undated = Files.createFile(logs.resolve("server.log"));

        new PurgeLogs(logs).perform();

        assertFalse(Files.exists(old));
        assertFalse(Files.exists(oldUnderscore));
        assertTrue(Files.exists(recent));
        assertTrue(Files.exists(undated));
    }

    @Test
    void purgeDirectoryDeletesFoldersWithContentsPastOneThatFails(@TempDir Path jettyTemp) throws Exception {
        Path nested = Files.createDirectories(jettyTemp.resolve("jetty-0_0_0_0-8080/webapp"));
        Files.writeString(nested.resolve("index.html"), "x");
        Path empty = Files.createDirectory(jettyTemp.resolve("jetty-0_0_0_0-8443"));

        // The first path does not exist, so its walk fails and is only logged. The folder with
        // nested content and the empty folder are still deleted, which leaves the temp directory
        // empty.
        new PurgeDirectory(new Path[] {jettyTemp.resolve("gone"), jettyTemp.resolve("jetty-0_0_0_0-8080"), empty})
                .perform();

        try (Stream<Path> left = Files.list(jettyTemp)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void startServiceRecordsTheExitValueAndTheNextStartRetriesOnlyAFailure() throws Exception {
        List<String> starts = new ArrayList<>();
        // Collects each "+startService" message sent to the logger named after StartServiceImpl.
        // The finally block removes the handler so it does not outlive the test.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("+startService")) {
                    starts.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(StartServiceImpl.class.getName());
        logger.addHandler(handler);
        try {
            StartServiceFactory listed = new StartServiceFactory("cgm.servercore");
            listed.create().perform();
            assertEquals(0, listed.getExitValue());
            assertNotNull(listed.getExecutionTime());
            // The listed service exited with 0, so this follow-up does not start it again and only
            // one start is logged for it.
            new StartServiceNextFactory(listed, 0).create().perform();

            StartServiceFactory unlisted = new StartServiceFactory("no.such.service");
            unlisted.create().perform();
            assertNotEquals(0, unlisted.getExitValue());
            // The unlisted service exited with a non-zero value, so the follow-up starts it a
            // second time and the expected list holds its name twice.
            new StartServiceNextFactory(unlisted, 0).create().perform();

            assertEquals(List.of("+startService|cgm.servercore", "+startService|no.such.service",
                    "+startService|no.such.service"), starts);
        } finally {
            logger.removeHandler(handler);
        }
    }
}
