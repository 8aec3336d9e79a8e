/*
 * Video view that fills the whole screen while keeping the video's aspect ratio, letting the
 * longer side overflow. When playback is prepared, the internal listener compares video and screen
 * proportions, stores a scaled size and requests a new layout; onMeasure then reports that size. A
 * listener set by callers is stored and called after the scaling, so scaling always happens first.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;

public class CenterCropVideoView extends VideoView {
    // this class is to start with a video that is fill both the height and the width of the screen and
    // scale it so the smaller dimension it fill the screen and larger side overflows.

    int scaledWidth = -1;
    /**
     * Both stay -1 until the video is prepared; until then onMeasure keeps the normal VideoView
     * size.
     */
    int scaledHeight = -1;
    
    MediaPlayer.OnPreparedListener onPreparedListener;
    
    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            
            float videoProportion = (float) videoWidth / (float)videoHeight;
            
            final WindowManager wm = (WindowManager) LOrealParisAndroidApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;
            float screenProportion = (float)screenWidth / (float)screenHeight;
            
            
            // Example: a 1920x1080 video (1.78) on a 1080x1920 screen (0.5625) is wider, so height
            // becomes 1920 and width 1920*1.78, about 3413.
            if (videoProportion > screenProportion) {
                scaledWidth = (int)((float)screenHeight * videoProportion);
                scaledHeight = screenHeight;
            }
            else {
                scaledWidth = screenWidth;
                scaledHeight = (int) ((float)screenWidth / videoProportion);
            }
            
            // Triggers a new measure pass so onMeasure applies the computed size.
            requestLayout();
            
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
        }
    };
    
    public CenterCropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls the superclass directly because the overridden setter below only stores the
        // caller's listener.
        super.setOnPreparedListener(internalPreparedListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (scaledWidth > 0 && scaledHeight > 0) {
            setMeasuredDimension(scaledWidth, scaledHeight);
        }
    }
    
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }
}
