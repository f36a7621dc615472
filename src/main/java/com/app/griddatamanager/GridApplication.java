package com.app.griddatamanager;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's Volley queue, its image loader and the token of the signed-in user. When the
 * system property grid.server is set, every request goes to that server in place of the scheme
 * and host that its URL names.
 */
public class GridApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the system has created the application
     * object.
     */
    private static GridApplication instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized GridApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The property is read once, when the queue is first built; setting it later does not
            // change this queue.
            final String server = System.getProperty("grid.server");
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    if (server == null)
                        return url;
                    // Keeps the path and query: "https://host.example/api?x" becomes server + "/api?x".
                    return server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
                }
            });
            // Every request of this queue, image loads included, goes through rewriteUrl.
            requestQueue = Volley.newRequestQueue(getApplicationContext(), stack);
        }
        return requestQueue;
    }

    /**
     * The tag lets callers cancel their requests with cancelAll(tag); shouldCache keeps the answer
     * in the queue's cache under the request URL.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag, boolean shouldCache) {
        request.setTag(tag);
        request.setShouldCache(shouldCache);
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // Without a sizeOf override the limit counts entries: at most 20 bitmaps, whatever
                // their size, and the least recently used is dropped first.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    /**
     * The token is kept with the session in GridPref, so it outlives the process and goes at
     * logout.
     */
    public String getJwt() {
        return getSharedPreferences("GridPref", Context.MODE_PRIVATE).getString("jwt", null);
    }

    public void setJwt(String jwt) {
        // Passing null removes the key, so getJwt returns null again; commit blocks until the
        // value is on disk.
        getSharedPreferences("GridPref", Context.MODE_PRIVATE).edit().putString("jwt", jwt).commit();
    }
}
