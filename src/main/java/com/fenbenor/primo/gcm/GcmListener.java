package com.fenbenor.primo.gcm;

import android.content.Intent;

/**
 * Implemented by the host app to receive GCM events. The return value of onPrimoMessageReceived
 * decides whether the SDK shows its own notification.
 */
public interface GcmListener {
	void onGcmRegistrationIdReceived(String registrationId);
	void onMessageReceived(Intent intent);
	void onDeleteMessageReceived(Intent intent);
	void onSendErrorMessageReceived(Intent intent);

	/**
	 * Returns true if the message has been handled by the GcmListener, and false is the SDK should display a
	 * notification in case of a PrimoMessage.
	 * @param intent - The intent which has been received.
	 * @param message - The PrimoMessage.
	 * @param pri - The pri of the PrimoMessage.
	 * @param lid - The lid of the PrimoMessage.
	 * @return Returns true if the message has been handled by the GcmListener, and false is the SDK should display a
	 * notification in case of a PrimoMessage.
	 */
	boolean onPrimoMessageReceived(Intent intent, String message, String pri, String lid);
}
