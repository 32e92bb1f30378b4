/*
 * Streams one cloud file to a local path on the calling thread, reporting progress, success or
 * failure only through the listener. Exceptions are caught and passed to onFailure.
 */
package com.torrerio.onlineservices;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 下载文件：把下载 ID 对应的文件保存到 savePath
 */
public class DownLoadFile {

	/**
	 * 下载监听
	 */
	public interface DownLoadListener {
		/** 下载进度（百分比，长度未知时为 -1） */
		void onProgress(int percent);

		/** 下载成功，文件保存在 savePath */
		void onSuccess(String savePath);

		/** 下载失败 */
		void onFailure(String error);
	}

	private final String downLoadId;
	private final String savePath;
	private final String cookie;
	private final DownLoadListener listener;

	public DownLoadFile(Context context, String downLoadId, String savePath, String cookie, DownLoadListener listener) {
		this.downLoadId = downLoadId;
		this.savePath = savePath;
		this.cookie = cookie;
		this.listener = listener;
	}

	/**
	 * 在当前线程中下载
	 */
	public void downLoad() {
		try {
			if (downLoadId == null) {
				// A null id is reported through onFailure like any other error.
				throw new IllegalStateException("no download id");
			}
			HttpURLConnection connection = CloudFiles.open("download/" + downLoadId, cookie);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// On a non-200 reply, read throws an IOException with the server's message, which
				// ends up in onFailure.
				CloudFiles.read(connection);
			}
			long total = connection.getContentLengthLong();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(savePath);
			byte[] buffer = new byte[8192];
			long received = 0;
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				received += n;
				if (listener != null) {
					// Example: 512 of 2048 bytes gives 25; without a content length, every update
					// is -1.
					listener.onProgress(total > 0 ? (int) (received * 100 / total) : -1);
				}
			}
			in.close();
			out.close();
			if (listener != null) {
				// Success is reported only after both streams are closed.
				listener.onSuccess(savePath);
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onFailure(e.getMessage());
			}
		}
	}
}
