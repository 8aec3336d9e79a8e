// Stand-in for the Gigya Android SDK (not served): the answer to a run-time permission request
// (the Mono wrapper GSAndroidPermissionListenerImplementor implements it).
package com.gigya.socialize.android.event;

public interface GSAndroidPermissionListener {
    void onAndroidPermissionsResult(String[] permissions, int[] grantResults);
}
