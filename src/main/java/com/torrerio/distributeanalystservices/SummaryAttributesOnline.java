/*
 * Sends a grouped attribute summary request for one dataset to the server on a background thread.
 * The setters store a grouping field, an attribute field and a statistic mode. execute logs in if
 * needed and posts them, together with the dataset name, as JSON carrying the session cookie. A
 * succeeded reply is handed to getMapAddr, and every failure is passed to postError.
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
import org.json.JSONObject;

/**
 * 分类汇总功能
 *
 */

public class SummaryAttributesOnline extends DistributeAnalyst {
    /**
     * Log tag, also used as the prefix of error messages passed to postError.
     */
    private final String logTag=SummaryAttributesOnline.class.getSimpleName();
    /**
     * Empty by default; execute stops with an error until a non-empty name is set.
     */
    private String datasetSource="";
    private String groupedField="";
    private String attributeField="";
    /**
     * A single mode string, unlike the array form used for track reconstruction.
     */
    private String statisticModes="";

    /**
     * 设置进行分析的数据集名称
     * @param datasetSource
     */
    public void setDatasetSource(String datasetSource) {
        // Null is ignored and the earlier value stays; an empty string passes here but fails in
        // execute.
        if (datasetSource != null) {
            this.datasetSource = datasetSource;
        }
    }

    /**
     *分组字段（配置单一字段）
     * @param groupedField
     */
    public  void setGroupedField(String groupedField){
        this.groupedField=groupedField;
    }
    /**
     * 统计字段（配置单一字段）
     * @param attributeField
     */
    public void setAttributeField(String attributeField) {
        this.attributeField=attributeField;
    }


    /**
     * 统计方式
     * @param statisticModes
     */
    public void setStatisticModes(String statisticModes) {
        this.statisticModes = statisticModes;
    }

    /**
     * Returns immediately; the fields are read later on the new thread, so configure before
     * calling.
     */
    @Override
    public void execute(){
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpPost httpPost=null;
                try {
                    // A new login happens only without an existing session. Its failure is logged
                    // but not passed to postError.
                    if (!mBLogin) {
                        if (!login()) {
                            Log.e(logTag, "login failed!!!");
                            return;
                        }
                    }
                    Log.i(logTag, "login successful!!!");
                    // A missing dataset is reported through postError and logged, and the request
                    // is not sent.
                    if (TextUtils.isEmpty(datasetSource)) {
                        Log.e(logTag, ":DatasetSource don't set");
                        postError(logTag+":DatasetSource don't set");
                        return;
                    }


                    JSONObject JsonBodyAll=new JSONObject();
                    JSONObject JsonBodyanalyst=new JSONObject();
                    // With groupedField "type", attributeField "area" and mode "SUM", the body
                    // looks like
                    // {"analyst":{"groupField":"type","attributeField":"area","statisticModes":"SUM"},"input":{"datasetName":"..."}}.
                    JsonBodyanalyst.put("groupField",groupedField);

                    JsonBodyanalyst.put("attributeField",attributeField);

                    // Concatenating with "" turns a null mode into the text "null", so the key is
                    // always present.
                    JsonBodyanalyst.put("statisticModes",""+statisticModes);
                    JSONObject JsonBodyinput=new JSONObject();
                    JsonBodyinput.put("datasetName",datasetSource);
                    JsonBodyAll.put("analyst",JsonBodyanalyst);
                    JsonBodyAll.put("input",JsonBodyinput);
                    // Host, port and session id come from DistributeAnalyst fields filled by
                    // login.
                    String urlBuild = HTTP_STR + mIp + ":" + mPort
                            +  ATTRIBUTESONLINE_URL;
                    httpPost = new HttpPost(urlBuild);
                    httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    httpPost.addHeader("Cookie", m_jsessionid);
                    // 创建Post请求参数
                    String strBody = JsonBodyAll.toString();
                    Log.d(logTag, "Body: "+JsonBodyAll.toString());
                    StringEntity entityBody = new StringEntity(strBody, "UTF-8");
                    httpPost.setEntity(entityBody);

                    // Connect and read timeouts are each 5000 ms; exceeding either throws into the
                    // catch block.
                    HttpClient httpClient = new DefaultHttpClient();
                    //设置请求超时时间和读取超时时间
                    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,5000);
                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    // Only status 200 is read as a result; any other status goes to the error
                    // branch.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String bodyResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                        JSONObject resultJson=new JSONObject(bodyResult);
                        boolean successed = resultJson.getBoolean("succeed");

                        if (successed) {
                            // A false return from getMapAddr ends the thread without a further
                            // postError here.
                            boolean getMapAddSuccessful=getMapAddr(resultJson);
                            if (getMapAddSuccessful){
                                return;
                            }
                        } else {
                            Log.e(logTag, "execute failed!!!");
                            postError(logTag+" execute failed!!!");
                        }
                    }
                    else {
                        // The non-200 body must be JSON. Its "error" value is reported when the
                        // text mentions "error"; otherwise the full body is reported.
                        String bodyResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        JSONObject resultJson = new JSONObject(bodyResult);
                        if (bodyResult.contains("error")){
                            String messageResult=resultJson.get("error").toString();
                            postError(messageResult);
                        }else{
                            postError(bodyResult);
                        }
                    }
                } catch (Exception e) {
                    // Covers network, parsing and JSON key failures alike, and reports the
                    // message, or "null" when it has none.
                    e.printStackTrace();
                    Log.e(logTag, String.valueOf(e.getMessage()));
                    postError(String.valueOf(e.getMessage()));
                } finally {
                    // Aborting releases the connection on every path once the request object
                    // exists.
                    if (null!=httpPost){
                        httpPost.abort();
                    }
                }
            }
        }).start();

    }
}
