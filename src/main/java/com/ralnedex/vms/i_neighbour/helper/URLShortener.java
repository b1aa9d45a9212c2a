package com.ralnedex.vms.i_neighbour.helper;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Asks the URL shortener for a short link to a long one. */
public class URLShortener {

    private static final String TAG = "URLShortener";

    /**
     * Posts {"longUrl": longUrl} as JSON to the shortener at apiUrl and returns its JSON answer,
     * whose "id" is the short link. Returns null when the shortener cannot be reached or does not
     * answer with a JSON object.
     */
    public JSONObject getJSONFromUrl(String apiUrl, String longUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] request = new JSONObject().put("longUrl", longUrl).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Shortener answered " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    response.write(buffer, 0, n);
                }
            }
            return new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Error: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
