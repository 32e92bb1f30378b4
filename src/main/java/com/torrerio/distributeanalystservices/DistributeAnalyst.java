/*
 * Base class for clients of a remote distributed analysis service. It stores server and account
 * settings, logs in over HTTP, polls a submitted job until it yields map paths, and reports the
 * outcome to one listener. Subclasses override execute and run it on a worker thread; there they
 * call login() while mBLogin is false, send their job request with m_jsessionid as the cookie, and
 * pass the server's JSON reply to getMapAddr. Outcomes go out through postError and postMapPaths
 * as Messages to a Handler. The Handler calls the listener on the thread whose Looper it was bound
 * to, not on the worker thread.
 */
package com.torrerio.distributeanalystservices;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DistributeAnalyst {

	/**
	 * Only one listener is held, and addListener replaces any earlier one.
	 */
	DistributeAnalystListener listener = null; // 监听对象，用于任务失败或完成时的回调

	/**
	 * Set-Cookie headers from the most recent login response; they stay here after login()
	 * returns.
	 */
	protected Header[] headers;

	/**
	 * Holds the cookie segment that contains JSESSIONID, e.g. "JSESSIONID=abc" from the header
	 * "JSESSIONID=abc; Path=/". Subclasses send it as the Cookie header of job requests. It stays
	 * null until a login response carries such a segment.
	 */
	protected String m_jsessionid;

	/**
	 * Subclasses skip login() while this is true, and a non-200 login response leaves it
	 * unchanged.
	 */
	protected boolean mBLogin = false; // 是否登陆成功的标志位

	private String logTag = "DistributeAnalyst";

	protected static final String JSON_UTF8_CONTENT_TPYE = "application/json;charset=UTF-8";

	// 分布式分析服务的URL常量
	protected final String HTTP_STR = "http://";

	/**
	 * Each path below is appended to HTTP_STR + mIp + ":" + mPort to form a full request address.
	 */
	protected final String BUILDCACHE_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/mapping/buildCache.json";

	protected final String KERNELDENSITY_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/density.json";

	protected final String POLYMER_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/aggregatepoints.json";

	protected final String VECTOR_CLIP_ANALYST_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/vectorclip.json";

	protected final String QUERY_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/query.json";

	protected final String SUMMARY_REGION_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/summaryregion.json";

	protected final String BUFFER_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/buffers.json";

	protected final String OVERLAY_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/overlay.json";

	protected final String TOPOLOGY_VALIDATOR_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/topologyvalidator.json";

	protected final String BUILD_INDEX_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/dataprocessing/buildindex/grid.json";

	protected final String FEATURE_JOIN_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/dataprocessing/buildindex/featurejoin.json";

	protected final String ATTRIBUTESONLINE_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/summaryattributes.json";

	protected final String RECONSTRUCTTRACKS_URL = "/iserver/services/distributedanalyst/rest/v1/jobs/spatialanalyst/reconstructtracks.json";

	protected final String DATA_FLOW_URL = "/iserver/services/dataflow/dataflow/subscribe";

	protected final String LOGIN_URL = "/iserver/services/security/login.json";

	/**
	 * Set by login(String, String, String, String); login() checks it for null or empty before any
	 * request is made.
	 */
	protected String mIp = "";

	protected String mPort = "";

	protected String mUserName = "";

	protected String mPassWord = "";

	protected int mXIndex = 10; // X字段索引值

	protected int mYIndex = 11; // Y字段索引值

    /**
     * 消息处理器
     */
    private Handler handler = new Handler() {

		// The handler comes from the no-argument Handler constructor, so messages are handled on
		// the Looper of the thread that constructs this object, and that thread must already have
		// a Looper.
		@Override
		public void handleMessage(Message msg) {
            // With no listener set, every result message is only logged and then dropped.
            if(listener == null){
                Log.e(logTag, "DistributeAnalystListener is not added!");
                return;
            }
			switch (msg.what) {
			case msgFailed: {
                listener.onExecuteFailed((String) msg.obj);
			}
				break;
			case msgSuccess: {
				// There are three outcomes. A non-empty list goes to onPostExecute(true, list), an
				// empty list becomes a failure message, and null goes to onPostExecute(false,
				// null); postMapPaths in this class only ever sends non-empty lists.
				ArrayList<String> mapPaths = (ArrayList<String>) msg.obj;

                if(mapPaths != null && mapPaths.size() > 0){
                    listener.onPostExecute(true, mapPaths);
                }else if(mapPaths != null && mapPaths.size() == 0){
                    listener.onExecuteFailed("Execute success,but the server did not return any results");
                }else if(mapPaths == null){
                    listener.onPostExecute(false, null);
                }
			}

				break;
			}
		}

	};

    /**
     * Message codes carried in Message.what; because they are final constants with initializers,
     * they can serve as case labels.
     */
    private final int msgFailed = 0;

    private final int msgSuccess = 1;



    /**
     * 执行计算方法，需要在子类中实现该方法
     */
    public void execute(){

    }

    /**
     * 添加监听器，任务成功或失败会回调该监听
     * @param listener
     */
    public void addListener(DistributeAnalystListener listener){
        this.listener = listener;
    }


	/**
	 * 设置登录所需的服务器地址、端口、用户名和密码
	 * @param ip 服务器地址
	 * @param port 服务器端口号
	 * @param userName 用户名
	 * @param passWord 密码
	 */
	public void login(String ip, String port, String userName, String passWord) {
		// Only stores the values; no request is made until a subclass calls login().
		this.mIp = ip;
		this.mPort = port;
		this.mUserName = userName;
		this.mPassWord = passWord;
	}

	/**
	 * 登录操作，返回值为boolean，需要在子线程中调用，同时检查传入的四个参数是否为空
	 */
	protected boolean login() {

		// The checks run in field order and stop at the first null or empty value, posting exactly
		// one error and returning false without sending any request.
		if (mIp == null || mIp.equals("")) {
			postError("login error: Please set ip");
			Log.e(logTag, "login error: Please set ip");
			return false;
		}
		if (mPort == null || mPort.equals("")) {
			postError("login error: Please set port");
			Log.e(logTag, "login error: Please set port");
			return false;
		}
		if (mUserName == null || mUserName.equals("")) {
			postError("login error: Please set userName");
			Log.e(logTag, "login error: Please set userName");
			return false;
		}
		if (mPassWord == null || mPassWord.equals("")) {
			postError("login error: Please set passWord");
			Log.e(logTag, "login error: Please set passWord");
			return false;
		}

		String serviceAddress = HTTP_STR + mIp + ":" + mPort + LOGIN_URL;

		HttpPost httpPost = new HttpPost(serviceAddress);

		JSONObject json_BDCredential = new JSONObject();
		try {
			json_BDCredential.put("username", mUserName);
			json_BDCredential.put("password", mPassWord);
			// rememberme is sent as the string "false", not as a JSON boolean.
			json_BDCredential.put("rememberme", "false");

			StringEntity bdPEntity = new StringEntity(
					json_BDCredential.toString(), HTTP.UTF_8);
			bdPEntity.setContentType(JSON_UTF8_CONTENT_TPYE);
			httpPost.setEntity(bdPEntity);

			// A fresh client is made on each call, with 5-second connect and read timeouts. Its
			// cookie store belongs to this client alone, so the session reaches later requests
			// only through m_jsessionid.
			HttpClient httpClient = new DefaultHttpClient();
			{
				// 设置超时和Cookie策略
				httpClient.getParams().setParameter(
						CoreConnectionPNames.SO_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
				httpClient.getParams().setParameter(
						ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
			}
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HashMap<String, String> map = new HashMap<String, String>();
			// Cookies are read before the status is checked, so m_jsessionid may be set even when
			// the login then fails. Every segment of every header is scanned, and when several
			// contain JSESSIONID the last one wins.
			headers = httpResponse.getHeaders("Set-Cookie");

			for (int i = 0; i < headers.length; i++) {
				String s = headers[i].getValue();
				String[] ss = s.split(";");
				for (int j = 0; j < ss.length; j++) {
					String temp = ss[j];
					if (temp.indexOf("JSESSIONID") != -1) {
						m_jsessionid = temp;
						continue;
					}
				}
			}

			if (httpResponse != null
					&& httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {

					String entityStr = EntityUtils.toString(entity, "UTF-8");

					// Success is detected by a substring test on the raw body, so the text must
					// read exactly "succeed":true, with no spaces.
					if (entityStr.contains("\"succeed\":true")) {
						mBLogin = true;
					} else {
						postError("login error: name or password is error");
						mBLogin = false;
					}
				}
			}
			else {
				// mBLogin keeps its previous value on this path.
				postError("HttpStatusCode is "+httpResponse.getStatusLine().getStatusCode());
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			postError(e.toString());
			Log.e(logTag, e.toString());
		}
		// Returns the field rather than a local result, so an exception leaves any earlier true
		// value in place.
		return mBLogin;
	}

	/**
	 * 发送请求后轮询，直至返回结果后得到MapAddr
	 * 
	 * @param jsonObjInfo
	 *            发送请求后返回的JSONObject
	 * @return 是否成功获取到地图路径
	 */
	protected boolean getMapAddr(JSONObject jsonObjInfo) {
		try {
			// The job resource address from the submit reply, with ".json" appended so its JSON
			// form is requested.
			String newResourceLocation = jsonObjInfo
					.getString("newResourceLocation") + ".json";
			String errormsg = "";
			// Polls every 100 ms with a new client each round, until the job produces target
			// services or an error message, a request fails, or an exception is thrown.
			while (true) {
				HttpGet localHttpGet = new HttpGet(newResourceLocation);
				HttpClient localHttpClient = new DefaultHttpClient();
				HttpResponse localResponse = localHttpClient
						.execute(localHttpGet);

				if (localResponse != null
						&& localResponse.getStatusLine().getStatusCode() == 200) {
					HttpEntity resultEntity = localResponse.getEntity();
					if (resultEntity != null) {
						String strResult = EntityUtils.toString(resultEntity,
								"UTF-8");
						localHttpClient.getConnectionManager().shutdown();
						JSONObject resultInfo = new JSONObject(strResult);

						// This tests the submit reply that was passed in, not the body of this
						// poll.
						if (jsonObjInfo.getBoolean("succeed")) {
							// While either serviceInfo or targetServiceInfos is JSON null and
							// state.errorMsg is also null, the job counts as still running and is
							// polled again.
							if ((resultInfo.getJSONObject("setting")
									.get("serviceInfo").toString()
									.equalsIgnoreCase("null"))
									|| (resultInfo.getJSONObject("setting")
											.getJSONObject("serviceInfo")
											.get("targetServiceInfos")
											.toString().equalsIgnoreCase(
													"null"))) {
								if (resultInfo.getJSONObject("state")
										.get("errorMsg").toString()
										.equalsIgnoreCase("null")) {
									// 结果尚未生成，继续轮询
									Thread.sleep(100);
									continue;
								}
								errormsg = resultInfo.getJSONObject("state")
										.get("errorMsg").toString();
							}

							// errormsg is non-empty only when the job reported an error before
							// producing any target services.
							if (!errormsg.equals("")) {
								postError(errormsg + ",Params maybe error");
								return false;
							}
							JSONArray targetServiceInfoArr = resultInfo.getJSONObject(
									"setting").getJSONObject("serviceInfo")
									.getJSONArray("targetServiceInfos");
							String addr = "";
							// Takes the serviceAddress of the first entry whose serviceType is
							// RESTMAP, ignoring case; entries of other types are skipped.
							for (int i = 0; i < targetServiceInfoArr.length(); i++) {
								if ("RESTMAP"
										.equalsIgnoreCase(((JSONObject) targetServiceInfoArr
												.get(i)).getString("serviceType"))) {
									addr = ((JSONObject) targetServiceInfoArr.get(i))
											.getString("serviceAddress");
									break;
								}
							}
							if (addr == null || addr.equals("")) {
								postError("no RESTMAP service in the result");
								return false;
							}
							// For a service address A, the map listing is fetched from
							// A/maps.json.
							String mapsUrl = addr + "/maps";

							HttpGet HttpGetRootAddr = new HttpGet(mapsUrl + ".json");
							HttpClient rootHttpClient = new DefaultHttpClient();
							HttpResponse targetResponse = rootHttpClient
									.execute(HttpGetRootAddr);

							if (targetResponse != null
									&& targetResponse.getStatusLine().getStatusCode() == 200) {
								HttpEntity targetEntity = targetResponse.getEntity();
								if (targetEntity != null) {
									String targetStrResult = EntityUtils.toString(
											targetEntity, "UTF-8");
									rootHttpClient.getConnectionManager().shutdown();

									// The lazy group stops at the next quote, so a body holding
									// "path":"x" and later "path":"y" yields the list [x, y].
									String patternStr = "\"path\":\"(.+?)\"";
									Pattern pattern = Pattern.compile(patternStr);
									Matcher matcher = pattern.matcher(targetStrResult);
									matcher.matches();
									ArrayList<String> mapPathArrayList = new ArrayList<String>();
									while (matcher.find()) {
										mapPathArrayList.add(matcher.group(1));
									}
									// An empty list falls through to the error below, so a success
									// message always carries at least one path.
									if (mapPathArrayList.size() != 0) {
										postMapPaths(mapPathArrayList);
										return true;
									}
								}
							}
							postError("no map path found under " + mapsUrl);
							return false;
						}

					}
				} else {
					localHttpClient.getConnectionManager().shutdown();
					postError("HttpStatusCode is " + localResponse.getStatusLine().getStatusCode());
					return false;
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// An exception also ends polling, and the method then returns false.
			Log.e(logTag, e.toString());
			postError(e.toString());
		}
		return false;
	}


    void postError(String errorInfo){
        // Message.obtain reuses pooled messages. The error text travels in obj and is delivered
        // later on the Handler's thread, so the caller carries on at once.
        Message msg = Message.obtain();
        msg.what = msgFailed;
        msg.obj = errorInfo;
        handler.sendMessage(msg);
    }

    void postMapPaths(ArrayList<String> mapPathArrayList){
        Message msg = Message.obtain();
        msg.what = msgSuccess;
        msg.obj = mapPathArrayList;
        handler.sendMessage(msg);
    }

}
