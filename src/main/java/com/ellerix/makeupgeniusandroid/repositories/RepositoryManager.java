package com.ellerix.makeupgeniusandroid.repositories;

import android.os.Handler;

import com.ellerix.makeupgeniusandroid.datamodels.MonolithicModel;

/**
 * The RepositoryManager class is responsible for downloading and parsing the raw data necessary to drive the app.
 * How it gets there is not the concern of other app components.  It would be conceivably possible to totally change out
 * the way these data models are saved, or accessed, with no impact on other app components.  This abstraction allows
 * for different implementations of data acquisition.
 */

public interface RepositoryManager {
    // Status descriptions
    int MESSAGE_REFRESH_SUCCEEDED = 1;
    /**
     * A refresh answers with exactly one of these two codes, and the calling code should not move
     * on until one arrives.
     */
    int MESSAGE_REFRESH_FAILED = 2;
    /**
     * The startup app action codes are 3 and 4 and overlap with no other code here.
     */
    int MESSAGE_GET_STARTUP_APP_ACTION_SUCCEEDED = 3;
    int MESSAGE_GET_STARTUP_APP_ACTION_FAILED = 4;
    /**
     * These reuse the values 1 and 2 of the refresh codes. Keep a separate handler per request,
     * because the what field alone cannot say which call answered.
     */
    int MESSAGE_GET_COUNTRIES_LIST_SUCCEEDED = 1;
    int MESSAGE_GET_COUNTRIES_LIST_FAILED = 2;


    /** Initiates the process of refreshing the data models.
     * This can be a slow process.  We don't know about implementation details here.  It could come from an asset file or
     * a web service.  If it's a web service, then it could be very slow.  It's important that the calling code not
     * move forward until the data model is reported to have been successfully refreshed.  We use the handler to report
     * back status to the calling code as data-acquisition is moved to a thread by the Repository Manager.
     *
     * @param handler a handler that will receive status messages.
     * @param countryCode
     */
    public void refresh(Handler handler, String countryCode);

    /** Undoes all changes to the data models back to the state they were in before refresh was last called.
     *
     * @param context RepositoryRevertContext pointer
     * @param countryCode
     */
    void undoRefresh(Object context, String countryCode);

    /** Get the monolithic model */
    MonolithicModel getMonolithicDataModel();

    /** Get the monolithic URL for the given country code for use by cache handling code */
    String getMonolithicURL(String countryCode);

    /** Gets the startup app action
     *
     * @param handler a handler that will receive status messages.
     */
    public void getStartupAppAction(Handler handler);

    /** Gets a list of possible countries for this brand.
     *
     * @param handler a handler that will receive status messages.
     */
    public void getCountryList(Handler handler);
}
