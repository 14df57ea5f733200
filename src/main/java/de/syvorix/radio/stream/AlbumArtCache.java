package de.syvorix.radio.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads cover art once per url and keeps a big version and a small icon of each in memory.
 */
public class AlbumArtCache {

    private static final String TAG = AlbumArtCache.class.getSimpleName();

    private static final int MAX_ART_WIDTH = 800;
    private static final int MAX_ART_HEIGHT = 480;
    private static final int ICON_SIZE = 128;
    private static final int MAX_ENTRIES = 20;

    private static final AlbumArtCache instance = new AlbumArtCache();

    /**
     * Entry per url: index 0 the big image, index 1 the icon.
     */
    private final LruCache<String, Bitmap[]> cache = new LruCache<String, Bitmap[]>(MAX_ENTRIES);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
    }

    public static AlbumArtCache getInstance() {
        return instance;
    }

    private AlbumArtCache() {
    }

    /**
     * The cached big image, or null when the url is null or not loaded yet.
     */
    public Bitmap getBigImage(String artUrl) {
        if (artUrl == null) {
            return null;
        }
        Bitmap[] entry = cache.get(artUrl);
        return entry == null ? null : entry[0];
    }

    /**
     * Downloads the image off the main thread and calls the listener on the main thread. A cached
     * url calls the listener at once; a null url or a failed download calls nothing.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        if (artUrl == null) {
            return;
        }
        Bitmap[] cached = cache.get(artUrl);
        if (cached != null) {
            listener.onFetched(artUrl, cached[0], cached[1]);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap[] entry;
                try {
                    Bitmap bitmap = download(artUrl);
                    if (bitmap == null) {
                        Log.w(TAG, "No image at " + artUrl);
                        return;
                    }
                    entry = new Bitmap[]{scale(bitmap, MAX_ART_WIDTH, MAX_ART_HEIGHT),
                            Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, true)};
                } catch (Exception e) {
                    Log.e(TAG, "Cannot fetch " + artUrl, e);
                    return;
                }
                cache.put(artUrl, entry);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFetched(artUrl, entry[0], entry[1]);
                    }
                });
            }
        }).start();
    }

    private static Bitmap download(String artUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(artUrl).openConnection();
        try {
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Scales down to fit maxWidth x maxHeight, keeping the aspect ratio. Smaller images are kept.
     */
    private static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight) {
        double factor = Math.min((double) maxWidth / bitmap.getWidth(), (double) maxHeight / bitmap.getHeight());
        if (factor >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor),
                (int) (bitmap.getHeight() * factor), true);
    }
}
