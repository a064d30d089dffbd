/*
 * Sends one log file to the server named by a system property as the body of an HTTP POST, with
 * the file's name in a File-Name header. It runs as a Runnable, and the file is deleted only when
 * the server answers with a 2xx code and deleteAfterUpload is set. Any IOException, from a missing
 * or bad URL to a refused connection or another code, is logged as a warning.
 */
package com.xiaomi.gamecenter.sdk.log;

import android.util.Log;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RuntimeLoggerUploader implements Runnable {

    public static ChangeQuickRedirect changeQuickRedirect;

    // The log server's address is a setting
    public static final String URL_PROPERTY = "runtime.log.url";

    final String path;

    final boolean deleteAfterUpload;

    RuntimeLoggerUploader(String path, boolean deleteAfterUpload) {
        this.path = path;
        this.deleteAfterUpload = deleteAfterUpload;
    }

    @Override
    public void run() {
        if (PatchProxy.a(new Object[0], this, changeQuickRedirect, false, 789, new Class[0], Void.TYPE).a) {
            return;
        }
        File file = new File(path);
        // Read on each run, so a value set after construction is still used.
        String url = System.getProperty(URL_PROPERTY);
        // With no setting, new URL fails. On any failure the file stays.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("File-Name", file.getName());
            // Both streams are closed before the response code is read, which finishes the request
            // body.
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                // Copies at most 8192 bytes at a time; read returns -1 at the end of the file,
                // which ends the loop.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            // Integer division keeps the first digit: 204 gives 2 and passes, 404 gives 4 and
            // throws, and the file stays.
            if (code / 100 != 2) {
                throw new IOException("The log server answered " + code);
            }
            if (deleteAfterUpload) {
                file.delete();
            }
        } catch (IOException e) {
            Log.w(RuntimeLogManager.TAG, "Uploading " + path + " to " + url + " failed", e);
        }
    }
}
