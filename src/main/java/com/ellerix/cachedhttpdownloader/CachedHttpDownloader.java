package com.ellerix.cachedhttpdownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Threaded HTTP GET downloads with an on-disk cache.
 *
 * Every URL's last good body is kept in the cache folder with the ETag the server sent. A request
 * for a cached URL is sent with If-None-Match; a 304 answer is served from the cache. The settings
 * NUM_DOWNLOAD_THREADS, MAX_RETRIES and TIME_OUT_MS are read by init.
 *
 * Callbacks are delivered on the main looper. The status map of every response carries
 * IS_CACHED_KEY (Boolean); ERROR_KEY is present only when the request failed (the data may still
 * hold the cached copy in that case).
 *
 * The Volley ImageLoader reads through the same cache: a cached image is shown at once, an
 * uncached one is downloaded and cached. Local file paths are read straight from disk.
 */
public class CachedHttpDownloader {
    private static final String TAG = CachedHttpDownloader.class.getName();

    public static final String ERROR_KEY = "error";
    public static final String IS_CACHED_KEY = "isCached";
    private static final String HTTP_STATUS_KEY = "httpStatus";

    public static int NUM_DOWNLOAD_THREADS = 4;
    public static int MAX_RETRIES = 3;
    public static int TIME_OUT_MS = 10000;

    private static final String CACHE_FOLDER = "CachedHttpDownloader";

    public static enum CachingPolicy {
        /** Revalidate the cached copy with the server; one callback. */
        Default,
        /** Call back with the cached copy at once, then again if the server has a newer one. */
        ReturnCachedThenLatest
    }

    /** Queue order: Immediate requests are taken before Low ones. */
    public static enum Priority {Immediate, Low}

    public interface CompleteCallback {
        void onDownloadComplete(HttpResponse response);
    }

    public static class HttpResponse {
        public byte[] data;
        public Map<String, Object> status = new HashMap<String, Object>();
    }

    /** The opaque snapshot handed out by getCachedEntry and taken back by putCachedEntry. */
    private static class CacheEntry {
        final byte[] data;
        final String etag;

        CacheEntry(byte[] data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    private static Context context;
    private static File cacheDir;
    private static Handler mainHandler;
    private static ThreadPoolExecutor executor;
    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    private static LruCache<String, Bitmap> imageCache;
    private static final Object cacheLock = new Object();
    private static final Set<DownloadTask> activeTasks = Collections.synchronizedSet(new HashSet<DownloadTask>());
    private static final AtomicLong sequence = new AtomicLong();

    public static void init(Context context) {
        CachedHttpDownloader.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        cacheDir = new File(CachedHttpDownloader.context.getCacheDir(), CACHE_FOLDER);
        cacheDir.mkdirs();
        mainHandler = new Handler(Looper.getMainLooper());

        if (executor != null) {
            executor.shutdownNow();
        }
        executor = new ThreadPoolExecutor(NUM_DOWNLOAD_THREADS, NUM_DOWNLOAD_THREADS, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);

        int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        if (requestQueue != null) {
            requestQueue.stop();
        }
        requestQueue = new RequestQueue(new NoCache(), new CacheNetwork(), NUM_DOWNLOAD_THREADS);
        requestQueue.start();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return imageCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                imageCache.put(url, bitmap);
            }
        });
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static void downloadUrl(String url, CompleteCallback callback) {
        downloadUrl(url, Priority.Immediate, CachingPolicy.Default, null, callback);
    }

    public static void downloadUrl(String url, CachingPolicy cachingPolicy, CompleteCallback callback) {
        downloadUrl(url, Priority.Immediate, cachingPolicy, null, callback);
    }

    public static void downloadUrl(String url, Priority priority, CachingPolicy cachingPolicy, CompleteCallback callback) {
        downloadUrl(url, priority, cachingPolicy, null, callback);
    }

    /**
     * Queues a GET of url. The tag (any object, compared by identity) lets cancelAll drop it.
     * A null callback only fills the cache.
     */
    public static void downloadUrl(String url, Priority priority, CachingPolicy cachingPolicy, Object tag, CompleteCallback callback) {
        DownloadTask task = new DownloadTask(url, priority, cachingPolicy, tag, callback);
        activeTasks.add(task);
        executor.execute(task);
    }

    /**
     * Drops every queued or running download with this tag; none of them calls back.
     */
    public static void cancelAll(Object tag) {
        if (tag == null) {
            return;
        }
        synchronized (activeTasks) {
            for (DownloadTask task : new ArrayList<DownloadTask>(activeTasks)) {
                if (task.tag == tag) {
                    task.cancelled = true;
                    if (executor != null && executor.remove(task)) {
                        activeTasks.remove(task);
                    }
                }
            }
        }
    }

    /**
     * A snapshot of url's cache entry (null when there is none), for putCachedEntry to restore.
     */
    public static Object getCachedEntry(String url) {
        return readEntry(url);
    }

    /**
     * Restores a snapshot from getCachedEntry; a null snapshot removes url's entry.
     */
    public static void putCachedEntry(String url, Object entry) {
        if (entry == null) {
            removeEntry(url);
        } else {
            CacheEntry cacheEntry = (CacheEntry) entry;
            writeEntry(url, cacheEntry.data, cacheEntry.etag);
        }
    }

    public static String getCachedEtag(String url) {
        synchronized (cacheLock) {
            Properties meta = readMeta(url);
            return meta != null ? meta.getProperty("etag") : null;
        }
    }

    /**
     * Drops an image from the memory cache (every size it was decoded at) and from the disk cache,
     * so the next load reads it again.
     */
    public static void removeImageFromCache(String path) {
        if (imageCache != null) {
            for (String key : new ArrayList<String>(imageCache.snapshot().keySet())) {
                // ImageLoader keys are "#W<w>#H<h>#S<scale><url>".
                if (key.endsWith(path)) {
                    imageCache.remove(key);
                }
            }
        }
        removeEntry(path);
    }

    /**
     * Fills the cache from the assets. folder/listFile names one entry a line:
     * "URL asset-file [etag]", separated by white space, where asset-file is in folder. Empty lines
     * and lines starting with '#' are skipped.
     */
    public static void seedCache(String folder, String listFile) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(folder + "/" + listFile), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if (parts.length < 2) {
                    Log.w(TAG, "seedCache: bad line: " + line);
                    continue;
                }
                InputStream in = context.getAssets().open(folder + "/" + parts[1]);
                try {
                    writeEntry(parts[0], ByteStreams.toByteArray(in), parts.length > 2 ? parts[2] : null);
                } finally {
                    in.close();
                }
            }
        } finally {
            reader.close();
        }
    }

    private static class DownloadTask implements Runnable, Comparable<DownloadTask> {
        final String url;
        final Priority priority;
        final CachingPolicy cachingPolicy;
        final Object tag;
        final CompleteCallback callback;
        final long order = sequence.incrementAndGet();
        volatile boolean cancelled;

        DownloadTask(String url, Priority priority, CachingPolicy cachingPolicy, Object tag, CompleteCallback callback) {
            this.url = url;
            this.priority = priority != null ? priority : Priority.Immediate;
            this.cachingPolicy = cachingPolicy != null ? cachingPolicy : CachingPolicy.Default;
            this.tag = tag;
            this.callback = callback;
        }

        @Override
        public int compareTo(DownloadTask other) {
            int byPriority = priority.compareTo(other.priority);
            if (byPriority != 0) {
                return byPriority;
            }
            return order < other.order ? -1 : (order == other.order ? 0 : 1);
        }

        @Override
        public void run() {
            try {
                if (cancelled) {
                    return;
                }
                CacheEntry cached = readEntry(url);
                boolean cachedDelivered = false;
                if (cachingPolicy == CachingPolicy.ReturnCachedThenLatest && cached != null) {
                    deliver(response(cached.data, true, null, 0));
                    cachedDelivered = true;
                }

                HttpResponse result = fetch(url, cached);
                if (cachedDelivered) {
                    // The cached copy is already out; only a newer copy is worth a second call.
                    Boolean isCached = (Boolean) result.status.get(IS_CACHED_KEY);
                    if (result.status.get(ERROR_KEY) != null || isCached) {
                        return;
                    }
                }
                deliver(result);
            } finally {
                activeTasks.remove(this);
            }
        }

        private void deliver(final HttpResponse response) {
            if (callback == null || cancelled) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.onDownloadComplete(response);
                    }
                }
            });
        }
    }

    private static HttpResponse response(byte[] data, boolean isCached, String error, int httpStatus) {
        HttpResponse response = new HttpResponse();
        response.data = data;
        response.status.put(IS_CACHED_KEY, isCached);
        if (error != null) {
            response.status.put(ERROR_KEY, error);
        }
        if (httpStatus != 0) {
            response.status.put(HTTP_STATUS_KEY, httpStatus);
        }
        return response;
    }

    /**
     * A conditional GET with retries. 200 stores and returns the body, 304 returns the cached
     * copy. On failure the cached copy (if any) is returned with ERROR_KEY set.
     */
    private static HttpResponse fetch(String url, CacheEntry cached) {
        String error = null;
        int httpStatus = 0;
        int attempts = Math.max(1, MAX_RETRIES);
        for (int attempt = 0; attempt < attempts; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIME_OUT_MS);
                connection.setReadTimeout(TIME_OUT_MS);
                connection.setUseCaches(false);
                if (cached != null && cached.etag != null) {
                    connection.setRequestProperty("If-None-Match", cached.etag);
                }
                httpStatus = connection.getResponseCode();
                if (httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                    return response(cached.data, true, null, httpStatus);
                }
                if (httpStatus >= 200 && httpStatus < 300) {
                    InputStream in = connection.getInputStream();
                    byte[] data;
                    try {
                        data = ByteStreams.toByteArray(in);
                    } finally {
                        in.close();
                    }
                    writeEntry(url, data, connection.getHeaderField("ETag"));
                    return response(data, false, null, httpStatus);
                }
                error = "HTTP " + httpStatus + " for " + url;
                if (httpStatus < 500) {
                    // A client error will not change on a retry.
                    break;
                }
            } catch (IOException ex) {
                error = ex.toString();
            } catch (RuntimeException ex) {
                // A malformed URL or the like: no retry helps.
                error = ex.toString();
                break;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        Log.w(TAG, "download failed: " + error);
        return response(cached != null ? cached.data : null, cached != null, error, httpStatus);
    }

    /** Volley's network for the ImageLoader: local files, else the cache, else a download. */
    private static class CacheNetwork implements Network {
        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            String url = request.getUrl();
            try {
                if (url.startsWith("/") || url.startsWith("file:")) {
                    File file = url.startsWith("file:") ? new File(new URL(url).toURI()) : new File(url);
                    InputStream in = new FileInputStream(file);
                    try {
                        return new NetworkResponse(ByteStreams.toByteArray(in));
                    } finally {
                        in.close();
                    }
                }
            } catch (Exception ex) {
                throw new VolleyError(ex);
            }
            CacheEntry cached = readEntry(url);
            if (cached != null) {
                return new NetworkResponse(cached.data);
            }
            HttpResponse response = fetch(url, null);
            if (response.data == null) {
                throw new VolleyError(String.valueOf(response.status.get(ERROR_KEY)));
            }
            return new NetworkResponse(response.data);
        }
    }

    // ---- disk cache: <sha1>.data holds the body, <sha1>.meta the URL and ETag ----

    private static String keyFor(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Properties readMeta(String url) {
        if (cacheDir == null || url == null) {
            return null;
        }
        File metaFile = new File(cacheDir, keyFor(url) + ".meta");
        if (!metaFile.exists()) {
            return null;
        }
        Properties meta = new Properties();
        try {
            InputStream in = new FileInputStream(metaFile);
            try {
                meta.load(in);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            return null;
        }
        return meta;
    }

    private static CacheEntry readEntry(String url) {
        synchronized (cacheLock) {
            Properties meta = readMeta(url);
            if (meta == null) {
                return null;
            }
            File dataFile = new File(cacheDir, keyFor(url) + ".data");
            try {
                InputStream in = new FileInputStream(dataFile);
                try {
                    return new CacheEntry(ByteStreams.toByteArray(in), meta.getProperty("etag"));
                } finally {
                    in.close();
                }
            } catch (IOException ex) {
                return null;
            }
        }
    }

    private static void writeEntry(String url, byte[] data, String etag) {
        if (cacheDir == null || url == null || data == null) {
            return;
        }
        synchronized (cacheLock) {
            String key = keyFor(url);
            File dataFile = new File(cacheDir, key + ".data");
            File metaFile = new File(cacheDir, key + ".meta");
            try {
                // The meta file goes last: an entry exists only once both files are complete.
                metaFile.delete();
                OutputStream out = new FileOutputStream(dataFile);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                Properties meta = new Properties();
                meta.setProperty("url", url);
                if (etag != null) {
                    meta.setProperty("etag", etag);
                }
                out = new FileOutputStream(metaFile);
                try {
                    meta.store(out, null);
                } finally {
                    out.close();
                }
            } catch (IOException ex) {
                Log.e(TAG, "cache write failed for " + url, ex);
                metaFile.delete();
                dataFile.delete();
            }
        }
    }

    private static void removeEntry(String url) {
        if (cacheDir == null || url == null) {
            return;
        }
        synchronized (cacheLock) {
            String key = keyFor(url);
            new File(cacheDir, key + ".meta").delete();
            new File(cacheDir, key + ".data").delete();
        }
    }
}
