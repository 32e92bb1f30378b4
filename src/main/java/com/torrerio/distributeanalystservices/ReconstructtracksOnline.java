/*
 * Sends a track-reconstruction analysis request for one dataset to the server and reports the
 * outcome asynchronously. Callers configure the request through the setters and then call execute.
 * execute runs on a new thread: it logs in if needed, then builds a JSON body. Time-split and
 * track, summary and statistic settings go under "analyst", while the dataset name and specField
 * go under "input". The body is posted with the session cookie. A succeeded reply goes to
 * getMapAddr, and every failure is passed to postError.
 */
package com.torrerio.distributeanalystservices;

import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 对等GPS轨迹线的分段统计功能
 *
 */
public class ReconstructtracksOnline extends DistributeAnalyst {

    /**
     * Used both as the Log tag and as the prefix of messages passed to postError.
     */
    private final String logTag = ReconstructtracksOnline.class.getSimpleName();
    /**
     * Starts empty so that execute refuses to run until a non-empty name has been set.
     */
    private String datasetSource ="";
    private String specField="";
    /**
     * Required before execute: a null array throws when the body is built, and the exception is
     * reported through the catch block.
     */
    private String[] trackFields=null;
    /**
     * Defaults to 1 SECOND. Both values are sent as given, without range checks.
     */
    private int timeSplit=1;
    private String timeSplitUnit="SECOND";
    /**
     * Optional, like statisticModes: when null, its key is left out of the body.
     */
    private String[] summaryFields=null;
    /**
     * Sent under the key "summaryStatisticModes", not "statisticModes".
     */
    private String[]  statisticModes=null;

    /**
     * 设置进行分析的数据集（必填）
     * @param datasetSource
     */
    public void setDatasetSource(String datasetSource) {
        // A null argument is ignored and the previous value is kept. An empty string is accepted
        // here but rejected later by execute.
        if (datasetSource != null) {
            this.datasetSource = datasetSource;
        }
    }

    /**
     *设定文本类型字段
     * @param specField
     */
    public  void setSpecField(String specField){this.specField=specField;}
    /**
     * 设定轨迹分割服务字段
     * @param trackFields
     */
    public void setTrackFields(String[] trackFields) {
        this.trackFields=trackFields;
    }


    /**
     * :时间抽稀分割时间数值
     * @param timeSplit
     */
    public void setTimeSplit(int timeSplit) {
        this.timeSplit = timeSplit;
    }

    /**
     *时间抽稀分割时间单位
     *默认为SECOND。
     * @param timeSplitUnit
     */
    public void setTimeSplitUnit(String timeSplitUnit) {
        this.timeSplitUnit=timeSplitUnit;
    }

    /**
     * 设置待统计字段
     * @param summaryFields
     */
    public void setSummaryFields(String[] summaryFields) {
        this.summaryFields=summaryFields;
    }


    /**
     *:设置字段统计方式
     * @param statisticModes
     */
    public void setStatisticModes(String [] statisticModes) {
        this.statisticModes = statisticModes;
    }


    /**
     * Returns at once; the request runs on a new thread that reads the fields, so every setter
     * should be called before this.
     */
    @Override
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpPost httpPost = null;
                try {
                    // Login is attempted only when no session exists yet. A failed login is only
                    // logged, and postError is not called.
                    if (!mBLogin) {
                        if (!login()) {
                            Log.e(logTag, "login failed!!!");
                            return;
                        }
                    }
                    Log.i(logTag, "login successful!!!");
                    // Checked after login, so a missing dataset still costs a login round trip.
                    if (TextUtils.isEmpty(datasetSource)) {
                        Log.e(logTag, ":DatasetSource don't set");
                        postError(logTag + ":DatasetSource don't set");
                        return;
                    }
                    // With trackFields {"id"}, timeSplit 10 and unit "MINUTE", the body looks like
                    // {"analyst":{"timeSplit":10,"timeSplitUnit":"MINUTE","trackFields":["id"]},"input":{"datasetName":"...","specField":""}}.
                    JSONObject JsonBodyAll = new JSONObject();
                    JSONObject JsonBodyanalyst = new JSONObject();
                    //"timeSplit"
                    JsonBodyanalyst.put("timeSplit",timeSplit);

                    JsonBodyanalyst.put("timeSplitUnit", timeSplitUnit);
                     JSONArray trackFieldsJsonArray = new JSONArray();
                    for (int j = 0; j < trackFields.length; j++) {
                        trackFieldsJsonArray.put(trackFields[j]);
                    }
                    JsonBodyanalyst.put("trackFields", trackFieldsJsonArray);
                    // Each array is copied element by element into a JSONArray, keeping its order.
                    if (statisticModes!=null){
                        JSONArray statisticModesJsonArray=new JSONArray();
                        for (int j = 0; j < statisticModes.length; j++) {
                            statisticModesJsonArray.put(statisticModes[j]);
                        }
                        JsonBodyanalyst.put("summaryStatisticModes",statisticModesJsonArray);
                    }
                    if (summaryFields!=null){
                        JSONArray summaryFieldsJsonArray=new JSONArray();
                        for (int j = 0; j < summaryFields.length; j++) {
                            summaryFieldsJsonArray.put(summaryFields[j]);
                        }
                        JsonBodyanalyst.put("summaryFields",summaryFieldsJsonArray);
                    }
                    JSONObject JsonBodyinput = new JSONObject();
                    JsonBodyinput.put("datasetName", datasetSource);
                    // Android's JSONObject.put removes the key for a null value, so a null
                    // specField is omitted rather than sent as null.
                    JsonBodyinput.put("specField",specField);
                    JsonBodyAll.put("analyst", JsonBodyanalyst);
                    JsonBodyAll.put("input", JsonBodyinput);
                    // Host, port and session cookie are inherited from DistributeAnalyst and are
                    // expected to be populated by login.
                    String urlBuild = HTTP_STR + mIp + ":" + mPort
                            +  RECONSTRUCTTRACKS_URL;
                    httpPost = new HttpPost(urlBuild);
                    httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    httpPost.addHeader("Cookie", m_jsessionid);
                    // 创建Post请求参数
                    String strBody = JsonBodyAll.toString();
                    Log.d(logTag, "Body: "+JsonBodyAll.toString());
                    StringEntity entityBody = new StringEntity(strBody, "UTF-8");
                    httpPost.setEntity(entityBody);

                    // A new client per call. The connect timeout and the socket read timeout are
                    // each 5000 ms, and a timeout surfaces as an exception in the catch block.
                    HttpClient httpClient = new DefaultHttpClient();
                    //设置请求超时时间和读取超时时间
                    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,5000);
                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    // Any status other than 200 takes the error branch, whose body must parse as
                    // JSON.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String bodyResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                        JSONObject resultJson = new JSONObject(bodyResult);
                        boolean successed = resultJson.getBoolean("succeed");

                        if (successed) {
                            boolean getMapAddSuccessful=getMapAddr(resultJson);
                            // When getMapAddr returns false, nothing more is reported here, and
                            // the thread falls through to finally.
                            if (getMapAddSuccessful){
                                return;
                            }
                        } else {
                            Log.e(logTag, "execute failed!!!");
                            postError(logTag+" execute failed!!!");
                        }
                    }
                    else {
                        String bodyResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        JSONObject resultJson = new JSONObject(bodyResult);
                        // The raw text is searched for "error". If found, only the value under
                        // that key is reported; otherwise the whole body is.
                        if (bodyResult.contains("error")){
                            String messageResult=resultJson.get("error").toString();
                            postError(messageResult);
                        }else{
                            postError(bodyResult);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including JSON parse errors and timeouts, is logged and
                    // passed to postError. String.valueOf turns a null message into "null".
                    e.printStackTrace();
                    Log.e(logTag, String.valueOf(e.getMessage()));
                    postError(String.valueOf(e.getMessage()));
                } finally {
                    // Runs on every path after construction and aborts the request so its
                    // connection is released. httpPost is still null if the failure came earlier.
                    if (httpPost != null) {
                        httpPost.abort();
                    }

                }
            }
        }).start();
    }
}
