/*
 * Base for screens that show a live camera image. A looper thread started in the constructor
 * creates a handler that receives face paint frames. The handler posts each frame to the UI
 * thread, where it is drawn into liveImageView and then released. A latch makes onResume and
 * onDestroy wait until that handler exists. The handler is registered with the face paint manager
 * in onResume and removed in onPause, and the display choice tells the manager whether to extract
 * the source image.
 */
package com.ellerix.lorealparisandroid.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.facepaintsdk.FacePaintManagerInternal;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;

import java.util.concurrent.CountDownLatch;

public abstract class LiveActivity extends CameraActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		facePaintManager =
			LOrealParisAndroidApplication.getInstance().getFacePaintManager();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		// Every subclass layout is expected to contain liveImageView; the assert is checked only
		// when assertions are enabled.
		liveImageView = (ImageView) findViewById(R.id.liveImageView);
		assert (liveImageView != null);
	}

	protected Handler facePaintFrameAvailableHandler;

	@Override
	protected void onResume()
	{
		super.onResume();
		//
		// handle face paint frames
		//
		Log.d(TAG, "onResume called for " + getLocalClassName());

		// Reapplied on every resume so the manager matches this activity's display choice.
		facePaintManager.setExtractSourceImage(displayImage == DisplayImage.SourceImage);
		
		try
		{
			// Blocks until the draw thread has created the handler; without this wait, a null
			// handler could be registered.
			handlerInitLatch.await();
			facePaintManager.addFrameAvailableHandler(facePaintFrameAvailableHandler);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Removing the handler stops a paused activity from receiving frames.
		facePaintManager.removeFrameAvailableHandler(facePaintFrameAvailableHandler);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Ends the draw thread so it no longer holds this activity.
			handlerInitLatch.await();
			// Quitting the looper makes Looper.loop return, so the draw thread's run method ends.
			facePaintFrameAvailableHandler.getLooper().quit();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	//~ Enums ========================================================================================

	enum DisplayImage
	{
		SourceImage, FacePaintImage
	}

	//~ Methods ======================================================================================

	protected void setDisplayImage(DisplayImage displayImage)
	{
		// Needs facePaintManager, so this can only be called after onCreate.
		this.displayImage = displayImage;
		facePaintManager.setExtractSourceImage(this.displayImage == DisplayImage.SourceImage);
	}

	protected void onReceivedFacePaintFrame(FacePaintFrame facePaintFrame)
	{
		if (liveImageView != null)
		{
			liveImageView.setImageBitmap(facePaintFrame.image);
		}

		// Runs only when a subclass has set performanceStatistics; the manager is cast to
		// FacePaintManagerInternal, so it must implement that type.
		if (performanceStatistics != null)
		{
			performanceStatistics.updatePerformanceStatistics(
				(FacePaintManagerInternal)facePaintManager, facePaintFrame);
		}
	}

	private DisplayImage			 displayImage;
	private FacePaintManager		 facePaintManager;
	protected ImageView				 liveImageView;
	protected PerformanceStatisticsFragment performanceStatistics;
	private Thread drawFrameThread = new Thread(new Runnable()
	{
		@Override
		public void run()
		{
			// Looper.prepare must come before creating the Handler, which binds to this thread's
			// looper.
			Looper.prepare();
			facePaintFrameAvailableHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Frames arrive with what equal to 1 and a FacePaintFrame in obj.
					assert (msg.what == 1);
					final FacePaintFrame facePaintFrame = (FacePaintFrame) msg.obj;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Frame handling runs on the UI thread, because it touches views.
							onReceivedFacePaintFrame(facePaintFrame);
							facePaintFrame.release();
						}
					});
				}
			};
			// Releases the waits in onResume and onDestroy; it must come before loop, which blocks
			// until the looper is quit.
			handlerInitLatch.countDown();
			Looper.loop();
		}
	});
	/**
	 * A count of one, opened by the single countDown once the handler exists.
	 */
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	//~ Static Fields/Initializers ===================================================================

	private static final String TAG = LiveActivity.class.getSimpleName();

	//~ Constructors =================================================================================

	LiveActivity()
	{
		//
		// Start the thread whose Looper creates the frame handler.
		//
		this.drawFrameThread.start();
	}
}
