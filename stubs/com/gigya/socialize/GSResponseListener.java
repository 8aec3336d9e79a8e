// Stand-in for the Gigya Android SDK (not served): the listener an API request answers.
package com.gigya.socialize;

public interface GSResponseListener {
    void onGSResponse(String method, GSResponse response, Object context);
}
