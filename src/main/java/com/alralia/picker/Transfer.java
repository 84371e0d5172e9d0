/*
 * Runs one HTTP POST off the UI thread and hands the reply to a callback as text. doInBackground
 * sends the body to the URL in params[0], inflates the zlib-compressed reply into a fixed 4 MiB
 * buffer and decodes it as UTF-8. Its failures come back as strings starting "Error:", not as
 * exceptions. onPostExecute passes that string, with the caller's who tag, to OnTransferCompleted
 * on the UI thread.
 */
package com.alralia.picker;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.InflaterInputStream;

public class Transfer extends AsyncTask<String, Integer, String> {

	public interface OnTransferCompleted {
		public void OnTransferCompleted(int who, String result);
	}

	private OnTransferCompleted callBack;
	private Context context;
	/**
	 * Returned unchanged so one callback can tell which request finished.
	 */
	private int who;
	private byte[] post;

	public Transfer(Context context, OnTransferCompleted callBack, int who,
			byte[] post) {
		this.context = context;
		this.callBack = callBack;
		this.who = who;
		this.post = post;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection connection = null;
		InputStream input = null;
		byte[] zipResult = new byte[4 * 1024 * 1024];
		int total = 0;
		try {
			URL url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			// A null body is replaced by "a=1", so the POST always carries content.
			if (post == null) {
				post = "a=1".getBytes();
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length",
					String.valueOf(post.length));
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(post);

			// Waits for the reply. Any status other than 200 returns an error string, and the
			// finally block still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "Error: Server returned HTTP "
						+ connection.getResponseCode() + " "
						+ connection.getResponseMessage();
			}
			connection.getContentLength();
			input = connection.getInputStream();
			// the response body is zlib-compressed
			InflaterInputStream in = new InflaterInputStream(input);
			byte data[] = new byte[2 * 1024];
			int len = 0;
			// Each chunk is copied to offset total - len. A reply that inflates past 4 MiB makes
			// arraycopy throw, which returns Error (100).
			while ((len = in.read(data, 0, data.length)) != -1) {
				total += len;
				System.arraycopy(data, 0, zipResult, total - len, len);
				publishProgress(total);
			}
			in.close();

		} catch (Exception e) {
			String s = "";
			// Reads up to 1 KiB of the raw reply to add to the error text.
			if (input != null) {
				try {
					byte[] bytes = new byte[1*1024];
					int read = input.read(bytes, 0, bytes.length);
					s = new String(bytes, 0, Math.max(read, 0), "UTF-8");
				} catch (IOException e1) {
					e1.printStackTrace();
					s = e1.toString();
				}
			}
			e.printStackTrace();
			String errDesc = e.getStackTrace()[0].getClassName()
					+ e.getStackTrace()[0].getMethodName() + "\n" + s;
			return "Error: (100)\n" + e.toString() + "\n" + errDesc;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		try {
			return new String(zipResult, 0, total, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "Error: (101)\n" + e.toString();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		callBack.OnTransferCompleted(who, result);
	}

}
