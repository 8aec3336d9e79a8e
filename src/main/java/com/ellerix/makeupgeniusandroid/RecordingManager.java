/*
 * Records the face-paint camera feed through an FFmpegManager, either as an MP4 video with
 * microphone audio or as a single JPEG snapshot. Frames arrive as messages on a Handler owned by
 * the inner VideoRecorder thread, which the constructor starts and waits for. Audio is read from
 * an AudioRecord on a separate AudioRecorder thread, and a new one is created for each recording.
 * startRecording registers the video handler and starts audio, and stopRecording unregisters the
 * handler, stops both recorders and then finishes the file. takeSnapshot uses the same handler for
 * one frame and writes that frame to the cache directory.
 */
package com.ellerix.makeupgeniusandroid;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.ellerix.facepaintsdk.FacePaintFrame;
import com.ellerix.facepaintsdk.FacePaintManager;
import com.ellerix.facepaintsdk.ImageUtils;
import com.ellerix.ffmpegmanager.FFmpegManager;
import com.ellerix.ffmpegmanager.RecorderBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class RecordingManager extends RecorderBase {
    public static enum RecordingMode {Snapshot, Video}
    private static final String TAG = RecordingManager.class.getName();

    //Audio configuration defaults
    private int audioBitRate = 64000;
    /**
     * These audio settings are read only when startRecording builds the encoder and the
     * AudioRecorder, so a setter call affects the next recording, not the current one.
     */
    private int audioChannels = 1;
    private int audioSampleRate = 44100;

    //Video configuration defaults
    private int videoBitRate = 512000;

    private String capturePath;
    private AudioRecorder audioRecorder;
    private FacePaintManager facePaintManager;
    private FFmpegManager ffmpegManager = new FFmpegManager();
    private Bitmap watermark;
    private VideoRecorder videoRecorder = new VideoRecorder();

    /**
     * Holds a copy of the last captured frame and is set to null at the start of every
     * takeSnapshot.
     */
    private Bitmap snapshotBitmap;
    /**
     * Set by startRecording or takeSnapshot and read on the video thread to decide whether a frame
     * is encoded or kept as a snapshot; getMediaMimeType also reads it.
     */
    private RecordingMode recordingMode;

    /**
     * Inside this class, the unqualified recording and recordingMutex are this thread's own
     * inherited members, not the outer manager's, and they control what handleMessage does with
     * each frame.
     */
    private class VideoRecorder extends RecorderBase {
        public boolean addWatermark = false;
        public Handler handler;
        /**
         * Released once a snapshot frame has been copied; getSnapshot waits on it.
         */
        private Semaphore snapshotSemaphore = new Semaphore(0);
        /**
         * Released after the handler is created, so the outer constructor can block until the
         * handler is non-null.
         */
        private Semaphore handlerReady = new Semaphore(0);

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            Looper.prepare();
            // The no-argument Handler binds to the Looper prepared just above on this thread, so
            // handleMessage runs here.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    assert (msg.what == FacePaintManager.MESSAGE_FRAME_AVAILABLE);
                    FacePaintFrame facePaintFrame = (FacePaintFrame)msg.obj;
                    // Checked once without the lock to skip frames cheaply, then again under the
                    // lock, because stopRecording or a timed-out getSnapshot can clear the flag in
                    // between.
                    if (recording) {
                        synchronized (recordingMutex) {
                            if (recording) {
                                if (addWatermark) {
                                    ImageUtils.addWatermark(facePaintFrame.image, watermark);
                                }
                                if (recordingMode == RecordingMode.Video) {
                                    ffmpegManager.writeVideoSampleBuffer(facePaintFrame.image, facePaintFrame.timeStamp);
                                } else {
                                    // The frame is released at the end of this method, so the
                                    // image is copied instead of being kept.
                                    snapshotBitmap = facePaintFrame.image.copy(Bitmap.Config.ARGB_8888, false);
                                    // Clearing the flag means a snapshot takes only the first
                                    // frame; later frames are just released.
                                    recording = false;
                                    snapshotSemaphore.release();
                                }
                            }
                        }
                    }
                    facePaintFrame.release();
                }
            };
            handlerReady.release();
            Looper.loop();
        }

        public void getSnapshot() {
            if (!recording) {
                synchronized (recordingMutex) {
                    if (!recording) {
                        // Starts from zero permits, so only a frame copied after this point can
                        // end the wait below.
                        snapshotSemaphore.drainPermits();
                        facePaintManager.addFrameAvailableHandler(handler);
                        recording = true;
                    }
                }
                try {
                    // Waits at most one second; on timeout the flag is cleared here so a late
                    // frame is ignored, and the handler is removed in both cases.
                    if (!snapshotSemaphore.tryAcquire(1, TimeUnit.SECONDS)) {
                        recording = false;
                    }
                    facePaintManager.removeFrameAvailableHandler(handler);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A new instance is needed for each recording, because stopRecording releases its AudioRecord.
     */
    private class AudioRecorder extends RecorderBase {
        //Audio Capture
        private int bufferSize;
        private int numSamples;
        private int readSize;
        private byte[] audioBuffer;
        private AudioRecord audioRecord;

        public AudioRecorder(int sampleRate, int channelConfiguration, int audioFormat) {
            // Uses twice the platform minimum buffer size, which leaves room beyond the smallest
            // buffer that works.
            bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfiguration,
                    audioFormat) * 2;
            // Each read aims to fill one encoder audio frame of this many samples per channel.
            numSamples = ffmpegManager.getNumAudioSamplesInFrame();
            // The read size is in bytes: 2 bytes per 16-bit sample for each channel. For
            // example, 1024 mono samples per frame gives 2048 bytes.
            readSize = numSamples * 2 * audioChannels;
            audioBuffer = new byte[readSize];
            ffmpegManager.setAudioCaptureDelay(100000);

            this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfiguration,
                    audioFormat,
                    bufferSize
                    );
        }


        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                audioRecord.startRecording();
                // The flag is tested again inside the lock because stopRecording clears it and
                // then takes the same lock to release audioRecord; without this second check, a
                // read could run on a released recorder.
                while (recording) {
                    synchronized (recordingMutex) {
                        if (recording) {
                            int bufferRead = audioRecord.read(audioBuffer, 0, readSize);
                            if (bufferRead > 0) {
                                // Converts the bytes read back to samples per channel; for
                                // example, 2048 bytes in stereo gives 2048 / 4 = 512.
                                ffmpegManager.writeAudioSampleBuffer(audioBuffer, bufferRead / (2 * audioChannels));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Clears the flag before taking the lock so the run loop leaves after its current read,
         * then stops and releases the AudioRecord while no read is running.
         */
        public void stopRecording() {
            recording = false;
            try {
                synchronized (recordingMutex) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    void loadWatermark() {
    }

    /**
     * Starts the video thread and blocks until its Handler exists, so later registrations never
     * pass a null handler.
     */
    public RecordingManager(FacePaintManager facePaintManager) {
        this.facePaintManager = facePaintManager;
        ffmpegManager.setInputPixelFormat(true);
        videoRecorder.start();
        videoRecorder.handlerReady.acquireUninterruptibly();
    }

    public String getCapturePath() {
        return capturePath;
    }

    public Bitmap getLastSnapshot() {
        return snapshotBitmap;
    }

    public String getMediaMimeType() {
        return recordingMode == RecordingMode.Video ? "video/mp4" : "image/jpeg";
    }

    public RecordingMode getRecordingMode() {
        return recordingMode;
    }

    public boolean isRecording() {return recording;}

    public void setAudioBitRate(int bitRate) {
        audioBitRate = bitRate;
    }

    public void setAudioChannels(int channels) {
        audioChannels = channels;
    }

    public void setAudioSampleRate(int sampleRate) {
        audioSampleRate = sampleRate;
    }

    public void setRecordingMode(RecordingMode recordingMode) {
        this.recordingMode = recordingMode;
    }

    public void setVideoBitRate(int bitRate) {
        videoBitRate = bitRate;
    }

    public void startRecording() {
        // Double-checked, so repeated calls made while already recording return without taking the
        // lock.
        if (!recording) {
            synchronized (recordingMutex) {
                if (!recording) {
                    recording = true;
                    loadWatermark();
                    // Always the same cache file, so each recording overwrites the previous video.
                    capturePath = LOrealParisAndroidApplication.getInstance().getCacheDir() + "/video.mp4";
                    ffmpegManager.setupRecording(capturePath,
                            facePaintManager.getImageWidth(),
                            facePaintManager.getImageHeight(),
                            videoBitRate, 11,
                            audioSampleRate, audioChannels, audioBitRate);
                    // Set before the handler is registered, so the first frames are encoded rather
                    // than taken as a snapshot.
                    recordingMode = RecordingMode.Video;
                    videoRecorder.startRecording();
                    facePaintManager.addFrameAvailableHandler(videoRecorder.handler);
                    //Start audio capture
                    audioRecorder = new AudioRecorder(
                            audioSampleRate,
                            audioChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    audioRecorder.startRecording();
                    audioRecorder.start();
                }
            }
        }
    }
    public void stopRecording() {
        if (recording) {
            synchronized (recordingMutex) {
                if (recording) {
                    // The handler is unregistered first so no frame is written while the encoder
                    // is finishing, and finishRecording runs last, after both writers have
                    // stopped.
                    facePaintManager.removeFrameAvailableHandler(videoRecorder.handler);
                    recording = false;
                    videoRecorder.stopRecording();
                    audioRecorder.stopRecording();
                    ffmpegManager.finishRecording();
                }
            }
        }
    }

    /**
     * Does the same as stopRecording: the file at capturePath is finished and kept.
     */
    public void cancelRecording() {
        stopRecording();
    }

    public Bitmap takeSnapshot() {
        // Reset here, so a null return means no frame arrived within one second or a recording was
        // already running.
        snapshotBitmap = null;
        if (!recording) {
            synchronized (recordingMutex) {
                if (!recording) {
                    recordingMode = RecordingMode.Snapshot;
                    videoRecorder.getSnapshot();
                    if (snapshotBitmap != null) {
                        // Fixed cache path, so each snapshot replaces the previous image.
                        capturePath = LOrealParisAndroidApplication.getInstance().getCacheDir() + "/image.jpg";
                        File imageFile = new File(capturePath);
                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                        try {
                            OutputStream fOut = new FileOutputStream(imageFile);
                            // Saves as JPEG at quality 80; the bitmap is still returned if writing
                            // fails.
                            snapshotBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                            fOut.close();
                            android.util.Log.i(TAG, "Snapshot saved to " + capturePath);
                        } catch (IOException e) {
                            android.util.Log.e(TAG, "Unable to save snapshot: ", e);
                        }
                    }
                }
            }
        }
        return snapshotBitmap;
    }
}
