/*
 * run reads the size of any part file and asks for only the missing bytes with a Range header. It
 * then streams the body into the part file, appending when it resumes, and reports each new whole
 * percent to the listener. setPaused, called from another thread, stops the copy loop at its next
 * chunk and leaves the part file for a later run. fail pauses the task before it reports the
 * error.
 */
package com.velmevo.update;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads the url into a part file in StoragePaths.downloadDir, taking up a part file left by a pause,
// then moves it to StoragePaths.rootDir under the url's last segment
public class DownloadTask implements Runnable {
	public interface DownloadListener {
		void onLastProgress(int lastProgress);

		void onProgress(int progress);

		void onDownloaded(File apkFile);

		void onError(String errorMessage);
	}

	private String url;
	private DownloadListener listener;
	private volatile boolean paused;
	// Raised by each pause, so that a run stops even when the task goes on before it has seen the pause
	private volatile int pauses;

	public DownloadTask(Context context, String url, DownloadListener listener) {
		this.url = url;
		this.listener = listener;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		if (paused) {
			pauses++;
		}
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	public synchronized void run() {
		int run = pauses;
		if (!FileUtil.isExternalStorageAvailable()) {
			fail("存储卡不可用，无法下载");
			return;
		}
		String name = url.substring(url.lastIndexOf("/") + 1);
		String partFile = StoragePaths.downloadDir + name + ".part";
		HttpURLConnection connection = null;
		try {
			long done = FileUtil.getFileLength(partFile);
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (done > 0) {
				connection.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
				fail("下载失败（" + status + "），请稍后重试");
				return;
			}
			if (status == HttpURLConnection.HTTP_OK) {
				// A 200 means the server sent the whole file despite any Range. done drops to 0,
				// so the stream below opens without append and rewrites the part file.
				done = 0;
			}
			// Example: a 150000-byte part file answered by 206 with 150000 bytes gives total
			// 300000, and onLastProgress(50).
			long total = done + connection.getContentLengthLong();
			if (done > 0) {
				listener.onLastProgress((int) (done * 100 / total));
			}
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partFile, done > 0)) {
				byte[] buffer = new byte[8192];
				int count;
				int progress = -1;
				while (!stopped(run) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// This is long arithmetic, since done * 100 in int would overflow past about
					// 21 MB.
					int percent = (int) (done * 100 / total);
					if (percent != progress) {
						listener.onProgress(progress = percent);
					}
				}
			}
			// A stopped run keeps its part file unmoved, so the next run resumes from its length.
			if (stopped(run)) {
				return;
			}
			File apkFile = FileUtil.moveFile(partFile, StoragePaths.rootDir + name);
			if (apkFile == null) {
				fail("安装包保存失败");
				return;
			}
			listener.onDownloaded(apkFile);
		} catch (IOException e) {
			fail("下载失败，请检查网络");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean stopped(int run) {
		return paused || run != pauses;
	}

	private void fail(String message) {
		// Because paused stays true, a new run stops at its first loop check unless
		// setPaused(false) comes first.
		setPaused(true);
		listener.onError(message);
	}
}
