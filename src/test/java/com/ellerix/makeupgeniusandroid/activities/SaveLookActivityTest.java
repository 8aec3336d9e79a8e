/*
 * Runs the save-look flow end to end under Robolectric. openSaveLook puts a satin red lipstick on
 * the current look and presses try-it-on's Save button. It then builds the save screen from the
 * intent that Save started, and feeds the camera one zeroed preview frame until the live view
 * holds a bitmap. answerName fills in the latest name prompt and runs the main looper so the
 * dialog's follow-up work happens. The US test checks the empty-name re-prompt, the stored
 * thumbnail and the cancelled Facebook log-in that closes the screen; the CN test checks the Weibo
 * status text and the PNG file.
 */
package com.ellerix.makeupgeniusandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ellerix.makeupgeniusandroid.DeepLinkingHandlerTest;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.TestDevice;
import com.ellerix.makeupgeniusandroid.userprofile.FavoritesTest;
import com.ellerix.makeupgeniusandroid.userprofile.UserLook;
import com.facebook.FacebookActivity;
import com.sina.weibo.sdk.net.LocalWeiboService;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Saving the worn look from try-it-on's products mode: frozen picture, name, saved look, then the social post. */
@RunWith(RobolectricTestRunner.class)
public class SaveLookActivityTest {

    /** Try-it-on's Save with one product worn, then the save screen with a camera frame in its live view. */
    private static SaveLookActivity openSaveLook(LOrealParisAndroidApplication app) throws Exception {
        TryItOnActivity tryItOn = app.getTryItOnActivity();
        // Clears the intents queued during start-up, so the getNextStartedActivity call below
        // returns the screen that Save starts and not an earlier one.
        shadowOf(tryItOn).clearNextStartedActivities();
        // Adds the variant straight to the current look, so Save acts on a look that holds this
        // lipstick without going through any picker.
        app.getLooksManager().getCurrentLook().addProductVariant(app.getDataModelManager().getProductVariantById("v-lip-satin-red"));
        tryItOn.findViewById(R.id.bottomDrawerMainSaveButton).performClick();
        Intent intent = shadowOf(tryItOn).getNextStartedActivity();
        assertEquals(SaveLookActivity.class.getName(), intent.getComponent().getClassName());
        final SaveLookActivity activity = Robolectric.buildActivity(SaveLookActivity.class, intent).setup().get();

        Camera camera = app.getCameraManager().getCurrentCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The 3/2 factor sizes a 4:2:0 YUV frame. A 640x480 preview, for example, gives 307200
        // luma bytes plus 153600 chroma bytes, 460800 zero bytes in all.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // Polls for up to 3000 ms until the live ImageView holds a BitmapDrawable, so the caller
        // gets a screen with a picture it can freeze.
        TestDevice.waitFor(3000, new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) activity.findViewById(R.id.liveImageView)).getDrawable() instanceof BitmapDrawable;
            }
        });
        return activity;
    }

    /** The name prompt: its field, set to the given text, then OK. Returns the prefilled name. */
    private static String answerName(String name) {
        // Reads whichever dialog was shown last, so the caller must call this only while the name
        // prompt is the newest dialog.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(prompt).getView();
        String prefilled = field.getText().toString();
        field.setText(name);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper after OK lets the work posted by the click, a re-prompt or the
        // save, finish before the caller checks its effects.
        ShadowLooper.idleMainLooper();
        return prefilled;
    }

    @Test
    public void emptyNameTakesTheFreeNameAndTheLookIsSavedBeforeTheFacebookStory() throws Exception {
        LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountryUS();
        SaveLookActivity activity = openSaveLook(app);

        activity.findViewById(R.id.saveLookButton).performClick();
        // Pressing save shows the frozen preview before the name prompt is answered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.previewImageView).getVisibility());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("My look 1", answerName(""));
        // An empty name asks again, with the free name
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        // Nothing is stored while the name is empty.
        assertTrue(app.getLooksManager().getUserLooks().isEmpty());
        assertEquals("My look 1", answerName("My look 1"));

        List<UserLook> saved = app.getLooksManager().getUserLooks();
        assertEquals(1, saved.size());
        assertEquals("My look 1", saved.get(0).getName());
        // The thumbnail is a PNG named after the look, in the app-private directory whose name
        // begins with the country code: USUserLooks here, CNUserLooks in the CN test.
        assertEquals(new File(app.getDir("USUserLooks", Context.MODE_PRIVATE), "My look 1.png").getPath(), saved.get(0).getThumbnail());
        assertTrue(new File(saved.get(0).getThumbnail()).length() > 0);
        // Saving also gives the current look the saved name.
        assertEquals("My look 1", app.getLooksManager().getCurrentLook().getName());

        // The Open Graph story needs a Facebook log-in; the user backs out of it and the screen closes
        FavoritesTest.answerPromptYes("Facebook");
        // Yes to Facebook starts the log-in for a result and keeps the screen open until that
        // result comes back.
        assertFalse(activity.isFinishing());
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // Delivers a cancelled result for the log-in intent. After the looper runs, this alone
        // finishes the screen.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onCNTheSavedLookIsUploadedToWeibo() throws Exception {
        final LOrealParisAndroidApplication app = DeepLinkingHandlerTest.startWithCountry("CN");
        SaveLookActivity activity = openSaveLook(app);
        activity.findViewById(R.id.saveLookButton).performClick();
        // The name holds a non-ASCII letter, and it comes back unchanged in both the file name and
        // the status text.
        answerName("Soirée");

        FavoritesTest.answerPromptYes("Weibo");
        // A second dialog follows the Weibo yes. Its OK finishes the screen, and the status only
        // shows up afterwards, which is why the next step waits.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Waits up to 3000 ms until the local Weibo service holds exactly one status for this
        // application.
        TestDevice.waitFor(3000, new Callable<Boolean>() {
            public Boolean call() {
                return LocalWeiboService.getStatuses(app).length() == 1;
            }
        });
        // The look's name and the share text, its hashtag in Weibo's #topic# form
        assertEquals("Soirée #makeupgenius# " + LOrealParisAndroidConstants.APP_URL,
                LocalWeiboService.getStatuses(app).getJSONObject(0).getString("text"));
        assertTrue(new File(app.getDir("CNUserLooks", Context.MODE_PRIVATE), "Soirée.png").exists());
    }
}
