// Stand-in for the Raldabex recognition SDK (not served): the recogniser that PrimoScan extends.
// Its app credentials and checkKey are the SDK's licence check, and this stand-in has no licence
// to give: init refuses every app id and secret (the scanner stays NOT_INITIALIZED, so nothing is
// ever synced) and checkKey always answers false. recogniseImageAsync reads barcodes for real with
// zxing; image recognition matches against synced images, of which there are none here. Results
// go to the subclass hooks and then to the delegate, on the main thread.
package com.raldabex.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Raldabex {
    /** recogniseImageAsync mode bit: read barcodes. */
    static final int MODE_BARCODE = 1;
    /** recogniseImageAsync mode bit: recognise synced images. */
    static final int MODE_IMAGE = 2;

    public enum RALDABEX_ERROR_CODE {
        RALDABEX_ERROR_NONE,
        /** The answer comes later, through the delegate. */
        RALDABEX_ERROR_PENDING,
        RALDABEX_ERROR_INVALID_PARAMETER,
        /** The app id and secret were refused. */
        RALDABEX_ERROR_INVALID_CREDENTIALS,
        RALDABEX_ERROR_NOT_INITIALIZED
    }

    public interface RaldabexDelegate {
        void onInitComplete(Raldabex raldabex, RALDABEX_ERROR_CODE error);

        void onSyncComplete(Raldabex raldabex, RALDABEX_ERROR_CODE error);

        void onRecognisedBarcode(Raldabex raldabex, Bitmap bitmap, BarcodeUtils.BarcodeResult[] barcodeResults, Exception e);

        void onRecognisedBarcode(Raldabex raldabex, String imageFile, BarcodeUtils.BarcodeResult[] barcodeResults, Exception e);

        void onRecognisedImage(Raldabex raldabex, Bitmap bitmap, String imageName, Exception e);

        void onRecognisedImage(Raldabex raldabex, String imageFile, String imageName, Exception e);
    }

    /** The scanner's states; read by name through reflection. init never moves it on here. */
    private enum State {
        NOT_INITIALIZED,
        INITIALIZED,
        SYNCED
    }

    private State mState = State.NOT_INITIALIZED;
    private volatile RaldabexDelegate delegate;
    private volatile boolean paused = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Raldabex");
            thread.setDaemon(true);
            return thread;
        }
    });

    public void setCallback(RaldabexDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Checks the app's credentials. Missing ones give RALDABEX_ERROR_INVALID_PARAMETER; any others
     * are refused with RALDABEX_ERROR_INVALID_CREDENTIALS (this stand-in accepts no licence).
     */
    public RALDABEX_ERROR_CODE init(String appId, String appSecret, File syncDirectory, boolean syncOnInit) {
        if (appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty() || syncDirectory == null) {
            return RALDABEX_ERROR_CODE.RALDABEX_ERROR_INVALID_PARAMETER;
        }
        return RALDABEX_ERROR_CODE.RALDABEX_ERROR_INVALID_CREDENTIALS;
    }

    /**
     * Syncs the image set. Syncing needs an initialised scanner, and init accepts no credentials
     * here, so the answer is always RALDABEX_ERROR_NOT_INITIALIZED.
     */
    public void startSync() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RaldabexDelegate current = delegate;
                if (current != null) {
                    current.onSyncComplete(Raldabex.this, RALDABEX_ERROR_CODE.RALDABEX_ERROR_NOT_INITIALIZED);
                }
            }
        });
    }

    /** The licence key check: no key is valid here. */
    public boolean checkKey() {
        return false;
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Recognises the bitmap in the background: with MODE_BARCODE the barcodes in it, with
     * MODE_IMAGE the synced image it shows. Each requested kind gets one answer.
     */
    public void recogniseImageAsync(final Bitmap bitmap, final int mode) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if ((mode & MODE_BARCODE) != 0) {
                    final RecognitionResult result = new RecognitionResult();
                    BarcodeUtils.BarcodeResult[] barcodes = new BarcodeUtils.BarcodeResult[0];
                    try {
                        barcodes = BarcodeUtils.decode(argb, width, height);
                    } catch (RuntimeException e) {
                        result.error = e;
                    }
                    result.data = barcodes;
                    final BarcodeUtils.BarcodeResult[] found = barcodes;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRecognizedBarcode(result, false);
                            RaldabexDelegate current = delegate;
                            if (current != null) {
                                current.onRecognisedBarcode(Raldabex.this, bitmap, found, result.error);
                            }
                        }
                    });
                }
                if ((mode & MODE_IMAGE) != 0) {
                    // No image set was synced, so no image is recognised.
                    final RecognitionResult result = new RecognitionResult();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onRecognizedImage(result, false);
                            RaldabexDelegate current = delegate;
                            if (current != null) {
                                current.onRecognisedImage(Raldabex.this, bitmap, (String) result.data, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Hook for subclasses: a barcode recognition finished. */
    void onRecognizedBarcode(RecognitionResult r, boolean isFromVideo) {
    }

    /** Hook for subclasses: an image recognition finished. */
    void onRecognizedImage(RecognitionResult r, boolean isFromVideo) {
    }
}
