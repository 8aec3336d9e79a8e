// Stand-in for the Gigya Android SDK (not served): events of the SDK's plugin screens (the Mono
// wrapper GSUIListenerImplementor implements it).
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSResponse;

public interface GSUIListener {
    void onLoad(Object context);

    void onError(GSResponse response, Object context);

    void onClose(boolean canceled, Object context);
}
