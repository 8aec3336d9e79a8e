package ly.count.android.api;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Queues session and event requests in CountlyStore.
 * Keeps record of the current session and has methods for beginning, updating and ending session.
 * Also starts and controls ConnectionProcessor instances.
 */
public class ConnectionQueue {
    
    //Application
    private String appKey_;
    private Context context_ ;
    private String serverURL_;
    
    public String countryCode;
    
    /**
     * CountlyStore holding the queued requests.
     */
    private CountlyStore store_;

    /**
     * Executor for tasks in background.
     */
    private ExecutorService executor_;
    
    /**
     * Future of the ConnectionProcessor
     */
    private Future<?> connectionProcessorFuture_;

    //Session
    private String uuid;
    
    String getAppKey() {
        return appKey_;
    }

    void setAppKey(String appKey) {
        appKey_ = appKey;
    }

    Context getContext() {
        return context_;
    }

    void setContext(Context context) {
        context_ = context;
    }

    String getServerURL() {
        return serverURL_;
    }

    void setServerURL(String serverURL) {
        serverURL_ = serverURL;
    }

    CountlyStore getCountlyStore() {
        return store_;
    }

    void setCountlyStore(CountlyStore countlyStore) {
        store_ = countlyStore;
    }

    /**
     * Checks internal state to have all fields necessary for recording session filled
     * @throws IllegalStateException in case of illegal state
     */
    void checkInternalState() {
        if (context_ == null) {
            throw new IllegalStateException("context has not been set");
        }
        if (appKey_ == null || appKey_.length() == 0) {
            throw new IllegalStateException("app key has not been set");
        }
        if (store_ == null) {
            throw new IllegalStateException("countly store has not been set");
        }
        if (serverURL_ == null || !Countly.isValidURL(serverURL_)) {
            throw new IllegalStateException("server URL is not valid");
        }
    }

    /**
     * Saves information that session began 
     */
    void beginSession() {
        checkInternalState();
        uuid = UUID.randomUUID().toString();
        String data = "app_key=" + this.appKey_
                        + "&device_id=" + DeviceInfo.getDeviceID()
                        + "&timestamp=" + Countly.currentTimestamp()
                        + "&sdk_version=" + "14.08"
                        + "&begin_session=1"
                        + "&is_app_launch=1"
                        + "&session_id=" + this.uuid
                        + "&country_code=" + (null != countryCode ? countryCode : "<none>")
                        + "&metrics=" + DeviceInfo.getMetrics(context_);
        store_.addConnection(data);
        tick();
    }

    /**
     * Saves information that session was updated
     * @param duration session duration passed since last session duration update
     */
    void updateSession(int duration) {
        checkInternalState();
        if (duration > 0) {
            String data = "app_key=" + this.appKey_
                            + "&device_id=" + DeviceInfo.getDeviceID()
                            + "&session_id=" + this.uuid
                            + "&country_code=" + (null != countryCode ? countryCode : "<none>")
                            + "&timestamp=" + Countly.currentTimestamp()
                            + "&session_duration=" + duration;
            store_.addConnection(data);
            tick();
        }
    }


    /**
     * Saves information that session ended
     * @param duration session duration passed since last session duration update
     */
    void endSession(int duration) {
        checkInternalState();
        String data = "app_key=" + this.appKey_
                        + "&device_id=" + DeviceInfo.getDeviceID()
                        + "&session_id=" + this.uuid
                        + "&country_code=" + (null != countryCode ? countryCode : "<none>")
                        + "&timestamp=" + Countly.currentTimestamp()
                        + "&end_session=1";
        if (duration > 0) {
            data+= "&session_duration=" + duration;
        }
        store_.addConnection(data);
        tick();
    }
    
    /**
     * Saves information about custom events
     * @param eventsJSON String JSON of events array that needs to be sent to the server
     */
    void recordEvents(final String eventsJSON) {
        checkInternalState();
        String data = "app_key=" + this.appKey_
                            + "&device_id=" + DeviceInfo.getDeviceID()
                            + "&session_id=" + this.uuid
                            + "&country_code=" + (null != countryCode ? countryCode : "<none>")
                            + "&timestamp=" + Countly.currentTimestamp()
                            + "&events="+eventsJSON;
        store_.addConnection(data);
        tick();
    }
    
    /**
     * Makes sure that there is an instance of the executor for tasks
     */
    void ensureExecutor() {
        if (null == executor_) {
            executor_ = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Initiates ConnectionProcessor which sends next available session or user data request to the server
     */
    void tick() {
        if (!store_.isEmptyConnections() && (null == connectionProcessorFuture_ || connectionProcessorFuture_.isDone())) {
            ensureExecutor();
            connectionProcessorFuture_ = executor_.submit(new ConnectionProcessor(serverURL_, store_));
        }
    }

    ExecutorService getExecutor() {
        return executor_;
    }
    
    void setExecutor(ExecutorService executor) {
        executor_ = executor;
    }


    Future<?> getConnectionProcessorFuture() {
        return connectionProcessorFuture_;
    }

    void setConnectionProcessorFuture(Future<?> connectionProcessorFuture) {
        connectionProcessorFuture_ = connectionProcessorFuture;
    }
}
