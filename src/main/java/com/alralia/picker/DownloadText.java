/*
 * Fetches one URL on a background thread and passes the body, decoded as UTF-8, to a callback on
 * the UI thread. Callers get a String in every case: either the body or a small JSON error object,
 * so they need no separate error path.
 */
package com.alralia.picker;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * GETs a URL and hands the reply's text to the callback on the UI thread; a failure arrives as
 * {"message":"Error: ..."}, the form in which the servers report their own errors.
 */
public class DownloadText extends AsyncTask<Void, Void, String> {

    public interface OnResult {
        void OnResult(String result);
    }

    private String url;
    private OnResult callBack;

    public DownloadText(String url, OnResult callBack) {
        this.url = url;
        this.callBack = callBack;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A 404, for example, yields {"message":"Error: Server returned HTTP 404 Not
                // Found"}.
                return error("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] data = new byte[2 * 1024];
            int len;
            // The whole body is collected as bytes and decoded once, so a multi-byte character
            // split across two 2 KB reads stays intact.
            while ((len = input.read(data)) != -1) {
                text.write(data, 0, len);
            }
            input.close();
            return text.toString("UTF-8");
        } catch (Exception e) {
            return error(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String error(String text) {
        // quote escapes quotes and line breaks in the text, so the error stays valid JSON.
        return "{\"message\":" + JSONObject.quote("Error: " + text) + "}";
    }

    @Override
    protected void onPostExecute(String result) {
        callBack.OnResult(result);
    }
}
