/*
 * Plays a lesson video in a WebView by filling the lesson id from the intent into a fixed embed
 * URL template. If the application is not initialized, the activity finishes before any view is
 * set. onDestroy blanks and destroys the WebView when one was created.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;

public class YouKuVideoPlayerActivity extends CameraActivity {
    public static final String LESSON_ID_NAME = "LessonId";
    /**
     * The single %s is replaced with the lesson id by String.format.
     */
    private static final String URLBase = "http://player.youku.com/embed/%s?=";
    private static final String TAG = "YouKuVideoPlayer";

    WebView player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            // On this path player stays null, which is why onDestroy checks it before use.
            finishInternalActivity();
        }
        else {
            setContentView(R.layout.activity_you_ku_video_player);
            player = (WebView)findViewById(R.id.youkuPlayerWebView);
            player.setWebChromeClient(new WebChromeClient());
            // The embedded player page needs JavaScript; plugins load only on demand.
            player.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            player.getSettings().setJavaScriptEnabled(true);
            String lessonId = getIntent().getStringExtra(LESSON_ID_NAME);
            String urlStr = String.format(URLBase, lessonId);
            Log.i(TAG, "Lesson URL: " + urlStr);

            player.loadUrl(urlStr);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Loading a blank page first replaces the player page, so media stops before the
            // WebView is destroyed.
            player.loadUrl("about:blank");
            player.destroy();
        }
    }
}
