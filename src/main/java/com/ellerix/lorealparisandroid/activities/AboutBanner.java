/*
 * A text view that stays invisible until a hidden tap gesture reveals build details. About one
 * second after inflation, a one-shot timer posts init() to the UI thread, which fills the text
 * with the service URL, version, change set and downloader labels, drawn transparent on a
 * transparent background. init() then attaches a touch listener to the activity's
 * transparentOverlay view, and the click fields are shared between that listener and resetTimer().
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.build.CachedHttpDownloaderVersion;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidConstants;
import com.ellerix.lorealparisandroid.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AboutBanner extends TextView {
	
	/**
	 * True while the details are visible; the next press on the overlay hides them.
	 */
	boolean show = false;
	int numberOfClicks = 0;
	/**
	 * Whole seconds since the epoch, not milliseconds, so gaps are measured in seconds.
	 */
	long timeOfLastClick = 0;
	private Timer timer;
	
	private class InitTimerTask extends TimerTask {

		@Override
		public void run() {
			// Assumes the view was inflated in an Activity; any other context makes this cast
			// fail.
			Activity activity = (Activity)AboutBanner.this.getContext();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					init();
				}
			});
			// The task runs once, so cancelling stops the timer thread after init() is posted.
			timer.cancel();
		}
		
	}

	public AboutBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AboutBanner(Context context) {
		super(context);
	}

	public AboutBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.TRANSPARENT);
		StringBuilder sb = new StringBuilder();
		sb.append("URL: ");
		sb.append(LOrealParisAndroidConstants.MONOLITHIC_URL);
		sb.append("\nVersion: ");
		sb.append("1.0.0.31503");
		sb.append("\nChange Set: ");
		sb.append("c56b08549fab");
		sb.append("\nLabels: ");
		for ( String label : CachedHttpDownloaderVersion.LABELS )
			sb.append(label + " ");
		setText(sb);
		
		// Without the overlay, the text is still set but can never be revealed.
		View overlay = ((Activity)this.getContext()).findViewById(R.id.transparentOverlay);
		if ( overlay == null )
		{
			return;
		}
		final AboutBanner banner = this;
		// Ten quick taps on the overlay reveal the banner; one more tap hides it
		overlay.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only press-down events count, so a tap is counted once rather than once per move
				// or release.
				if ( event.getAction() == MotionEvent.ACTION_DOWN )
				{
					if ( show )
					{
						banner.setTextColor(Color.TRANSPARENT);
						banner.setBackgroundColor(Color.TRANSPARENT);
						show = false;
					} else {
						if ( numberOfClicks == 0 )
						{
							numberOfClicks = 1;
							resetTimer();
						} else {
							Date now = new Date();
							Long longTime = now.getTime() / 1000;
							Long clickDiff = longTime - timeOfLastClick;
							// Both times are truncated to seconds: last at 100.2s and now at
							// 101.9s gives 101-100=1 and counts, while now at 102.0s gives 2 and
							// restarts the count at 1.
							if ( clickDiff < 2 )
							{
								numberOfClicks++;
								timeOfLastClick = longTime;
							} else {
								numberOfClicks = 1;
								resetTimer();
							}
						}
						
						if ( numberOfClicks >= 10 )
						{
							show = true;
							banner.setTextColor(Color.BLACK);
							int red = 250;
							int green = 30;
							int blue = 235;
							banner.setBackgroundColor(Color.argb(255, red, green, blue));
							// Clearing the count means a full new run of ten presses is needed
							// after hiding.
							numberOfClicks = 0;
							resetTimer();
						}
					}
				}
				// Returning false leaves the event unconsumed so normal touch handling continues.
				return false;
			}
		});
		
	}
	
	@Override
	protected void onFinishInflate() {
		// Deferring init() by a second lets the activity finish building its layout before the
		// overlay lookup.
		timer = new Timer();
		timer.schedule(new InitTimerTask(), 1000);
	}
	
	private void resetTimer() {
		Date now = new Date();
		timeOfLastClick = new Long(now.getTime() / 1000);
	}
}
