/*
 * Writes lines to one file on a thread of its own, so callers never wait on disk. Any thread calls
 * write, which puts the line on a queue. run, started on another thread, takes lines in order,
 * writes each with a newline and flushes it. stop marks the writer stopped, queues END behind the
 * lines already waiting, and then blocks on the closed latch, which only run's finally releases,
 * so run must have been started for stop to return. Each public method first asks PatchProxy
 * whether a hot patch takes the call.
 */
package com.xiaomi.gamecenter.sdk.log;

import android.util.Log;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class RuntimeLogWriter implements Runnable {

    /**
     * Null unless a patch is installed; PatchProxy reads it at the start of each method here,
     * numbered 785 to 788.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    // Put by stop() behind all that came before it, and told apart by identity
    private static final String END = new String();

    final String filename;

    // Holds what comes before run() starts too
    final BlockingQueue<String> contents = new LinkedBlockingQueue<>();

    /**
     * Counted down once, in run's finally, after the writer is closed; stop waits on it.
     */
    final CountDownLatch closed = new CountDownLatch(1);

    /**
     * Volatile because stop and a failing run set it on their threads while write reads it on
     * others.
     */
    volatile boolean stopped;

    /**
     * The first line is queued before run can start, so it is always the first line in the file.
     */
    RuntimeLogWriter(String filename, String content) {
        this.filename = filename;
        contents.add(content);
    }

    public String getFilename() {
        PatchProxyResult proxy = PatchProxy.a(new Object[0], this, changeQuickRedirect, false, 785, new Class[0], String.class);
        if (proxy.a) {
            return (String) proxy.b;
        }
        return filename;
    }

    public void write(String content) {
        if (PatchProxy.a(new Object[]{content}, this, changeQuickRedirect, false, 786, new Class[]{String.class}, Void.TYPE).a) {
            return;
        }
        // Once stopped, lines are dropped, not queued where nothing would take them.
        if (!stopped) {
            contents.add(content);
        }
    }

    public void stop() {
        if (PatchProxy.a(new Object[0], this, changeQuickRedirect, false, 787, new Class[0], Void.TYPE).a) {
            return;
        }
        // Set before END is queued so that write stops adding lines from this point.
        stopped = true;
        contents.add(END);
        // Waits until the file is whole, so that it is never uploaded half written
        try {
            closed.await();
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller; stop then returns without waiting for the file.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        if (PatchProxy.a(new Object[0], this, changeQuickRedirect, false, 788, new Class[0], Void.TYPE).a) {
            return;
        }
        // FileWriter truncates an existing file, and try-with-resources closes it before finally
        // releases the latch.
        try (Writer out = new FileWriter(filename)) {
            // take blocks until a line arrives; the loop ends only on the END object itself.
            for (String content = contents.take(); content != END; content = contents.take()) {
                out.write(content + "\n");
                // Flushing each line keeps the file current while the writer is still open.
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // On failure the lines still queued are never written, and the file keeps only what
            // came before.
            Log.e(RuntimeLogManager.TAG, "Writing " + filename + " failed", e);
        } finally {
            stopped = true;
            closed.countDown();
        }
    }
}
