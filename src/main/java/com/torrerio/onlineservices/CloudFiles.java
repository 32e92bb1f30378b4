/*
 * Shared HTTP helpers for the cloud file classes. open builds a connection under one base address
 * with the session cookie, and read drains it and turns any non-200 status into an IOException.
 * requestId combines both to pull one field from a JSON reply.
 */
package com.torrerio.onlineservices;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在线云文件服务的请求：带会话 Cookie 访问 https://www.mapcloud.example/web/files/ 下的地址
 */
final class CloudFiles {
	private static final String BASE_URL = "https://www.mapcloud.example/web/files/";

	private CloudFiles() {
	}

	/**
	 * 打开带会话 Cookie 的连接
	 */
	static HttpURLConnection open(String path, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
		// Connecting and reading each time out after 50 seconds.
		connection.setConnectTimeout(50 * 1000);
		connection.setReadTimeout(50 * 1000);
		connection.setRequestProperty("Cookie", cookie);
		return connection;
	}

	/**
	 * 读取应答，状态码不是 200 时抛出带服务器错误信息的异常
	 */
	static byte[] read(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		// Non-200 replies carry their body on the error stream, which can be null.
		InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		if (status != HttpURLConnection.HTTP_OK) {
			// For example, status 404 with the body missing yields the message HTTP 404 missing.
			throw new IOException("HTTP " + status + " " + out.toString("UTF-8"));
		}
		return out.toByteArray();
	}

	/**
	 * 请求 path，返回应答 JSON 中 key 的值；失败时为 null
	 */
	static String requestId(String path, String cookie, String key) {
		try {
			// Any failure, from the network to a missing key, gives null rather than an exception.
			return new JSONObject(new String(read(open(path, cookie)), "UTF-8")).getString(key);
		} catch (Exception e) {
			return null;
		}
	}
}
