/*
 * Runs the whole logging path from start to end. It starts a local log server on a temporary
 * folder and points the uploader at it. It then opens two writers, writes lines and stops them.
 * Enabling logging uploads the finished files, and the example waits until they are gone and
 * prints what the server stored.
 */
package com.xiaomi.gamecenter.sdk.log;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import logserver.LogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a game app does, with Robolectric as its Android host */
@RunWith(RobolectricTestRunner.class)
public class RuntimeLogExample {

    @Test
    public void run() throws Exception {
        File stored = Files.createTempDirectory("log-server").toFile();
        // Port 0 lets the system choose a free port, which is read back in the next line.
        HttpServer server = LogServer.start(0, stored);
        System.setProperty(RuntimeLoggerUploader.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");

        RuntimeLogManager logger = RuntimeLogManager.getInstance();
        logger.init(RuntimeEnvironment.getApplication());
        logger.startWriter("pay", "alice", "alice opens the shop");
        logger.startWriter("pay", "bob", "bob opens the shop");
        logger.writeLog("pay", "alice", "alice buys a sword");
        logger.writeLog("pay", "bob", "bob buys a shield");
        // As lineWithoutFullKeyReachesEveryOpenWriter shows, a line without a full key reaches
        // every open writer, so both files get it.
        logger.writeLog("", "", "the shop closes");
        logger.stopWriter("pay", "alice");
        logger.stopWriter("pay", "bob");
        // Enabling uploads the finished files, as enablingUploadsFinishedFilesOnly shows.
        logger.setEnabled(true);

        // Each local file is deleted once the server has taken it
        for (int i = 0; i < 200 && !logger.listLogFiles(logger.logDir).isEmpty(); i++) {
            Thread.sleep(50);
        }
        server.stop(0);
        for (File file : stored.listFiles()) {
            System.out.println("The log server holds " + file.getName() + ":\n" + Files.readString(file.toPath()));
        }
    }
}
