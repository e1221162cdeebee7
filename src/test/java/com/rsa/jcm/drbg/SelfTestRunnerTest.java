/*
 * Tests the module's startup self-test runner through ArrayOps2. When the FIPS property is set,
 * startSelfTest reads an expected module digest from a file, runs the suite's tests and reports
 * each one to a listener, and checkHealth throws until a run has passed. Each test writes that
 * file itself: either the digest moduleDigest computes over the class folder, or an all-zero value
 * that cannot match. Before each test, setUp installs a SecureRandom entropy source; after it,
 * clearSettings removes the property and calls EntropyManager.reset.
 */
package com.rsa.jcm.drbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SelfTestEvent;
import com.rsa.crypto.SelfTestEventListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelfTestRunnerTest {

    /**
     * JUnit creates the folder before each test and deletes it and its files afterwards, so each
     * test's digest file is new.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Records each event as "started Name", "passed Name", "failed Name" or "finished STATE".
     */
    static class Recorder implements SelfTestEventListener {
        /**
         * The callbacks add to this list while holding the Recorder's monitor; the tests read the
         * list directly, but only after the run has returned or the executor has terminated.
         */
        final List<String> events = new ArrayList<>();

        public synchronized void started(SelfTestEvent e) {
            events.add("started " + e.getTestName());
        }

        public synchronized void passed(SelfTestEvent e) {
            events.add("passed " + e.getTestName());
        }

        public synchronized void failed(SelfTestEvent e) {
            events.add("failed " + e.getTestName());
        }

        public synchronized void finished(SelfTestEvent e) {
            events.add("finished " + e.getTestName());
        }

        /**
         * Counts the events whose text starts with the prefix; the tests pass the word with its
         * trailing space, as in "failed ".
         */
        synchronized long count(String prefix) {
            return events.stream().filter(s -> s.startsWith(prefix)).count();
        }
    }

    @Before
    public void setUp() {
        // The method reference to generateSeed on one SecureRandom instance becomes the entropy
        // source for the whole test.
        EntropyManager.setEntropySource(new java.security.SecureRandom()::generateSeed);
    }

    @After
    public void clearSettings() {
        System.clearProperty(FipsMode.PROPERTY);
        EntropyManager.reset();
    }

    /**
     * The SHA-256 of the module's class folder as the README makes it, computed by the JDK.
     */
    static String moduleDigest() throws Exception {
        // The root is the location of the code source that holds SelfTestRequest; the walk below
        // hashes every regular file under it.
        Path root = Paths.get(SelfTestRequest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        try (Stream<Path> walk = Files.walk(root)) {
            // Names are relative, use '/' as the separator and are sorted, so the order is the
            // same on every platform; only file contents go into the digest, not the names.
            for (String name : walk.filter(Files::isRegularFile)
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList())) {
                sha256.update(Files.readAllBytes(root.resolve(name)));
            }
        }
        return ByteConverter.toHex(sha256.digest());
    }

    @Test
    public void fipsSelfTestTellsTheListenerAndEndsReady() throws Exception {
        System.setProperty(FipsMode.PROPERTY, "true");
        File integrity = folder.newFile();
        // The trailing newline shows that a line end after the hex digest is accepted.
        Files.write(integrity.toPath(), (moduleDigest() + "\n").getBytes("US-ASCII"));
        Recorder listener = new Recorder();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The run is handed to the executor, so shutdown plus awaitTermination is what waits
            // for it to finish before the events are checked.
            ArrayOps2.startSelfTest(integrity, listener, executor, new SelfTestConfig());
        } finally {
            executor.shutdown();
            assertTrue(executor.awaitTermination(60, TimeUnit.SECONDS));
        }
        List<String> expected = new ArrayList<>();
        // The expected order comes from the suite itself for the same request: "started" then
        // "passed" for each test, then one "finished PASSED".
        for (SelfTest test : new SelfTestSuite().getTests(new SelfTestRequest(integrity), true)) {
            expected.add("started " + test.getName());
            expected.add("passed " + test.getName());
        }
        expected.add("finished PASSED");
        assertEquals(expected, listener.events);
        // With a request that names a file the suite holds 18 tests, one more than the 17 that
        // SelfTestSuiteTest lists for a null request; 18 * 2 + 1 gives 37 events.
        assertEquals(18 * 2 + 1, expected.size());
        assertTrue(ArrayOps2.isReady());
        ArrayOps2.checkHealth();
    }

    @Test
    public void failingIntegrityLeavesFailedUntilARerunPasses() throws Exception {
        System.setProperty(FipsMode.PROPERTY, "true");
        File integrity = folder.newFile();
        // 64 hex zeros, that is 32 zero bytes, in place of the module's SHA-256.
        Files.write(integrity.toPath(), "00".repeat(32).getBytes("US-ASCII"));
        Recorder listener = new Recorder();
        // There is no executor here, and the assertions right after the call show the run has
        // finished by the time it returns.
        ArrayOps2.startSelfTest(integrity, listener, null, null);
        assertEquals(1, listener.count("failed "));
        assertTrue(listener.events.contains("failed Integrity"));
        assertTrue(listener.events.contains("finished FAILED"));
        try {
            ArrayOps2.checkHealth();
            fail("a failed module is healthy");
        } catch (CryptoException expected) {
        }

        // Upper-case hex with no newline still matches; rerunSelfTest reads the file again and
        // reports to the same listener, so its events are appended after the failed run's.
        Files.write(integrity.toPath(), moduleDigest().toUpperCase().getBytes("US-ASCII"));
        ArrayOps2.rerunSelfTest();
        assertTrue(listener.events.contains("passed Integrity"));
        assertEquals("finished PASSED", listener.events.get(listener.events.size() - 1));
        ArrayOps2.checkHealth();
    }

    @Test
    public void aRefusedStartLeavesTheWaitingRunAsItWas() throws Exception {
        System.setProperty(FipsMode.PROPERTY, "true");
        File integrity = folder.newFile();
        Files.write(integrity.toPath(), moduleDigest().getBytes("US-ASCII"));
        File wrong = folder.newFile();
        Files.write(wrong.toPath(), "00".repeat(32).getBytes("US-ASCII"));
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // The blocking task holds the single executor thread, so the first run stays queued and
        // has not started when the second start comes.
        CountDownLatch hold = new CountDownLatch(1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            ArrayOps2.startSelfTest(integrity, first, executor, null);
            try {
                // The refused start must not replace the queued run's file or listener: the first
                // run later passes against the correct digest, and the second listener stays
                // empty.
                ArrayOps2.startSelfTest(wrong, second, executor, null);
                fail("a second start while the first waits was taken");
            } catch (SecurityException expected) {
            }
        } finally {
            // The latch is released in finally so the executor can terminate even when an
            // assertion above fails.
            hold.countDown();
            executor.shutdown();
            assertTrue(executor.awaitTermination(60, TimeUnit.SECONDS));
        }
        assertTrue(first.events.contains("passed Integrity"));
        assertEquals("finished PASSED", first.events.get(first.events.size() - 1));
        assertTrue(second.events.isEmpty());
    }

    @Test
    public void outsideFipsModeNothingRunsAndHealthPasses() {
        Recorder listener = new Recorder();
        // Without the property a null file is accepted, nothing is reported, the module is not
        // ready, and checkHealth still does not throw.
        ArrayOps2.startSelfTest(null, listener, null, null);
        assertTrue(listener.events.isEmpty());
        assertFalse(ArrayOps2.isReady());
        ArrayOps2.checkHealth();
    }
}
