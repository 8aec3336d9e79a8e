/*
 * Follows one push notification from registration to tap. With the device prepared and Play
 * services installed as packages, the test waits for the app's PushNotificationManager to get a
 * GCM registration id. It then checks that registerPushNotification leaves the same id in
 * DeviceInfo and delivers a message with GCM's test hook. Finally it runs the GcmIntentService
 * that starts and checks the notification's text and the activity its tap opens. Private fields
 * are read by reflection through field().
 */
package com.ellerix.makeupgeniusandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.ellerix.makeupgeniusandroid.activities.TryItOnActivity;
import com.fenbenor.primo.gcm.GcmIntentService;
import com.fenbenor.primo.utils.DeviceInfo;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {

    @Test
    public void registrationReachesThePushManagerAndAPushShowsANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as installed on a device, with Play services there
        TestDevice.prepare();
        // Installed before the loop below first runs the main looper, which is where the posted
        // enabling of push runs.
        installPlayServices(app);

        // the app's Primo engine enabled push at start (posted to the main thread): GCM registration
        PushNotificationManager manager = (PushNotificationManager) field(app, "pushNotificationManager");
        String id = null;
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, running the main looper each
        // time so the posted task can run.
        for (int i = 0; i < 100 && id == null; i++) {
            ShadowLooper.idleMainLooper();
            id = (String) field(manager, "googleRegistrationId");
            if (id == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(id);
        // Called only once the id exists, so DeviceInfo is expected to hold that same id
        // afterwards.
        LOrealParisAndroidApplication.getInstance().registerPushNotification();
        assertEquals(id, DeviceInfo.getGcmRegistrationId());

        // a Primo push message arrives as GCM's RECEIVE broadcast
        Bundle data = new Bundle();
        data.putString("pri", "5");
        data.putString("lid", "9");
        // Of the three entries, only "data" is checked: it becomes the notification text.
        data.putString("data", "New shades are in");
        GoogleCloudMessaging.deliverMessage(app, null, data);
        ShadowLooper.idleMainLooper();
        // The delivered message is recorded as a started service rather than run. The next lines
        // pick it up and run it by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, GcmIntentService.class), service.getComponent());
        // handleIntent runs the service's work on this thread, so the notification exists when it
        // returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New shades are in", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // tapping it opens the app
        shown.get(0).contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(TryItOnActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * This test's device has Google Play services and the Play Store installed: both packages signed
     * with the certificate that play-services-base itself accepts, at the version it requires.
     */
    private static void installPlayServices(Application app) throws Exception {
        // Reads the first entry of a static certificate array in the Play services library by
        // reflection. getBytes is declared on that entry's superclass, so the method is looked up
        // there.
        Class<?> known = Class.forName("com.google.android.gms.common.zzd$zzd");
        Field certificates = known.getDeclaredField("zzafK");
        certificates.setAccessible(true);
        Object certificate = ((Object[]) certificates.get(null))[0];
        Method bytes = certificate.getClass().getSuperclass().getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature signature = new Signature((byte[]) bytes.invoke(certificate));
        for (String name : new String[] { "com.google.android.gms", "com.android.vending" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // The version is the library's own constant, so the required version is met exactly.
            info.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] { signature };
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Looks only at fields declared by the object's runtime class, not inherited ones, and throws
     * NoSuchFieldException if the name isn't there.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
