package com.pelnotra.prodownload.promotion;

import com.pelnotra.prodownload.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the promotion document. Blocking, so it runs off the main thread.
 */
public class ServiceHandler {
    public static final int GET = 1;
    public static final int POST = 2;

    /**
     * @return the body, or null when the call fails or is not answered with 200
     */
    public String makeServiceCall(String url, int method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method == POST ? "POST" : "GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, count);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("cannot fetch " + url, e);
        }
        return null;
    }
}
