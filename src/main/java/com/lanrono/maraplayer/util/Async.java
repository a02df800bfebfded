/*
 * Runs blocking work on a shared pool of four threads and delivers the outcome on the main thread.
 * run() wraps a Task so that either its result goes to onSuccess or its exception goes to onError,
 * never both. bg() only submits a plain Runnable and delivers nothing back.
 */
package com.lanrono.maraplayer.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Ağ / IO işlerini arka planda çalıştırır, sonucu ana kanala iletir.
 */
public final class Async {

    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    private Async() {}

    public static void bg(Runnable r) {
        executor.execute(r);
    }

    public interface Task<T> { T run() throws IOException, JSONException, XmlPullParserException; }
    public interface Callback<T> { void on(T value); }

    public static <T> void run(final Activity owner, final Task<T> task,
                               final Callback<T> onSuccess, final Callback<Exception> onError) {
        executor.execute(new Runnable() {
            @Override public void run() {
                T result = null;
                Exception err = null;
                try { result = task.run(); }
                catch (Exception e) { err = e; }
                catch (OutOfMemoryError oom) { err = new Exception("Yetersiz bellek (liste cok buyuk)"); }
                final T r = result;
                final Exception e = err;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        // Callbacks are dropped when the owning activity is finishing or
                        // destroyed. A null owner always receives them, and either callback may be
                        // null.
                        if (owner != null && (owner.isFinishing() || owner.isDestroyed())) return;
                        if (e != null) {
                            if (onError != null) onError.on(e);
                        } else if (onSuccess != null) {
                            onSuccess.on(r);
                        }
                    }
                });
            }
        });
    }
}
