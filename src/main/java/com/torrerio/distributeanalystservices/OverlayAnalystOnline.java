/*
 * Builds a distributed overlay-analysis request and posts it to the server on a background thread.
 * The setters only store strings on the instance, and execute starts a worker thread that reads
 * them when it runs, not when execute is called. That thread logs in if needed, checks the source,
 * overlay and mode, wraps them in "analyst" and "input" JSON objects, and posts the body to
 * OVERLAY_URL with the session cookie. A successful reply goes to getMapAddr, and any failure is
 * reported through postError.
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
 *
 * Distributed spatial overlay analysis
 */
public class OverlayAnalystOnline extends DistributeAnalyst {
    private final String logTag = OverlayAnalystOnline.class.getSimpleName();
    /** @eng  desired resource for Overlay analysis*/
    private String datasetSource ="";
    /** @eng  the partner in Overlay*/
    private String datasetOverlay="";
    /** @eng the analyst mode of overlay analysis, default is clip*/
    private String analystMode="clip";
    /** @eng the fields shall be considered*/
    private String srcFields = "";

    public OverlayAnalystOnline(){

    }

    /**
     * @eng Sets the desired resource for overlay analysis.
     * @param datasetSource  Desired resource for overlay analysis
     * @chs 设置参与叠加分析的对象
     * @param datasetSource  参与叠加分析的对象
     */
    public void setDatasetSource(String datasetSource) {
        // A null argument is ignored, so the source keeps its previous value, which starts as ""
        // and is reported by execute as unset.
        if(datasetSource!=null){
            this.datasetSource = datasetSource;
        }
    }
    /**
     * @eng Sets the partner analyzed.
     * @param datasetOverlay  the partner in analysis
     * @chs 设置参与叠加分析的叠加对象
     * @param datasetOverlay  叠加对象
     */
    public void setDatasetOverlay(String datasetOverlay){
        // Null is stored as given; isNullOrEmpty treats it like "", so execute stops with the
        // DatasetOverlay message.
        this.datasetOverlay = datasetOverlay;
    }
    /**
     * @eng Sets the analyst mode
     * @param analystMode  the analyst mode need to set
     * @chs 设置叠加分析模式
     * @param analystMode  模式参数
     */
    public void setAnalystMode(String analystMode){
        // Replaces the "clip" default; null or "" makes execute stop with the AnalystMode message.
        this.analystMode= analystMode;
    }

    /**
     * @eng Sets the source fields to retain
     * @param srcFields  the fields to retain
     * @chs 设置结果数据集所需保留的源数据集字段信息
     * @param srcFields  源数据集字段信息
     */
    public void setSrcFields(String srcFields){
        // Null or "" is not rejected here; execute sends it as "srcFields": "".
        this.srcFields=srcFields;
    }

    /** @eng Executes overlay analysis */
    @Override
    public void execute(){
        // Each call starts a new thread, so two calls send two independent requests from the same
        // fields.
        Thread mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                // Login is tried only when mBLogin is false; a failed login returns without
                // calling postError.
                if(!mBLogin && !login()){
                    Log.e(logTag,"login failed!!!");
                    return;
                }
                else{
                    Log.i(logTag,"login successful!!!");
                }

                // The checks run in the order source, overlay, mode; only the first missing value
                // is reported and no request is sent.
                if((this.isNullOrEmpty(datasetSource))){
                    Log.e(logTag,":DatasetSource don't set");
                    postError(logTag+":DatasetSource don't set");
                    return;
                }
                if(this.isNullOrEmpty(datasetOverlay)){
                    Log.e(logTag, ":DatasetOverlay don't set");
                    postError(logTag+":DatasetOverlay don't set");
                    return;
                }
                if(this.isNullOrEmpty(analystMode)){
                    Log.e(logTag, ":AnalystMode don't set");
                    postError(logTag+":AnalystMode don't set");
                    return;
                }

                // Declared outside the try so the finally block can abort it on every exit from
                // the try, including a return.
                HttpPost httppost = null;
                try {

                    JSONObject jsonBody=new JSONObject();

                    //analyst
                    JSONObject jsonQuery = new JSONObject();
                    jsonQuery.put("datasetOverlay", datasetOverlay);
                    jsonQuery.put("mode", analystMode);
                    // The key is always written, so the server always receives a "srcFields"
                    // entry, even if it is empty.
                    if(srcFields!=null && !TextUtils.isEmpty(srcFields)){
                        jsonQuery.put("srcFields", srcFields);
                    }
                    else{
                        jsonQuery.put("srcFields", "");
                    }
                    //input
                    JSONObject jsonInput = new JSONObject();
                    jsonInput.put("datasetName", datasetSource);

                    jsonBody.put("analyst",jsonQuery);
                    jsonBody.put("input", jsonInput);



                    String httpUrl=HTTP_STR + mIp + ":" + mPort + OVERLAY_URL;
                    httppost = new HttpPost(httpUrl);
                    httppost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // m_jsessionid is sent unchanged as the Cookie header, tying the request to
                    // the login session.
                    httppost.addHeader("Cookie", m_jsessionid);

                    StringEntity se = new StringEntity(jsonBody.toString(),"UTF-8");

                    //set param
                    Log.d(logTag, "Body: " + jsonBody.toString());
                    httppost.setEntity(se);

                    HttpClient httpClient = new DefaultHttpClient();
                    //set timeout
                    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                    // Both the connection and the socket read time out after 5000 ms; a timeout
                    // throws and ends in the catch block.
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
                    HttpResponse response = httpClient.execute(httppost);

                    if(response.getStatusLine().getStatusCode()==200){
                        String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
                        JSONObject jsonResult = new JSONObject(strResult);
                        boolean bSucceed=jsonResult.getBoolean("succeed");
                        if(bSucceed){
                            //get map url
                            if(getMapAddr(jsonResult)){
                                return ;
                            }
                        }
                        else{
                            Log.e(logTag,"execute failed!!!");
                            postError(logTag+" execute failed!!!");
                        }
                    }
                    else{
                        String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
                        // A non-200 body that is not valid JSON throws here, and the catch block
                        // reports the parse message instead.
                        JSONObject jsonResult = new JSONObject(strResult);
                        // The test is on the raw text; if "error" appears but the object has no
                        // "error" key, get throws and the catch block reports that instead.
                        if(strResult.contains("error")){
                            postError(jsonResult.get("error").toString());
                        }
                        else{
                            postError(strResult);
                        }
                    }
                } catch (Exception e){
                    // Any exception, from JSON building, the network or reply parsing, is logged
                    // and passed to postError; a null message is sent as "null".
                    e.printStackTrace();
                    Log.e(logTag,String.valueOf(e.getMessage()));
                    postError(String.valueOf(e.getMessage()));
                }
                finally {
                    // Aborting releases the request's connection once the response has been read
                    // or has failed.
                    if (httppost != null) {
                        //shutdown connect
                        httppost.abort();
                    }
                }
            }

            // returns true when the value is null or empty
            private boolean isNullOrEmpty(String data){
                if(data==null ||TextUtils.isEmpty(data)){
                    return true;
                }
                return false;
            }

        });
        mThread.start();
    }
}
