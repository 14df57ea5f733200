package de.syvorix.radio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.syvorix.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Network helpers: connectivity check, HTTP client, contact form post and image download.
 */
public class ConnectionUtil {

    private static final String TAG = ConnectionUtil.class.getSimpleName();

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static HttpClient getHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * Posts the pairs form-encoded to www_kontakt_post. True only on HTTP 200; any other status or
     * an IOException gives false. Blocks, so it must run off the main thread.
     */
    public static boolean postKontakt(Context context, List<NameValuePair> nameValuePairs) {
        HttpClient client = getHttpClient();
        try {
            HttpPost post = new HttpPost(context.getString(R.string.www_kontakt_post));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
            return response.getStatusLine().getStatusCode() == 200;
        } catch (IOException e) {
            Log.e(TAG, "Kontakt post failed", e);
            return false;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Downloads the image at url. Null when the download or decoding fails. Blocks, so it must run
     * off the main thread.
     */
    public static Drawable drawableFromUrl(Context context, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot load " + url, e);
            return null;
        }
    }
}
