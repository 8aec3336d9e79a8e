/*
 * Shows live frame-rate and timing figures for the face paint pipeline. onCreateView inflates the
 * layout, caches the ten text views and fills the camera capability and current preview-size
 * fields once. updatePerformanceStatistics is then called with the manager and a frame. It writes
 * the input, per-node and output rates and a smoothed processing time, and refreshes the camera
 * readout again. The text view fields are assigned only in onCreateView, so updates need that
 * method to have run first.
 */
package com.ellerix.makeupgeniusandroid.activities;

import android.app.Fragment;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.facepaintsdk.FacePaintManagerInternal;
import com.ellerix.makeupgeniusandroid.LOrealParisAndroidApplication;
import com.ellerix.makeupgeniusandroid.R;
import com.ellerix.miscutilsandroid.CameraManager;

import java.text.DecimalFormat;

public class PerformanceStatisticsFragment extends Fragment {

    private TextView inputFpsTextView;
    private TextView imgConvTextView;
    private TextView inteImgTextView;
    private TextView trackingTextView;
    private TextView makeupTextView;
    private TextView outputFpsTextView;
    private TextView frameProcessTimeTextView;
    private TextView maxFpsTextView;
    private TextView curResolutionTextView;
    private TextView maxResolutionTextView;


    /**
     * "#.00" always prints two decimals but drops a zero integer part: 0.5 becomes ".50" and 12.3
     * becomes "12.30".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.00");
    /**
     * This is the weight of the newest sample in the moving average of processing time: each frame
     * contributes 10% and the previous average 90%. The field is static and not final, so it is
     * shared by every instance.
     */
    static double FPS_DAMPING_FACTOR = 0.1;
    /**
     * The running average starts at 0, so the displayed time climbs toward the real value over the
     * first frames instead of jumping to it.
     */
    private double processTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_performance_statistics, container, false);

        inputFpsTextView = (TextView)rootView.findViewById(R.id.inputFpsTextView);
        imgConvTextView = (TextView)rootView.findViewById(R.id.imgConvNodeTextView);
        inteImgTextView = (TextView)rootView.findViewById(R.id.intelImgNodeTextView);
        trackingTextView = (TextView)rootView.findViewById(R.id.trackingNodeTextView);
        makeupTextView = (TextView)rootView.findViewById(R.id.makeupNodeTextView);
        outputFpsTextView = (TextView)rootView.findViewById(R.id.outputFpsTextView);
        maxFpsTextView = (TextView)rootView.findViewById(R.id.maxFpsTextView);
        maxResolutionTextView = (TextView)rootView.findViewById(R.id.maxResolutionTextView);
        frameProcessTimeTextView = (TextView)rootView.findViewById(R.id.frameProcessTimeTextView);
        curResolutionTextView = (TextView)rootView.findViewById(R.id.currResolutionTextView);

        // Camera data comes through the application singleton, and every level is null-checked.
        // When the manager, the capabilities or the camera is missing, those views keep whatever
        // text the layout gave them.
        CameraManager cameraManager = LOrealParisAndroidApplication.getInstance().getCameraManager();
        if (cameraManager != null) {
            CameraManager.CameraCapabilities cameraCapabilities = cameraManager.getCameraCapabilities();
            if (cameraCapabilities != null) {
                // The maximum frame rate is divided by 1000 and printed as an integer: 30000 shows
                // as "30".
                maxFpsTextView.setText(String.format("%d", cameraCapabilities.maxFrameRate/1000));
                maxResolutionTextView.setText(String.format("%d X %d", cameraCapabilities.maxResolutionW,
                        cameraCapabilities.maxResolutionH));
            }

            Camera camera = cameraManager.getCurrentCamera();
            if (camera != null) {
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                curResolutionTextView.setText(String.format("%d X %d", previewSize.width, previewSize.height));
            }
        }

        return rootView;
    }

    public void updatePerformanceStatistics(FacePaintManagerInternal facePaintManager, FacePaintFrame frame) {
        inputFpsTextView.setText(decimalFormat.format(frame.videoFps));
        imgConvTextView.setText(decimalFormat.format(facePaintManager.GetImageConvNodeFps()));
        inteImgTextView.setText(decimalFormat.format(facePaintManager.GetIntegralImageNodeFps()));
        trackingTextView.setText(decimalFormat.format(facePaintManager.GetTrackingNodeFps()));
        makeupTextView.setText(decimalFormat.format(facePaintManager.GetMakeupNodeFps()));

        outputFpsTextView.setText(decimalFormat.format(frame.outputFps));

        // This is an exponential moving average. Starting from 0 with processingTime 20000, the
        // average becomes 2000 and shows as "2.00" after the division by 1000. A second frame of
        // 20000 gives 2000*0.9 + 20000*0.1 = 3800, which shows as "3.80".
        processTime = processTime*(1.0 - FPS_DAMPING_FACTOR) + (double)frame.processingTime*FPS_DAMPING_FACTOR;
        frameProcessTimeTextView.setText(decimalFormat.format(processTime/1000));

        // The camera readout is repeated on every update, so a change of active camera or preview
        // size shows up without recreating the fragment.
        CameraManager cameraManager = LOrealParisAndroidApplication.getInstance().getCameraManager();
        if (cameraManager != null) {
            CameraManager.CameraCapabilities cameraCapabilities = cameraManager.getCameraCapabilities();
            if (cameraCapabilities != null) {
                maxFpsTextView.setText(String.format("%d", cameraCapabilities.maxFrameRate/1000));
                maxResolutionTextView.setText(String.format("%d X %d", cameraCapabilities.maxResolutionW,
                        cameraCapabilities.maxResolutionH));
            }

            Camera camera = cameraManager.getCurrentCamera();
            if (camera != null) {
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                curResolutionTextView.setText(String.format("%d X %d", previewSize.width, previewSize.height));
            }
        }
    }
}
