package com.ellerix.facepaintsdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class FacePaintManager implements FacePaintCalibrationCallback.CalibrationCallbackListener, FacePaintLoggingCallback.LoggingCallbackListener, FacePaintOutputCallback.OutputCallbackListener {

	// Libraries can register handler to receive messages
	public static final int MESSAGE_CALIBRATION_STARTED = 0x01;
	public static final int MESSAGE_CALIBRATION_SUCCEEDED = 0x02;
	public static final int MESSAGE_CALIBRATION_FAILED = 0x03;
	/**
	 * These values overlap with the calibration and logging codes. A handler can tell them apart
	 * only by the list it was registered with.
	 */
	public static final int MESSAGE_FRAME_AVAILABLE = 0x01;
	public static final int MESSAGE_LOG_INFO = 0x01;
	public static final int MESSAGE_LOG_WARNING = 0x02;
	public static final int MESSAGE_LOG_ERROR = 0x03;

	/** The number of frames in the input frame buffer. Not normally advisable to change */
	protected static final int NUM_FRAMES_IN_BUFFER = 2;
	/** The number of frames in the queue, used only in throttled mode. Not normally advisable to change. */
	protected static final int NUM_FRAMES_IN_QUEUE = 1;	
	
	private static final String TAG = "FacePaintManager";
	
    protected IFacePaint facePaint;
	protected List<IInputFrameFacePaint> inputFrameBuffer = new ArrayList<IInputFrameFacePaint>();
    protected int inputFrameBufferIndex;
    protected IOutputFrameFacePaint outputFrame;
    private AutoResetEvent inputEvent = new AutoResetEvent(false);
	private Object frameLock = new Object();
	private List<Handler> calibrationHandlers = new ArrayList<Handler>();
	private List<Handler> loggingHandlers = new ArrayList<Handler>();
    private List<Handler> frameAvailableHandlers = new ArrayList<Handler>();
    /**
     * The capacity is only an initial size. The contains check keeps the queue at no more than
     * NUM_FRAMES_IN_BUFFER distinct frames.
     */
    private Queue<IInputFrameFacePaint> inputFrameQueue = new ArrayDeque<IInputFrameFacePaint>(NUM_FRAMES_IN_QUEUE);
    private int imageWidth = 0;
    private int imageHeight = 0;
    private volatile long frameProcessTime;
    private boolean throttleInput;
    private int discardNumOfFrames = 0;
    private Object discardNumOfFramesLock = new Object();
    private Bitmap background;
    private Object backgroundLock = new Object();
    private boolean extractSourceImage;
    
    /** Frame processing time is computed as a running average of the actual frame processing times, based on this constant.
     * Increasing this value will cause the running average to more heavily weight the earlier frame processing times. */
    private static final double FRAME_PROCESSING_TIME_DAMPENING_FACTOR = 0.2;
    
    /** When in Throttle mode, the input thread sleeps for the frame processing time divided by this value. */ 
    private static final double MAX_FRAMES_IN_PIPELINE = 2.0;
   
    /** Frames that require longer than 2 seconds to process are not captured in the frame processing time estimate */
    private static final long MAX_PROCESSING_TIME = 2*1000*1000;
 
    protected FacePaintCalibrationCallback facePaintCalibrationCallback = new FacePaintCalibrationCallback(this);
    protected FacePaintLoggingCallback facePaintLoggingCallback = new FacePaintLoggingCallback(this);
    protected FacePaintOutputCallback facePaintOutputCallback = new FacePaintOutputCallback(this);
    
    static {
        // The native library must be loaded before any FacePaintSDKJava call, including the one in
        // the constructor.
        System.loadLibrary("FacePaintSDK");
    }
	
    protected FacePaintManager() {
    }
    
    /**
     * @param licenseString
     * FacePaint manager is a wrapper for the FacePaint library, simplifying the most common use cases.
     * The FacePaintManager handles proper thread synchronization between the UI and FacePaint threads.
     * All callbacks it receives are passed on to the registered Handlers.
     */
	public FacePaintManager(String licenseString) {
    	this();
    	facePaint = FacePaintSDKJava.CreateFacePaint(licenseString);
    	facePaint.AddCalibrationCallback(facePaintCalibrationCallback);
    	facePaint.AddLoggingCallback(facePaintLoggingCallback);
    	facePaint.AddOutputCallback(facePaintOutputCallback);
    	// The buffers must exist before setExtractSourceImage and setFacePaintMask, because those
    	// only touch frames already in the list.
    	for(int i = 0; i < NUM_FRAMES_IN_BUFFER; i++) {
    		inputFrameBuffer.add(facePaint.CreateInputFrame());
    	}
    	inputFrameBufferIndex = 0;
    	outputFrame = facePaint.CreateOutputFrame();
    	
    	setExtractSourceImage(false);
    }

    public void addCalibrationHandler(Handler calibrationHandler) {
    	synchronized(calibrationHandlers) {
			calibrationHandlers.add(calibrationHandler);
    	}
    }
    
    public void removeCalibrationHandler(Handler calibrationHandler) {
    	synchronized(calibrationHandlers) {
			calibrationHandlers.remove(calibrationHandler);
    	}    	
    }
    
    public void addLoggingHandler(Handler loggingHandler) {
    	synchronized(loggingHandlers) {
			loggingHandlers.add(loggingHandler);
    	}
    }
    
    public void removeLoggingHandler(Handler loggingHandler) {
    	synchronized(loggingHandlers) {
			loggingHandlers.remove(loggingHandler);
    	}    			
    }
    
    public void addFrameAvailableHandler(Handler frameAvailableHandler) {
    	synchronized(frameAvailableHandlers) {
			frameAvailableHandlers.add(frameAvailableHandler);
    	}    	
    }
    
    public void removeFrameAvailableHandler(Handler frameAvailableHandler) {
    	synchronized(frameAvailableHandlers) {
			frameAvailableHandlers.remove(frameAvailableHandler);
	    }
    }
    
    public void start() {
    	facePaint.Start();
    }
    
    public void stop() {
    	facePaint.Stop();
    }

    public void setTrackingModel(String trackingModelFilePath) {
    	facePaint.SetCurrentTrackingModel(trackingModelFilePath);
    }
    
    public void setOptimizeForLowPowerDevices(boolean optimize) {
    	facePaint.SetOptimizeForLowPowerDevices(optimize);
    }
    
    public void destroy() {
    	// Processing stops and the callbacks are detached before the frames are freed, so
    	// onFrameAvailable cannot touch a destroyed outputFrame. After this, facePaint is null and
    	// every other method throws NullPointerException.
    	inputThread.interrupt();
    	facePaint.Stop();
    	facePaint.RemoveCalibrationCallback(facePaintCalibrationCallback);
    	facePaint.RemoveLoggingCallback(facePaintLoggingCallback);
    	facePaint.RemoveOutputCallback(facePaintOutputCallback);
    	for(IInputFrameFacePaint frame : inputFrameBuffer) {
    		facePaint.DestroyInputFrame(frame);
    	}
    	facePaint.DestroyOutputFrame(outputFrame);
    	outputFrame = null;
    	FacePaintSDKJava.DestroyFacePaint(facePaint);
    	facePaint = null;
    }

    public void setFacePaintMask(File maskFilePath) {
    	// The background is the mask path with its extension replaced, so "/masks/a.xml" becomes
    	// "/masks/a.png". With no '.' in the path, lastIndexOf returns -1 and substring throws.
    	String bg = maskFilePath.getAbsolutePath().substring(0, maskFilePath.getAbsolutePath().lastIndexOf(".")) + ".png";
    	File f = new File(bg);
    	// Bitmap.createBitmap rejects a zero width or height, so before the first frame has been
    	// produced the background is cleared and only the mask is set.
    	if(f.exists() && imageWidth > 0 && imageHeight > 0) {
    		byte[] rawImageData;
    		synchronized(backgroundLock) {
    			if(background == null || background.getWidth() != imageWidth || background.getHeight() != imageHeight)
        			background = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
    			rawImageData = ImageUtils.loadImageFromDiskAndCrop(bg, imageWidth, imageHeight, background);
    		}
    		for(IInputFrameFacePaint inputFrame : inputFrameBuffer) {
    			// Every buffer gets the background, because frames alternate between them.
    			inputFrame.BackgroundImage().SetFromRawBuffer(rawImageData, IImage.Format.RGBX8888, imageWidth, imageHeight, IImage.Origin.TopLeft);
    		}
    	} else {
    		synchronized(backgroundLock) {
    			background = null;
    		}
        	for(IInputFrameFacePaint inputFrame : inputFrameBuffer) {
        		inputFrame.BackgroundImage().Clear();
        	}
    	}
    	
    	facePaint.ClearMasks();
    	facePaint.AddMask(maskFilePath.getAbsolutePath());
    }
    
    public void setExtractSourceImage(boolean extractSourceImage) {
    	this.extractSourceImage = extractSourceImage;
    	if(this.extractSourceImage) {
        	for(IInputFrameFacePaint inputFrame : inputFrameBuffer) {
        		// We're extracting the source image to the UI layer only, so it doesn't need to be edited by the FacePaint
        		// library.
        		inputFrame.SourceImage().SetModifiability(IImage.Modifiability.ReadOnly);
        	}    	
    	} else {
        	for(IInputFrameFacePaint inputFrame : inputFrameBuffer) {
        		inputFrame.SourceImage().SetModifiability(IImage.Modifiability.ReadWrite);
        	}
    	}
    }
    
    public void processImageFile(File imagePath) {
    	// frameLock serializes writing the current buffer and advancing the index against the
    	// input thread.
    	synchronized(frameLock) {
    		// Set the next input frame buffer to the passed in image file path
    		inputFrameBuffer.get(inputFrameBufferIndex).SourceImage().SetFromImageFile(imagePath.getAbsolutePath());
    		
    		if(getThrottleInput()) {
	    		synchronized(inputFrameQueue) {
	    			// In throttled mode the index is not advanced here, so a newer image
	    			// overwrites the buffer still waiting in the queue. The contains check keeps
	    			// the same frame from being queued twice, and the thread then processes only
	    			// the newest data.
	    			if(!inputFrameQueue.contains(inputFrameBuffer.get(inputFrameBufferIndex))) {
	    				inputFrameQueue.add(inputFrameBuffer.get(inputFrameBufferIndex));
	    				inputEvent.set();
	    			}
	    		}
    		} else {
	    		// Start processing the next frame
	    		facePaint.Process(inputFrameBuffer.get(inputFrameBufferIndex));
	    		inputFrameBufferIndex = (inputFrameBufferIndex + 1) % NUM_FRAMES_IN_BUFFER;
    		}
    	}
    }

    public void processVideoSample(byte[] data, Camera.Size sampleSize, int sampleFormat, int sampleRotation, boolean flipYAxis) {
    	// PreviewCallback hands us incoming frame data
    	// For speed, rotate & process all in one sub-routine
    	synchronized(frameLock) {
	    	try {
	    		IImage.Format iImageFormat = ImageUtils.previewFormatToIImageFormat(sampleFormat);
	    		// A rotation of 90 or 270 swaps the dimensions, so 640x480 at 90 becomes 480x640.
	    		// A rotation of 0 or 180 keeps them.
	    		int inputWidth = ((sampleRotation / 90) % 2 == 0) ? sampleSize.width : sampleSize.height;
	    		int inputHeight = ((sampleRotation / 90) % 2 == 0) ? sampleSize.height : sampleSize.width;
	    		if(flipYAxis) {
	    			ImageUtils.rotateFlipYUVBuffer(data, sampleSize.width, sampleSize.height, sampleRotation);
	    		} else {
	    			ImageUtils.rotateYUVBuffer(data, sampleSize.width, sampleSize.height, sampleRotation);
	    		}
    			inputFrameBuffer.get(inputFrameBufferIndex).SourceImage().SetFromRawBuffer(data, iImageFormat, inputWidth, inputHeight, IImage.Origin.TopLeft);
	    	} catch(Exception e) {
	    		Log.e(TAG, "Failed to process video sample", e);
	    		return;
	    	}
	    	
	    	if(getThrottleInput()) {
	    		synchronized(inputFrameQueue) {
	    			if(!inputFrameQueue.contains(inputFrameBuffer.get(inputFrameBufferIndex))) {
	    				inputFrameQueue.add(inputFrameBuffer.get(inputFrameBufferIndex));
	    				inputEvent.set();
	    			}
	    		}
    		} else {
		    	  // Start processing the next frame
		    	  facePaint.Process(inputFrameBuffer.get(inputFrameBufferIndex));
		          inputFrameBufferIndex = (inputFrameBufferIndex + 1) % NUM_FRAMES_IN_BUFFER;
    		}
    	}
    }

    public void calibrate() {
    	facePaint.Calibrate();
    }
    
    public boolean getThrottleInput() {
    	return throttleInput;
    }
    
    public void setThrottleInput(boolean throttleInput) {
    	this.throttleInput = throttleInput;
    	if(this.throttleInput) {
    		// A Thread can be started only once, so disabling leaves a fresh, unstarted thread
    		// that runs the same loop.
    		if(inputThread.getState() == Thread.State.NEW)
    			inputThread.start();
    	} else {
    		// The interrupt ends the thread when it wakes in waitOne or sleep with an
    		// InterruptedException.
    		inputThread.interrupt();
    		inputThread = new Thread(inputLoop);
    	}
    }
    
    public int getImageWidth() {
    	return imageWidth;
    }
    
    public int getImageHeight() {
    	return imageHeight;
    }
    
    public String getVersion() {
    	return facePaint.GetVersion();
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Callback Handlers
    ///////////////////////////////////////////////////////////////////////
    
	@Override
	public void onCalibrationStarted() {
		// The lock is held while iterating, so a concurrent add or remove cannot cause
		// ConcurrentModificationException.
		synchronized(calibrationHandlers) {
			for(Handler handler : calibrationHandlers) {
				handler.sendEmptyMessage(MESSAGE_CALIBRATION_STARTED);
			}
		}		
	}
	
	@Override
	public void onCalibrationSucceeded() {
		synchronized(calibrationHandlers) {
			for(Handler handler : calibrationHandlers) {
				handler.sendEmptyMessage(MESSAGE_CALIBRATION_SUCCEEDED);
			}
		}
	}
	
	@Override
	public void onCalibrationReset() {
		synchronized(calibrationHandlers) {
			for(Handler handler : calibrationHandlers) {
				// A calibration reset is reported to handlers as MESSAGE_CALIBRATION_FAILED.
				handler.sendEmptyMessage(MESSAGE_CALIBRATION_FAILED);
			}
		}
	}
	
	@Override
	public void onLogInfo(String message) {
		Log.i(TAG, message);
		synchronized(loggingHandlers) {
			for(Handler handler : loggingHandlers) {
				Message msg = handler.obtainMessage(MESSAGE_LOG_INFO, message);
				handler.sendMessage(msg);
			}
		}		
	}
	
	@Override
	public void onLogWarning(String message) {
		Log.w(TAG, message);
		synchronized(loggingHandlers) {
			for(Handler handler : loggingHandlers) {
				Message msg = handler.obtainMessage(MESSAGE_LOG_WARNING, message);
				handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void onLogError(String message) {
		Log.e(TAG, message);
		synchronized(loggingHandlers) {
			for(Handler handler : loggingHandlers) {
				Message msg = handler.obtainMessage(MESSAGE_LOG_ERROR, message);
				handler.sendMessage(msg);
			}
		}
	}
	
	public void DiscardInputFrameBufferFrames() {
		synchronized(discardNumOfFramesLock) {
			// The next NUM_FRAMES_IN_BUFFER available frames are dropped in onFrameAvailable, one
			// per call.
			discardNumOfFrames = NUM_FRAMES_IN_BUFFER;
		}
	}
	
	@Override
	public void onFrameAvailable() {

		// With no listeners, the output is never fetched. The processing-time estimate and the
		// discard counter are then left unchanged.
		synchronized(frameAvailableHandlers) {
			
			// Unless someone is listening, just skip out
			if(frameAvailableHandlers.isEmpty())
				return;
		}

		facePaint.GetLatestOutput(outputFrame);
		
		boolean facePaintSucceeded = outputFrame.FacePaintSucceeded();
		
		IImage facePaintImage;
		if(extractSourceImage) {
			facePaintImage = outputFrame.GetSourceImage();
			// The color is converted in place on the output frame's own image.
			if(facePaintImage.GetFormat() != IImage.Format.BGRX8888) {
				facePaintImage.ConvertColor(IImage.Format.BGRX8888);
			}
		} else {
			facePaintImage = outputFrame.GetFacePaintImage();
		}
		
		// Skip processing if no image yet
		if(facePaintImage.GetLength() == 0) {
			return;
		}
		
		FacePaintFrame facePaintFrame = FacePaintFrame.get();
		
		// Grab stuff we'll need later in the Android Looper thread
		facePaintFrame.facePaintSucceeded = facePaintSucceeded;
		facePaintFrame.timeStamp = outputFrame.GetTimeStamp();
		facePaintFrame.imageNumber = outputFrame.GetImageNumber();
		facePaintFrame.videoFps = facePaint.GetVideoFps();
		facePaintFrame.outputFps = facePaint.GetOutputFps();
		
		// These sizes feed setFacePaintMask, and they stay 0 until the first non-empty output.
		imageWidth = facePaintImage.GetWidth();
        imageHeight = facePaintImage.GetHeight();
		
        if(facePaintFrame.image == null || facePaintFrame.image.getWidth() != imageWidth || facePaintFrame.image.getHeight() != imageHeight) {
        	facePaintFrame.image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        	facePaintFrame.image.setHasAlpha(false);
        }
                
        // When painting fails and a background exists, the background is shown instead of the
        // unpainted image.
        synchronized(backgroundLock) {
	        if(!facePaintSucceeded && background != null) {
	        	ImageUtils.copyBitmapContent(background, facePaintFrame.image);
	        } else {
		        ImageUtils.facePaintImage2Bitmap(facePaintImage, facePaintFrame.image);
	        }
        }
        
        IPointList trackingPoints = outputFrame.GetPoints();
        IRect faceBox = outputFrame.GetFaceBox();
        
        facePaintFrame.trackingPoints = new ArrayList<PointF>();
        facePaintFrame.faceBox = new RectF();
        
        for(int i = 0; i < trackingPoints.GetCount(); i++) {
        	IPoint trackingPoint = trackingPoints.GetPoint(i);
        	PointF point = new PointF(trackingPoint.GetValueX(), trackingPoint.GetValueY());
        	facePaintFrame.trackingPoints.add(point);
        }
        int left = (int)faceBox.GetValueLeft();
        int top = (int)faceBox.GetValueTop();
        int width = (int)faceBox.GetValueWidth();
        int height = (int)faceBox.GetValueHeight();
        facePaintFrame.faceBox.set(left, top, left+width, top+height);
        
        long processTime = outputFrame.GetProcessingTime();
        facePaintFrame.processingTime = processTime;
        
        if(processTime < MAX_PROCESSING_TIME) {
        	// Running average weighted 0.2 on the old value and 0.8 on the new one. For example,
        	// an old value of 30000 and a new time of 40000 give 0.2*30000 + 0.8*40000 = 38000.
        	frameProcessTime = (long) (FRAME_PROCESSING_TIME_DAMPENING_FACTOR * frameProcessTime + (1 - FRAME_PROCESSING_TIME_DAMPENING_FACTOR) * processTime); 
        }
        
        synchronized(discardNumOfFramesLock) {
	        // The discard check comes after the processing-time update, so dropped frames still
	        // feed the estimate.
	        if(discardNumOfFrames > 0) {
	        	discardNumOfFrames--;
	        	return;
	        }
    	}
        
        synchronized(frameAvailableHandlers) {
        	// Special ref to avoid having to borrow the same frame over and over
        	for(int i = 0; i < frameAvailableHandlers.size(); i++) {
        		// One reference is taken for each registered handler up front. Every handler that
        		// is skipped below gives its reference back, so the count matches the messages
        		// actually sent.
        		facePaintFrame.ref();
        	}
			for(Handler handler : frameAvailableHandlers) {
				// If there are queued up messages, this one will be thrown out
				if(!handler.hasMessages(MESSAGE_FRAME_AVAILABLE)) {
	    			Message msg = handler.obtainMessage(MESSAGE_FRAME_AVAILABLE, facePaintFrame);
	    			handler.sendMessage(msg);
				} else {
					// Since the message won't be attaching, release the extra ref taken above for this handler
					facePaintFrame.release();
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	// Threading
	///////////////////////////////////////////////////////////////////////
	
	/**
	 * <p>AutoResetEvent vs Java Wait/Notify: Wait and Notify methods don't have memory,
	 * so a Notify before a Wait means that when the Wait is called, the event
	 * is Notify-less. This implementation has memory, so if a Notify occurs
	 * before the wait it will just cause the Wait to not wait at all.</p>
	 */
	class AutoResetEvent
	{
	    private final Object monitor = new Object();
	    private volatile boolean open = false;
	
	    public AutoResetEvent(boolean open)
	    {
	        this.open = open;
	    }
	
	    /**
	     * If the state is open (signaled), this returns immediately and sets
	     * the state to be closed (unsignaled). If the state is closed, this
	     * waits until another thread calls Set
	     * @throws InterruptedException
	     */
	    public void waitOne() throws InterruptedException
	    {
	        synchronized (monitor)
	        {
	            // The loop re-checks after every wakeup, so a spurious return from wait cannot
	            // pass without a signal.
	            while (open == false)
	            {
	                monitor.wait();
	            }
	            // Consuming the signal means one set releases exactly one waitOne. A set made with
	            // no thread waiting is remembered.
	            open = false;
	        }
	    }
	
	    /**
	     * Set the state to open (signaled)
	     */
	    public void set()
	    {
	        synchronized (monitor)
	        {
	            open = true;
	            monitor.notify();
	        }
	    }
	
	    /**
	     * Set the state to closed (unsignaled)
	     */
	    public void reset()
	    {
	        // This runs without the monitor and relies on the field being volatile.
	        open = false;
	    }
	}
	
	private Thread inputThread = new Thread() { 
		public void run() { 
			try {
				while(true) {
					inputEvent.waitOne();
					// Create a temporary local reference to the frame to operate on,
					// enabling the rest of the code to resume operating on the global
					// source image buffer
					IInputFrameFacePaint frame = null;
				    synchronized(inputFrameQueue) {
				    	if(inputFrameQueue.size() > 0)
				    		frame = inputFrameQueue.poll();
				    }
				    
					synchronized(frameLock) {
				    	// Start processing the next frame
				    	facePaint.Process(frame);
				    	// The index advances only after Process, under frameLock, so the next
				    	// incoming image goes to the other buffer.
				    	inputFrameBufferIndex = (inputFrameBufferIndex + 1) % NUM_FRAMES_IN_BUFFER;
				    }
				    
				    // frameProcessTime is in microseconds, so dividing by 1000 gives milliseconds.
				    // For example, 40000 / 2.0 / 1000 = 20 ms of sleep. Estimates under 2000
				    // microseconds truncate to 0, and the thread does not sleep.
				    int sleepTime = (int)(frameProcessTime / MAX_FRAMES_IN_PIPELINE / 1000.0);
				    if(sleepTime > 0)
				    	Thread.sleep(sleepTime);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch(Exception e) {
				Log.e(TAG, "Failed in InputThreadFunc", e);
			}
		} 
	};

	private final Runnable inputLoop = inputThread;

}
