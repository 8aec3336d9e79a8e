package com.ellerix.miscutilsandroid;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a folder of the APK's assets to the file system, keeping its layout: the asset
 * "Models/x.imbin" extracted into outDir becomes outDir/Models/x.imbin.
 */
public final class AssetHelpers {

    private AssetHelpers() {
    }

    /**
     * Deletes outDir/assetFolder and everything in it, so a following extraction starts from
     * nothing. Only the folder's own name is taken from the assets side; the AssetManager is not
     * read.
     */
    public static void cleanupAssetOutputFolder(String assetFolder, File outDir, AssetManager assetManager) {
        deleteRecursive(new File(outDir, assetFolder));
    }

    /**
     * Copies the asset path (a file or a folder with all it holds) to outDir/assetPath. A file that
     * already exists is kept unless overwrite is set.
     */
    public static void extractAssetsRecursive(String assetPath, File outDir, AssetManager assetManager, boolean overwrite) throws IOException {
        String[] children = assetManager.list(assetPath);

        if (children == null || children.length == 0) {
            // AssetManager lists a file (and an empty folder) as having no children.
            copyAsset(assetPath, new File(outDir, assetPath), assetManager, overwrite);
            return;
        }

        File folder = new File(outDir, assetPath);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }

        for (String child : children) {
            extractAssetsRecursive(assetPath + "/" + child, outDir, assetManager, overwrite);
        }
    }

    private static void copyAsset(String assetPath, File outFile, AssetManager assetManager, boolean overwrite) throws IOException {
        if (outFile.exists() && !overwrite) return;

        InputStream in;
        try {
            in = assetManager.open(assetPath);
        } catch (IOException e) {
            // An empty folder cannot be opened as a file: nothing to copy.
            return;
        }

        File parent = outFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            in.close();
            throw new IOException("Cannot create " + parent);
        }

        OutputStream out;
        try {
            out = new FileOutputStream(outFile);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (file.exists() && !file.delete()) {
            android.util.Log.w("AssetHelpers", "Cannot delete " + file);
        }
    }
}
