// Stand-in for the YouTube Android Player API (not served): the player itself. There is no
// YouTube service here, so it only keeps what it was asked to do: the video cued or loaded and
// whether it is playing. getVideoId is this stand-in's own (the real player has no such call).
package com.google.android.youtube.player;

public class LocalYouTubePlayer implements YouTubePlayer {
    private String videoId;
    private boolean playing;

    @Override
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        playing = videoId != null;
    }

    @Override
    public void cueVideo(String videoId) {
        this.videoId = videoId;
        playing = false;
    }

    @Override
    public void play() {
        playing = videoId != null;
    }

    @Override
    public void pause() {
        playing = false;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /** The video last cued or loaded, or null. */
    public String getVideoId() {
        return videoId;
    }
}
