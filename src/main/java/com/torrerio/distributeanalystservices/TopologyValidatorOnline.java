/*
 * Sends a spatial rule check for one dataset, optionally against a second one, to a remote server
 * and reports the reply through inherited callbacks. The setters store the dataset names, the rule
 * and the tolerance. execute then starts a worker thread that logs in if needed and requires both
 * the dataset name and the rule. It builds an "analyst" and "input" JSON body, posts it with the
 * session cookie and 5000 ms timeouts, and passes errors to postError and a successful reply to
 * getMapAddr.
 */
package com.torrerio.distributeanalystservices;

import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 空间关系检查
 * 
 */
public class TopologyValidatorOnline extends DistributeAnalyst {

	private final String logTag = TopologyValidatorOnline.class.getSimpleName();
	private String datasetSource = "";
	/**
	 * When this stays null, org.json's put removes the key, so "datasetTopology" is left out of
	 * the request.
	 */
	private String datasetTopology = null;
	/**
	 * Stays null until setRule is called, and execute refuses to run while it is null.
	 */
	private String rule = null;

	public enum RuleType {
		REGIONNOOVERLAP, REGIONNOOVERLAPWITH, REGIONCONTAINEDBYREGION, REGIONCOVEREDBYREGION, LINENOOVERLAP, LINENOOVERLAPWITH, POINTNOIDENTICAL
	}

	private double tolerance = 0.000001;

	/**
	 * 数据集名称
	 * 
	 * @param datasetSource
	 */
	public void setDatasetSource(String datasetSource) {
		if (datasetSource != null) {
			this.datasetSource = datasetSource;
		}
	}

	/**
	 * 配合 Rule 对数据集 DatasetSource 进行检查的数据集
	 * 
	 * @param datasetTopology
	 */
	public void setDatasetTopology(String datasetTopology) {
		this.datasetTopology = datasetTopology;
	}

	/**
	 * 检测的规则
	 * 
	 * @param rule
	 */
	public void setRule(RuleType rule) {
		// The enum constant's name is stored, for example REGIONNOOVERLAP becomes
		// "REGIONNOOVERLAP". A null argument throws NullPointerException here.
		this.rule = rule.toString();
	}

	/**
	 * 检测的容差值，默认值为 0.000001
	 * 
	 * @param tolerance
	 */
	public void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	@Override
	public void execute() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!mBLogin) {
					if (!login()) {
						Log.e(logTag, "login failed!!!");
						return;
					}
				}
				Log.i(logTag, "login successful!!!");
				// The setter never stores null, so this check catches the empty-string default
				// when setDatasetSource was never given a value.
				if (datasetSource == null || TextUtils.isEmpty(datasetSource)) {
					Log.e(logTag, ":DatasetSource don't set");
					postError(logTag + ":DatasetSource don't set");
					return;
				}
				if (rule == null || TextUtils.isEmpty(rule)) {
					Log.e(logTag, ":RuleType don't set");
					postError(logTag + ":RuleType don't set");
					return;
				}

				HttpPost httpPost = null;
				try {
					JSONObject json = new JSONObject();
					// analyst
					JSONObject json_Analyst = new JSONObject();
					json_Analyst.put("datasetTopology", datasetTopology);
					json_Analyst.put("rule", rule);
					// The tolerance is sent as a JSON number, 0.000001 unless changed.
					json_Analyst.put("tolerance", tolerance);
					// input
					JSONObject json_Input = new JSONObject();
					json_Input.put("datasetName", datasetSource);

					json.put("analyst", json_Analyst);
					json.put("input", json_Input);

					String url = HTTP_STR + mIp + ":" + mPort
							+ TOPOLOGY_VALIDATOR_URL;
					httpPost = new HttpPost(url);
					httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					httpPost.addHeader("Cookie", m_jsessionid);
					String body = json.toString();
					Log.d(logTag, "Body: " + json.toString());
					StringEntity se = new StringEntity(body, "UTF-8");
					httpPost.setEntity(se);

					HttpClient client = new DefaultHttpClient();
					// The connect timeout and the socket read timeout are each 5000 ms.
					client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
					HttpResponse response = client.execute(httpPost);
					// A non-200 body is handled as in the summary request: the "error" member is
					// posted if the text contains "error", otherwise the whole body is posted.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						String jsonResult = EntityUtils.toString(response.getEntity(), "UTF-8");
						JSONObject re_json = new JSONObject(jsonResult);
						if (jsonResult.contains("error")) {

							String error = re_json.get("error").toString();
							postError(error);
						} else {
							postError(jsonResult);
						}
						return;
					}
					String jsonResult = EntityUtils.toString(response.getEntity(), "UTF-8");
					JSONObject re_json = new JSONObject(jsonResult);
					boolean isSuccess = re_json.getBoolean("succeed");
					if (isSuccess) {
						if (getMapAddr(re_json)) {
							return;
						}
					} else {

						Log.e(logTag, "execute failed!!!");
						postError(logTag + " execute failed!!!");
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.e(logTag, String.valueOf(e.getMessage()));
					postError(String.valueOf(e.getMessage()));
				} finally {
					if (httpPost != null) {
						httpPost.abort();
					}
				}

			}
		});
		// The call returns without waiting, and all outcomes are reported from the worker thread.
		thread.start();
	}
}
