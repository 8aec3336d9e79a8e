// Stand-in for the YouTube Android Player API (not served): the player view. initialize answers
// on the main thread with a LocalYouTubePlayer (the developer key is passed on as given and not
// judged: there is no YouTube service here). getPlayer is this stand-in's own.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private LocalYouTubePlayer player;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final YouTubeBaseActivity activity = baseActivity(getContext());
        if (activity == null) {
            throw new IllegalStateException("A YouTubePlayerView can only be used in an activity that extends YouTubeBaseActivity");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.INTERNAL_ERROR);
                    return;
                }
                if (player == null) {
                    player = new LocalYouTubePlayer();
                    activity.addPlayer(player);
                }
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    /** The player once initialisation succeeded, else null. */
    public LocalYouTubePlayer getPlayer() {
        return player;
    }

    private static YouTubeBaseActivity baseActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof YouTubeBaseActivity) {
                return (YouTubeBaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
