/*
 * Lists lessons in a grid and opens a video player for the tapped lesson, choosing the player
 * activity from the country data's video player type. updateLessons reads that type and installs a
 * new adapter. It runs at creation and again whenever the data-model refresh key changes. A
 * reachability handler redraws the grid when the network becomes connected, and onDestroy removes
 * both the subscription and that handler.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.common.collect.ImmutableMap;
import com.ellerix.imanalyticsandroid.IMAnalytics;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.makeupgeniusandroid.datamodels.CountryAppDataModel;
import com.ellerix.makeupgeniusandroid.datamodels.LessonModel;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;

import java.lang.ref.WeakReference;

public class LessonsActivity extends LiveActivity implements PropertyTree.Subscriber, AdapterView.OnItemClickListener {
    private GridView gridView;
    private LessonsAdapter adapter;
    /**
     * Stays null until country data has been loaded; a click before that starts no player.
     */
    CountryAppDataModel.VideoPlayerType videpPlayer;
    /**
     * Kept so onDestroy can unregister the same handler that setReachabilityHandler registered.
     */
    private Handler reachabilityHandler;

    @Override
    public void onBackPressed() {
        // Logged before the default behaviour finishes the activity.
        IMAnalytics.TrackEvent("Lessons-Close");
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips all setup when the application is not initialized, so the grid and handler are
        // never created.
        if (!LOrealParisAndroidApplication.getInstance().isInitialized()) {
            finishInternalActivity();
        } else {
            setContentView(R.layout.activity_lesson);

            setupActionBar(R.layout.layout_default_action_bar);

            this.gridView = (GridView) findViewById(R.id.lessonsGridView);
            this.gridView.setOnItemClickListener(this);

            this.getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);

            updateLessons();

            setReachabilityHandler();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        getPropertyTree().unSubscribe(this);
        Reachability.removeReachabilityHandler(reachabilityHandler);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (this.adapter != null) {
            LessonModel model = this.adapter.getItem(position);

            // The first slide's video id identifies the lesson both for analytics and for the
            // player.
            String lessonId = model.slides[0].videoId;
            // Logged before the player check, so the event is recorded even when no player is
            // started.
            IMAnalytics.TrackEvent("Lessons-Play", ImmutableMap.of("LessonId", lessonId));

            if (videpPlayer == null) {
                return;
            }

            switch (videpPlayer)
            {
                // Both player activities receive the id under the same "LessonId" extra.
                case VideoPlayerTypeYoutube: {
                    Intent intent = new Intent(this, YouTubeVideoPlayerActivity.class);
                    intent.putExtra("LessonId", lessonId);
                    startActivity(intent);
                    break;
                }
                case VideoPlayerTypeYouku: {
                    Intent intent = new Intent(this, YouKuVideoPlayerActivity.class);
                    intent.putExtra("LessonId", lessonId);
                    startInternalActivity(intent);
                    break;
                }
            }
        }
    }

    @Override
    public void onValueChanged(String key, Object val) {
        updateLessons();
    }

    protected void setReachabilityHandler(){
        // A weak reference lets the activity be collected even while Reachability still holds this
        // handler.
        final WeakReference<LessonsActivity> weakRef = new WeakReference<>(this);
        // Created on the thread running onCreate, so its messages are handled on the main looper.
        reachabilityHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                LessonsActivity ref = weakRef.get();

                // 543 is the reachability change message
                if (ref != null && msg.what == Reachability.MESSAGE_STATE_CHANGED) {
                    Reachability.State state = (Reachability.State) msg.obj;

                    // Notifying the adapter reruns getView, which calls setLesson again for each
                    // visible cell so its views are reloaded.
                    if (Reachability.State.Connected.equals(state)) {
                        ((LessonsAdapter) ref.gridView.getAdapter()).notifyDataSetChanged();
                    }
                }
            }

        };

        Reachability.addReachabilityHandler(reachabilityHandler);
    }

    private void updateLessons() {
        CountryAppDataModel appData = getDataModelManager().getCountryAppData();
        if (appData != null) {
            // When data is missing the previous player type is kept, which is null before the
            // first load.
            videpPlayer = appData.videoPlayer;
        }

        // Each new adapter copies the current lesson list, so rebuilding it on every refresh is
        // what makes the grid show updated lessons.
        this.adapter = new LessonsAdapter(this, R.id.lookItemNameTextView);
        this.gridView.setAdapter(this.adapter);
    }

}
