/*
 * Shows camera limits once when the view is built, then per-frame pipeline throughput and a
 * smoothed frame processing time each time updatePerformanceStatistics is called. onCreateView
 * must run before any update, because the text view fields stay null until it has bound them.
 */
package com.ellerix.lorealparisandroid.activities;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.facepaintsdk.FacePaintManagerInternal;
import com.ellerix.lorealparisandroid.LOrealParisAndroidApplication;
import com.ellerix.lorealparisandroid.R;
import com.ellerix.miscutilsandroid.CameraManager;

import java.text.DecimalFormat;

public class PerformanceStatisticsFragment extends Fragment {

	/**
	 * The lower the damping factor, more damping occurs.
	 */
	static double FPS_DAMPING_FACTOR = 0.1;

	private TextView curResolutionTextView;
	private TextView frameProcessTimeTextView;
	private TextView maxFpsTextView;
	private TextView imgConvTextView;
	private TextView inputFpsTextView;
	private TextView inteImgTextView;
	private TextView makeupTextView;
	private TextView trackingTextView;
	private TextView maxResolutionTextView;
	private TextView outputFpsTextView;
	
	/**
	 * Always prints two decimals and drops a leading zero below one, so 0.5 shows as ".50".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("#.00");
	
	/**
	 * Running average that starts at 0, so early readings climb towards the real value over
	 * several frames.
	 */
	private double processTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_performance_statistics, container, false);
		inputFpsTextView = (TextView)v.findViewById(R.id.inputFpsTextView);
		imgConvTextView = (TextView)v.findViewById(R.id.imgConvNodeTextView);
		inteImgTextView = (TextView)v.findViewById(R.id.intelImgNodeTextView);
		trackingTextView = (TextView)v.findViewById(R.id.trackingNodeTextView);
		makeupTextView = (TextView)v.findViewById(R.id.makeupNodeTextView);
		outputFpsTextView = (TextView)v.findViewById(R.id.outputFpsTextView);
		maxFpsTextView = (TextView)v.findViewById(R.id.maxFpsTextView);
		maxResolutionTextView = (TextView)v.findViewById(R.id.maxResolutionTextView);
		frameProcessTimeTextView = (TextView)v.findViewById(R.id.frameProcessTimeTextView);
		curResolutionTextView = (TextView)v.findViewById(R.id.currResolutionTextView);

		// Initialize our max resolution and max frame rate text fields (these will be static).
		CameraManager cm = LOrealParisAndroidApplication.getInstance().getCameraManager();
		// With no camera manager or capabilities, these fields keep whatever text the layout gives
		// them.
		if (cm != null) {
			CameraManager.CameraCapabilities cc = cm.getCameraCapabilities();
			if(cc != null) {
				maxFpsTextView.setText(String.format("%d", cc.maxFrameRate));
	            maxResolutionTextView.setText(String.format("%d X %d", cc.maxResolutionW, cc.maxResolutionH));
			}
			 
			Camera currCamera = cm.getCurrentCamera();
			if (currCamera != null) {
				final Camera.Size previewSize =  currCamera.getParameters().getPreviewSize();
				curResolutionTextView.setText(String.format("%d X %d", previewSize.width, previewSize.height));
			}
		}
		return v;
	}

	/**
	 * Updates the displayed input, pipeline stage and output fps values and the damped frame processing time.
	 */
	public void updatePerformanceStatistics(FacePaintManagerInternal fp, FacePaintFrame frame) {
		inputFpsTextView.setText(decimalFormat.format(frame.videoFps));
		imgConvTextView.setText(decimalFormat.format(fp.GetImageConvNodeFps()));
		inteImgTextView.setText(decimalFormat.format(fp.GetIntegralImageNodeFps()));
		trackingTextView.setText(decimalFormat.format(fp.GetTrackingNodeFps()));
		makeupTextView.setText(decimalFormat.format(fp.GetMakeupNodeFps()));
		outputFpsTextView.setText(decimalFormat.format(frame.outputFps));
		
		// Exponential moving average; for example, old 10000 and sample 20000 give 9000 + 2000 =
		// 11000, shown as "11.00" after the division by 1000.
		this.processTime = this.processTime * ( 1.0 - FPS_DAMPING_FACTOR) + frame.processingTime * FPS_DAMPING_FACTOR;
		frameProcessTimeTextView.setText(decimalFormat.format(processTime/1000));
		return;
	}
}
