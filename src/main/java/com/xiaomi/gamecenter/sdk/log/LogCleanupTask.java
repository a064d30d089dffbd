/*
 * Sweeps every file under the manager's log directory on the manager's executor; setEnabled queues
 * it on each call. While logging is disabled each file is deleted. Otherwise each file that no
 * registered writer holds is queued on the same executor as a RuntimeLoggerUploader.
 */
package com.xiaomi.gamecenter.sdk.log;

import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;

import java.io.File;
import java.util.List;

public class LogCleanupTask implements Runnable {

    public static ChangeQuickRedirect changeQuickRedirect;

    final RuntimeLogManager manager;

    LogCleanupTask(RuntimeLogManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (PatchProxy.a(new Object[0], this, changeQuickRedirect, false, 784, new Class[0], Void.TYPE).a) {
            return;
        }
        // listLogFiles returns null when logDir is unset because init has not run, or is not a
        // directory; then nothing is swept.
        List<String> files = manager.listLogFiles(manager.logDir);
        if (files == null) {
            return;
        }
        for (String each : files) {
            if (!manager.enabled) {
                new File(each).delete();
            } else {
                // Files still held by an open writer are not uploaded yet
                boolean isWriting = false;
                for (RuntimeLogWriter eachWriter : manager.writers.values()) {
                    // TextUtils.equals matches exact strings only, so a writer's filename and the
                    // listed absolute path must be built the same way to count as held.
                    if (TextUtils.equals(eachWriter.getFilename(), each)) {
                        isWriting = true;
                        break;
                    }
                }
                if (!isWriting) {
                    manager.executor.execute(new RuntimeLoggerUploader(each, true));
                }
            }
        }
    }
}
