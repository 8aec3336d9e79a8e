/*
 * Lists video lessons in a grid and plays one when tapped. Playback uses the YouTube standalone
 * player or the Youku player activity, depending on the country data's video player type. The grid
 * adapter is rebuilt on creation and on each data model refresh. When reachability reports a
 * return to connected, the grid redraws. Both subscriptions taken in onCreate are removed in
 * onDestroy, and going back or playing a lesson records an analytics event.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.common.collect.ImmutableMap;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.lorealparisandroid.datamodels.CountryAppDataModel;
import com.ellerix.lorealparisandroid.datamodels.LessonModel;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;

import java.lang.ref.WeakReference;

import ly.count.android.api.Countly;

public class LessonsActivity extends LiveActivity
	implements PropertyTree.Subscriber, AdapterView.OnItemClickListener {
	
	@Override
	public void onValueChanged(String propertyPath, Object propertyValue) {
		// Each refresh rebuilds the adapter, which takes a new copy of the lesson list and the
		// current player type.
		updateLessons();
	}

	@Override
    public void onBackPressed()
    {
        Countly.sharedInstance().recordEvent("Lessons-Close", 1);
        super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson);
		setupActionBar(R.layout.layout_default_action_bar);
		gridView = (GridView) findViewById(R.id.lessonsGridView);
		gridView.setOnItemClickListener(this);
		getPropertyTree().subscribe("/Application/DataModel/Refreshed", this);
		updateLessons();
		setReachabilityHandler();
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
		if (adapter != null) {
			LessonModel lesson = adapter.getItem(position);
			// The first slide's video id serves both as the analytics id and as the playback id,
			// so each lesson needs at least one slide.
			String LessonId = lesson.slides[0].videoId;

			Countly.sharedInstance().recordEvent("Lessons-Play", ImmutableMap.of("LessonId", LessonId), 1);
			
			// The player type stays null until country data has been seen; tapping then records
			// the event but plays nothing.
			if (videpPlayer == null) {
				return;
			}
			switch (videpPlayer) {
			case VideoPlayerTypeYoutube: {
				// Arguments after the video id are start time 0 ms, autoplay off and lightbox mode
				// off.
				Intent intent = YouTubeStandalonePlayer.createVideoIntent(this,
						"YOUR_YOUTUBE_API_KEY", LessonId, 0, false, false);
				startInternalActivity(intent);
				break;
			}
			case VideoPlayerTypeYouku: {
				Intent intent = new Intent(this,
						YouKuVideoPlayerActivity.class);
				// The Youku activity reads the video id from the "LessonId" extra.
				intent.putExtra("LessonId", LessonId);
				startInternalActivity(intent);
				break;
			}
			}
		}
	}

	//~ Methods ======================================================================================

	private Handler reachabilityHandler;
    protected void setReachabilityHandler()
    {
        // The handler is held in Reachability's registry, so it refers to the activity weakly;
        // messages arriving after the activity is collected are ignored.
        final WeakReference<LessonsActivity> weakRef =
            new WeakReference<LessonsActivity>(this);

        // Handle the reachability changed message

        reachabilityHandler = new Handler() {

				@Override public void handleMessage(Message msg)
				{
					LessonsActivity ref = weakRef.get();

					if (ref != null)
					{
						switch (msg.what)
						{
						case Reachability.MESSAGE_STATE_CHANGED:

							Reachability.State reachabilitySate = (Reachability.State)msg.obj;

							// Only a change to Connected triggers a redraw, which lets cells
							// request their images again; other states are ignored.
							if (Reachability.State.Connected.equals(reachabilitySate))
							{
								// Refresh the data
								((LessonsAdapter)ref.gridView.getAdapter()).notifyDataSetChanged();
							}

							break;
						}
					}
				}

			};

		// Registered here and removed in onDestroy.
		Reachability.addReachabilityHandler(reachabilityHandler);
	}

	private void updateLessons() {
		CountryAppDataModel countryModel = getDataModelManager().getCountryAppData();
		if (countryModel != null) {
			// Without country data, the previously known player type is kept.
			videpPlayer = countryModel.videoPlayer;
		}
		// A fresh adapter each time snapshots the lesson list as it is now.
		adapter = new LessonsAdapter(this, R.id.lookItemNameTextView);
		gridView.setAdapter(adapter);
	}

	private GridView gridView;
	private LessonsAdapter adapter;
	CountryAppDataModel.VideoPlayerType videpPlayer;
}
