/*
 * Each instance starts its own daemon thread when constructed. That thread loops: probe the URL,
 * store the resulting State, then sleep. The handler list is static, so every registered Handler
 * hears the changes of every instance. The list is copy-on-write so the poller can walk it while
 * other threads add or remove handlers. The state field is volatile so that isReachable sees the
 * poller's latest write from any thread.
 */
package com.ellerix.miscutilsandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Probes a URL every intervalMs milliseconds on a background thread and keeps the result as a
 * State. Each change of state is sent to every registered Handler as a Message with
 * what == MESSAGE_STATE_CHANGED (543) and obj == the new State.
 */
public class Reachability {

    private static final String TAG = "Reachability";

    public static final int MESSAGE_STATE_CHANGED = 543;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    public enum State {
        Unknown,
        Connected,
        NotConnected
    }

    private static final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    private final Context context;
    private final String url;
    private final int intervalMs;

    private volatile State state = State.Unknown;

    public Reachability(Context context, String url, int intervalMs) {
        // The application context is stored when available, so the never-ending poller does not
        // keep a shorter-lived context such as an Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.url = url;
        this.intervalMs = intervalMs;

        Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, TAG);
        // As a daemon, the poller does not keep the process's VM from exiting.
        poller.setDaemon(true);
        poller.start();
    }

    public static void addReachabilityHandler(Handler handler) {
        // Null handlers and repeats are ignored, so a handler gets one message per change.
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static void removeReachabilityHandler(Handler handler) {
        handlers.remove(handler);
    }

    public boolean isReachable() {
        return state == State.Connected;
    }

    private void poll() {
        // The loop ends only on interrupt, whether the interrupt is seen here or while sleeping.
        while (!Thread.currentThread().isInterrupted()) {
            setState(probe() ? State.Connected : State.NotConnected);

            try {
                // The sleep starts after the probe finishes, so one cycle is probe time plus
                // intervalMs. With intervalMs 30000 and a probe that times out on connect after
                // 5000 ms, a cycle takes about 35 seconds.
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void setState(State newState) {
        // Only changes are sent. The first probe always differs from Unknown, so handlers get one
        // message after it, e.g. Unknown to NotConnected.
        if (newState == state) return;

        Log.d(TAG, "Reachability of " + url + ": " + state + " -> " + newState);
        state = newState;

        for (Handler handler : handlers) {
            // Each handler gets its own Message, handled on that handler's looper thread.
            handler.obtainMessage(MESSAGE_STATE_CHANGED, newState).sendToTarget();
        }
    }

    /**
     * True when a network is up and the URL answers with a 2xx or 3xx status.
     */
    private boolean probe() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, the network check is skipped and the HTTP request alone
        // decides.
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return false;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply itself counts as reachable within the 200
            // to 399 range.
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Exception e) {
            // Any failure, such as a timeout, a bad URL or a non-HTTP connection, counts as not
            // connected.
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
