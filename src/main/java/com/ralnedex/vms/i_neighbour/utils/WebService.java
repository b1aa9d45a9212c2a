package com.ralnedex.vms.i_neighbour.utils;

import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

import cz.msebera.android.httpclient.Header;

/**
 * The one web-service endpoint of the server. invokeWS posts the request (its "sAction" names the
 * server action; a File value makes it multipart) and waits for the answer, so it is called from
 * AsyncTask.doInBackground. The answer comes back as a map: "success" (Boolean), "error" (String)
 * and "data" (a HashMap of Strings when the server sends an object, as Login does; otherwise the
 * JSON array, whose toString() is its JSON text).
 */
public class WebService {

    private static final String TAG = "WebService";
    /** The "error" when no valid answer came back from the server. */
    public static final String NO_ANSWER = "Unable to reach the server.";
    private static final int TIMEOUT_MS = 30000;

    private HashMap<String, Object> result;

    public HashMap<String, Object> invokeWS(RequestParams params) {
        result = new HashMap<String, Object>();
        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(TIMEOUT_MS);
        client.setMaxRetriesAndTimeout(0, 0);
        client.post(CommonUtilities.HOST + "/webservice.php", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                parse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable error) {
                Log.e(TAG, "Request failed (" + statusCode + "): " + error);
                if (response != null && response.trim().startsWith("{")) {
                    parse(response);
                } else {
                    fail();
                }
            }
        });
        return result;
    }

    private void parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            result.put("success", json.optBoolean("success", false));
            result.put("error", json.optString("error", ""));
            Object data = json.opt("data");
            if (data instanceof JSONObject) {
                JSONObject object = (JSONObject) data;
                HashMap<String, String> values = new HashMap<String, String>();
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, object.getString(key));
                }
                result.put("data", values);
            } else if (data != null) {
                result.put("data", data);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Invalid answer from the server: " + response);
            fail();
        }
    }

    private void fail() {
        result.clear();
        result.put("success", false);
        result.put("error", NO_ANSWER);
    }
}
