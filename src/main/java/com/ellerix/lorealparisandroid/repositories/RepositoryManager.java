/*
 * Declares the contract a data repository exposes: fetching the country list, refreshing the
 * combined model for one country, and reverting a refresh. Results arrive as messages posted to
 * the caller's Handler.
 */
package com.ellerix.lorealparisandroid.repositories;

import android.os.Handler;

import com.ellerix.lorealparisandroid.datamodels.MonolithicModel;

public interface RepositoryManager {
    /**
     * The country-list codes and the refresh codes share the values 1 and 2, so a handler can tell
     * them apart only by which call it was passed to.
     */
    public static final int MESSAGE_GET_COUNTRIES_LIST_SUCCEEDED = 1;
    public static final int MESSAGE_GET_COUNTRIES_LIST_FAILED = 2;
    public static final int MESSAGE_REFRESH_SUCCEEDED = 1;
    public static final int MESSAGE_REFRESH_FAILED = 2;

    void getCountryList(Handler handler);

    MonolithicModel getMonolithicDataModel();

    String getMonolithicURL(String countryCode);

    void refresh(Handler handler, String countryCode);

    void undoRefresh(Object context, String countryCode);
}
