/*
 * Records GPS fixes as points in a longitude/latitude point dataset, with altitude, speed, bearing
 * and time fields, and can snap fixes onto nearby line features first. Fixes arrive either from
 * the location plugin's listener or from setGPSData; processLocation copies each one and hands it
 * to handleLocation. handleLocation filters bad fixes, then either records a point once it is far
 * enough from the last one, or runs road matching (jump filter, snap, three-fix confirmation).
 * startTrack must be called after setDataset, since it opens the recordset that insertPoint writes
 * to. stopTrack closes that recordset and resets the matching state.
 */
package com.torrerio.track;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasets;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.Point2D;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.PrjCoordSysType;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.data.Size2D;
import com.torrerio.plugin.LocationChangedListener;
import com.torrerio.plugin.LocationManagePlugin;
import com.torrerio.plugin.LocationManagePlugin.GPSData;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹类
 */
public class Track extends GeometryHandleBase {
    
    /**
     * Target of insertPoint; startTrack only accepts it if isTrackDataset passes.
     */
    private Dataset dataset; // 记录轨迹数据集
    
    /**
     * Line datasets searched by snapToRoad; road matching is skipped while this is null or empty.
     */
    private Datasets matchDatasets; // 匹配轨迹数据集
    
    /**
     * When true, this class never opens the system GPS device, so fixes must be pushed through
     * setGPSData.
     */
    boolean customLocation = true; // 轨迹采集是否使用自定义传入的定位数据
    
    private LocationManagePlugin locationManage = null; // 定位管理对象
    
    private LocationChangedListener locationListener = null; // 定位监听器
    
    /**
     * Selects isSignificantMove instead of the plain distance test in recordIfMoved.
     */
    private boolean speedDirectionEnable = false; // 是否开启智能平滑
    
    /**
     * Set by startTrack so the first fix skips the speed check in handleLocation.
     */
    private boolean firstFix = false; // 是否是第一次获取定位
    
    /**
     * Only used to schedule runnable on the thread that created this object; incoming messages are
     * not acted on.
     */
    private Handler handler = new Handler() { // 定位轮询Handler
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
            }
        }
    };
    
    /**
     * Posted by startTrack only when a time interval is set, so it polls the device every
     * timeInterval seconds.
     */
    private Runnable runnable = new Runnable() { // 定位轮询线程
        
        @Override
        public void run() {
            // 定位更新: the system device only when no custom location data is used
            if (!customLocation) {
                locationManage.openGpsDevice(locationManager);
            }
            // Reschedules itself, e.g. 30 s gives a 30000 ms delay. Only stopTrack removes it.
            handler.postDelayed(this, timeInterval * 1000);
        }
    };
    
    /**
     * Fixes on the same not-yet-confirmed road, flushed to the dataset once three accumulate.
     */
    private List<GPSData> candidates = new ArrayList<GPSData>(); // 吸附道路上的候选点集合
    
    /**
     * Last recorded fix; recordIfMoved measures distance and bearing change from it, and (0, 0)
     * means nothing has been recorded yet.
     */
    private GPSData preGPSData = new GPSData(); // 上次记录的GPS数据
    
    /**
     * 0 means distance mode; setTimeInterval only stores values above 20.
     */
    private int timeInterval = 0; // 时间间隔(秒)，默认为0
    
    /**
     * Minimum distance between recorded points; values above 70 disable road matching.
     */
    private double distanceInterval = 5.0;// 距离间隔，默认为 5m
    
    /**
     * Reference point for isJump; stopTrack does not clear it, so it carries over into the next
     * track.
     */
    private GPSData preJeopardyPoint;// 频繁跳变点
    
    /**
     * Road ID of the pending candidates; -1 at start and after stopTrack, 0 after resetCandidates.
     */
    private long lastPointID = -1; // 最后一个点id候选道路ID
    
    /**
     * Road ID confirmed after three consecutive fixes; fixes on it are recorded directly.
     */
    private long matchPointID = 0; // 匹配到的道路ID
    
    /**
     * Opened by startTrack and disposed by stopTrack; while null, insertPoint writes nothing.
     */
    private Recordset recordset = null; // 新增点所在的记录集
    
    /**
     * Counts dropped fixes in time mode; reset after each time-mode record, so every polling cycle
     * drops its first two fixes.
     */
    private int timeRecordnum = 0; // 时间采集时，为去除手机启动后漂移数据，跳过前面两次采集
    
    private LocationManager locationManager;
    
    /**
     * 构造函数
     *
     * @param context
     */
    public Track(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManage = new LocationManagePlugin();
        // The plugin passes its own fix and the system fix; only the system fix (second argument)
        // is used.
        locationListener = new LocationChangedListener() {
            
            @Override
            public void locationChanged(GPSData gpsData, GPSData sysGpsData) {
                // 时间采集点定位过程中出现漂移数据，跳过前面两次数据
                if (timeInterval > 0 && timeRecordnum < 2) {
                    // Increments before returning, so the third fix after the device opens is the
                    // first one processed.
                    timeRecordnum = timeRecordnum + 1;
                    return;
                }
                processLocation(sysGpsData);
            }
            
            @Override
            public void locationChanged(GPSData previous, GPSData current, boolean positionChanged) {
                // 此重载不做处理
            }
        };
        // Registered once for the object's lifetime; stopTrack closes the device but keeps this
        // listener.
        locationManage.addLocationChangedListener(locationListener);
    }
    
    /**
     * Copies the fix because snapToRoad overwrites coordinates and the copy is stored in
     * preGPSData, candidates or preJeopardyPoint, which keeps the caller's object unchanged.
     */
    void processLocation(GPSData sysGpsData) {
        GPSData newGpsData = new GPSData();
        newGpsData.dAltitude = sysGpsData.dAltitude;
        newGpsData.dBearing = sysGpsData.dBearing;
        newGpsData.dLatitude = sysGpsData.dLatitude;
        newGpsData.dLongitude = sysGpsData.dLongitude;
        newGpsData.dSpeed = sysGpsData.dSpeed;
        newGpsData.lTime = sysGpsData.lTime;
        handleLocation(newGpsData);
    }
    
    /**
     * 采集中是否使用自定义定位数据
     *
     * @param customLocation
     */
    public void setCustomLocation(boolean customLocation) {
        this.customLocation = customLocation;
    }
    
    /**
     * 是否使用自定义定位数据
     *
     * @return
     */
    public boolean getCustomLocation() {
        return customLocation;
    }
    
    /**
     * 定位数据接口
     *
     * @param gpsData 定位数据
     */
    public void setGPSData(GPSData gpsData) {
        // A null fix is ignored rather than treated as a lost signal.
        if (null != gpsData) {
            processLocation(gpsData);
        }
    }
    
    /**
     * 创建一个用于存放跟踪数据的数据集
     *
     * @param datasource 数据源
     * @param datasetName 数据集名称
     * @return 返回创建的数据集对象
     */
    public DatasetVector createDataset(Datasource datasource, String datasetName) {
        // Returns null when datasource is null.
        DatasetVector trackDataset = null;
        if (null != datasource) {
            
            // 设置数据集名称，并检查名称是否可用
            DatasetVectorInfo vectorInfo = new DatasetVectorInfo();
            vectorInfo.setType(DatasetType.POINT);
            // The name may differ from datasetName if that name is taken, so callers should read
            // the name from the returned dataset.
            vectorInfo.setName(datasource.getDatasets().getAvailableDatasetName(datasetName));
            
            // 创建数据集
            trackDataset = datasource.getDatasets().create(vectorInfo);
            // 设置地理坐标系统
            PrjCoordSys geoCoordSys = new PrjCoordSys();
            geoCoordSys.setType(PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE);
            // Coordinates are stored as raw longitude and latitude, matching the GeoPoint built in
            // insertPoint.
            trackDataset.setPrjCoordSys(geoCoordSys);
            // 构造需要创建的字段
            FieldInfos fieldinfos = trackDataset.getFieldInfos();
            // One FieldInfo is reconfigured for each field; the four names and types match what
            // isTrackDataset checks and what insertPoint writes.
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.setType(FieldType.DOUBLE);
            fieldInfo.setName("Altitude");
            fieldInfo.setCaption("Altitude");
            fieldInfo.setDefaultValue("0");
            fieldinfos.add(fieldInfo);
            
            fieldInfo.setType(FieldType.DOUBLE);
            fieldInfo.setName("Speed");
            fieldInfo.setCaption("Speed");
            fieldInfo.setDefaultValue("0");
            fieldinfos.add(fieldInfo);
            
            fieldInfo.setType(FieldType.DOUBLE);
            fieldInfo.setName("Bearing");
            fieldInfo.setCaption("Bearing");
            fieldInfo.setDefaultValue("0");
            fieldinfos.add(fieldInfo);
            
            fieldInfo.setType(FieldType.INT64);
            fieldInfo.setName("Time");
            fieldInfo.setCaption("Time");
            fieldInfo.setDefaultValue("0");
            fieldinfos.add(fieldInfo);
        }
        return trackDataset;
    }
    
    /**
     * 设置存放轨迹的数据集对象
     *
     * @param dataset 数据集对象
     */
    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }
    
    /**
     * 获取当前数据集
     *
     * @return 数据集
     */
    public Dataset getDataset() {
        return dataset;
    }
    
    private boolean isTrackDataset(Dataset dataset) {
        // Any dataset that is not a point dataset is rejected before the cast below.
        if (null == dataset || DatasetType.POINT != dataset.getType()) {
            return false;
        }
        
        DatasetVector datasetVector = (DatasetVector) dataset;
        FieldInfos fieldInfos = datasetVector.getFieldInfos();
        // All four fields must exist; a point dataset missing one of them makes startTrack return
        // false.
        return fieldInfos.indexOf("Altitude") != -1 && fieldInfos.indexOf("Speed") != -1
                && fieldInfos.indexOf("Bearing") != -1 && fieldInfos.indexOf("Time") != -1;
        
    }
    
    /**
     * 设置匹配数据集
     *
     * @param datasets 匹配数据集
     */
    public void setMatchDatasets(Datasets datasets) {
        matchDatasets = datasets;
    }
    
    /**
     * 获取当前匹配数据集
     *
     * @return 匹配数据集
     */
    public Datasets getMatchDatasets() {
        return matchDatasets;
    }
    
    /**
     * 开始采集
     */
    public boolean startTrack() {
        boolean isTrackDataset = isTrackDataset(dataset);
        if (isTrackDataset) {
            // A DYNAMIC cursor is opened so insertPoint can call addNew on it.
            recordset = ((DatasetVector) dataset).getRecordset(false, CursorType.DYNAMIC);
            
            // 设置采集时间间隔时启动定位轮询线程
            if (timeInterval > 0) {
                // First poll comes after one full interval, e.g. 30 s gives 30000 ms.
                handler.postDelayed(runnable, timeInterval * 1000);
            }
            // 未使用自定义定位数据时打开系统定位
            if (!customLocation) {
                // 更新定位源
                locationManage.openGpsDevice(locationManager);
            }
            // Only set when the dataset is valid, so a failed start leaves the previous flag
            // unchanged.
            firstFix = true;
        }
        return isTrackDataset;
    }
    
    /**
     * 停止采集
     */
    public void stopTrack() {
        
        // Closes the device even in custom-location mode, where this class never opened it.
        if (null != locationManage) {
            locationManage.closeGpsDevice();
        }
        
        if (null != candidates) {
            candidates.clear();
        }
        if (handler != null) { // 移除定位轮询
            handler.removeCallbacks(runnable);
        }
        
        // 关闭记录集
        if (null != recordset) {
            recordset.dispose();
            recordset = null;
        }
        // Restores the initial matching state, so the next track must confirm a road again from
        // scratch.
        lastPointID = -1;
        matchPointID = 0;
        // Back to (0, 0), so the first point of the next track uses the plain distance test.
        preGPSData = new GPSData();
        timeRecordnum = 0;
    }
    
    private void handleLocation(GPSData gpsData) {
        
        // 如果是第一次获取定位点，只要坐标信息不为0即记录
        if (firstFix) {
            // Cleared even when this fix is rejected, so a zero first fix makes the next fix face
            // the speed check.
            firstFix = false;
            if (gpsData.dLongitude == 0 || gpsData.dLatitude == 0) {
                return;
            }
        } else {
            // 经度值和纬度值中有任意一个为0时默认为是错误的数据
            if (gpsData.dLongitude == 0 || gpsData.dLatitude == 0) {
                // A fix with either coordinate exactly 0 is always dropped, first fix included.
                return;
            }
            // 速度不大于0时视为不稳定的定位数据，舍弃
            if (gpsData.dSpeed <= 0) {
                // After the first fix, a stationary or speedless fix is never recorded.
                return;
            }
        }
        
        // 判断是否满足匹配要求
        if (shouldMatchRoads()) {
            // 判断新定位点是否在上一定位点一定范围之外
            if (isJump(gpsData)) {
                // Dropped fixes still move the jump reference, see isJump.
                return;
            }
            
            // 吸附最近道路
            int nearestRoadID = snapToRoad(gpsData);
            // 如果已经发现在路上，且是上一个道路，则加点
            if (isConfirmedRoad(nearestRoadID)) {
                // gpsData now holds the snapped coordinates, so the recorded point lies on the
                // road.
                recordIfMoved(gpsData);
            } else if (isCandidateRoad(nearestRoadID)) {
                // Same road as the pending candidates: one step closer to confirmation.
                addCandidate(gpsData, nearestRoadID);
            } else {
                // A new road, or no road (-1), discards any pending candidates without recording
                // them.
                startNewCandidate(gpsData, nearestRoadID);
            }
        } else { // 不满足吸附条件时直接采集
            // Without matching, recording depends only on distance or smoothing.
            recordIfMoved(gpsData);
            if (timeInterval > 0) {
                // After a time-mode record, the device is closed until runnable reopens it at the
                // next interval.
                locationManage.closeGpsDevice();
                timeRecordnum = 0;
            }
        }
    }
    
    private boolean shouldMatchRoads() {
        // Matching needs distance mode (timeInterval 0), an interval of at most 70, and at least
        // one match dataset; e.g. 80 records without snapping.
        return timeInterval <= 0 && !(distanceInterval > 70.0) && null != matchDatasets
                && matchDatasets.getCount() >= 1;
    }
    
    /**
     * 设置轨迹采集的时间间隔
     */
    public void setTimeInterval(int timeIntervalSecond) {
        // Anything up to 20 s falls back to distance mode: 15 gives 0, 30 gives 30.
        if (timeIntervalSecond > 20) {
            timeInterval = timeIntervalSecond;
        } else {
            timeInterval = 0;
        }
    }
    
    /**
     * 获取轨迹采集的时间间隔
     */
    public int getTimeInterval() {
        return timeInterval;
    }
    
    /**
     * 设置轨迹采集的距离间隔
     */
    public void setDistanceInterval(double distance) {
        // Values below 3 are clamped: 1.5 becomes 3.0.
        if (distance < 3) {
            distanceInterval = 3.0;
        } else {
            distanceInterval = distance;
        }
    }
    
    /**
     * 获取轨迹采集的距离间隔
     */
    public double getDistanceInterval() {
        return distanceInterval;
    }
    
    private void recordIfMoved(GPSData gpsData) {
        // Distance from the last recorded fix; with preGPSData still at (0, 0) this is large, so
        // the first fix usually passes.
        double distance = TrackToolKitNative.jni_GetSpheroidDistance(gpsData.dLongitude,
                gpsData.dLatitude, preGPSData.dLongitude, preGPSData.dLatitude);
        // The first point of a track is recorded as in distance mode: preGPSData is still at (0, 0).
        if (speedDirectionEnable && (preGPSData.dLongitude != 0 || preGPSData.dLatitude != 0)) {
            if (isSignificantMove(gpsData, distance)) {
                preGPSData = gpsData;
                insertPoint(gpsData);
            }
        } else if (distance > distanceInterval) {
            // Strictly greater: with the default 5, a move of exactly 5 is not recorded.
            preGPSData = gpsData;
            insertPoint(gpsData);
        }
    }
    
    private void insertPoint(GPSData gpsData) {
        if (null != recordset) {
            // Point geometry uses longitude as X and latitude as Y.
            GeoPoint geoPoint = new GeoPoint(gpsData.dLongitude, gpsData.dLatitude);
            recordset.addNew(geoPoint); // 添加图形
            
            // 设置各字段的值，字段类型必须保证和设置的值类型一致
            recordset.setFieldValue("Altitude", gpsData.dAltitude);
            recordset.setFieldValue("Speed", gpsData.dSpeed);
            recordset.setFieldValue("Bearing", gpsData.dBearing);
            recordset.setFieldValue("Time", gpsData.lTime);
            
            // Commits the new record; the field values set after addNew are written with it.
            recordset.update();
        }
    }
    
    /**
     * 采集间隔按距离时是否开启智能平滑
     *
     * @param enable speedDirectionEnable
     */
    public void setSpeedDirectionEnable(boolean enable) {
        // Whatever enable is, this also forces distance mode with a 3 m interval, overwriting
        // earlier setTimeInterval and setDistanceInterval calls.
        speedDirectionEnable = enable;
        timeInterval = 0;
        distanceInterval = 3;
    }
    
    /**
     * 是否开启智能平滑
     *
     * @return True 或 False
     */
    public boolean isSpeedDirectionEnable() {
        return speedDirectionEnable;
    }
    
    // 智能平滑
    private boolean isSignificantMove(GPSData data, double dis) {
        // A move over 150 from the last point is treated as a bad fix.
        if (dis > 150.0) {
            return false;
        }
        
        // Near-zero speed never records, even after a large move.
        if (data.dSpeed <= 0.1) {
            return false;
        }
        
        // A turn of more than 8 records after only 2.5 of movement, regardless of speed.
        if (isBearingChanged(data.dBearing) && dis > 2.5) {
            return true;
        }
        
        // Faster movement needs a longer gap: speed 8 needs more than 12 (13 passes, 10 fails);
        // speed 20 needs more than 30; at speed 50 or above no band applies.
        return ((data.dSpeed <= 6.0 && dis > 6.0) | (data.dSpeed > 6.0 && data.dSpeed <= 10.0
                && dis > 12.0) | (data.dSpeed > 10.0 && data.dSpeed <= 15.0 && dis > 20.0)
                | (data.dSpeed > 15.0 && data.dSpeed <= 25.0 && dis > 30.0)
                | (data.dSpeed >= 25.0 && data.dSpeed < 50.0 && dis > 50));
    }
    
    private boolean isBearingChanged(double currentBearing) {
        // Plain difference without wrap-around: bearings 359 and 1 differ by 358 and count as a
        // turn.
        return Math.abs(currentBearing - preGPSData.dBearing) > 8;
    }
    
    // 当前定位点相对参照点的偏移距离达到一定范围时认为是频繁跳变
    // 过滤跳变点时会将其记录为新的参照点，后续的点以此为参照计算偏移
    private boolean isJump(GPSData gpsData) {
        // 当前点没有频繁点做参照，将此点作为频繁点做下一个点的参照
        if (preJeopardyPoint == null) {
            // The first fix with no reference is never a jump.
            preJeopardyPoint = gpsData;
            return false;
        } else // 当前点有频繁点做参照，计算当前点到频繁点的偏移是否在允许范围内
        {
            // The reference does not follow accepted fixes; it only moves when a jump is detected.
            double distance = TrackToolKitNative.jni_GetSpheroidDistance(gpsData.dLongitude,
                    gpsData.dLatitude, preJeopardyPoint.dLongitude, preJeopardyPoint.dLatitude);
            
            if (distance > 150.0) // 超过允许范围则舍弃此点并更新频繁点坐标
            {
                // The dropped fix becomes the new reference, so the next fix near it is accepted.
                preJeopardyPoint = gpsData;
                return true;
            }
            
            // Within 150 the fix is kept and the reference stays where it was.
            return false;
        }
    }
    
    private int snapToRoad(GPSData gpsData) {
        // -1 is returned when no line in any match dataset gives a result.
        int geoId = -1;
        // Initial limit: a nearest point at distance 10000 or more is never chosen.
        double minDistance = 10000;
        
        Point2D point2d = new Point2D(gpsData.dLongitude, gpsData.dLatitude);
        // 取出点周围范围内的道路进行吸附
        Rectangle2D rectangle2D = new Rectangle2D(point2d, new Size2D(0.0002341384503227386,
                0.0001801250067546878));
        // Holds the best snapped position across every dataset, not just the current one.
        Point2D result = new Point2D(0.0d, 0.0d);
        
        Recordset queryFetch = null;
        // Every match dataset is searched; the nearest line across all of them wins.
        for (int i = 0; i < matchDatasets.getCount(); ++i) {
            
            DatasetVector datasetVector = (DatasetVector) matchDatasets.get(i);
            
            // Only features inside the rectangle around the fix are candidates for snapping.
            queryFetch = datasetVector.query(rectangle2D, CursorType.STATIC);
            queryFetch.moveFirst();
            
            while (!queryFetch.isEOF()) {
                
                // Every feature is cast to GeoLine, so match datasets are expected to hold lines.
                GeoLine geoLine = (GeoLine) queryFetch.getGeometry();
                
                if (geoLine != null) {
                    
                    double[] results = new double[3];
                    
                    // The native call fills results with the nearest point's X, Y and its
                    // distance.
                    boolean isOk = TrackToolKitNative.jni_NearestPointToVertex(point2d.getX(),
                            point2d.getY(), GeometryHandleBase.getHandle(geoLine), results);
                    
                    if (isOk) {
                        
                        // Strictly smaller, so on a tie the first line found keeps the match.
                        if (results[2] < minDistance) {
                            minDistance = results[2];
                            result.setX(results[0]);
                            result.setY(results[1]);
                            
                            geoId = geoLine.getID();
                        }
                    }
                    
                }
                
                queryFetch.moveNext();
            }
            // Each query recordset is disposed before the next dataset is searched.
            queryFetch.dispose();
        }
        
        // Overwrites the fix in place, which is why processLocation passes a copy.
        if (geoId != -1) {
            gpsData.dLongitude = result.getX();
            gpsData.dLatitude = result.getY();
        }
        return geoId;
    }
    
    private boolean isConfirmedRoad(int geoId) {
        // Compared against the confirmed road, which is 0 until a road is confirmed.
        return geoId == matchPointID;
    }
    
    private boolean isCandidateRoad(int geoId) {
        // Initially -1, so a fix with no road (-1) right after stopTrack or at first use counts as
        // a candidate.
        return geoId == lastPointID;
    }
    
    private void startNewCandidate(GPSData gpsData, int geoId) {
        // Clears lastPointID to 0 before it is set to the new road.
        resetCandidates();
        candidates.add(gpsData);
        lastPointID = geoId;
    }
    
    private void addCandidate(GPSData gpsData, int geoId) {
        candidates.add(gpsData);
        // Example: road 12 seen three times in a row inserts all three fixes and confirms road 12.
        if (candidates.size() == 3) {
            // 连续3次都在路上，记录点
            for (GPSData candidate : candidates) {
                insertPoint(candidate);
            }
            // Later distance checks start from the last confirmed candidate.
            preGPSData = gpsData;
            matchPointID = geoId;
            
            resetCandidates();
        }
    }
    
    private void resetCandidates() {
        candidates.clear();
        // Reset to 0, not -1, so a later fix with no road starts a new candidate run.
        lastPointID = 0;
    }
    
}
