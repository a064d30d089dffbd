/*
 * Tests RuntimeLogManager under Robolectric: one file per action and user, lines sent to every
 * writer, deleting on disable, uploading on enable, keeping files after a failed upload, and hot
 * patches. All tests share the one singleton, the upload URL system property and the static
 * changeQuickRedirect, so each test closes its writers and resets what it changes. Writers and
 * uploads run on other threads, so the tests poll with waitFor for files to appear or vanish.
 */
package com.xiaomi.gamecenter.sdk.log;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import logserver.LogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RuntimeLogManagerTest {

    /**
     * Set by startServer; only the upload tests use it.
     */
    private File serverFolder;

    /**
     * The same instance in every test, so its writers and enabled flag carry over between tests.
     */
    private final RuntimeLogManager manager = RuntimeLogManager.getInstance();

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The singleton outlives the test: logging is left on, without a cleanup run
        manager.enabled = true;
    }

    @Test
    public void sessionWritesItsOwnFileInCallOrder() throws Exception {
        manager.startWriter("pay", "42", "first");
        manager.writeLog("pay", "42", "second");
        // There is no writer for 43, and the key is full, so this line reaches no file, not even
        // 42's.
        manager.writeLog("pay", "43", "no writer");
        manager.writeLog("pay", "42", "third");
        // The file is read right after this without waiting, which relies on stopWriter returning
        // only once the file is closed.
        manager.stopWriter("pay", "42");
        File file = onlyFile("pay", "42");
        // 32 lower-case hex digits, the form MD5.hex gives, followed by .log.
        assertTrue(file.getName(), file.getName().matches("[0-9a-f]{32}\\.log"));
        assertEquals("first\nsecond\nthird\n", read(file));
    }

    @Test
    public void lineWithoutFullKeyReachesEveryOpenWriter() throws Exception {
        manager.startWriter("pay", "1", "one");
        manager.startWriter("login", "2", "two");
        // The user is empty, and the line still reaches the login writer, so the action alone
        // filters nothing.
        manager.writeLog("pay", "", "all");
        manager.stopWriter("pay", "1");
        manager.stopWriter("login", "2");
        assertEquals("one\nall\n", read(onlyFile("pay", "1")));
        assertEquals("two\nall\n", read(onlyFile("login", "2")));
    }

    @Test
    public void disablingDeletesEveryLogFileAndStopsLogging() throws Exception {
        manager.startWriter("pay", "42", "finished");
        manager.stopWriter("pay", "42");
        manager.startWriter("pay", "43", "open");
        // The writer's thread creates the file, so the test waits until the open file exists
        // before disabling.
        waitFor(() -> userDir("pay", "43").list().length == 1);

        manager.setEnabled(false);
        assertFalse(manager.isEnabled());
        // Deleting happens on another thread; this waits until both the finished and the open file
        // are gone.
        waitFor(() -> manager.listLogFiles(manager.logDir).isEmpty());
        // While disabled, neither starting a new writer nor stopping the one that was open leaves
        // a writer or a file.
        manager.startWriter("pay", "44", "off");
        manager.stopWriter("pay", "43");
        assertTrue(manager.writers.isEmpty());
        assertTrue(manager.listLogFiles(manager.logDir).isEmpty());
    }

    @Test
    public void enablingUploadsFinishedFilesOnly() throws Exception {
        HttpServer server = startServer();
        manager.startWriter("pay", "42", "finished");
        manager.stopWriter("pay", "42");
        File finished = onlyFile("pay", "42");
        // Left open, to check below that enabling uploads only finished files.
        manager.startWriter("pay", "43", "open");
        waitFor(() -> userDir("pay", "43").list().length == 1);

        manager.setEnabled(true);
        // Deleting after the upload shows that the server answered 2xx, so the server can be
        // stopped.
        waitFor(() -> !finished.exists());
        server.stop(0);
        assertArrayEquals(new String[]{finished.getName()}, serverFolder.list());
        assertEquals("finished\n", read(new File(serverFolder, finished.getName())));
        assertTrue(onlyFile("pay", "43").exists());
        // Closed here so the open writer does not carry into other tests through the singleton.
        manager.stopWriter("pay", "43");
    }

    @Test
    public void failedUploadKeepsTheFile() throws Exception {
        // The property now names a port with nothing listening, so the upload fails.
        startServer().stop(0);
        manager.startWriter("pay", "42", "kept");
        manager.stopWriter("pay", "42");

        manager.setEnabled(true);
        // The upload runs on another thread; the first log under TAG shows that its attempt has
        // ended.
        waitFor(() -> !ShadowLog.getLogsForTag(RuntimeLogManager.TAG).isEmpty());
        assertEquals("kept\n", read(onlyFile("pay", "42")));
    }

    @Test
    public void hotPatchTakesOnlyTheCallsItHandles() {
        List<String> patched = List.of("patched");
        RuntimeLogManager.changeQuickRedirect = new ChangeQuickRedirect() {
            public boolean a(int methodNumber, Object current, Object[] params) {
                // Only 781, which listLogFiles uses, is taken; every other method runs as written.
                return methodNumber == 781;
            }

            public Object b(int methodNumber, Object current, Object[] params) {
                return patched;
            }
        };
        try {
            assertEquals(patched, manager.listLogFiles(manager.logDir));
            manager.startWriter("pay", "42", "as written");
            manager.stopWriter("pay", "42");
            assertTrue(onlyFile("pay", "42").exists());
        } finally {
            // The field is static, so it is reset even when an assertion fails.
            RuntimeLogManager.changeQuickRedirect = null;
        }
    }

    private HttpServer startServer() throws Exception {
        serverFolder = Files.createTempDirectory("server").toFile();
        HttpServer server = LogServer.start(0, serverFolder);
        // The property is global to the JVM, and each server started here replaces it.
        System.setProperty(RuntimeLoggerUploader.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    private File userDir(String action, String userID) {
        // Each session's files go in logDir/action/userID.
        return new File(manager.logDir, action + File.separator + userID);
    }

    private File onlyFile(String action, String userID) {
        File[] files = userDir(action, userID).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Checks every 20 ms and fails with "timed out" after 10 s.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
    }
}
