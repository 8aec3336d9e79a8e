// Stand-in for the YouTube Android Player API (not served): the player a YouTubePlayerView hands
// to its OnInitializedListener.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /** Loads the video and plays it as soon as it is loaded. */
    void loadVideo(String videoId);

    /** Loads the video's thumbnail; play() starts it. */
    void cueVideo(String videoId);

    void play();

    void pause();

    boolean isPlaying();

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
