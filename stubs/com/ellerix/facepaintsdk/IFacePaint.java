/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served). It runs the
 * renderer's pipeline on its own thread without a face tracker: Process copies the input frame,
 * the thread converts it to BGRX8888 and hands it back as the painted image of the latest output
 * (announced through the output callbacks). The tracking model file is read and checked; a frame
 * counts as painted when a valid model is loaded. Calibrate reports started, then succeeded (or
 * reset, without a model) after the next frame. Product definitions, looks, masks and region and
 * texture assets are kept and counted. Log lines go to the logging callbacks.
 */
package com.ellerix.facepaintsdk;

import com.ellerix.facepaintsdk.build.FacePaintSDKVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class IFacePaint {

	/** The first bytes of a tracking model file. */
	static final String MODEL_MAGIC = "IMBIN";

	private static final double FPS_DAMPING = 0.2;

	private final String licenseString;
	private final List<FacePaintCalibrationCallback> calibrationCallbacks = new CopyOnWriteArrayList<FacePaintCalibrationCallback>();
	private final List<FacePaintLoggingCallback> loggingCallbacks = new CopyOnWriteArrayList<FacePaintLoggingCallback>();
	private final List<FacePaintOutputCallback> outputCallbacks = new CopyOnWriteArrayList<FacePaintOutputCallback>();

	private final Object lock = new Object();
	private Thread worker;
	private volatile boolean running;
	private final IInputFrameFacePaint pending = new IInputFrameFacePaint();
	private long pendingTimeStamp;
	private boolean hasPending;
	private final IOutputFrameFacePaint latest = new IOutputFrameFacePaint();
	private long imageNumber;
	private long lastInputTime;
	private long lastOutputTime;
	private double videoFps;
	private double outputFps;
	private double imageConvFps;
	private double makeupFps;

	private volatile boolean modelLoaded;
	private String trackingModelPath;
	private boolean optimizeForLowPowerDevices;
	private volatile boolean calibrationPending;
	private final List<String> masks = new ArrayList<String>();
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	private final Map<String, String> look = new LinkedHashMap<String, String>();
	private final Map<String, File> regionAssets = new LinkedHashMap<String, File>();
	private final Map<String, File> textureAssets = new LinkedHashMap<String, File>();

	IFacePaint(String licenseString) {
		this.licenseString = licenseString;
	}

	// Callbacks

	public void AddCalibrationCallback(FacePaintCalibrationCallback callback) {
		calibrationCallbacks.add(callback);
	}

	public void RemoveCalibrationCallback(FacePaintCalibrationCallback callback) {
		calibrationCallbacks.remove(callback);
	}

	public void AddLoggingCallback(FacePaintLoggingCallback callback) {
		loggingCallbacks.add(callback);
	}

	public void RemoveLoggingCallback(FacePaintLoggingCallback callback) {
		loggingCallbacks.remove(callback);
	}

	public void AddOutputCallback(FacePaintOutputCallback callback) {
		outputCallbacks.add(callback);
	}

	public void RemoveOutputCallback(FacePaintOutputCallback callback) {
		outputCallbacks.remove(callback);
	}

	// Frames

	public IInputFrameFacePaint CreateInputFrame() {
		return new IInputFrameFacePaint();
	}

	public IOutputFrameFacePaint CreateOutputFrame() {
		return new IOutputFrameFacePaint();
	}

	public void DestroyInputFrame(IInputFrameFacePaint frame) {
		frame.SourceImage().Clear();
		frame.BackgroundImage().Clear();
	}

	public void DestroyOutputFrame(IOutputFrameFacePaint frame) {
		frame.sourceImage.Clear();
		frame.facePaintImage.Clear();
		frame.points.clear();
	}

	// Settings

	public String GetVersion() {
		return FacePaintSDKVersion.FULL_VERSION_STRING;
	}

	public void SetCurrentTrackingModel(String path) {
		trackingModelPath = path;
		modelLoaded = false;
		File file = new File(path);
		if(!file.isFile()) {
			logError("Tracking model not found: " + path);
			return;
		}
		byte[] head = new byte[MODEL_MAGIC.length()];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			int n = 0;
			while(n < head.length) {
				int r = in.read(head, n, head.length - n);
				if(r < 0) {
					break;
				}
				n += r;
			}
			if(n == head.length && MODEL_MAGIC.equals(new String(head, "US-ASCII"))) {
				modelLoaded = true;
				logInfo("Tracking model loaded: " + file.getName());
			} else {
				logError("Not a tracking model: " + path);
			}
		} catch(IOException e) {
			logError("Cannot read tracking model " + path + ": " + e.getMessage());
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
					// nothing more to do
				}
			}
		}
	}

	public void SetOptimizeForLowPowerDevices(boolean optimize) {
		optimizeForLowPowerDevices = optimize;
	}

	public void ClearMasks() {
		synchronized(masks) {
			masks.clear();
		}
	}

	public void AddMask(String path) {
		if(!new File(path).isFile()) {
			logError("Mask not found: " + path);
			return;
		}
		synchronized(masks) {
			masks.add(path);
		}
	}

	// Make-up (the renderer's internal calls used by FacePaintManagerInternal)

	/** Keeps each product of {"products":[{"ID":..., ...}, ...]} by its ID. */
	public void AddProductDefinitions(String json) {
		try {
			JSONArray list = new JSONObject(json).getJSONArray("products");
			int added = 0;
			synchronized(products) {
				for(int i = 0; i < list.length(); i++) {
					JSONObject product = list.optJSONObject(i);
					String id = product == null ? "" : product.optString("ID", "");
					if(id.length() == 0) {
						logWarning("Product definition without an ID skipped");
						continue;
					}
					products.put(id, product.toString());
					added++;
				}
			}
			logInfo(added + " product definitions added");
		} catch(JSONException e) {
			logError("Bad product definitions: " + e.getMessage());
		}
	}

	/** Makes the look {"productRegionPairs":[{"productID":..., "regionID":...}, ...]} current. */
	public void ApplyLookToModel(String json) {
		try {
			JSONArray pairs = new JSONObject(json).getJSONArray("productRegionPairs");
			Map<String, String> applied = new LinkedHashMap<String, String>();
			synchronized(products) {
				for(int i = 0; i < pairs.length(); i++) {
					JSONObject pair = pairs.getJSONObject(i);
					String productId = pair.optString("productID", "");
					if(!products.containsKey(productId)) {
						logWarning("Look names an unknown product: " + productId);
						continue;
					}
					applied.put(productId, pair.optString("regionID", ""));
				}
			}
			synchronized(look) {
				look.clear();
				look.putAll(applied);
			}
		} catch(JSONException e) {
			logError("Bad look: " + e.getMessage());
		}
	}

	public void AddRegionAssets(String folder) {
		addAssets(folder, regionAssets);
	}

	public void AddTextureAssets(String folder) {
		addAssets(folder, textureAssets);
	}

	public void PurgeTextureCache() {
		synchronized(textureAssets) {
			textureAssets.clear();
		}
	}

	/** Number of products defined. */
	public int GetProductCount() {
		synchronized(products) {
			return products.size();
		}
	}

	/** Number of defined products worn by the current look. */
	public int GetLookProductCount() {
		synchronized(look) {
			return look.size();
		}
	}

	public int GetRegionAssetCount() {
		synchronized(regionAssets) {
			return regionAssets.size();
		}
	}

	public int GetTextureAssetCount() {
		synchronized(textureAssets) {
			return textureAssets.size();
		}
	}

	private void addAssets(String folder, Map<String, File> assets) {
		File dir = new File(folder);
		File[] files = dir.listFiles();
		if(files == null) {
			logWarning("Asset folder not found: " + folder);
			return;
		}
		synchronized(assets) {
			for(File file : files) {
				if(file.isFile() && file.getName().endsWith(".imbin")) {
					assets.put(file.getName(), file);
				}
			}
			File[] pngs = new File(dir, "pngs").listFiles();
			if(pngs != null) {
				for(File file : pngs) {
					if(file.isFile() && file.getName().endsWith(".png")) {
						assets.put("pngs/" + file.getName(), file);
					}
				}
			}
		}
	}

	// Processing

	public void Start() {
		synchronized(lock) {
			if(running) {
				return;
			}
			if(!modelLoaded) {
				logWarning("Started without a tracking model; frames are not painted");
			}
			running = true;
			worker = new Thread("FacePaint") {
				public void run() {
					processLoop();
				}
			};
			worker.start();
		}
	}

	public void Stop() {
		Thread thread;
		synchronized(lock) {
			running = false;
			thread = worker;
			worker = null;
			hasPending = false;
			lock.notifyAll();
		}
		if(thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(1000);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Queues a copy of the frame; a frame still waiting is replaced by the newer one. */
	public void Process(IInputFrameFacePaint frame) {
		if(frame == null) {
			return;
		}
		synchronized(lock) {
			if(!running) {
				logWarning("Process called while stopped; frame dropped");
				return;
			}
			if(frame.SourceImage().GetLength() == 0) {
				logWarning("Process called with an empty frame");
				return;
			}
			pending.SourceImage().set(frame.SourceImage());
			long now = System.nanoTime() / 1000;
			pendingTimeStamp = now;
			if(lastInputTime != 0 && now > lastInputTime) {
				videoFps = damp(videoFps, 1000000.0 / (now - lastInputTime));
			}
			lastInputTime = now;
			hasPending = true;
			lock.notifyAll();
		}
	}

	public void Calibrate() {
		calibrationPending = true;
		for(FacePaintCalibrationCallback callback : calibrationCallbacks) {
			callback.OnCalibrationStarted();
		}
	}

	public void GetLatestOutput(IOutputFrameFacePaint frame) {
		synchronized(lock) {
			frame.set(latest);
		}
	}

	public double GetVideoFps() {
		synchronized(lock) {
			return videoFps;
		}
	}

	public double GetOutputFps() {
		synchronized(lock) {
			return outputFps;
		}
	}

	public double GetImageConvNodeFps() {
		synchronized(lock) {
			return imageConvFps;
		}
	}

	/** The stand-in has no integral image node: 0. */
	public double GetIntegralImageNodeFps() {
		return 0;
	}

	/** The stand-in has no tracking node: 0. */
	public double GetTrackingNodeFps() {
		return 0;
	}

	public double GetMakeupNodeFps() {
		synchronized(lock) {
			return makeupFps;
		}
	}

	void destroy() {
		Stop();
		calibrationCallbacks.clear();
		loggingCallbacks.clear();
		outputCallbacks.clear();
	}

	private void processLoop() {
		IInputFrameFacePaint input = new IInputFrameFacePaint();
		IOutputFrameFacePaint output = new IOutputFrameFacePaint();
		while(true) {
			long timeStamp;
			synchronized(lock) {
				while(running && !hasPending) {
					try {
						lock.wait();
					} catch(InterruptedException e) {
						return;
					}
				}
				if(!running) {
					return;
				}
				input.SourceImage().set(pending.SourceImage());
				timeStamp = pendingTimeStamp;
				hasPending = false;
			}

			long start = System.nanoTime();
			output.sourceImage.set(input.SourceImage());
			output.facePaintImage.set(input.SourceImage());
			output.facePaintImage.ConvertColor(IImage.Format.BGRX8888);
			long converted = System.nanoTime();
			// Without a tracker there is no face region to paint the look on: the painted image is
			// the converted input, and it counts as painted when a valid model is loaded.
			boolean painted = modelLoaded;
			long done = System.nanoTime();

			output.facePaintSucceeded = painted;
			output.timeStamp = timeStamp;
			output.points.clear();
			output.faceBox.set(0, 0, 0, 0);
			output.processingTime = (done - start) / 1000;

			synchronized(lock) {
				output.imageNumber = ++imageNumber;
				latest.set(output);
				imageConvFps = damp(imageConvFps, 1e9 / Math.max(1, converted - start));
				makeupFps = damp(makeupFps, 1e9 / Math.max(1, done - converted));
				long now = System.nanoTime() / 1000;
				if(lastOutputTime != 0 && now > lastOutputTime) {
					outputFps = damp(outputFps, 1000000.0 / (now - lastOutputTime));
				}
				lastOutputTime = now;
			}

			if(calibrationPending) {
				calibrationPending = false;
				for(FacePaintCalibrationCallback callback : calibrationCallbacks) {
					if(painted) {
						callback.OnCalibrationSucceeded();
					} else {
						callback.OnCalibrationReset();
					}
				}
			}
			for(FacePaintOutputCallback callback : outputCallbacks) {
				callback.OnFrameAvailable();
			}
		}
	}

	private static double damp(double old, double value) {
		return old == 0 ? value : FPS_DAMPING * old + (1 - FPS_DAMPING) * value;
	}

	private void logInfo(String message) {
		for(FacePaintLoggingCallback callback : loggingCallbacks) {
			callback.OnLogInfo(message);
		}
	}

	private void logWarning(String message) {
		for(FacePaintLoggingCallback callback : loggingCallbacks) {
			callback.OnLogWarning(message);
		}
	}

	private void logError(String message) {
		for(FacePaintLoggingCallback callback : loggingCallbacks) {
			callback.OnLogError(message);
		}
	}
}
