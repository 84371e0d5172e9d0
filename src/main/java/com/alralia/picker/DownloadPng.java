/*
 * Runs a batch of HTTP file downloads off the UI thread, showing a horizontal progress dialog from
 * onPreExecute until onPostExecute. doInBackground fetches each name in turn and reports its
 * position through publishProgress, and onProgressUpdate moves the bar.
 */
package com.alralia.picker;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads each name given to execute() from baseUrl into folder under the same name, with a
 * progress dialog; a name that the host does not have is skipped and the others go on.
 */
public class DownloadPng extends AsyncTask<String, Integer, Void> {

    private Context context;
    private String title;
    private String baseUrl;
    private String folder;
    private ProgressDialog progress;

    public DownloadPng(Context context, String title, String baseUrl, String folder) {
        this.context = context;
        this.title = title;
        this.baseUrl = baseUrl;
        this.folder = folder;
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(context);
        progress.setTitle(title);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.show();
    }

    @Override
    protected Void doInBackground(String... names) {
        // The result of mkdirs is ignored; a folder that cannot be made shows up later as a failed
        // FileOutputStream for each name.
        new File(folder).mkdirs();
        for (int i = 0; i < names.length; i++) {
            // Progress is sent before each file, so for three names the bar shows 0/3, 1/3 and 2/3
            // and is dismissed without reaching 3/3.
            publishProgress(i, names.length);
            HttpURLConnection connection = null;
            try {
                // URL and path are plain concatenations, so baseUrl and folder must already end
                // with their separators.
                connection = (HttpURLConnection) new URL(baseUrl + names[i]).openConnection();
                connection.setConnectTimeout(10000);
                // A non-200 reply skips this name; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    continue;
                }
                InputStream input = connection.getInputStream();
                // An existing file of the same name is overwritten.
                OutputStream output = new FileOutputStream(folder + names[i]);
                byte[] data = new byte[8 * 1024];
                int len;
                while ((len = input.read(data)) != -1) {
                    output.write(data, 0, len);
                }
                output.close();
                input.close();
            } catch (Exception e) {
                // Any other failure is only printed, and the loop moves on to the next name.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progress.setMax(values[1]);
        progress.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        progress.dismiss();
    }
}
