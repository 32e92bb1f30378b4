/*
 * Requests an upload id on a new thread for each instance.
 */
package com.torrerio.onlineservices;

import java.net.URLEncoder;

/**
 * 获取上传文件的 ID：构造后即在子线程中请求，结果回调给 GetUpLoadIDCallback
 */
public class GetUpLoadID {

	/**
	 * 上传 ID 的回调
	 */
	public interface GetUpLoadIDCallback {
		/**
		 * @param ID 上传 ID，请求失败时为 null
		 */
		void UpLoadID(String ID);
	}

	public GetUpLoadID(final String cookie, final String fileName, final GetUpLoadIDCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String id = null;
				try {
					// The file name goes URL-encoded into the query, any failure leaves id null,
					// and the callback runs on the background thread.
					id = CloudFiles.requestId("uploadid.json?fileName=" + URLEncoder.encode(fileName, "UTF-8"),
							cookie, "uploadId");
				} catch (java.io.UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				callback.UpLoadID(id);
			}
		}).start();
	}
}
