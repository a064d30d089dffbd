/*
 * Keeps runtime log files under logDir/action/userID, with one RuntimeLogWriter per action and
 * userID pair held in a concurrent map. startWriter creates a file with a random hashed name,
 * registers the writer and runs it on a cached thread pool. writeLog sends content to one writer
 * or to all of them, and stopWriter stops and unregisters one. init must run first so that logDir
 * is set. setEnabled sets a flag that gates starting and writing, and it queues a LogCleanupTask
 * over the directory.
 */
package com.xiaomi.gamecenter.sdk.log;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;
import com.xiaomi.gamecenter.sdk.utils.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RuntimeLogManager {

    public static ChangeQuickRedirect changeQuickRedirect;

    public static final String TAG = "RuntimeLogger";

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static final RuntimeLogManager INSTANCE = new RuntimeLogManager();
    public static RuntimeLogManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs writers, cleanup tasks and uploads; the cached pool grows on demand, so a long-running
     * writer does not block the other tasks.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Concurrent because LogCleanupTask iterates it on a pool thread while callers add and remove
     * writers.
     */
    Map<String, RuntimeLogWriter> writers = new ConcurrentHashMap<>();

    /**
     * Null until init runs; until then listLogFiles returns null and cleanup does nothing.
     */
    String logDir;

    /**
     * Starts true, so writers can be started before setEnabled is ever called.
     */
    boolean enabled = true;

    private RuntimeLogManager() {}

    public void init(Context context) {
        if (PatchProxy.a(new Object[]{context}, this, changeQuickRedirect, false, 772, new Class[]{Context.class}, Void.TYPE).a) {
            return;
        }
        // Example: a cache directory of /x/cache gives /x/cache/runtime.
        logDir = context.getExternalCacheDir() + File.separator + "runtime";
    }

    public void setEnabled(boolean enabled) {
        if (PatchProxy.a(new Object[]{new Byte(enabled ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 773, new Class[]{Boolean.TYPE}, Void.TYPE).a) {
            return;
        }
        this.enabled = enabled;
        // Cleanup runs on every call, even when the value is unchanged. Disabling deletes every
        // file, including ones open writers still use, and does not stop those writers.
        executor.execute(new LogCleanupTask(this));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void startWriter(String action, String userID, String content) {
        if (PatchProxy.a(new Object[]{action, userID, content}, this, changeQuickRedirect, false, 774, new Class[]{String.class, String.class, String.class}, Void.TYPE).a) {
            return;
        }
        // While disabled, no directory, file or writer is created.
        if (!enabled) {
            return;
        }
        // Building the path also creates the key's directory.
        String filename = newLogFilePath(action, userID);
        RuntimeLogWriter writer = new RuntimeLogWriter(filename, content);
        // Registered before it runs, so writeLog and the cleanup task see it from the start. A
        // writer still open under the same key is closed first.
        stopWriter(action, userID);
        writers.put(writerKey(action, userID), writer);
        executor.execute(writer);
    }

    public void writeLog(String action, String userID, String content) {
        if (PatchProxy.a(new Object[]{action, userID, content}, this, changeQuickRedirect, false, 775, new Class[]{String.class, String.class, String.class}, Void.TYPE).a) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(userID)) {
            // A key with no open writer drops the content without an error.
            RuntimeLogWriter writer = getWriter(action, userID);
            if (writer != null) {
                writer.write(content);
            }
        } else {
            // Without a full key the content goes to every open writer
            for (RuntimeLogWriter writer : writers.values()) {
                writer.write(content);
            }
        }
    }

    public void stopWriter(String action, String userID) {
        if (PatchProxy.a(new Object[]{action, userID}, this, changeQuickRedirect, false, 776, new Class[]{String.class, String.class}, Void.TYPE).a) {
            return;
        }
        RuntimeLogWriter writer = getWriter(action, userID);
        if (writer != null) {
            // The writer is stopped before it is unregistered; stopping a key that has no writer
            // does nothing.
            writer.stop();
            writers.remove(writerKey(action, userID));
        }
    }

    private RuntimeLogWriter getWriter(String action, String userID) {
        PatchProxyResult proxy = PatchProxy.a(new Object[]{action, userID}, this, changeQuickRedirect, false, 777, new Class[]{String.class, String.class}, RuntimeLogWriter.class);
        if (proxy.a) {
            return (RuntimeLogWriter) proxy.b;
        }
        return writers.get(writerKey(action, userID));
    }

    private String writerKey(String action, String userID) {
        PatchProxyResult proxy = PatchProxy.a(new Object[]{action, userID}, this, changeQuickRedirect, false, 778, new Class[]{String.class, String.class}, String.class);
        if (proxy.a) {
            return (String) proxy.b;
        }
        // Example: action "pay" and userID "42" give "pay/42" where the separator is "/".
        return action + File.separator + userID;
    }

    private String getOrCreateDir(String action, String userID) {
        PatchProxyResult proxy = PatchProxy.a(new Object[]{action, userID}, this, changeQuickRedirect, false, 779, new Class[]{String.class, String.class}, String.class);
        if (proxy.a) {
            return (String) proxy.b;
        }
        // Mirrors writerKey under logDir, so each key gets its own directory; mkdirs also creates
        // any missing parents.
        String dir = logDir + File.separator + action + File.separator + userID;
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    private String newLogFilePath(String action, String userID) {
        PatchProxyResult proxy = PatchProxy.a(new Object[]{action, userID}, this, changeQuickRedirect, false, 780, new Class[]{String.class, String.class}, String.class);
        if (proxy.a) {
            return (String) proxy.b;
        }
        String dir = getOrCreateDir(action, userID);
        // Example result: logDir/pay/42/ followed by the random name and ".log". Every call gives
        // a new file, even for the same key.
        return dir + File.separator + randomFileName() + ".log";
    }

    private static String randomFileName() {
        PatchProxyResult proxy = PatchProxy.a(new Object[0], null, changeQuickRedirect, true, 782, new Class[0], String.class);
        if (proxy.a) {
            return (String) proxy.b;
        }
        // The name is the MD5 hex digest of a fresh random UUID.
        String uuid = UUID.randomUUID().toString();
        return MD5.hex(uuid.getBytes());
    }

    // Collects the absolute paths of all files below dir, recursing into subdirectories
    List<String> listLogFiles(String dir) {
        PatchProxyResult proxy = PatchProxy.a(new Object[]{dir}, this, changeQuickRedirect, false, 781, new Class[]{String.class}, List.class);
        if (proxy.a) {
            return (List) proxy.b;
        }
        // A null or empty dir, or one that is not a directory, gives null, while an existing empty
        // directory gives an empty list.
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        File f = new File(dir);
        if (!f.isDirectory()) {
            return null;
        }
        // listFiles returns null when the directory cannot be read; that case is handled like an
        // empty directory.
        File[] files = f.listFiles();
        List<String> result = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recursion has no depth limit, and only files are collected; directories
                    // themselves never appear in the result.
                    List<String> dirResult = listLogFiles(file.getAbsolutePath());
                    if (dirResult != null && dirResult.size() > 0) {
                        result.addAll(dirResult);
                    }
                } else {
                    result.add(file.getAbsolutePath());
                }
            }
        }
        return result;
    }
}
