/*
 * Plays a lesson video through the YouTube Android player library, with the video id taken from
 * the intent. If the application is not initialized, the activity finishes at once. Otherwise the
 * player view is initialized asynchronously, and the video is loaded only in the success callback.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;

public class YouTubeVideoPlayerActivity extends YouTubeBaseActivity {
    public static final String LESSON_ID_NAME = "LessonId";

    YouTubePlayerView youTubePlayerView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            // Finishing here skips setContentView, so no player view is created.
            finish();
        }
        else {
            setContentView(R.layout.activity_you_tube_video_player);

            youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youTubeVideoView);

            String lessonId = getIntent().getStringExtra(LESSON_ID_NAME);

            // lessonId is captured by the anonymous listener, so it must stay effectively final.
            youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                     // Loads and starts the video; wasRestored is not consulted, so a restored
                     // player reloads the same id.
                     youTubePlayer.loadVideo(lessonId);
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

                }
            });
        }
    }
}
