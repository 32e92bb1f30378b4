/*
 * Logs a user in to the online cloud service over HTTP and then lets a logged-in session download
 * and upload files by id. Login runs on a background thread in steps that pass values through the
 * shared LoginState. First it GETs the login page for a JSESSIONID cookie and its hidden lt,
 * execution and _eventId fields, then POSTs the credentials with those fields and expects a
 * Location header back. Next it GETs that location, fetches the user's profile JSON, saves the
 * session in SharedPreferences, and finally confirms with a home page request. All of it shares
 * one static DefaultHttpClient, whose cookie store carries the session, and one static callback,
 * so the download and upload methods need a completed login first.
 */
package com.torrerio.onlineservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torrerio.data.Charset;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * OnlineService 定义了与在线云服务器交互的方法。
 */
public class OnlineService {

	private final static String TAG = "OnlineService";
	/**
	 * Shared by every instance and the login thread; login shuts down and drops any existing
	 * client before building a new one, and a successful logout drops it too.
	 */
	private static DefaultHttpClient httpClient;
	private static Context appContext; // 上下文
	/**
	 * Holds the username, session value and login time written after step three; both a successful
	 * login and a successful logout clear every key first.
	 */
	public static SharedPreferences mSharedPreferences; // 本地存储信息文件

	/**
	 * Set true only when the final home page request returns 200 and reset by a successful logout;
	 * logout does nothing while it is false.
	 */
	private static boolean loggedIn;
	/**
	 * Used both as the GET target of step one and the POST target of step two.
	 */
	private static String loginUrl = "https://sso.mapvendor.example/login?service=http://www.mapcloud.example/shiro-cas"; // 登录地址URL
	private static String userName = ""; // 用户名
	private static String password = ""; // 用户密码

	private static String nickName = ""; // 用户的昵称
	/**
	 * Created on the first login call and reset at the start of each login thread; its cookie is
	 * later read by the download and upload methods.
	 */
	private static LoginState loginState; // 登录过程中相关状态
	/**
	 * Static, so the latest login call replaces the callback for every instance; most failure
	 * paths call it directly on the worker thread, while the offline case goes through handler.
	 */
	private static LoginCallback loginCallback; // 登录成功失败回调函数
	private List<LoginCallback> loginCallbacks = new ArrayList<LoginCallback>();

	// 下载信息参数
	private Context context;
	/**
	 * The anonymous callbacks below read these fields when they fire, not the method arguments, so
	 * a later call on the same instance changes what an earlier pending callback uses.
	 */
	private String savePath;

	// 上传信息参数
	private String filePath;
	private String fileName;
	

	private DownLoadFile.DownLoadListener downLoadListener;
	private UpLoadFile.UpLoadListener upLoadListener;

	/**
	 * 构造方法
	 * 
	 * @param context
	 *            上下文
	 */
	public OnlineService(Context context) {
		super();
		// Overwrites the shared static context, so the most recently constructed instance supplies
		// the context login uses for its network check.
		appContext = context;
		// Preferences are opened once per process; later instances reuse the first object.
		if (mSharedPreferences == null) {
			mSharedPreferences = appContext.getSharedPreferences(
					"OLAccountManager", android.content.Context.MODE_PRIVATE);
		}
	}

	/**
	 * 返回用户的昵称
	 * 
	 * @return String 昵称
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * 返回用户名
	 * 
	 * @return 用户名（邮箱）
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * 设置账号密码，登录在线云服务网站 登录结果会回调给LoginCallback
	 * 
	 * @param user
	 *            用户名
	 * @param pwd
	 *            密码
	 * @param callback
	 *            登录成功或失败的回调函数
	 */
	public static void login(String user, String pwd,
			LoginCallback callback) {
		// Stored before the null check, so even a call that returns at once replaces the previous
		// callback.
		loginCallback = callback;
		// Returns only when both are null; a call with just one of them null still starts the
		// login thread.
		if (user == null && pwd == null) {
			return;
		}
		if (loginState == null) {
			loginState = new LoginState();
		}
		userName = user;
		password = pwd;
		new Thread(new Runnable() {
			public synchronized void run() {
				// With no context the network check is skipped and login goes ahead.
				if (appContext != null && !isNetworkConnected(appContext)) {
					Log.e("MapSdk", "无网络连接");
					// 12306 is the failure code handled by handler, so this message reaches
					// loginFailed on the handler's thread.
					printInfo("无网络连接", 12306);
					return;
				}
				// A fresh client means a fresh cookie store, so step one finds only cookies set
				// during this attempt.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}
				loginState.reset();
				initHttpClient();
				// Each step reads what the one before stored; a false result has already been
				// reported through the callback, except for a malformed login URL.
				if (!sendFirstRequest()) {
					return;
				}
				if (sendSecondRequest()) {
					sendThirdRequest();
				}
			}
		}).start();
	}

	/**
	 * 异步注销cookie
	 */
	public static void logout() {
		new Thread(new Runnable() {
			public synchronized void run() {
				HttpGet getRequest = new HttpGet(
						"http://www.mapcloud.example/services/security/logout");// 获取httpget请求

				try {
					// 未登录时不执行此命令，直接退出
					if (!loggedIn || httpClient == null) {
						System.out.println("you don't login online");
						return;
					}
					HttpResponse response = httpClient.execute(getRequest);
					// Success is recognised only by a 301 response; any other status leaves the
					// client, preferences and loggedIn untouched.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {// 请求成功
						final Editor mEditor = mSharedPreferences.edit();
						// Removes every stored preference, then writes an empty session value
						// back.
						mEditor.clear();
						mEditor.commit();
						mEditor.putString("onlineSecretKey", "");
						mEditor.commit();
						// Releases pooled connections; the next login builds a new client.
						httpClient.getConnectionManager().shutdown();
						httpClient = null;
						loggedIn = false;
						System.out.println("注销成功");
					} else {
						Log.e("OnlineLogout", "注销失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (getRequest != null) {
						getRequest.abort();
					}
				}
			}
		}).start();
	}

	/**
	 * 初始化httpclient
	 */
	private static void initHttpClient() {
		// Builds a client only when none exists; login nulls the field first, so each attempt gets
		// a new one.
		if (httpClient == null) {
			httpClient = CloseableHttpClientFactory.getInstance()
					.createClient();
			// 50 * 1000 = 50000 ms, i.e. 50 seconds, used for both the read and the connect
			// timeout.
			httpClient.getParams().setIntParameter(
					HttpConnectionParams.SO_TIMEOUT, 50 * 1000);
			httpClient.getParams().setIntParameter(
					HttpConnectionParams.CONNECTION_TIMEOUT, 50 * 1000);
		}
	}


	/**
	 * Bound to the looper of the thread that first initializes this class; code 12307 calls
	 * loginSuccess and 12306 calls loginFailed with msg.obj as the text.
	 */
	private static Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12307: // 登录成功
				if (loginCallback != null)
					loginCallback.loginSuccess();
				break;
			case 12306: // 登录失败
				if (loginCallback != null)
					loginCallback.loginFailed((String) msg.obj);
				break;
			}
		}
	};

	/**
	 * 向UI发送消息
	 * 
	 * @param error
	 *            输入错误信息
	 * @param what
	 *            消息代码
	 */
	private static void printInfo(String error, int what) {
		Message message = handler.obtainMessage(what);
		message.obj = error;
		handler.sendMessage(message);
	}

	/**
	 * 判断是否有网络
	 * 
	 * @param context
	 *            上下文
	 * @return boolean 是否有网络连接
	 */
	private static boolean isNetworkConnected(Context context) {
		// Returns false when the context or ConnectivityManager is null, when there is no active
		// network, or when it isn't available and connected.
		ConnectivityManager mConnectivityManager = null;
		if (context != null) {
			mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (mConnectivityManager != null) {
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()
					&& mNetworkInfo.isConnected()) {
				Log.i("Devices", "Network is available");
				return true;
			}
		}
		Log.e("Devices", "Network isn't available");
		return false;
	}

	private static HttpGet getHttpGet(URI uri) {
		HttpGet httpget = new HttpGet();
		httpget.setURI(uri);
		httpget.addHeader("Content-Type",
				"application/x-www-form-urlencoded");
		return httpget;
	}

	/**
	 * 第一次请求 当请求Online登录界面，返回 ticket execution _eventId 以备登录使用
	 * 
	 * @return boolean
	 */
	private static boolean sendFirstRequest() {
		HttpGet httpGet = null;
		try {
			httpGet = getHttpGet(new URI(loginUrl));
			// Redirects are refused here as well as by the client's NoRedirectHandler, so the
			// login page response and the cookies it sets are read directly.
			httpGet.getParams().setParameter(
					ClientPNames.HANDLE_REDIRECTS, false);
			// 发送第一次请求
			HttpResponse httpResponse = httpClient.execute(httpGet);
			// 分析网页上的信息
			return analysisResponseContent(httpResponse);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if (loginCallback != null)
				loginCallback.loginFailed(e.toString());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			if (loginCallback != null)
				loginCallback.loginFailed(e.toString());
			return false;
		} finally {
			if (httpGet != null) {
				httpGet.abort();
			}
		}
	}

	/**
	 * Step one's parser: requires a JSESSIONID cookie in the client's store, then a 200 status,
	 * then copies three hidden input values from the HTML into loginState.
	 */
	private static boolean analysisResponseContent(HttpResponse response) {
		String jsessionid = null;
		// If several JSESSIONID cookies are present, the last one in store order wins.
		for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
			if ("JSESSIONID".equals(cookie.getName())) {
				// Stored as name=value, e.g. JSESSIONID=abc, ready to send as a Cookie header.
				jsessionid = cookie.getName() + "=" + cookie.getValue();
			}
		}
		if (jsessionid == null || jsessionid.isEmpty()) {
			if (loginCallback != null)
				loginCallback.loginFailed("there is no jsessionid,分析网页出错");
			return false;
		}
		loginState.cookie = jsessionid;

		try {
			// The body is read before the status check, so it is consumed even when the status
			// isn't 200.
			String content = EntityUtils.toString(response.getEntity(),
					Charset.UTF8.name());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				if (loginCallback != null) {
					String error = "Error Code " + response.getStatusLine().getStatusCode();
					loginCallback.loginFailed(error);
				}
				return false;
			}
			Document doc = Jsoup.parse(content);
			Elements ltDiv = doc.select("input[name=" + "lt" + "]");
			// Elements.attr returns the first matching element's value, or an empty string when
			// nothing matches, so a missing field is sent as empty rather than null.
			loginState.ticket = ltDiv.attr("value");
			Elements eventidDiv = doc.select("input[name=" + "_eventId"
					+ "]");
			loginState.eventId = eventidDiv.attr("value");
			Elements executionDiv = doc.select("input[name=" + "execution"
					+ "]");
			loginState.execution = executionDiv.attr("value");
		} catch (ParseException e) {
			e.printStackTrace();
			if (loginCallback != null)
				loginCallback.loginFailed(e.toString());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			if (loginCallback != null)
				loginCallback.loginFailed(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * 第二次请求 当进行登录时，返回 服务器跳转的Location
	 * 
	 * @return boolean 登录结果
	 */
	private static boolean sendSecondRequest() {
		HttpPost post = getHttpPost(loginUrl);
		post.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS,
				false);

		// 登录表单信息
		List<NameValuePair> loginParams = new ArrayList<NameValuePair>();
		loginParams.add(new BasicNameValuePair("username", userName));
		loginParams.add(new BasicNameValuePair("password", password));
		loginParams.add(new BasicNameValuePair("lt", loginState.ticket));
		loginParams.add(new BasicNameValuePair("execution",
				loginState.execution));
		loginParams
				.add(new BasicNameValuePair("_eventId", loginState.eventId));
		try {
			// The Cookie header is set by hand from the step one value.
			post.setHeader("Cookie", loginState.cookie);
			post.setEntity(new UrlEncodedFormEntity(loginParams));
			HttpResponse httpResponse = httpClient.execute(post);
			// A Location header is the only success signal; its status code isn't checked, and
			// since redirects are refused the header is read here rather than followed.
			loginState.location = getLocation(httpResponse);
			if (loginState.location != null) {
				return true;
			}
			// Any response without Location is reported as a wrong username or password.
			if (loginCallback != null)
				loginCallback.loginFailed("用户名或用户密码错误");

		} catch (Exception e) {
			e.printStackTrace();
			if (loginCallback != null)
				loginCallback.loginFailed(e.toString());
			return false;
		} finally {
			if (post != null) {
				post.abort();
			}
		}
		return false;
	}

	/**
	 * A malformed URL is only printed, and the request comes back without a URI.
	 */
	private static HttpPost getHttpPost(String url) {
		HttpPost httpPost = new HttpPost();
		try {
			httpPost.setURI(new URI(url));
			httpPost.addHeader("Content-Type",
					"application/x-www-form-urlencoded;charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpPost;
	}

	private static HttpGet getHttpGet(String url) {
		HttpGet httpGet = new HttpGet();
		try {
			httpGet.setURI(new URI(url));
			httpGet.addHeader("Content-Type",
					"application/x-www-form-urlencoded;charset=utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpGet;
	}

	/**
	 * Reads only the first Location header; null when there is none.
	 */
	private static String getLocation(HttpResponse response) {
		if (response.getHeaders("Location").length == 0) {
			return null;
		}
		return response.getHeaders("Location")[0].getValue();
	}

	/**
	 * 第三次请求 返回 JESSIONID
	 */
	private static void sendThirdRequest() {
		// Step three: follows the location from step two with the client's cookie store.
		HttpGet httpGet = getHttpGet(loginState.location);
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			String sessionId = null;
			// Replaces the step one cookie with the JSESSIONID held after this request; sessionId
			// keeps only the value, for storage.
			for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
				if ("JSESSIONID".equals(cookie.getName())) {
					loginState.cookie = cookie.getName() + "="
							+ cookie.getValue();
					sessionId = cookie.getValue();
				}
			}
			String userInfoUrl;
			if (checkEmail(userName)) {
				userInfoUrl = "https://www.mapcloud.example/web/users/online.rjson"
						+ "?email=" + URLEncoder.encode(userName, "UTF-8");
			} else {
				userInfoUrl = "https://www.mapcloud.example/web/users/online.rjson"
						+ "?nickname=" + URLEncoder.encode(userName, "UTF-8");
			}
			// connServerResult returns null on a non-200 status or an error; initUserName then
			// catches the failure and leaves nickName and userName unchanged.
			String nickInfo = connServerResult(userInfoUrl, loginState.cookie);
			// On success userName becomes the response's email field, even after a nickname login,
			// or an empty string when that field is missing.
			initUserName(nickInfo);
			if (appContext != null) {
				Date curDate = getLoginDate();
				String loginDate = formatDate(curDate);
				// Clearing first leaves only these three keys stored.
				Editor mEditor = mSharedPreferences.edit();
				mEditor.clear();
				mEditor.commit();
				mEditor.putString("username", userName);
				mEditor.putString("onlineSecretKey", sessionId);
				mEditor.putString("currentDate", loginDate);
				mEditor.commit();
			}
			// The final check runs even when the profile request failed.
			finalRequest();
		} catch (Exception e) {
			e.printStackTrace();
			if (loginCallback != null)
				loginCallback.loginFailed(e.toString());
		} finally {
			httpGet.abort();
		}
	}

	/**
	 * Login counts as done only when the home page returns 200 with the session cookie; within the
	 * login flow this is the only place that sets loggedIn and calls loginSuccess, on the worker
	 * thread.
	 */
	private static void finalRequest() {
		HttpGet httpGet = null;
		try {
			httpGet = getHttpGet(new URI("https://www.mapcloud.example/"));
			httpGet.setHeader("Cookie", loginState.cookie);
			// 发送最终请求，确认登录状态
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				loggedIn = true;
				System.out.println("登录成功");
				if (loginCallback != null)
					loginCallback.loginSuccess();
			} else if (loginCallback != null) {
				loginCallback.loginFailed("Error Code " + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if (loginCallback != null)
				loginCallback.loginFailed(e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			if (loginCallback != null)
				loginCallback.loginFailed(e.toString());
		} finally {
			if (httpGet != null) {
				httpGet.abort();
			}
		}
	}

	private static String formatDate(Date curDate) {
		// 24-hour clock to the second, in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(curDate);
	}

	private static void initUserName(String userInfo) {
		try {
			JSONObject jsonObjParser = new JSONObject(userInfo);
			// optString returns an empty string for a missing key.
			nickName = jsonObjParser.optString("nickname").trim();
			userName = jsonObjParser.optString("email").trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Date getLoginDate() {
		return new Date();
	}

	/**
	 * 判断是否为邮件地址
	 * 
	 * @param str
	 *            输入验证的字符
	 * @return boolean 返回验证结果
	 */
	private static boolean checkEmail(String str) {
		// Null or empty input gives false without running the regex.
		if (str != null && !"".equals(str)) {
			boolean isEmail = false;
			try {
				String email = "^([a-z0-9A-Z]+[-|_|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
				isEmail = Pattern.compile(email).matcher(str).matches();
			} catch (Exception e) {
				isEmail = false;
			}
			return isEmail;
		}
		return false;
	}

	/**
	 * 
	 * @param url
	 *            向服务器发送请求的url
	 * @param cookie
	 *            http的通信请求头
	 * @return String 服务器返回的字符串
	 */
	private static String connServerResult(String url, String cookie) {
		// Returns the body only for a 200 response; any other status or any exception gives null.
		HttpGet httpGet = new HttpGet(url);
		String result = null;
		try {
			httpGet.setHeader("Cookie", cookie);
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpGet.abort();
		}
		return result;
	}

	/**
	 * 下载文件的方法
	 * 
	 * @param context
	 *            上下文
	 * @param fileId
	 *            下载的文件ID
	 * @param savePath
	 *            保存地址
	 */
	public void DownLoadFile(Context context, String fileId, String savePath) {
		// Needs a prior login call: loginState is null until login has run, and its cookie is read
		// here.
		this.context = context;
		this.savePath = savePath;
		// GetDownLoadID turns the file id into a download id; its callback then starts
		// DownLoadFile with the same session cookie and no listener.
		new GetDownLoadID(loginState.cookie, fileId,
				new GetDownLoadID.GetDownLoadIDCallback() {

					@Override
					public void DownLoadID(String ID) {
						DownLoadFile mDownLoadFile = new DownLoadFile(OnlineService.this.context,
								ID, OnlineService.this.savePath, loginState.cookie, null);
						mDownLoadFile.downLoad();

					}
				});

	}

	/**
	 * 带进度条的下载文件的方法
	 * 
	 * @param context
	 *            上下文
	 * @param fileId
	 *            下载的文件ID
	 * @param savePath
	 *            保存地址
	 * @param downLoadListener
	 *            下载监听接口
	 */
	public void DownLoadFile(Context context, String fileId, String savePath,
			DownLoadFile.DownLoadListener downLoadListener) {
		this.context = context;
		this.savePath = savePath;
		this.downLoadListener = downLoadListener;

		// Same as the plain download, but the callback passes the stored listener on to
		// DownLoadFile.
		new GetDownLoadID(loginState.cookie, fileId,
				new GetDownLoadID.GetDownLoadIDCallback() {

					@Override
					public void DownLoadID(String ID) {
						DownLoadFile mDownLoadFile = new DownLoadFile(OnlineService.this.context,
								ID, OnlineService.this.savePath, loginState.cookie,
								OnlineService.this.downLoadListener);
						mDownLoadFile.downLoad();

					}
				});
	}

	/**
	 * 异步上传文件的方法
	 * 
	 * @param fileName
	 *            文件名
	 * @param filePath
	 *            文件的路径
	 */
	public void UpLoadFile(String fileName, String filePath) {
		this.filePath = filePath;
		this.fileName = fileName;
		// GetUpLoadID supplies the upload id; the callback then runs UpLoadFile with the login
		// session cookie.
		new GetUpLoadID(loginState.cookie, fileName,
				new GetUpLoadID.GetUpLoadIDCallback() {
					@Override
					public void UpLoadID(String ID) {
						UpLoadFile mUpLoadFile = new UpLoadFile(OnlineService.this.filePath,
								OnlineService.this.fileName, ID, loginState.cookie);
						mUpLoadFile.run();
					}
				});
	}

	/**
	 * 带进度条显示的异步上传文件的方法
	 * 
	 * @param fileName
	 *            文件名
	 * @param filePath
	 *            文件的路径
	 * @param upLoadListener
	 *            上传监听接口
	 */
	public void UpLoadFile(String fileName, String filePath,
			UpLoadFile.UpLoadListener upLoadListener) {
		this.filePath = filePath;
		this.fileName = fileName;
		this.upLoadListener = upLoadListener;
		// Same as the plain upload, but the stored listener is passed to UpLoadFile.
		new GetUpLoadID(loginState.cookie, fileName,
				new GetUpLoadID.GetUpLoadIDCallback() {
					@Override
					public void UpLoadID(String ID) {
						UpLoadFile mUpLoadFile = new UpLoadFile(OnlineService.this.filePath,
								OnlineService.this.fileName, ID, loginState.cookie,
								OnlineService.this.upLoadListener);
						mUpLoadFile.run();
					}
				});
	}

	/**
	 * LoginCallback 定义了用户登录的监听回调函数
	 * 
	 */
	public interface LoginCallback {
		/**
		 * 用户登录成功后的回调函数
		 */
		public void loginSuccess();

		/**
		 * 用户登录失败的回调函数
		 * 
		 * @param error
		 *            错误信息
		 */
		public void loginFailed(String error);
	}

	/**
	 * Per-attempt values passed between the login steps; reset clears all five fields at the start
	 * of each attempt, so values left by a failed attempt aren't reused.
	 */
	private static class LoginState {
		public String ticket;
		public String execution;
		public String eventId;
		/**
		 * Holds name=value; step one sets it and step three replaces it with the session cookie
		 * obtained after following the location.
		 */
		public String cookie;
		public String location;

		/**
		 * 重置登录状态
		 */
		public void reset() {
			ticket = null;
			execution = null;
			eventId = null;
			cookie = null;
			location = null;
		}
	}

	/**
	 * 必要的cookie定制 创建一个自定的DefaultHttpClient httpclient
	 * 
	 */
	static class CloseableHttpClientFactory {

		/**
		 * Created lazily on first use; getInstance also reopens the shared preferences that first
		 * time.
		 */
		private static CloseableHttpClientFactory instance;

		private CloseableHttpClientFactory() {
			super();
		}

		/**
		 * 实例化一个实例
		 * 
		 * @return 工厂实例
		 */
		public static CloseableHttpClientFactory getInstance() {
			if (instance == null) {
				instance = new CloseableHttpClientFactory();
				if (appContext != null) {
					mSharedPreferences = appContext.getSharedPreferences(
							"OLAccountManager",
							android.content.Context.MODE_PRIVATE);
				}
			}
			return instance;
		}

		/**
		 * 创建一个DefaultHttpClient实例
		 * 
		 * @return 返回实例
		 */
		public synchronized DefaultHttpClient createClient() {
			// Builds a client with its own thread-safe connection pool, http on port 80, https on
			// port 443 through SSLDefaultTrustSocketFactory, and a redirect handler that refuses
			// every redirect, so each 3xx response reaches the caller unchanged.
			HttpParams params = new BasicHttpParams();
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// createDefaultTrustFactory returns null if building the factory throws.
			schemeRegistry.register(new Scheme("https",
					SSLDefaultTrustSocketFactory.createDefaultTrustFactory(), 443));
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			DefaultHttpClient client = new DefaultHttpClient(cm, params);

			class NoRedirectHandler implements RedirectHandler {
				@Override
				public URI getLocationURI(HttpResponse httpResponse,
						HttpContext httpContext) throws ProtocolException {
					return null;
				}

				@Override
				public boolean isRedirectRequested(HttpResponse httpResponse,
						HttpContext httpContext) {
					return false;
				}
			}
			client.setRedirectHandler(new NoRedirectHandler());
			return client;
		}

		/**
		 * Creates sockets from an SSLContext set up with the default key and trust managers, so
		 * server certificates are checked against the platform's default trust store, and host
		 * names with the browser-compatible verifier.
		 */
		static class SSLDefaultTrustSocketFactory extends SSLSocketFactory {

			private SSLContext sslContext;

			@Override
			public Socket createSocket(Socket socket, String host, int port,
					boolean autoClose) throws IOException,
					UnknownHostException {
				return sslContext.getSocketFactory().createSocket(socket, host,
						port, autoClose);
			}

			@Override
			public Socket createSocket() throws IOException {
				return sslContext.getSocketFactory().createSocket();
			}

			public SSLDefaultTrustSocketFactory(KeyStore truststore)
					throws Throwable {
				// The superclass gets an empty keystore; the overrides above take every socket
				// from sslContext instead.
				super(truststore);
				try {
					// Any failure here is only printed, and the constructor still returns
					// normally.
					sslContext = SSLContext.getInstance("TLS");
					// 使用系统默认的证书校验
					sslContext.init(null, null, null);
					setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public static SSLSocketFactory createDefaultTrustFactory() {
				SSLSocketFactory socketFactory = null;
				final KeyStore truststore;
				try {
					truststore = KeyStore.getInstance(KeyStore
							.getDefaultType());
					// Loading with a null stream creates an empty keystore.
					truststore.load(null, null);
					socketFactory = new SSLDefaultTrustSocketFactory(truststore);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return socketFactory;
			}
		}

	}

}
