// Stand-in for UploadService of the alexbbb Android upload-service library, which no package
// registry serves in the version the app was written for. Written from the app's callers
// (pdf.util.AudioSync, activities.MainActivity) only. It is not an Android Service here: the
// upload runs on a background thread and its status goes out with Context.sendBroadcast.
package com.alexbbb.uploadservice;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends a request's parameters and then its files as one chunked multipart POST. After each buffer
 * read it broadcasts a progress percentage of the summed file lengths. When the send finishes, it
 * broadcasts the response code and body, read from the error stream when the code is 400 or
 * higher. If any step throws, it broadcasts the exception instead. AbstractUploadServiceReceiver
 * reads these keys and status codes back.
 */
public class UploadService {

	/** The action AbstractUploadServiceReceiver's owners register for. */
	public static final String BROADCAST_ACTION = "com.alexbbb.uploadservice.broadcast.status";
	static final String STATUS = "status";
	static final int STATUS_IN_PROGRESS = 1;
	static final int STATUS_COMPLETED = 2;
	static final int STATUS_ERROR = 3;
	static final String PROGRESS = "progress";
	static final String ERROR_EXCEPTION = "errorException";
	static final String SERVER_RESPONSE_CODE = "serverResponseCode";
	static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";

	private static final String BOUNDARY = "---------------------------" + System.currentTimeMillis();
	private static final String NEW_LINE = "\r\n";

	/**
	 * Starts the upload on a background thread and returns at once.
	 *
	 * @throws MalformedURLException when the request's url is not a valid url
	 */
	public static void startUpload(final UploadRequest request) throws MalformedURLException {
		final URL url = new URL(request.url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload(request, url);
			}
		}, "UploadService").start();
	}

	private static void upload(UploadRequest request, URL url) {
		Context context = request.context;
		HttpURLConnection conn = null;
		try {
			long total = 0;
			for (UploadRequest.FileToUpload file : request.files) {
				total += new File(file.path).length();
			}
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setChunkedStreamingMode(0);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (String[] param : request.parameters) {
				out.write(("--" + BOUNDARY + NEW_LINE
						+ "Content-Disposition: form-data; name=\"" + param[0] + "\"" + NEW_LINE + NEW_LINE
						+ param[1] + NEW_LINE).getBytes("UTF-8"));
			}
			long sent = 0;
			byte[] buffer = new byte[4096];
			for (UploadRequest.FileToUpload file : request.files) {
				out.write(("--" + BOUNDARY + NEW_LINE
						+ "Content-Disposition: form-data; name=\"" + file.paramName
						+ "\"; filename=\"" + file.fileName + "\"" + NEW_LINE
						+ "Content-Type: " + file.contentType + NEW_LINE + NEW_LINE).getBytes("UTF-8"));
				InputStream in = new FileInputStream(file.path);
				try {
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						sent += read;
						broadcastProgress(context, total > 0 ? (int) (sent * 100 / total) : 100);
					}
				} finally {
					in.close();
				}
				out.write(NEW_LINE.getBytes("UTF-8"));
			}
			out.write(("--" + BOUNDARY + "--" + NEW_LINE).getBytes("UTF-8"));
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			broadcastCompleted(context, code, body != null ? readAll(body) : "");
		} catch (Exception e) {
			broadcastError(context, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}

	private static void broadcastProgress(Context context, int progress) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(STATUS, STATUS_IN_PROGRESS);
		intent.putExtra(PROGRESS, progress);
		context.sendBroadcast(intent);
	}

	private static void broadcastCompleted(Context context, int code, String message) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(STATUS, STATUS_COMPLETED);
		intent.putExtra(SERVER_RESPONSE_CODE, code);
		intent.putExtra(SERVER_RESPONSE_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	private static void broadcastError(Context context, Exception exception) {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra(STATUS, STATUS_ERROR);
		intent.putExtra(ERROR_EXCEPTION, exception);
		context.sendBroadcast(intent);
	}
}
