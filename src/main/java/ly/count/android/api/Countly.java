package ly.count.android.api;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The Countly client: brackets the app's sessions between the first onStart and the last onStop,
 * queues custom events and hands both to the ConnectionQueue, which sends them to the server's /i.
 */
public class Countly {
    static final String TAG = "Countly";

    /**
     * Queued events are sent once this many are waiting.
     */
    private static final int EVENT_QUEUE_SIZE_THRESHOLD = 10;

    /**
     * While an activity is started, the session duration and waiting events are sent this often.
     */
    private static final long TIMER_DELAY_IN_SECONDS = 60;

    private static class SingletonHolder {
        static final Countly instance = new Countly();
    }

    private final ConnectionQueue connectionQueue_;
    private final ScheduledExecutorService timerService_;
    private EventQueue eventQueue_;
    private long prevSessionDurationStartTime_;
    private int activityCount_;
    private boolean loggingEnabled_;

    public static Countly sharedInstance() {
        return SingletonHolder.instance;
    }

    Countly() {
        connectionQueue_ = new ConnectionQueue();
        timerService_ = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "countly-timer");
                thread.setDaemon(true);
                return thread;
            }
        });
        timerService_.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                onTimer();
            }
        }, TIMER_DELAY_IN_SECONDS, TIMER_DELAY_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Sets up the client. A second call with the same values does nothing; with other values it throws.
     * @throws IllegalArgumentException if the context, URL or app key is missing or invalid
     * @throws IllegalStateException if already set up with other values
     */
    public synchronized void init(final Context context, final String serverURL, final String appKey) {
        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }
        if (!isValidURL(serverURL)) {
            throw new IllegalArgumentException("valid serverURL is required");
        }
        if (appKey == null || appKey.length() == 0) {
            throw new IllegalArgumentException("valid appKey is required");
        }
        if (eventQueue_ != null && (!connectionQueue_.getServerURL().equals(serverURL) ||
                                    !connectionQueue_.getAppKey().equals(appKey))) {
            throw new IllegalStateException("Countly cannot be reinitialized with different values");
        }
        if (eventQueue_ == null) {
            DeviceInfo.init(context.getApplicationContext());
            final CountlyStore countlyStore = new CountlyStore(context.getApplicationContext());
            connectionQueue_.setServerURL(serverURL);
            connectionQueue_.setAppKey(appKey);
            connectionQueue_.setCountlyStore(countlyStore);
            connectionQueue_.setContext(context.getApplicationContext());
            eventQueue_ = new EventQueue(countlyStore);
        }
    }

    /**
     * The country code sent with every request.
     */
    public synchronized void setCountryCode(final String countryCode) {
        connectionQueue_.countryCode = countryCode;
    }

    /**
     * To be called from each activity's onStart; the first one begins a session.
     * @throws IllegalStateException if init has not been called
     */
    public synchronized void onStart() {
        if (eventQueue_ == null) {
            throw new IllegalStateException("init must be called before onStart");
        }
        ++activityCount_;
        if (activityCount_ == 1) {
            prevSessionDurationStartTime_ = System.nanoTime();
            connectionQueue_.beginSession();
        }
    }

    /**
     * To be called from each activity's onStop; the last one ends the session and sends the
     * waiting events.
     * @throws IllegalStateException if init has not been called or onStart was not called first
     */
    public synchronized void onStop() {
        if (eventQueue_ == null) {
            throw new IllegalStateException("init must be called before onStop");
        }
        if (activityCount_ == 0) {
            throw new IllegalStateException("must call onStart before onStop");
        }
        --activityCount_;
        if (activityCount_ == 0) {
            connectionQueue_.endSession(roundedSecondsSinceLastSessionDurationUpdate());
            prevSessionDurationStartTime_ = 0;
            if (eventQueue_.size() > 0) {
                connectionQueue_.recordEvents(eventQueue_.events());
            }
        }
    }

    /**
     * Queues a custom event; the queue is sent once it holds enough events.
     * @throws IllegalStateException if init has not been called
     * @throws IllegalArgumentException if the key is missing or the count not positive
     */
    public synchronized void recordEvent(final String key, final Map<String, Object> segmentation, final int count) {
        if (eventQueue_ == null) {
            throw new IllegalStateException("Countly.sharedInstance().init must be called before recordEvent");
        }
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Valid Countly event key is required");
        }
        if (count < 1) {
            throw new IllegalArgumentException("Countly event count should be greater than zero");
        }
        eventQueue_.recordEvent(key, segmentation, count, 0);
        sendEventsIfNeeded();
    }

    public synchronized void setLoggingEnabled(final boolean enableLogging) {
        loggingEnabled_ = enableLogging;
    }

    public synchronized boolean isLoggingEnabled() {
        return loggingEnabled_;
    }

    private void sendEventsIfNeeded() {
        if (eventQueue_.size() >= EVENT_QUEUE_SIZE_THRESHOLD) {
            connectionQueue_.recordEvents(eventQueue_.events());
        }
    }

    private synchronized void onTimer() {
        if (eventQueue_ != null && activityCount_ > 0) {
            try {
                connectionQueue_.updateSession(roundedSecondsSinceLastSessionDurationUpdate());
                if (eventQueue_.size() > 0) {
                    connectionQueue_.recordEvents(eventQueue_.events());
                }
            } catch (RuntimeException e) {
                if (loggingEnabled_) {
                    Log.w(TAG, "session update failed", e);
                }
            }
        }
    }

    /**
     * @return the whole seconds since the last duration update, which becomes the new starting point
     */
    private int roundedSecondsSinceLastSessionDurationUpdate() {
        final long currentTimestampInNanoseconds = System.nanoTime();
        final long unsentSessionLengthInNanoseconds = currentTimestampInNanoseconds - prevSessionDurationStartTime_;
        prevSessionDurationStartTime_ = currentTimestampInNanoseconds;
        return (int) Math.round(unsentSessionLengthInNanoseconds / 1000000000.0d);
    }

    /**
     * @return the current time in seconds since the epoch
     */
    static int currentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    static boolean isValidURL(final String urlStr) {
        boolean validURL = false;
        if (urlStr != null && urlStr.length() > 0) {
            try {
                new URL(urlStr);
                validURL = true;
            } catch (MalformedURLException e) {
                validURL = false;
            }
        }
        return validURL;
    }
}
