// Stand-in for the YouTube Android Player API (not served): how a player initialisation ended.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    /** The activity went away before the player was ready. */
    INTERNAL_ERROR
}
