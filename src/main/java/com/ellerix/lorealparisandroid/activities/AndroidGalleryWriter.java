/*
 * Saves image bytes as a new file in a subfolder of the public Pictures directory and registers it
 * with the MediaStore so it appears in the gallery. writeFromURL downloads through
 * CachedHttpDownloader and writes from its completion callback; writeFromBitmap compresses a
 * Bitmap to PNG and writes at once, returning whether it succeeded. Both go through
 * writeToGallery, which asks getGalleryFilename for a timestamped path and throws IOException when
 * none can be made.
 */
package com.ellerix.lorealparisandroid.activities;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AndroidGalleryWriter {

    static final String TAG = "AndroidGalleryWriter";
    private static final String mediaSubFolder = "MakeupGenius";

    /**
     * Returns before the download finishes; the caller gets no result, and failures are only
     * logged.
     */
    public static void writeFromURL( String thumbnailUrl, Context context, String filenameLabel )
    {
        final Context theContext = context;
        CachedHttpDownloader.downloadUrl(thumbnailUrl, new CachedHttpDownloader.CompleteCallback() {
            @Override
            public void onDownloadComplete(CachedHttpDownloader.HttpResponse response) {
                // A download counts as successful when its status map has no entry under
                // ERROR_KEY.
                if ( response.status.get(CachedHttpDownloader.ERROR_KEY) == null )
                {
                    // Create name, and write to the Gallery
                    try {
                        AndroidGalleryWriter.writeToGallery(response.data, theContext);
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else {
                    Log.e(TAG, "Download of image failed");
                }
            }
        });
    }

    public static final boolean writeFromBitmap( Bitmap bm, Context context, String filenameLabel )
    {
        boolean result = false;
        byte[] bmBytes;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 0, baos);
            bmBytes = baos.toByteArray();
            AndroidGalleryWriter.writeToGallery(bmBytes, context);
            result = true;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        // False only after an IOException; other exceptions propagate to the caller.
        return result;
    }

    private static final void writeToGallery(byte[] bmBytes, Context context) throws IOException
    {
        File galleryFile = getGalleryFilename();
        if (galleryFile == null) {
            throw new IOException("External storage is not available for writing");
        }

        // The finally block closes the stream even when the write fails, so the file handle is not
        // left open.
        final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(galleryFile));
        try {
            bos.write( bmBytes );
            bos.flush();
        } finally {
            bos.close();
        }

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The DATA column points the MediaStore entry at the file just written.
        values.put(MediaStore.MediaColumns.DATA, galleryFile.getAbsolutePath());

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static final File getGalleryFilename()
    {
        // Any state other than MEDIA_MOUNTED, including read-only, leaves storage unavailable.
        boolean storageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            storageAvailable = true;
        } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
            storageAvailable = false;
        }

        File result = null;
        if ( storageAvailable ) {
            // The name has one-second resolution, so two saves in the same second get the same
            // path, and FileOutputStream truncates the earlier file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

            File directory = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), mediaSubFolder);
            result = new File(directory.getPath() + File.separator + "IMG_" + timeStamp
                    + ".jpg");
            if (!directory.exists()) {
                // A folder that cannot be created yields null, which writeToGallery turns into an
                // IOException.
                if (!directory.mkdirs()) {
                    result = null;
                }
            }
        }
        return result;
    }
}
