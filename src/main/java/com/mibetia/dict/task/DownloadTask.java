/*
 * Streams a file from url to filePath and, when that attempt throws any IOException, repeats the
 * whole download from fallbackUrl. Progress is published as (bytes done, content length) for
 * BackgroundTask to show in its dialog. The setters must be called before the task is executed.
 */
package com.mibetia.dict.task;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP to filePath, trying the fallback address when the first one fails.
 */
public class DownloadTask extends BackgroundTask {

	private static final String TAG = DownloadTask.class.getName();

	private String url;

	private String fallbackUrl;

	private String filePath;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFallbackUrl(String fallbackUrl) {
		this.fallbackUrl = fallbackUrl;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	@Override
	protected void run() throws IOException {
		try {
			download(url);
		} catch (IOException e) {
			Log.w(TAG, "Download from " + url + " failed, trying " + fallbackUrl, e);
			// If the fallback also fails, its IOException leaves run and the task fails; the first
			// error is only logged.
			download(fallbackUrl);
		}
	}

	private void download(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			// getInputStream throws for an error status, so a 404 also falls back.
			InputStream in = connection.getInputStream();
			// This is -1 when the server sends no length, which BackgroundTask treats as an
			// unknown total.
			int total = connection.getContentLength();
			File file = new File(filePath);
			// This creates any missing folders on the way to the target file.
			file.getParentFile().mkdirs();
			// This truncates the file, so a partial file left by the first attempt is overwritten
			// on the fallback.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int done = 0, read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					done += read;
					// The count is cumulative: after two full buffers it reports 16384.
					publishProgress(done, total);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			// The connection is disconnected whether or not the copy succeeded.
			connection.disconnect();
		}
	}
}
