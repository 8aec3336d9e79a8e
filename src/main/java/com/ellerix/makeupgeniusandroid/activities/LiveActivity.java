/*
 * Base for activities that display live frames from the application's face-paint manager. A looper
 * thread started at construction owns the handler that the manager posts frame-available messages
 * to. Each frame is forwarded to the UI thread, shown through onReceivedFacePaintFrame and then
 * released. A latch makes onResume and onDestroy wait until that handler exists; onResume
 * registers it, onPause unregisters it and onDestroy quits the looper. Subclasses choose whether
 * the manager extracts the source image by calling setDisplayImage, which must come after
 * onCreate.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.facepaintsdk.FacePaintManagerInternal;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;

import java.util.concurrent.CountDownLatch;

public abstract class LiveActivity extends CameraActivity {
    private static final String TAG = LiveActivity.class.getSimpleName();

    /**
     * Decides what setExtractSourceImage is told: SourceImage turns extraction on, FacePaintImage
     * turns it off.
     */
    enum DisplayImage {
        SourceImage,
        FacePaintImage
    }

    protected ImageView liveImageView;
    private DisplayImage displayImage;
    private FacePaintManager facePaintManager;

    protected PerformanceStatisticsFragment performanceStatistics;

    /**
     * Assigned on the frame thread, so it can be null until handlerInitLatch has counted down.
     */
    protected Handler facePaintFrameAvailableHandler;
    private Thread drawFrameThread = new Thread(new Runnable() {
        @Override
        public void run() {

            // Prepares a looper for this thread so the handler below is bound to it and receives
            // the manager's messages here.
            Looper.prepare();
            facePaintFrameAvailableHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // 1 is the frame available message
                    assert (msg.what == FacePaintManager.MESSAGE_FRAME_AVAILABLE);

                    final FacePaintFrame facePaintFrame = (FacePaintFrame) msg.obj;
                    // Views may only be touched on the UI thread, so the frame is shown there and
                    // released only after it has been used.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onReceivedFacePaintFrame(facePaintFrame);
                            facePaintFrame.release();
                        }
                    });
                }

            };
            // Counted down only after the handler field is assigned, so any waiter then sees a
            // non-null handler.
            handlerInitLatch.countDown();
            Looper.loop();
        }
    });
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);


    LiveActivity() {
        // Field initializers have all run before this body, so handlerInitLatch already exists
        // when run() counts it down.
        drawFrameThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        facePaintManager = LOrealParisAndroidApplication.getInstance().getFacePaintManager();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        this.liveImageView = (ImageView) findViewById(R.id.liveImageView);
        assert (this.liveImageView != null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume called for " + this.getLocalClassName());

        // Applied again on each resume so the manager matches this activity's choice whenever it
        // returns to the foreground.
        facePaintManager.setExtractSourceImage(displayImage == DisplayImage.SourceImage);
        try {
            // Blocks until the frame thread has created its handler, so a null handler is never
            // registered.
            handlerInitLatch.await();
            this.facePaintManager.addFrameAvailableHandler(facePaintFrameAvailableHandler);
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // No frames are delivered to this activity while it is paused.
        this.facePaintManager.removeFrameAvailableHandler(facePaintFrameAvailableHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The looper thread belongs to this instance, so end it along with the activity.
            handlerInitLatch.await();
            // Quitting the looper ends Looper.loop and so lets the frame thread finish.
            facePaintFrameAvailableHandler.getLooper().quit();
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    protected void setDisplayImage(DisplayImage displayImage) {
        this.displayImage = displayImage;

        // Uses the manager set in onCreate, so this must not be called before onCreate.
        facePaintManager.setExtractSourceImage(this.displayImage == DisplayImage.SourceImage);
    }

    protected void onReceivedFacePaintFrame(FacePaintFrame facePaintFrame) {
        // Null when the content layout has no liveImageView.
        if (this.liveImageView != null) {
            this.liveImageView.setImageBitmap(facePaintFrame.image);
        }

        if (this.performanceStatistics != null) {
            // Statistics update only when a subclass has set the fragment.
            this.performanceStatistics.updatePerformanceStatistics((FacePaintManagerInternal) this.facePaintManager,
                    facePaintFrame);
        }
    }
}
