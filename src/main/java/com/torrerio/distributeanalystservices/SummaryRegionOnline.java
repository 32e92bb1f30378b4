/*
 * Runs a grid-based or region-based summary analysis on a remote server and reports the outcome
 * through the inherited postError and getMapAddr callbacks. The setters only store values in
 * fields, and execute reads them later on a worker thread, so every setting must be in place
 * before execute is called. The worker logs in if needed and checks the required settings. It then
 * builds a JSON body with an "input" part for the dataset and an "analyst" part for the query
 * bounds, mapping parameters, mesh or region keys and summary fields. It posts that body with the
 * session cookie and hands a successful JSON reply to getMapAddr.
 */
package com.torrerio.distributeanalystservices;

import android.text.TextUtils;
import android.util.Log;

import com.torrerio.data.Rectangle2D;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分区汇总在线分析
 * 
 */
public class SummaryRegionOnline extends DistributeAnalyst {

	private String logTag = SummaryRegionOnline.class.getSimpleName();

	private String meshSizeUnit = "Meter";
	/**
	 * Holds the decimal text of the int passed to setMeshType. The empty default means it is
	 * unset, and execute rejects that for both summary types, including SUMMARYREGION.
	 */
	private String meshType = "";
	private String resolution = "";
	private String regionDataset = "";
	private String standardFields = "";
	private String standardStatisticModes = "";
	/**
	 * Only setStandardFields sets this to true, and nothing resets it. Either this flag or
	 * weightedSummaryFields must be true, or execute stops with an error.
	 */
	private boolean standardSummaryFields = false;
	private String weightedFields = "";
	private String weightedStatisticModes = "";
	private boolean weightedSummaryFields = false;
	private String summaryType = "";
	private boolean lengthOrArea = true;
	private String datasetSource = "";
	/**
	 * When this stays null, execute sends an empty "query" string instead of a bounding box.
	 */
	private Rectangle2D bounds = null;
	private int numericPrecision = 1;
	private String rangeMode = "EQUALINTERVAL";
	/**
	 * The empty default is still sent as "rangeCount" when it is never set.
	 */
	private String rangeCount = "";
	private String colorGradientType = "GREENORANGEVIOLET";

	/**
	 * 要分析的数据集
	 * 
	 * @param datasetSource
	 */
	public void setDatasetSource(String datasetSource) {
		if (datasetSource != null) {
			this.datasetSource = datasetSource;
		}
	}

	/**
	 * 要分析的区域范围
	 * 
	 * @param bounds
	 */
	public void setBounds(Rectangle2D bounds) {
		if (bounds != null) {
			this.bounds = bounds;
		}
	}

	/**
	 * 设置结果数据的数值精度
	 * 
	 * @param numericPrecision
	 */
	public void setNumericPrecision(int numericPrecision) {
		this.numericPrecision = numericPrecision;
	}

	/**
	 * 用于汇总的面数据集 (当SummaryType=SUMMARYREGION时)
	 * 
	 * @param regionDataset
	 */
	public void setRegionDataset(String regionDataset) {
		this.regionDataset = regionDataset;
	}

	/**
	 * 汇总方式（SUMMARYMESH 或 SUMMARYREGION）
	 * 
	 * @param summaryType
	 */
	public void setSummaryType(String summaryType) {
		this.summaryType = summaryType;
	}

	/**
	 * 格网类型
	 * 
	 * @param meshType
	 */

	public void setMeshType(int meshType) {
		// Concatenating with an empty string stores the decimal form, for example 3 becomes "3".
		this.meshType = "" + meshType;
	}

	/**
	 * 格网大小单位
	 * 
	 * @param meshSizeUnit
	 */
	public void setMeshSizeUnit(String meshSizeUnit) {
		this.meshSizeUnit = meshSizeUnit;
	}

	/**
	 * 格网大小分辨率
	 * 
	 * @param resolution
	 */
	public void setResolution(int resolution) {
		this.resolution = "" + resolution;
	}

	/**
	 * 设置 sumShape 参数（长度或面积）
	 * 
	 * @param lengthOrArea
	 */
	public void setLengthOrArea(boolean lengthOrArea) {
		this.lengthOrArea = lengthOrArea;
	}

	/**
	 * 设置普通汇总
	 * 
	 * @param standardFields
	 *            进行汇总的字段
	 * @param standardStatisticModes
	 *            进行字段的统计模式
	 */

	public void setStandardFields(String standardFields, String standardStatisticModes) {
		// Calling this also turns on standard summary, so the request then carries both the flag
		// and the two strings.
		this.standardSummaryFields = true;
		this.standardFields = standardFields;
		this.standardStatisticModes = standardStatisticModes;
	}

	/**
	 * 设置权重汇总
	 * 
	 * @param weightedFields
	 *            进行汇总的字段
	 * @param weightedStatisticModes
	 *            进行字段的统计模式
	 */
	public void setWeightedFields(String weightedFields, String weightedStatisticModes) {
		this.weightedSummaryFields = true;
		this.weightedFields = weightedFields;
		this.weightedStatisticModes = weightedStatisticModes;
	}

	/**
	 * 分段专题图分段模式设置
	 * 
	 * @param rangeMode
	 */
	public void setRangeMode(String rangeMode) {
		this.rangeMode = rangeMode;
	}

	/**
	 * 分段专题图分段数设置
	 * 
	 * @param rangeCount
	 */
	public void setRangeCount(String rangeCount) {
		this.rangeCount = rangeCount;
	}

	/**
	 * 分段专题图颜色渐变模式
	 * 
	 * @param colorGradientType
	 */
	public void setColorGradientType(String colorGradientType) {
		this.colorGradientType = colorGradientType;
	}

	@Override
	public void execute() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The login attempt runs on the worker thread, so blocking network calls stay off
				// the caller's thread.
				if (!mBLogin) {
					if (!login()) {
						Log.e(logTag, "login failed!!!");
						return;
					}
				}
				Log.i(logTag, "login successful!!!");
				HttpPost httpPost = null;
				try {
					JSONObject input = new JSONObject();
					JSONObject analyst = null;
					// Each failed check posts an error and returns before any request object is
					// created.
					if (TextUtils.isEmpty(datasetSource)) {
						postError("DatasetName is null");
						Log.e(logTag, " DatasetName is null");
						return;
					}
					if (TextUtils.isEmpty(summaryType)) {
						postError("SummaryType is null");
						Log.e(logTag, " SummaryType is null");
						return;
					}
					if (TextUtils.isEmpty(meshType)) {
						postError("MeshType is null");
						Log.e(logTag, " MeshType is null");
						return;
					}
					if (!standardSummaryFields && !weightedSummaryFields) {
						postError("The standardFields and weightedFields must have one");
						Log.e(logTag, "The standardFields and weightedFields must have one");
						return;
					}

					input.put("datasetName", datasetSource);
					analyst = new JSONObject();
					if (bounds != null) {
						// The leading empty string makes the whole expression string concatenation
						// rather than numeric addition of the coordinates. The order is left,
						// bottom, right, top, so a box from left 0, bottom 1 to right 10, top 20
						// is sent as those four values joined by commas.
						analyst.put(
								"query",
								"" + bounds.getLeft() + "," + bounds.getBottom() + "," + bounds.getRight()
										+ "," + bounds.getTop());
					} else {
						analyst.put("query", "");
					}
					JSONObject paraJson = new JSONObject();
					// The precision is sent as text, so 1 becomes "1".
					paraJson.put("numericPrecision", "" + numericPrecision);
					paraJson.put("rangeMode", rangeMode);
					paraJson.put("rangeCount", rangeCount);
					paraJson.put("colorGradientType", colorGradientType);
					analyst.put("mappingParameters", paraJson);
					// The match is case-sensitive. Any value other than these two exact strings
					// reaches the else branch and aborts the call.
					if (summaryType.equals("SUMMARYMESH")) {
						analyst.put("meshType", meshType);
						analyst.put("meshSizeUnit", meshSizeUnit); // 格网的尺寸单位
						analyst.put("resolution", resolution); // 格网的尺寸
					} else if (summaryType.equals("SUMMARYREGION")) {
						analyst.put("regionDataset", regionDataset);
					} else {
						postError("SummaryType is error!!");
						Log.e(logTag, " SummaryType is error!!");
						return;
					}

					// The boolean chosen by setLengthOrArea goes out as "sumShape".
					analyst.put("sumShape", lengthOrArea);
					// Both flags are always sent, but each pair of field and mode strings is added
					// only when its flag is true.
					analyst.put("standardSummaryFields", standardSummaryFields);
					if (standardSummaryFields) {
						analyst.put("standardFields", standardFields);
						analyst.put("standardStatisticModes", standardStatisticModes);
					}
					analyst.put("weightedSummaryFields", weightedSummaryFields);
					if (weightedSummaryFields) {
						analyst.put("weightedFields", weightedFields);
						analyst.put("weightedStatisticModes", weightedStatisticModes);
					}

					JSONObject requestJson = new JSONObject();
					requestJson.put("analyst", analyst);
					requestJson.put("input", input);
					// The summary type is sent both here as "type" and indirectly through the
					// type-specific keys inside "analyst".
					requestJson.put("type", summaryType);
					String url = HTTP_STR + mIp + ":" + mPort
							+ SUMMARY_REGION_URL;
					httpPost = new HttpPost(url);

					Log.d(logTag, "Body: " + requestJson.toString());
					StringEntity se = new StringEntity(requestJson.toString(), "UTF-8");
					httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					httpPost.addHeader("Cookie", m_jsessionid);
					httpPost.setEntity(se);
					HttpClient client = new DefaultHttpClient();
					// Both the socket timeout and the connect timeout are 10000 ms. These string
					// keys are the HttpClient parameter names for those timeouts.
					client.getParams().setParameter("http.socket.timeout", 10000);
					client.getParams().setParameter("http.connection.timeout", 10000);
					HttpResponse response = client.execute(httpPost);
					// On a non-200 status the body is parsed as JSON. If its text contains "error"
					// anywhere, the "error" member is posted; otherwise the raw body is posted. A
					// body that is not JSON throws JSONException, which the catch below reports.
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
					// getBoolean throws JSONException when "succeed" is missing or not a boolean,
					// and that exception is posted by the catch.
					boolean isSuccess = re_json.getBoolean("succeed");
					if (isSuccess) {
						// If getMapAddr returns false, the run ends through finally without
						// posting anything further here.
						if (getMapAddr(re_json)) {
							return;
						}

					} else {
						postError(logTag + " execute failed!!!");
						return;
					}

				} catch (ClientProtocolException e) {
					postError(e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					postError(e.toString());
					e.printStackTrace();
				} catch (JSONException e) {
					postError(e.toString());
					e.printStackTrace();
				} catch (Exception e) {
					postError(e.toString());
					e.printStackTrace();
				} finally {
					// The request is aborted on every path out of the try block, including
					// success.
					if (httpPost != null) {
						httpPost.abort();
					}
				}

			}
		});
		// execute returns at once. Results arrive later from the worker thread through postError
		// or getMapAddr.
		thread.start();
	}
}
