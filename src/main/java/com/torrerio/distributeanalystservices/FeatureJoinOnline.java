/*
 * Client for the feature join job of the distributed analysis service, built on the login, polling
 * and message handling of DistributeAnalyst. Setters fill fields on the caller's thread. execute
 * then starts a new thread that logs in if needed, validates the required settings, builds an
 * analyst and an input JSON object, and posts them with the session cookie. A successful submit
 * passes the reply to getMapAddr, which polls until map paths or an error reach the listener. At
 * least one of the spatial, temporal and attribute sections must be enabled, and -1 in tolerance
 * or either distance means that key is left out.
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
 * 要素匹配（Feature Join）分布式分析服务
 * 示例中，如果参数未定义，值会为空
 */
public class FeatureJoinOnline extends DistributeAnalyst{


    private final String tag = FeatureJoinOnline.class.getSimpleName();

    /**
     * Required field: execute stops with an error when this, datasetFeatureJoin, joinOperation or
     * joinFields is null or empty.
     */
    private String datasetSource = ""; // 数据集
    private String datasetFeatureJoin = ""; // 匹配数据集
    private String joinOperation = "JOINONETOONE"; // 匹配操作类型枚举值
    private String joinFields = ""; // 要匹配的字段
    private String summaryFields = ""; // 汇总字段
    private String summaryMode = ""; // 一对多关系匹配时汇总要素的汇总模式枚举值
    /**
     * -1 means the key is not sent; any other value, including 0, is sent as given.
     */
    private int tolerance = -1; // 匹配容限
    /**
     * -1 sends numericPrecision as a null value; any other value is sent as a string, so 3 becomes
     * "3".
     */
    private int numericPrecision = -1; // 数值精度

    /**
     * These spatial values are sent only when spatialEnabled is true.
     */
    private String spatialRelationship = "NEAR"; // 空间关系枚举值
    private int spatialNearDistance = -1; // 空间邻近距离
    private String spatialNearDistanceUnit = "KILOMETER"; // 空间邻近距离单位

    /**
     * Sent only when temporalEnabled is true. specField goes into the input object, and the other
     * temporal values go into analyst.
     */
    private String temporalSpecField = ""; // 待匹配图层中的时间字段
    private String temporalSpecFields = ""; // 数据集中的时间字段
    private int temporalNearDistance = -1; // 时间邻近距离
    private String temporalNearDistanceUnit = "HOUR"; // 时间邻近距离单位
    private String temporalRelationship = "NEAR"; // 时间关系枚举值

    /**
     * Sent only when attributeEnabled is true.
     */
    private String attributeMode = "EQUAL"; // 属性字段匹配关系枚举值
    private String attributeRelationship = ""; // 属性字段的关系

    // 空间主题服务功能是否开启
    private boolean spatialEnabled = false;
    // 时间主题服务功能是否开启
    private boolean temporalEnabled = false;
    // 属性主题服务功能是否开启
    private boolean attributeEnabled = false;

    /**
     * 设置数据集
     * @param datasetSource
     */
    public void setDatasetSource(String datasetSource) {
        // A null argument is ignored and the earlier value is kept; the other setters accept null
        // as given.
        if(datasetSource != null){
            this.datasetSource = datasetSource;
        }
    }

    /**
     * 设置匹配数据集
     * @param datasetFeatureJoin
     */
    public void setDatasetFeatureJoin(String datasetFeatureJoin) {
        this.datasetFeatureJoin = datasetFeatureJoin;
    }

    /**
     * 设置匹配操作类型枚举值，默认值为"JOINONETOONE"。
     * @param joinOperation
     */
    public void setJoinOperation(String joinOperation) {
        this.joinOperation = joinOperation;
    }

    /**
     * 设置要匹配的字段
     * @param joinFields
     */
    public void setJoinFields(String joinFields) {
        this.joinFields = joinFields;
    }

    /**
     * 设置汇总字段
     * @param summaryFields
     */
    public void setSummaryFields(String summaryFields) {
        this.summaryFields = summaryFields;
    }

    /**
     * 设置一对多关系匹配时汇总要素的汇总模式枚举值。
     * @param summaryMode
     */
    public void setSummaryMode(String summaryMode) {
        this.summaryMode = summaryMode;
    }

    /**
     * 设置匹配容限，默认为 -1（不设置）。
     * @param tolerance
     */
    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * 设置数值精度，默认为 -1。
     * @param numericPrecision
     */
    public void setNumericPrecision(int numericPrecision) {
        this.numericPrecision = numericPrecision;
    }

    /**
     * 设置空间关系主题
     * @param spatialEnabled
     * @param spatialRelationship
     * @param spatialNearDistanceUnit
     */
    public void setSpatialFeatureJoin(boolean spatialEnabled,String spatialRelationship,String spatialNearDistanceUnit){
        // The flag and both values are set together, while the distance has its own setter because
        // -1 there means it is omitted.
        this.spatialEnabled = spatialEnabled;
        this.spatialRelationship = spatialRelationship;
        this.spatialNearDistanceUnit = spatialNearDistanceUnit;
    }

    /**
     * 设置空间邻近关系作用的距离值
     * @param spatialNearDistance
     */
    public void setSpatialNearDistance(int spatialNearDistance) {
        this.spatialNearDistance = spatialNearDistance;
    }

    /**
     * 设置时间关系主题
     * @param temporalEnabled
     * @param temporalSpecField
     * @param temporalSpecFields
     * @param temporalRelationship
     * @param temporalNearDistanceUnit
     */
    public void setTemporalFeatureJoin(boolean temporalEnabled,String temporalSpecField,String temporalSpecFields,String temporalRelationship,String temporalNearDistanceUnit){
        this.temporalEnabled = temporalEnabled;
        this.temporalSpecField = temporalSpecField;
        this.temporalSpecFields = temporalSpecFields;
        this.temporalNearDistanceUnit = temporalNearDistanceUnit;
        this.temporalRelationship = temporalRelationship;
    }

    /**
     * 设置时间邻近关系作用的距离值
     * @param temporalNearDistance
     */
    public void setTemporalNearDistance(int temporalNearDistance) {
        this.temporalNearDistance = temporalNearDistance;
    }

    /**
     * 是否开启属性关系主题
     * @param attributeEnabled
     * @param attributeMode
     * @param attributeRelationship
     */
    public void setAttributeFeatureJoin(boolean attributeEnabled,String attributeMode,String attributeRelationship){
        this.attributeEnabled = attributeEnabled;
        this.attributeMode = attributeMode;
        this.attributeRelationship = attributeRelationship;
    }

    @Override
    public void execute() {

        // All network work runs on this new thread because login and the job request both block.
        // Each call to execute starts another thread that shares this object's fields.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject postParams;
                HttpPost httpPost = null;
                // 进行登录
                if (!mBLogin) {
                    // login() has already posted its own error when it returns false.
                    if (!login()) {
                        Log.e(tag,"login failed!!!");
                        return;
                    }
                }
                Log.i(tag,"login successful!!!");
                // datasetSource不能为空
                if (datasetSource == null || TextUtils.isEmpty(datasetSource)) {
                    String errorMsg = tag + ":DatasetSource don't set";
                    Log.e(tag,":DatasetSource don't set");
                    postError(errorMsg);
                    return;
                }

                // datasetFeatureJoin不能为空
                if (datasetFeatureJoin == null || TextUtils.isEmpty(datasetFeatureJoin)) {
                    String errorMsg = tag + ":DatasetFeatureJoin don't set";
                    Log.e(tag,":DatasetFeatureJoin don't set");
                    postError(errorMsg);
                    return;
                }

                // 匹配操作类型枚举值不能为空
                if (joinOperation == null|| TextUtils.isEmpty(joinOperation)) {
                    String errorMsg = tag + ":JoinOperation don't set";
                    Log.e(tag,":JoinOperation don't set");
                    postError(errorMsg);
                    return;
                }

                // JoinFields字段不能为空
                if (joinFields == null || TextUtils.isEmpty(joinFields) ) {
                    String errorMsg = tag + ":JoinFields don't set";
                    Log.e(tag,":JoinFields don't set");
                    postError(errorMsg);
                    return;
                }

                // Rejects the job when all three sections are off; any one enabled section is
                // enough.
                if (!spatialEnabled && !temporalEnabled && !attributeEnabled) {
                    String errorMsg = tag + ":The spatialRelation, temporalRelation and attributeRelation must have one";
                    Log.e(tag, ":The spatialRelation, temporalRelation and attributeRelation must have one");
                    postError(errorMsg);
                    return;
                }

                try {
                    postParams = new JSONObject();
                    JSONObject analyst = new JSONObject();
                    JSONObject input = new JSONObject();

                    if (spatialEnabled) {
                        // Example: with spatialEnabled, a distance of 5 and the default values,
                        // analyst gains spatialNearDistance 5, spatialNearDistanceUnit KILOMETER
                        // and spatialRelationship NEAR. With a distance of -1, only the last two
                        // are added.
                        if (spatialNearDistance !=-1) {
                            analyst.put("spatialNearDistance", spatialNearDistance);
                        }
                        analyst.put("spatialNearDistanceUnit", spatialNearDistanceUnit);
                        analyst.put("spatialRelationship", spatialRelationship);
                    }

                    if (temporalEnabled) {
                        // The time field of the source layer goes under input, beside datasetName,
                        // not under analyst.
                        input.put("specField", temporalSpecField);
                        analyst.put("specFields", temporalSpecFields);
                        if (temporalNearDistance !=-1) {
                            analyst.put("temporalNearDistance", temporalNearDistance);
                        }
                        analyst.put("temporalNearDistanceUnit", temporalNearDistanceUnit);
                        analyst.put("temporalRelationship", temporalRelationship);
                    }

                    if (attributeEnabled) {
                        analyst.put("attributeMode", attributeMode);
                        analyst.put("attributeRelationship", attributeRelationship);
                    }

                    input.put("datasetName", datasetSource);
                    // summaryMode is written here with no condition, so the guarded put below only
                    // writes the same value again.
                    analyst.put("summaryMode", summaryMode);
                    analyst.put("datasetFeatureJoin", datasetFeatureJoin);
                    analyst.put("joinOperation", joinOperation);
                    analyst.put("joinFields", joinFields);

                    if (summaryMode != null && !TextUtils.isEmpty(summaryMode)) {
                        analyst.put("summaryMode", summaryMode);
                    }

                    if (summaryFields != null && !TextUtils.isEmpty(summaryFields)) {
                        analyst.put("summaryFields", summaryFields);
                    }

                    if (tolerance != -1) {
                        analyst.put("tolerance", tolerance);
                    }

                    // 数值精度的设置
                    JSONObject mappingParameters = new JSONObject();
                    if (numericPrecision != -1) {
                        mappingParameters.put("numericPrecision", numericPrecision + "");
                    } else {
                        // The cast to Object selects the put(String, Object) overload for the null
                        // value.
                        mappingParameters.put("numericPrecision", (Object) null);
                    }
                    analyst.put("mappingParameters", mappingParameters);

                    // The resulting body has the shape
                    // {"analyst":{...},"input":{"datasetName":...}}.
                    postParams.put("analyst", analyst);
                    postParams.put("input", input);

                    String addr = HTTP_STR + mIp + ":" + mPort
                            + FEATURE_JOIN_URL;

                    httpPost = new HttpPost(addr);

                    httpPost.addHeader("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    // The JSESSIONID segment captured by login() is sent as the Cookie header, so
                    // this request carries that session.
                    httpPost.addHeader("Cookie", m_jsessionid);

                    String bodyStr = postParams.toString();

                    Log.d(tag, "Body: " + postParams.toString());

                    StringEntity bodyStringEntity = new StringEntity(bodyStr,
                            "UTF-8");
                    // 设置参数
                    httpPost.setEntity(bodyStringEntity);

                    // A new client with 5-second connect and read timeouts; unlike login() it sets
                    // no cookie policy and relies on the explicit Cookie header.
                    HttpClient httpClient = new DefaultHttpClient();
                    {
                        // 设置超时
                        httpClient.getParams().setParameter(
                                CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
                        httpClient.getParams().setParameter(
                                CoreConnectionPNames.SO_TIMEOUT, 5000);

                    }
                    HttpResponse httpResponse = httpClient.execute(httpPost);
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // 获取返回结果
                        String strResult = EntityUtils.toString(
                                httpResponse.getEntity(), "UTF-8");
                        JSONObject jsonObjInfo = new JSONObject(strResult);
                        // 判断是否计算成功
                        if (jsonObjInfo.getBoolean("succeed")) {
                            // 轮询结果
                            if (getMapAddr(jsonObjInfo)) {
                                return;
                            }
                        } else {
                            String errorMsg = tag + " execute failed!!!";
                            Log.e(tag,"execute failed!!!");
                            postError(errorMsg);
                        }
                    } else {
                        // The error body is parsed as JSON before the substring check, so a body
                        // that is not JSON throws and is reported by the catch block instead.
                        String strResult = EntityUtils.toString(
                                httpResponse.getEntity(), "UTF-8");
                        JSONObject jsonObjInfo = new JSONObject(strResult);
                        // 返回错误信息
                        if (strResult.contains("error")) {
                            // The whole error value is posted through toString, so a nested object
                            // arrives as its JSON text.
                            String errorMsg = jsonObjInfo.get("error").toString();
                            postError(errorMsg);
                        } else {
                            postError(strResult);
                        }
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into "null" rather than
                    // passing null to the listener.
                    e.printStackTrace();
                    Log.e(tag,String.valueOf(e.getMessage()));
                    postError(String.valueOf(e.getMessage()));
                } finally {
                    // abort releases the request's connection on every path out of the try,
                    // including the early return after getMapAddr.
                    if (httpPost != null) {
                        httpPost.abort();
                    }
                }
            }
        });
        thread.start();
    }
}
