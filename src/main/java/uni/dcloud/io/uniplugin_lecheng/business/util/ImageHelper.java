/*
 * Fetches a picture by URL on a small daemon pool, decodes it to a Drawable and answers through a
 * Handler. Results are kept in a shared in-memory LRU, so repeated requests skip the network.
 */
package uni.dcloud.io.uniplugin_lecheng.business.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads thumbnails off the main thread and keeps them in memory by URL.
 */
public class ImageHelper {
    private static final String TAG = "ImageHelper";

    /**
     * Holds at most 64 drawables, since the default sizeOf counts each entry as 1; failed loads
     * are not cached, so they are retried next time.
     */
    private static final LruCache<String, Drawable> CACHE = new LruCache<String, Drawable>(64);
    /**
     * At most three downloads run at once; further ones wait in the queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Sends handler what 0 with the Drawable as obj, or what -1 with a null obj on failure.
     * deviceId and key are for encrypted pictures, which are not supported.
     */
    public static void loadCacheImage(final String url, String deviceId, String key, final Handler handler) {
        // A hit replies at once from the caller's thread. Two misses for the same URL in flight
        // both download.
        Drawable cached = CACHE.get(url);
        if (cached != null) {
            handler.sendMessage(handler.obtainMessage(0, cached));
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    try (InputStream in = conn.getInputStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            // A null Resources keeps the bitmap at its own density, with no screen
                            // scaling.
                            drawable = new BitmapDrawable((Resources) null, bitmap);
                            CACHE.put(url, drawable);
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "load " + url + " failed: " + e);
                }
                // Reached after success and after any exception, so each request gets exactly one
                // reply.
                handler.sendMessage(handler.obtainMessage(drawable != null ? 0 : -1, drawable));
            }
        });
    }
}
