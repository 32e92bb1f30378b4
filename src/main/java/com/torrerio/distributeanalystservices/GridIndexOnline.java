package com.torrerio.distributeanalystservices;

import android.text.TextUtils;
import android.util.Log;

import com.torrerio.data.Rectangle2D;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Grid index
 *
 */

public class GridIndexOnline extends DistributeAnalyst {
    /**
     * Prefixes every message passed to postError, so callers can tell which analysis failed.
     */
    private final String logTag = GridIndexOnline.class.getSimpleName();
    /** @eng   Configuration of grid index parameters
     * @chs   配置网格索引的参数
     */
    public static enum IndexConfigMode{
        /** @eng The parameters configuration is ustilized for new index*/
        PARAM_CONFIG,
        /** @eng The existing grid index configuration file is ustilized*/
        INDEX_FILE_CONFIG
    }

    /** @eng Configuration of grid index parameters*/
    private IndexConfigMode configMode = null;
    /**@eng  desired resource for indexing*/
    private String datasetSource ="";
    /**@eng  the stored path of resultDatasource*/
    private String outputHdfsAddress ="";
    /**@eng  bounds of index */
    private Rectangle2D bounds=null;
    /**@eng  columns index */
    private int cols = -1;
    /**@eng  rows index */
    private int rows = -1;
    /**@eng  interval for grid*/
    private int interval = -1;
    /**@eng  indexFile path that configed already*/
    private String indexFile="";

    /**
     * Every field starts unset: configMode null, cols, rows and interval -1, and the strings
     * empty. The -1 values act as "not set" markers in execute.
     */
    public GridIndexOnline(){

    }
    /**
     * @eng Sets the desired resource for indexing(Dataset to be index).
     * @param datasetSource  Desired resource for indexing.
     * @chs 设置进行索引的来源（索引数据集）。
     * @param datasetSource  进行索引的来源。
     */
    public void setDatasetSource(String datasetSource){
        // A null source is ignored, so the previous value stays (initially ""). An empty string is
        // accepted here but rejected in execute.
        if(datasetSource!=null){
            this.datasetSource = datasetSource;
        }
    }

    /**
     * @eng Sets the configuration mode of grid index.
     * @param configMode  The configure mode of grid index.
     * @chs 设置分布式网格索引的配置方式。
     * @param configMode  网格索引的配置方式。
     */
    public void setConfigMode(IndexConfigMode configMode){
        this.configMode = configMode;
    }

    /**
     * @eng Sets the storage address of the output source.
     * @param outputHdfsAddress  The storage address of the output source.
     * @chs 设置结果源的存储地址。
     * @param outputHdfsAddress  结果源的存储地址。
     */
    public void setOutputHDFSAddress(String outputHdfsAddress) {
        // Null is stored as given; isNullOrEmpty treats it like "" and execute then reports the
        // address as unset.
        this.outputHdfsAddress = outputHdfsAddress;
    }

    /**
     * @eng Sets the left and top bottom position you want to set for constructing the bounds for the grid index. <br>
     * A null value is ignored.<br>
     * @param bounds  The left and top bottom position you want to set for constructing the bounds.
     * @chs 设置边界坐标，用于生成网格索引配置文件的边界信息。<br>
     * 以 左、下、右、上边界坐标设置。<br>
     * <br>
     * @param bounds  指定的边界信息。
     */
    public void setBounds(Rectangle2D bounds) {
        if(bounds!=null){
            this.bounds = bounds;
        }
    }

    /**
     * @eng Sets the columns number you want to set for constructing the bounds for the grid index. <br>
     * Required in PARAM_CONFIG mode.<br>
     * @param cols  The columns number you want to set for constructing the bounds.
     * @chs 设置分布式网格索引的列索引。<br>
     * 在 PARAM_CONFIG 模式下必须设置。<br>
     * <br>
     * @param cols  分布式网格索引的列索引。
     */
    public void setCols(int cols) {
        // Any value other than -1 is sent, including 0 and other negatives; -1 makes execute
        // report cols as unset.
        this.cols = cols;
    }

    /**
     * @eng Sets the rows number you want to set for constructing the bounds for the grid index. <br>
     * Required in PARAM_CONFIG mode.<br>
     * @param rows  The rows number you want to set for constructing the bounds.
     * @chs 设置分布式网格索引的行索引。<br>
     * 在 PARAM_CONFIG 模式下必须设置。<br>
     * <br>
     * @param rows  分布式网格索引的行索引。
     */
    public void setRows(int rows) {
        this.rows = rows;
    }

    /**
     * @eng Sets the interval you want to set for constructing the bounds for the grid index. <br>
     * @param interval  The interval you want to set for constructing the bounds.
     * @chs 设置分布式网格索引的接边容差。<br>
     * <br>
     * @param interval  分布式网格索引的接边容差。
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * @eng Sets the path of IndexFile, if you have configured one already. <br>
     * If you have setted indexFile, then you can set boundsInfo to null. <br>
     * @param indexFile  Path of the indexFile you have configured already.
     * @chs 设置已配置好的索引的配置文件的路径。<br>
     * 如果已配置索引文件路径，indexFile 不为空的情况下，可直接将 bounds 设置为 null。<br>
     * <br>
     * @param indexFile 已配置好的索引的配置文件的路径。
     */
    public void setIndexFile(String indexFile) {
        // Only read in INDEX_FILE_CONFIG mode; PARAM_CONFIG always sends an empty indexFile.
        this.indexFile = indexFile;
    }

    @Override
    public void execute(){
        // The request runs on its own thread because Android forbids network calls on the main
        // thread. execute returns at once, and outcomes arrive only through getMapAddr or
        // postError. Fields are read when the thread runs, not when execute is called.
        Thread mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                // Login is tried only when no session exists yet. A failed login is only logged
                // and sends nothing to postError.
                if(!mBLogin && !login()){
                    Log.e(logTag,"login failed!!!");
                    return;
                }
                else{
                    Log.i(logTag,"login successful!!!");
                }

                // The checks run in this order: source, output address, mode. The first one
                // missing is reported, and no request is made.
                if((this.isNullOrEmpty(datasetSource))){
                    Log.e(logTag,":DatasetSource don't set");
                    postError(logTag+":DatasetSource don't set");
                    return;
                }
                if(this.isNullOrEmpty(outputHdfsAddress)){
                    Log.e(logTag, ":OutputHDFSAddress don't set");
                    postError(logTag+":OutputHDFSAddress don't set");
                    return;
                }

                if(configMode==null){
                    Log.e(logTag,":IndexConfigMode don't set");
                    postError(logTag+":IndexConfigMode don't set");
                    return;
                }

                // Declared outside the try so the finally block can abort it. It stays null when
                // validation inside the try returns early, so nothing is aborted then.
                HttpPost httppost = null;
                try {
                    JSONObject jsonBody=new JSONObject();
                    //analyst
                    JSONObject jsonGridIndexParam = new JSONObject();

                    // Each mode still sends all five keys (bounds, cols, interval, rows,
                    // indexFile); the unused ones go as empty strings.
                    if(configMode== IndexConfigMode.PARAM_CONFIG){	//grid index param config mode
                        if(bounds!=null){
                            StringBuilder sBuilder = new StringBuilder();
                            // Bounds are joined in the order left, bottom, right, top, separated
                            // by commas.
                            sBuilder.append(String.valueOf(bounds.getLeft()));
                            sBuilder.append(",");
                            sBuilder.append(String.valueOf(bounds.getBottom()));
                            sBuilder.append(",");
                            sBuilder.append(String.valueOf(bounds.getRight()));
                            sBuilder.append(",");
                            sBuilder.append(String.valueOf(bounds.getTop()));
                            jsonGridIndexParam.put("bounds", sBuilder.toString());
                        }else{
                            jsonGridIndexParam.put("bounds", "");
                        }

                        // The checks run in the order cols, interval, rows. A missing rows value
                        // returns only after the earlier keys are filled, but the partial object
                        // is discarded unsent.
                        if(cols==-1){
                            Log.e(logTag,":Cols don't set");
                            postError(logTag+":Cols don't set");
                            return;
                        }
                        else{
                            // Numbers are sent as strings, so cols 8 goes as "8".
                            jsonGridIndexParam.put("cols", ""+cols);
                            jsonGridIndexParam.put("indexFile", "");
                        }

                        // Interval is optional: -1 sends "" instead of a number.
                        if(interval!=-1){
                            jsonGridIndexParam.put("interval", ""+interval);
                        }
                        else{
                            jsonGridIndexParam.put("interval", "");
                        }

                        if(rows==-1){
                            Log.e(logTag,":Rows don't set");
                            postError(logTag+":Rows don't set");
                            return;
                        }
                        else{
                            jsonGridIndexParam.put("rows",""+rows);
                        }
                    }
                    else if(configMode==IndexConfigMode.INDEX_FILE_CONFIG){
                        // Any cols, rows, interval or bounds set through the setters are ignored
                        // in this mode and sent empty.
                        if(indexFile!=null && !TextUtils.isEmpty(indexFile)){
                            jsonGridIndexParam.put("bounds", "");
                            jsonGridIndexParam.put("cols","");
                            jsonGridIndexParam.put("interval","");
                            jsonGridIndexParam.put("rows","");
                            jsonGridIndexParam.put("indexFile", indexFile);
                        }
                        else{
                            Log.e(logTag,":IndexFile don't set");
                            postError(logTag+":IndexFile don't set");
                            return;
                        }
                    }
                    else{
                        // Reached only if IndexConfigMode gains a value not handled above.
                        Log.e(logTag,":IndexConfigMode error!!");
                        postError(logTag+":IndexConfigMode error!!");
                        return;
                    }


                    //input
                    JSONObject jsonInput = new JSONObject();
                    jsonInput.put("datasetName", datasetSource);

                    //output
                    JSONObject jsonOutPut = new JSONObject();
                    jsonOutPut.put("datasourcePath", outputHdfsAddress);
                    // The output type is fixed; only the path comes from the caller.
                    jsonOutPut.put("type", "INDEXEDHDFS");


                    jsonBody.put("analyst", jsonGridIndexParam);
                    jsonBody.put("input", jsonInput);
                    jsonBody.put("output", jsonOutPut);


                    // The host and port are inserted as they are, with no escaping.
                    String httpUrl=HTTP_STR + mIp + ":" + mPort + BUILD_INDEX_URL;
                    httppost = new HttpPost(httpUrl);
                    // The body is the JSON text itself, not form fields, encoded as UTF-8.
                    httppost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    httppost.addHeader("Cookie", m_jsessionid);

                    StringEntity se = new StringEntity(jsonBody.toString(),"UTF-8");

                    //set param
                    Log.d(logTag, "Body: " + jsonBody.toString());
                    httppost.setEntity(se);

                    // A new client is created for each call. The connect and read timeouts are
                    // each 5000 ms.
                    HttpClient httpClient = new DefaultHttpClient();
                    //set timeout
                    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
                    HttpResponse response = httpClient.execute(httppost);

                    //check execute status
                    if(response.getStatusLine().getStatusCode()==200){
                        String strResult = EntityUtils.toString(response.getEntity(),"UTF-8");
                        JSONObject jsonResult = new JSONObject(strResult);
                        // getBoolean throws if "succeed" is missing. The catch below then reports
                        // the exception message.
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

                        // Parsing the body as JSON comes first, so a non-JSON error page is
                        // reported through the catch. The contains test matches "error" anywhere
                        // in the text, and get then needs a top-level "error" key.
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
                    // Runs on every path, including success, and releases the connection.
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
