/*
 * Video view that scales itself to cover the whole screen while keeping the video's aspect ratio,
 * like a center crop. Its own prepared listener computes the scaled size from the video and
 * display sizes and requests a layout so that onMeasure applies it. It then forwards the event to
 * any listener given through setOnPreparedListener, which is stored instead of being passed to the
 * player.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.VideoView;

import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;

public class CenterCropVideoView extends VideoView
{
  int scaledWidth = -1;
  int scaledHeight = -1;
  MediaPlayer.OnPreparedListener onPreparedListener;
  MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener()
  {
    @Override
    public void onPrepared(MediaPlayer mp)
    {
      int videoWidth = mp.getVideoWidth();
      int videoHeight = mp.getVideoHeight();
      float videoProportion = (float) videoWidth / (float) videoHeight;

      WindowManager wm = (WindowManager) LOrealParisAndroidApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point size = new Point();
      display.getSize(size);
      int screenWidth = size.x;
      int screenHeight = size.y;
      float screenProportion = (float) screenWidth / (float) screenHeight;

      // The wider ratio is matched on height, the other on width, so the video covers both screen
      // dimensions. Example: a 1920x1080 video (1.78) on a 1080x1920 screen (0.56) becomes 3413
      // wide by 1920 high.
      if (videoProportion > screenProportion)
      {
        scaledWidth = (int) ((float) screenHeight * videoProportion);
        scaledHeight = screenHeight;
      }
      else
      {
        scaledWidth = screenWidth;
        scaledHeight = (int) ((float) screenWidth / videoProportion);
      }

      requestLayout();

      if (null != onPreparedListener)
        onPreparedListener.onPrepared(mp);
    }
  };

  public CenterCropVideoView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Calls the superclass directly because the override below only stores the caller's listener.
    super.setOnPreparedListener(internalPreparedListener);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Before preparation both values are -1, so the normal measurement stays.
    if (scaledWidth > 0 && scaledHeight > 0)
      setMeasuredDimension(scaledWidth, scaledHeight);
  }

  @Override
  public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
  {
    onPreparedListener = listener;
  }
}
