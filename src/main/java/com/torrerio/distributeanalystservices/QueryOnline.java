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
 * Distributed spatial query analysis, by dataset or by geometry with optional buffer
 */
public class QueryOnline extends DistributeAnalyst {

    /**
     * Prefixes every message passed to postError.
     */
    private String logTag = QueryOnline.class.getSimpleName();
    /**@eng   the part analyst by Query*/
    private String queryMode ="";
    /**@eng  Desired resource for Query*/
    private String datasetSource ="";
    /**@eng   Conditions for query
     *@see QueryType#DATASET_QUERY
     *@see QueryType#GEOMETRY_QUERY
     */
    private QueryType queryType=null;
    /**@eng  dataset for query(sql or dataset)*/
    private String dataset="";
    /**@eng  geometry obj for query*/
    private String geometryQuery ="";
    /**@eng  if use a buffer analyst, default is false*/
    private boolean bufferAnalyst= false;
    /**@eng  endtype of the buffer*/
    private String endType ="ROUND";
    /**@eng   leftDistance of the buffer*/
    private int leftDistance = 1;
    /**@eng  rightDistance of the buffer*/
    private int rightDistance = 1;
    /**@eng  semicirclelinesegment of the buffer*/
    private int semicircleLineSegment = -1;
    /**@eng  radiusUnit of the buffer*/
    private String radiusUnit= "METER";
    /**
     * DATASET_QUERY uses only the dataset value. GEOMETRY_QUERY uses geometryQuery and, if
     * enabled, the buffer settings. The value for the other type is never sent.
     */
    public enum QueryType{
        DATASET_QUERY,
        GEOMETRY_QUERY
    }

    /**
     * @eng Sets the Conditions for dataset query
     * @chs 设置查询条件的模式
     */
    public void setQueryType(QueryType queryType){
        this.queryType=queryType;
    }

    /**
     * @eng Sets the Conditions for geometry query and whether to set buffer analyst.
     *
     * @param geometryQuery The Conditions you want set for dataset query
     * @param bufferAnalyst  If you want set buffer to use before query
     * @chs 设置查询条件的几何对象，以及是否勾选缓冲区分析。
     * @param geometryQuery  查询条件的几何对象
     * @param bufferAnalyst 是否勾选缓冲区分析
     */
    public void setGeometryQuery(String geometryQuery,boolean bufferAnalyst){
        // The buffer flag is set only here, together with the geometry. The buffer settings are
        // sent only when the flag is true and the type is GEOMETRY_QUERY.
        this.geometryQuery = geometryQuery;
        this.bufferAnalyst = bufferAnalyst;
    }

    /**
     * @eng Sets the buffer-end type for geometry query
     * @chs 设置缓冲区结束类型
     * @param endType  缓冲区结束类型
     */
    public void setEndType(String endType){
        // The default is "ROUND". It takes effect only when a buffer is requested.
        this.endType=endType;
    }

    /**
     * @eng Sets the left distance
     * @chs 设置缓冲区左侧距离
     * @param leftDistance  缓冲区左侧距离
     */
    public void setLeftDistance(int leftDistance){
        // The default is 1. It is sent as a string inside an object, so 5 goes as {"value":"5"}.
        this.leftDistance= leftDistance;
    }

    /**
     * @eng Sets the right distance
     * @chs 设置缓冲区右侧距离
     * @param rightDistance  缓冲区右侧距离
     */
    public void setRightDistance(int rightDistance){
        this.rightDistance=rightDistance;
    }

    /**
     * @eng Sets the circle segment for buffer
     * @chs 设置缓冲区的圆弧分段
     * @param semicircleLineSegment 缓冲区的圆弧分段
     */
    public void setSemicircleLineSegment(int semicircleLineSegment){
        // The default of -1 leaves the key out of the buffer parameters entirely.
        this.semicircleLineSegment= semicircleLineSegment;
    }

    /**
     * @eng Sets the radius unit for buffer
     * @chs 设置缓冲区半径单位
     * @param radiusUnit 缓冲区半径单位
     */
    public void setRadiusUnit(String radiusUnit){
        this.radiusUnit= radiusUnit;
    }


    /**
     * @eng Sets the dataset query, it can be a Sql command or a query dataset.
     * @param dataset  Dataset query
     * @chs 设置数据集查询。
     * @param dataset  进行查询的数据集或 Sql 命令
     */
    public void setDataset(String dataset){
        this.dataset = dataset;
    }

    /**
     * @eng Sets the analyst mode
     * @param queryMode  the analyst mode need to set
     * @chs 设置查询分析模式
     * @param queryMode  模式参数
     */
    public void setQueryMode(String queryMode){
        this.queryMode=queryMode;
    }
    /**
     * @eng Sets the source of dataset
     * @param datasetSource  Source Dataset
     * @chs 设置查询数据源
     * @param datasetSource  设置进行查询的对象（数据集或数据源）
     */
    public void setDatasetSource(String datasetSource){
        // Null is stored as given; execute then reports the source as unset.
        this.datasetSource=datasetSource;
    }
    @Override
    public void execute(){
        Thread mThread = new Thread(new Runnable(){
            @Override
            public void run() {

                if(!mBLogin && !login()){
                    Log.e(logTag,"login failed!!!");
                    return;
                }
                else {
                    Log.i(logTag,"login successful!!!");
                }

                // The checks run in this order: source, mode, type. The first one missing is
                // reported, and no request is made.
                if((this.notNUll(datasetSource))){
                    Log.e(logTag, ":DatasetSource don't set");
                    postError(logTag+":DatasetSource don't set");
                    return;
                }
                if(this.notNUll(queryMode)){
                    Log.e(logTag, ":QueryMode don't set");
                    postError(logTag+":QueryMode don't set");
                    return;
                }
                if(queryType==null){
                    Log.e(logTag, ":QueryType don't set");
                    postError(logTag+":QueryType don't set");
                    return;
                }
                HttpPost httppost = null;
                try {
                    JSONObject jsonBody=new JSONObject();
                    //analyst
                    JSONObject jsonQuery = new JSONObject();

                    if(queryType== QueryType.DATASET_QUERY){
                        // TextUtils.isEmpty is also true for null, so a dataset that was never set
                        // is rejected here.
                        if (!TextUtils.isEmpty(dataset)) {
                            jsonQuery.put("datasetQuery",dataset);
                        }
                        else{
                            Log.e(logTag, "DatasetQuery don't set");
                            postError(logTag+":DatasetQuery don't set");
                            return;
                        }
                    }
                    else if(queryType== QueryType.GEOMETRY_QUERY){
                        if (!TextUtils.isEmpty(geometryQuery)) {
                            if(bufferAnalyst){
                                // With the defaults this builds
                                // {"endType":"ROUND","leftDistance":{"value":"1"},"radiusUnit":"METER","rightDistance":{"value":"1"}}.
                                JSONObject json_bufferAnalystParameter = new JSONObject();
                                json_bufferAnalystParameter.put("endType",endType);
                                JSONObject json_leftDistance = new JSONObject();
                                json_leftDistance.put("value",""+leftDistance);
                                json_bufferAnalystParameter.put("leftDistance", json_leftDistance);
                                json_bufferAnalystParameter.put("radiusUnit",radiusUnit);
                                JSONObject json_rightDistance = new JSONObject();
                                json_rightDistance.put("value",""+rightDistance);
                                json_bufferAnalystParameter.put("rightDistance", json_rightDistance);
                                if (semicircleLineSegment!=-1) {
                                    json_bufferAnalystParameter.put("semicircleLineSegment",""+semicircleLineSegment);
                                }
                                jsonQuery.put("bufferAnalystParameter", json_bufferAnalystParameter);
                            }

                            jsonQuery.put("geometryQuery", geometryQuery);
                        }
                        else{
                            Log.e(logTag, ":GeomotryQuery don't set");
                            postError(logTag+":GeomotryQuery don't set");
                            return;
                        }
                    }
                    else{
                        // Reached only if QueryType gains a value not handled above.
                        Log.e(logTag, ":QueryType error!!");
                        postError(logTag+":QueryType error!!");
                        return;
                    }
                    // Added after the branch, so both query types carry the mode.
                    jsonQuery.put("mode", queryMode);

                    //input
                    JSONObject jsonInput = new JSONObject();
                    jsonInput.put("datasetName", datasetSource);
                    jsonBody.put("analyst",jsonQuery);
                    jsonBody.put("input", jsonInput);


                    String httpUrl=HTTP_STR + mIp + ":" + mPort + QUERY_URL;
                    httppost = new HttpPost(httpUrl);
                    httppost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Sends the session from login with the request.
                    httppost.addHeader("Cookie", m_jsessionid);

                    StringEntity se = new StringEntity(jsonBody.toString(),"UTF-8");

                    //set param
                    Log.d(logTag, "Body: " + jsonBody.toString());
                    httppost.setEntity(se);

                    HttpClient httpClient = new DefaultHttpClient();
                    //set timeout
                    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                    // A new client per call, with 5000 ms connect and read timeouts.
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
                    HttpResponse response = httpClient.execute(httppost);

                    if(response.getStatusLine().getStatusCode()==200){
                        String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
                        JSONObject jsonResult = new JSONObject(strResult);
                        boolean bSucceed=jsonResult.getBoolean("succeed");
                        if(bSucceed){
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

                        // Parsing must succeed and a top-level "error" key must exist when the
                        // word appears. Otherwise the catch reports the exception message.
                        String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
                        JSONObject jsonResult = new JSONObject(strResult);
                        if(strResult.contains("error")){
                            postError(jsonResult.get("error").toString());
                        }
                        else{
                            postError(strResult);
                        }
                    }


                } catch (Exception e){
                    e.printStackTrace();
                    Log.e(logTag,String.valueOf(e.getMessage()));
                    postError(String.valueOf(e.getMessage()));
                }
                finally {
                    // Aborted on every path, including success, to free the connection.
                    if (httppost != null) {
                        //shutdown connect
                        httppost.abort();
                    }
                }
            }

            // returns true when the value is null or empty
            private boolean notNUll(String data){
                if(data==null || TextUtils.isEmpty(data)){
                    return true;
                }
                return false;
            }

        });
        mThread.start();
    }
}
