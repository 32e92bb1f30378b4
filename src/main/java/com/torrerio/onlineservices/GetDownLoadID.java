/*
 * Requests a download id on a new thread for each instance.
 */
package com.torrerio.onlineservices;

import java.net.URLEncoder;

/**
 * 获取下载文件的 ID：构造后即在子线程中请求，结果回调给 GetDownLoadIDCallback
 */
public class GetDownLoadID {

	/**
	 * 下载 ID 的回调
	 */
	public interface GetDownLoadIDCallback {
		/**
		 * @param ID 下载 ID，请求失败时为 null
		 */
		void DownLoadID(String ID);
	}

	public GetDownLoadID(final String cookie, final String fileId, final GetDownLoadIDCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = null;
				try {
					// The file id is URL-encoded as a path segment, and on failure id stays null.
					// The callback runs on that background thread.
					id = CloudFiles.requestId(URLEncoder.encode(fileId, "UTF-8") + "/downloadid.json", cookie,
							"downloadId");
				} catch (java.io.UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				callback.DownLoadID(id);
			}
		}).start();
	}
}
