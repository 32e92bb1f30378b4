/*
 * Posts one local file as a raw octet stream to the upload address of an id on the calling thread,
 * then reads fileId from the reply. Progress, success and failure reach only the listener, so the
 * four-argument constructor uploads silently.
 */
package com.torrerio.onlineservices;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 上传文件：把 filePath 的文件以 fileName 上传到上传 ID 对应的位置
 */
public class UpLoadFile {

	/**
	 * 上传监听
	 */
	public interface UpLoadListener {
		/** 上传进度（百分比） */
		void onProgress(int percent);

		/** 上传成功，fileId 为云端的文件 ID */
		void onSuccess(String fileId);

		/** 上传失败 */
		void onFailure(String error);
	}

	private final String filePath;
	private final String fileName;
	private final String upLoadId;
	private final String cookie;
	private final UpLoadListener listener;

	public UpLoadFile(String filePath, String fileName, String upLoadId, String cookie) {
		this(filePath, fileName, upLoadId, cookie, null);
	}

	public UpLoadFile(String filePath, String fileName, String upLoadId, String cookie, UpLoadListener listener) {
		this.filePath = filePath;
		this.fileName = fileName;
		this.upLoadId = upLoadId;
		this.cookie = cookie;
		this.listener = listener;
	}

	/**
	 * 在当前线程中上传
	 */
	public void run() {
		try {
			if (upLoadId == null) {
				// Reported through onFailure like any other error, naming the file.
				throw new IllegalStateException("no upload id for " + fileName);
			}
			File file = new File(filePath);
			HttpURLConnection connection = CloudFiles.open("upload/" + upLoadId, cookie);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// Fixed-length mode streams the body without buffering and needs exactly file.length()
			// bytes written.
			connection.setFixedLengthStreamingMode(file.length());
			InputStream in = new FileInputStream(file);
			OutputStream out = connection.getOutputStream();
			byte[] buffer = new byte[8192];
			long sent = 0;
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				sent += n;
				if (listener != null) {
					// Math.max keeps the divisor at least 1; for example, 4096 of 8192 bytes sent
					// gives 50.
					listener.onProgress((int) (sent * 100 / Math.max(1, file.length())));
				}
			}
			in.close();
			out.close();
			// The reply is read after the body is closed; a non-200 status or a missing fileId
			// throws and ends in onFailure.
			String fileId = new JSONObject(new String(CloudFiles.read(connection), "UTF-8")).getString("fileId");
			if (listener != null) {
				listener.onSuccess(fileId);
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onFailure(e.getMessage());
			}
		}
	}
}
