// Stand-in for the YouTube Android Player API (not served): the activity a YouTubePlayerView
// must live in; it pauses its players when it pauses.
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class YouTubeBaseActivity extends Activity {
    private final List<YouTubePlayer> players = new ArrayList<YouTubePlayer>();

    void addPlayer(YouTubePlayer player) {
        players.add(player);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (YouTubePlayer player : players) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        players.clear();
        super.onDestroy();
    }
}
