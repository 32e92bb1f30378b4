/*
 * Wraps a native 3D navigation engine, reached through a long handle, and draws its results as
 * markers and route lines on the tracking layer of a realspace Scene. routeAnalyst loads the
 * network model, asks native code for a path and draws it. startGuide opens GPS and, in modes
 * above 1, the orientation sensor, and both feed readings back to native code. Native code calls
 * the protected callback methods, which post Messages to messageHandler, so listener notifications
 * run on that Handler's thread rather than the caller's. setSceneControl must come before anything
 * that draws, because every marker and line goes onto the scene's tracking layer.
 */
package com.torrerio.navi;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.torrerio.data.AltitudeMode;
import com.torrerio.data.Color;
import com.torrerio.data.Datasource;
import com.torrerio.data.Environment;
import com.torrerio.data.GeoLine3D;
import com.torrerio.data.GeoPoint3D;
import com.torrerio.data.GeoStyle;
import com.torrerio.data.GeoStyle3D;
import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.plugin.LocationChangedListener;
import com.torrerio.plugin.LocationManagePlugin;
import com.torrerio.plugin.SpeakPlugin;
import com.torrerio.realspace.Camera;
import com.torrerio.realspace.Scene;
import com.torrerio.realspace.SceneControl;

import java.util.ArrayList;
import java.util.Vector;

/**
 * One instance owns one native engine; every native call passes nativeHandle, and many public
 * methods do nothing or return a default such as null, false or -1 when that handle is 0.
 */
public class Navigation3D{

	private LocationManagePlugin locationPlugin = null;
	boolean encryptGpsEnabled = true;							//是否对GPS数据进行加密
	/**
	 * The marker file names also serve as tracking-layer tags: markers are added under their file
	 * name, and removeTrackingByName later deletes by the same name.
	 */
	private String carPointImage = "navi_car_point.png";		//Marker文件
	private String startPointImage = "navi_start_point.png";
	private String endPointImage = "navi_end_point.png";
	private String wayPointImage = "navi_way_point.png";
	private SceneControl sceneControl = null;	
	private Scene scene = null;
	boolean navigationEnabled = true;			
	boolean routeVisible = true;					//是否显示路线
	private boolean modelLoaded = false;			
	private boolean guiding = false;	
	/**
	 * Set by startGuide and reset to -1 by stopGuide; updateNaviInfo reports zero remaining time
	 * while it is 2.
	 */
	private int guideMode = -1;
	
	private float sensorAzimuth = 0;				//传感器获取方位角
	/**
	 * Starts at -90 so the first orientation reading always passes the 3-degree change filter,
	 * since azimuth readings lie between 0 and 360.
	 */
	private float lastSensorAzimuth = -90;		//上一次传感器获取方位角
	/**
	 * Last azimuth that passed the filter; the handler passes it to the azimuth listener.
	 */
	private float mapAzimuth = 0;				//第一视角转动角度
	
	private AzimuthChangeListener azimuthListener = null;
	/**
	 * Listeners are called in the order they were added, from messageHandler's thread.
	 */
	private Vector<NaviListener> naviListeners = new Vector<NaviListener>(); //导航状态监听
	private Vector<FloorChangeListener> floorChangeListeners = new Vector<FloorChangeListener>(); //楼层改变监听器
	private boolean autoNavi = true;

	boolean carUpFront = false;
	Encryption encryption = null;
	private long nativeHandle;
	private Context context;
	/**
	 * Passed only to jni_SetCarUpFront; it stays 0 when the public constructor is used.
	 */
	private long carUpHandle;
	/**
	 * Scales markers by density / 1.5 and route lines by 10 * density; for example, a density of
	 * 3.0 gives a marker scale of 2.0 and a line width of 30.
	 */
	private float displayDensity = 1f;							//屏幕密度
	/**
	 * Camera pitch in degrees; flyCameraTo also uses its tangent to set how far behind the car the
	 * camera sits.
	 */
	private double tileAngle = 57;								//默认倾斜角
	/**
	 * Camera height above the car, added to the car's altitude in the same units.
	 */
	private double height = 30;								//默认第一人称高度
	boolean panOnGuide = true;
	boolean startPointSet = false;
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	private int stepIndex = 0;
	NaviInfo naviInfo = null;
	ArrayList<Point> pathPoints = new ArrayList<Point>();
	private double lastLongitude = 0;	
	private double lastLatitude = 0;
	private double lastAltitude = 0;
	private double lastHeading = 0;

	private Datasource datasource = null;

	/**
	 * Wraps an existing native handle instead of creating one; displayDensity is left at 1 here.
	 */
	private Navigation3D(long naviHandle, Context context, long carUpHandle) {
		this.nativeHandle = naviHandle;
		this.context = context;
		this.carUpHandle = carUpHandle;
		try {
			SpeakPlugin.getInstance().laugchPlugin();
		} catch (Exception e) {
			Log.i("Navigation", e.toString());
		}

		locationPlugin = new LocationManagePlugin();
		// locationListener and messageHandler are field initializers, so they already exist when
		// this body registers them and when native callbacks begin arriving.
		locationPlugin.addLocationChangedListener(locationListener);
		
		//注册Jni回调
		Navigation3DNative.jni_RegisterCallback(naviHandle, this);
		
		//方位角传感器
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// getDefaultSensor may return null; startGuide and stopGuide check for that before using
		// the sensor.
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		naviInfo = new NaviInfo();
		
	}
	
	
	public Navigation3D(Context context) {
		
		// Creates a new native engine; carUpHandle is not set and stays 0.
		nativeHandle = Navigation3DNative.jni_New();
		this.context = context;
		try {
			SpeakPlugin.getInstance().laugchPlugin();
		} catch (Exception e) {
			Log.i("Navigation", e.toString());
		}
		displayDensity = this.context.getResources().getDisplayMetrics().density;
		locationPlugin = new LocationManagePlugin();
		locationPlugin.addLocationChangedListener(locationListener);
		
		//注册Jni回调
		Navigation3DNative.jni_RegisterCallback(nativeHandle, this);
		
		//方位角传感器
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		naviInfo = new NaviInfo();
		
      Navigation3DNative.jni_RegisterCallback(nativeHandle, this);
	}
	
	protected static Navigation3D createInstance(long naviHandle, Context context, long carUpHandle) {
		return new Navigation3D(naviHandle, context, carUpHandle);
	} 
	
	/**
	 * 关联场景控件
	 * @param sceneControl
	 */
	public void setSceneControl(SceneControl sceneControl) {
		this.sceneControl = sceneControl;
		// Caches the scene; the marker, route and camera methods dereference it directly.
		this.scene = this.sceneControl.getScene();
	}
	
	/**
	 * 执行线路分析
	 */
	public boolean routeAnalyst(){

		// If a datasource is set but has no "LadderLinkTable" dataset, AdjoinMachine builds one
		// from it before the model is loaded.
		if (datasource != null && datasource.getDatasets().get("LadderLinkTable")==null){
			Log.i("TAG", "电梯联通性表不存在,创建电梯联通性表!");
			AdjoinMachine machine = new AdjoinMachine();
			machine.getLinkDataset(datasource);
		}
		// loadModel runs on every analysis and updates modelLoaded from the native result.
		loadModel();
		if(modelLoaded){
			//return if not find path
			if (!Navigation3DNative.jni_FindPath(nativeHandle)) {
				return false;
			}
			// drawRoutes clears the earlier route lines first, or shows a toast if native code
			// returns no routes.
			drawRoutes();
			return true;
		}
		return false;
	}
	
	/**
	 * While guiding, this returns the raw sensor azimuth. Otherwise it converts the native angle
	 * with 90 - angle and wraps negatives: a native value of 30 gives 60, and 120 gives -30, which
	 * becomes 330.
	 */
	public double getCarAngle(){
		
		if (guiding) {
			return sensorAzimuth;
		}
		double angle = 0;
		if(nativeHandle !=0) {
			angle = Navigation3DNative.jni_GetCarAngle(nativeHandle);
			angle = 90 - angle;
		}
		//负角度换算到(0,360)之间
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}
	
	public Point2D getCarPosition(){
		if(nativeHandle != 0){
			// Native code fills the two-element array with x, then y.
			double[] point2D = new double[2];
			Navigation3DNative.jni_GetCarPosition(nativeHandle, point2D);
			return new Point2D(point2D[0], point2D[1]);
		}
		return null;
	}
	
	/**
	 * 设置是否显示路径
	 */
	public void setPathVisible(boolean visible) {
	
		if(nativeHandle != 0){
			Navigation3DNative.jni_SetPathView(nativeHandle, visible);
		}
	}

	/**
	 * 设置GPS加密
	 * @param encryption
	 */
	public void setEncryption(Encryption encryption) {
		
		this.encryption=encryption;
	}
	
	/**
	 * 设置GPS数据
	 */
	public void setGPSData(LocationManagePlugin.GPSData gpsData){
		
		if(gpsData == null){
			return ;
		}
        // Unlike locationListener, this passes the data to native code without applying GPS
        // encryption.
        Navigation3DNative.jni_SetGPSData(nativeHandle, gpsData);
	}

	/**
	 * Add starting point by point coordinate.
	 * @param name Point name
	 */
	public void setStartPoint(double lon, double lat, String name) {

		// This overload names the point and asks native code to refresh the map; the altitude
		// overload draws a scene marker instead.
		if(nativeHandle != 0){
			startPointSet = true;
			Navigation3DNative.jni_SetStartPoint(nativeHandle, lon, lat, name);
			Navigation3DNative.jni_RefreshMap(nativeHandle);
		}
	}
	/**
	 * Add an end point by coordinate.
	 * @param name  Name of point
	 */
	public void setDestinationPoint(double lon, double lat, String name) {
		
		if(nativeHandle != 0){			
			Navigation3DNative.jni_SetDestinationtPoint(nativeHandle, lon, lat,
					name);
			Navigation3DNative.jni_RefreshMap(nativeHandle);
		}
	}
	
	/**
	 * Add a pass-by point by point coordinate. 
	 * @param name Name of point
	 */
	public void addWayPoint(double lon, double lat, String name) {
		if (nativeHandle != 0) {
			if (Navigation3DNative.jni_GetWayPointCount(nativeHandle) < 2) {
				return;
			}
			Navigation3DNative.jni_AddWayPoint(nativeHandle, lon, lat, name);
			Navigation3DNative.jni_RefreshMap(nativeHandle);
		}

	}
	
	/**
	 * Add starting point by coordinate.
	 * @param lon Starting longitude
	 * @param lat Starting latitude
	 * @param alt Starting altitude
	 */
	public void setStartPoint(double lon, double lat, double alt) {
		
		// drawMarker always adds a marker, so repeated calls leave extra start markers until
		// cleanPath removes every marker with this tag.
		if(nativeHandle != 0){
			startPointSet = true;
			Navigation3DNative.jni_SetStartPoint(nativeHandle, lon, lat, alt);
			drawMarker(lon, lat, alt, startPointImage);
		}
	}
	/**
	 * Add an end point by coordinate.
	 * @param lon End point longitude
	 * @param lat End point latitude
	 * @param alt End point altitude
	 */
	public void setDestinationPoint(double lon, double lat, double alt) {
		
		if(nativeHandle != 0){			
			Navigation3DNative.jni_SetDestinationtPoint(nativeHandle, lon, lat, alt);
			drawMarker(lon, lat, alt, endPointImage);
		}
	}
	
	/**
	 * Add a pass-by point by coordinate.
	 * @param lon Pass-by point longitude
	 * @param lat Pass-by point latitude
	 * @param alt Pass-by point altitude
	 */
	public void addWayPoint(double lon, double lat, double alt) {
		
		if(nativeHandle != 0){
			if(Navigation3DNative.jni_GetWayPointCount(nativeHandle) < 2){
				return ;
			}
			Navigation3DNative.jni_AddWayPoint(nativeHandle, lon, lat, alt);
			drawMarker(lon, lat, alt, wayPointImage);
		}
	}
	
	/**
	 * 设置当前楼层id
	 * @param floorId
	 */
	public void setCurrentFloorId(String floorId) {
		
		Navigation3DNative.jni_SetCurrentFloorId(nativeHandle, floorId);
	}

	//加载网络模型
	private boolean loadModel() {
		
		// modelLoaded mirrors the latest load result; routeAnalyst reads it right after this call.
		boolean result = Navigation3DNative.jni_LoadModel(nativeHandle);
		if(result){
			modelLoaded = true;
		}else{
			modelLoaded = false;
			System.out.println("网络模型加载失败");
		}
		return result;
	}
	
	public void setIsEncryptGPS(boolean encrypted){
		
		this.encryptGpsEnabled = encrypted;
	}
		
	public Point2D encryptGPS(double longitude, double latitude){
		
		// Returns the input point unchanged unless an Encryption is set and encryptGpsEnabled is
		// true.
		Point2D point2d = new Point2D(longitude, latitude);
		if(encryption != null && encryptGpsEnabled){
			return encryption.encryptGPS(point2d);
		}else{
			return point2d;
		}
	}	
	
	/**
	 * 设置视角角度
	 * @param degree视角角度
	 */
	public void setTile(double degree){
		
		tileAngle = degree;
	}
	
	/**
	 * 设置高度
	 */
	public void setHeight(double height){
		
		this.height = height;
	}
	
	//得到视角角度
	public double getTile(){
		
		return tileAngle;
	}
	
	//删除图层要素
	private void removeTrackingByName(String tagName){
		
		// Looks the tag up again after each removal, so every element carrying the tag is removed,
		// not just the first.
		int index = scene.getTrackingLayer().indexOf(tagName);
		while(index != -1){
			scene.getTrackingLayer().remove(index);
			index = scene.getTrackingLayer().indexOf(tagName);
		}
		
	}

	//实时导航刷新回调
	protected void naviRefreshCallBack(double x, double y,double z, double direction){
		
		// Native code calls this on each guidance refresh with the car position and heading.
		flyCameraTo(x, y, z, direction);
	}
	
	private void flyCameraTo(final double lon,final double lat,final double alt,
			final double heading){

		// The marker and camera updates are posted through sceneControl.postRunnable instead of
		// being run on the calling thread.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				drawLabeledMarker(lon, lat, alt, heading, carPointImage);
				//1.计算第一人称的z
				double cameraAlt = height;
				//2.根据倾斜角度tan值算出第一人称的xy
				double altAngle = tileAngle;
				// With the defaults of 57 degrees and a height of 30, tan gives about 1.54, so
				// altLength is about 46.2 m. Dividing by 6378137 and converting to degrees gives
				// altDegree of about 0.000415.
				double angleRadius = altAngle/180*Math.PI;
				double altLength = Math.tan(angleRadius)*cameraAlt;
				double altDegree = (altLength/6378137)/Math.PI *180;
				
				
				//根据heading计算xy坐标偏移的度数
				double longitudeOffset = Math.sin((90-heading)/180*Math.PI)* altDegree;
				double latitudeOffset = Math.cos((90-heading)/180*Math.PI)* altDegree;
				double camLon = lon - longitudeOffset;
				double camLat = lat - latitudeOffset;
				
				// Stops any camera inertia first, so earlier camera motion does not carry on past
				// this placement.
				scene.stopCameraInteria();
				// The camera uses the same 90 - heading conversion as getCarAngle and pitches at
				// tileAngle.
				Camera camera = new Camera(
						camLon,
						camLat,
						alt + cameraAlt,AltitudeMode.ABSOLUTE, 
						90 - heading, altAngle);
				
				scene.setFirstPersonCamera(camera);
			}
		};
		sceneControl.postRunnable(runnable);
	}
	
	private void drawLabeledMarker(double lon, double lat, double alt, double degree, String fileName){
		
		String fullFileName = Environment.getConfigFileDirectory()+ "Resource/" + fileName;
		// The marker is raised 0.5 above the given altitude and centred on the point by the 0.5,
		// 0.5 anchor.
		GeoPoint3D marker = new GeoPoint3D(lon, lat, alt + 0.5);
		GeoStyle3D mStyle = new GeoStyle3D();
		mStyle.setAltitudeMode(AltitudeMode.ABSOLUTE);
		mStyle.setMarkerScale(displayDensity / 1.5);
		//设置图标
		mStyle.setMarkerFile(fullFileName);
		mStyle.setMarkerAnchorPoint(new Point2D(0.5, 0.5));
		marker.setStyle3D(mStyle);
		// Replaces the element with the same tag if one exists, so only one car marker stays on
		// the layer across refreshes.
		int index = scene.getTrackingLayer().indexOf(fileName);
		if(index != -1){
			scene.getTrackingLayer().set(index, marker);
		}else{
			scene.getTrackingLayer().add(marker, fileName);
		}
		
	}
	
	private void drawMarker(double lon, double lat,double altitude, String fileName){
		
		// Unlike drawLabeledMarker, this always appends, and it anchors at 0.0 on the vertical
		// axis instead of the centre.
		String fullFileName = Environment.getConfigFileDirectory() + "Resource/" + fileName;
		GeoPoint3D marker = new GeoPoint3D(lon, lat, altitude);
		//设置3D样式
		GeoStyle3D mStyle = new GeoStyle3D();
		//设置绝对高度
		mStyle.setAltitudeMode(AltitudeMode.ABSOLUTE);
		//设置图标大小
		mStyle.setMarkerScale(displayDensity / 1.5);
		//设置图标
		mStyle.setMarkerFile(fullFileName);
		//设置图标位置
		mStyle.setMarkerAnchorPoint(new Point2D(0.5, 0.0));
		
		marker.setStyle3D(mStyle);
		scene.getTrackingLayer().add(marker, fileName);
		
	}
	
	/**
	 * 添加楼层改变监听器
	 */
	public void setFloorChangeListener(FloorChangeListener listener){
		
		if(listener != null){
			floorChangeListeners.add(listener);
		}
	}
	
	//楼层被进入后回调
	protected void floorChangeCallBack(String message){
		
		// Native code calls this from its own thread; the message code matches a case in
		// messageHandler, which calls notifyFloorChange.
		Message msg = messageHandler.obtainMessage();
		msg.what = 65282;
		msg.obj = message;
		messageHandler.sendMessage(msg);
		
	}
	
	private void notifyFloorChange(String floorId){
		
		for(int i = 0; i < floorChangeListeners.size(); i++){
			FloorChangeListener listener = floorChangeListeners.get(i);
			// Listeners receive null as their first argument and only the floor id string.
			listener.floorChange(null, floorId);
		}
	}
		
	//距离回调，刷新导航信息
	protected void diatanceCallBack(double distance){
		
		// The distance value is ignored; updateNaviInfo reads every figure again from native code.
		updateNaviInfo();
	}
	
	public void setAzimuthChangeListener(AzimuthChangeListener listener){
		
		this.azimuthListener = listener;
	}
	
	private void notifyAzimuthChange(double azimuth) {
		
		if(azimuthListener != null){
			azimuthListener.azimuthChange(azimuth);
		}
	}
	
	/**
	 * 设置是否自动导航
	 * @param autoNavi
	 */
	public void setIsAutoNavi(boolean autoNavi){
		
		// Read only by startGuide, where it decides whether the GPS device is opened.
		this.autoNavi = autoNavi;
	}
	
	//导航状态回调
	protected void naviStatusCallBack(int guideType, int naviStatus){
		
		// Both values travel in arg1 and arg2 so notifyNaviStatus can run on the handler's thread.
		Message msg = messageHandler.obtainMessage();
		msg.what = 65283;
		msg.arg1 = guideType;
		msg.arg2 = naviStatus;
		messageHandler.sendMessage(msg);
	}
	
	private void notifyNaviStatus(int guideType, int naviStatus) {
		switch (naviStatus) {
		case navistatus_start:
			for (int i = 0; i < naviListeners.size(); i++) {
				NaviListener listener = naviListeners.get(i);
				listener.onStartNavi();
			}
			break;
		// Stop and arrival both remove the car marker after the listeners have run. guideType is
		// not used.
		case navistatus_stop:
			for (int i = 0; i < naviListeners.size(); i++) {
				NaviListener listener = naviListeners.get(i);
				listener.onStopNavi();
			}
			removeTrackingByName(carPointImage);
			break;
		case navistatus_arrived:
			for (int i = 0; i < naviListeners.size(); i++) {
				NaviListener listener = naviListeners.get(i);
				listener.onAarrivedDestination();
			}
			removeTrackingByName(carPointImage);
			break;
		default:
			break;
		}
	}
	
	/**
	 * These values are matched against the naviStatus that native code passes; any other value is
	 * ignored.
	 */
	private static final int navistatus_start = 0;
	private static final int navistatus_stop = 1;
	private static final int navistatus_arrived= 2;
	
	//设置图标及地图随车头朝上
	public boolean setCarUpFront(boolean carUpFront){
		
		// The field changes only when native code accepts the setting, so getCarUpFront keeps the
		// previous value after a failure.
		boolean accepted = Navigation3DNative.jni_SetCarUpFront(nativeHandle, carUpFront, carUpHandle);
		if(accepted){
			this.carUpFront = carUpFront;
			return true;
		}else{
			Log.i("Navigation2", "设置车头向上失败，网络地图不支持地图旋转。");
			return false;
		}
	}

	public boolean getCarUpFront(){
		
		return carUpFront;
	}
	
	/**
	 * Set a style for building route display.
	 */
	public void setRouteStyle(GeoStyle style) {
		// null sends handle 0. A style whose own handle is 0 is ignored. Otherwise a clone's
		// handle goes to native code, and the clone is disposed of after the call.
		if (style == null) {
			Navigation3DNative.jni_SetRouteStyle(nativeHandle, 0);
		} else {
			if (NativeConverter.getHandle(style) == 0) {
				return;
			}
			style = style.clone();
			long hStyle = NativeConverter.getHandle(style);
			Navigation3DNative.jni_SetRouteStyle(nativeHandle, hStyle);
			style.dispose();
		}
	}

	/**
	 * Set a style for street display during real-time navigation.
	 */
	public void setHintRouteStyle(GeoStyle style) {
		if (style == null) {
			Navigation3DNative.jni_SetHintRouteStyle(nativeHandle, 0);
		} else {
			if (NativeConverter.getHandle(style) == 0) {
				return;
			}
			style = style.clone();
			long hRouteStyle = NativeConverter.getHandle(style);
			Navigation3DNative.jni_SetHintRouteStyle(nativeHandle, hRouteStyle);
			style.dispose();
		}
	}
	
	private void updateNaviInfo(){
		
		double totalDis = Navigation3DNative.jni_GetToFinal(nativeHandle);
		double segmentDis = Navigation3DNative.jni_GetToNextRoute(nativeHandle);
		String curRoadName = Navigation3DNative.jni_GetRouteName(nativeHandle);
		String nextRoadName = Navigation3DNative.jni_GetNextRouteName(nativeHandle);
		int type = Navigation3DNative.jni_GetTurnInfo(nativeHandle);
		double heading = Navigation3DNative.jni_GetCarAngle(nativeHandle);
		double timeToFinal;
		
		//图标转型
		switch (type) {
		case 1:
			type = 3;
			break;
		case 2:
			type = 4;
			break;
		case 3:
			type = 0;
			break;
		case 4:
			type = 7;
			break;
		default:
			break;
		}
		
		if(guideMode == 2){
			timeToFinal = 0;
		}else{
			// Remaining time is the remaining distance divided by 60; for example, 1200 gives 20.
			timeToFinal = totalDis / 60;
		}
		
		// The same naviInfo object is filled on each update and handed to every listener, so a
		// later update overwrites the values a listener received.
		naviInfo.RouteRemainDis = (int) totalDis;
		naviInfo.SegRemainDis = (int) segmentDis;
		naviInfo.CurRoadName = curRoadName;
		naviInfo.NextRoadName = nextRoadName;
		naviInfo.IconType = type;
		naviInfo.Direction = heading;
		naviInfo.RouteRemainTime = timeToFinal;
		Message msg = messageHandler.obtainMessage();
		msg.what = 65285;
		messageHandler.sendMessage(msg);
	}
	
	private void notifyNaviInfoUpdate() {
		for(int i = 0; i < naviListeners.size(); i++){
			
			NaviListener listener = naviListeners.get(i);
			listener.onNaviInfoUpdate(naviInfo);
		}
	}
	/**
	 * 添加导航信息监听器
	 */
	public void addNaviInfoListener(NaviListener listener){
		
		if(listener != null){
			naviListeners.add(listener);
		}
	}
	
	/**
	 * 恢复导航
	 */
	public void resumeGuide(){
		
		Navigation3DNative.jni_ResumeGuide(nativeHandle);
	}
	
	/**
	 * 暂停导航
	 */
	public void pauseGuide(){
		
		Navigation3DNative.jni_PauseGuide(nativeHandle);
	}

	/**
	 * 设置模拟导航速度
	 * @param speed
	 */
	public boolean setSimulationSpeed(double speed) {
		return Navigation3DNative.jni_SetSimulationSpeed(nativeHandle, speed);
	}


	/**
	 * 设置模拟导航间隔
	 * @param interval
	 */
	public boolean setSimulationInterval(int interval) {
		return Navigation3DNative.jni_SetSimulationInterval(nativeHandle, interval);
	}
	
	public void setDeviateTolerance(double meter) {
		Navigation3DNative.jni_SetDeviateTolerance(nativeHandle, meter);
	}

	/**
	 * 开启导航
	 */
	public boolean startGuide(int navigationMode){

		// Modes above 1 turn on sensor-driven heading, and filter state is reset so the next
		// reading is accepted. Modes 1 and below leave guiding false, so getCarAngle uses the
		// native angle.
		if(navigationMode > 1){
			
			guiding = true;
			if(sensorManager != null && rotationSensor != null){
				sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
				lastSensorAzimuth = -90;						//上一次传感器获取方位角
				mapAzimuth = 0;								//第一视角转动角度
			}
		}else{
			guiding = false;
		}
		
		if(nativeHandle != 0){
			if(autoNavi){
				// The GPS device opens only with autoNavi on; otherwise fixes must come in through
				// setGPSData.
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				locationPlugin.openGpsDevice(locationManager);
			}
			guideMode = navigationMode;
			return Navigation3DNative.jni_StartGuide(nativeHandle, navigationMode);
		}
		
		return false;
	}

	//清除分析路线
	public void cleanPath(){

		if(nativeHandle != 0){
			// Markers and route lines are removed, and startPointSet is cleared, only when native
			// code reports that the path was cleaned.
			boolean cleaned = Navigation3DNative.jni_CleanPath(nativeHandle);
			if(cleaned){
				removeTrackingByName(startPointImage);
				removeTrackingByName(endPointImage);
				removeTrackingByName(wayPointImage);
				clearRoutes();

				startPointSet = false;
				
			}
		}
	}
	
	public boolean isGuiding(){
		
		if(nativeHandle != 0){
			return Navigation3DNative.jni_IsGuiding(nativeHandle);
		}
		return false;
	}
	
	
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			
			if(event.sensor.getType() == Sensor.TYPE_ORIENTATION){
				
				// sensorAzimuth is stored before the filter, so getCarAngle sees every reading
				// even when the change is too small to notify.
				sensorAzimuth = event.values[0];
				
				float measureError = 3;
				float deltaAzimuth = Math.abs(sensorAzimuth - lastSensorAzimuth);
				// Changes under 3 degrees are dropped: if the last accepted reading was 100, then
				// 102 is skipped, while 104 is accepted and becomes the new baseline.
				if(deltaAzimuth < measureError){
					return ;
				}
				lastSensorAzimuth = sensorAzimuth;
				mapAzimuth = sensorAzimuth;
				// The listener is notified through the handler, while the map refresh is requested
				// directly on the sensor's thread.
				messageHandler.sendEmptyMessage(65284);
				Navigation3DNative.jni_RefreshMap(nativeHandle);
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	/**
	 * 停止导航
	 */
	public boolean stopGuide(){
		
		// Undoes startGuide: unregisters the sensor, clears guiding, closes GPS and resets
		// guideMode to -1 before stopping native guidance.
		if(sensorManager != null && rotationSensor != null){
			sensorManager.unregisterListener(sensorListener, rotationSensor);
		}
		guiding = false;
		if(nativeHandle != 0){
			locationPlugin.closeGpsDevice();
			guideMode=-1;
			return Navigation3DNative.jni_StopGuide(nativeHandle);
		}
		
		return false;
	}
	
	//GPS回调
	private LocationChangedListener locationListener = new LocationChangedListener() {
		
		@Override
		public void locationChanged(LocationManagePlugin.GPSData oldData, LocationManagePlugin.GPSData newData) {
			
		}
		
		@Override
		public void locationChanged(LocationManagePlugin.GPSData oldData, LocationManagePlugin.GPSData newData, boolean offsetChanged) {
			// Overwrites newData in place with encrypted coordinates, so the caller's GPSData
			// object holds the encrypted values afterwards.
			double longitude = newData.dLongitude;
			double latitude = newData.dLatitude;

			// newData is overwritten in place with the encrypted coordinates before it goes to
			// native code. Encryption is applied when an Encryption is set and encryptGpsEnabled
			// is on.
			Point2D gpsPoint = encryptGPS(longitude, latitude);
			newData.dLongitude = gpsPoint.getX();
			newData.dLatitude = gpsPoint.getY();

			Navigation3DNative.jni_SetGPSData(nativeHandle, newData);
		}
	};

	//语音播报导航信息
	protected void playInfo(String info){
		try {
			// If speaking throws, the message to listeners is skipped as well, because both are in
			// the same try block.
			SpeakPlugin.getInstance().playSound(info);
			Message msg = messageHandler.obtainMessage();
			msg.what = 65286;
			msg.obj = info;
			messageHandler.sendMessage(msg);
		} catch (Exception e) {
			// 播报失败时忽略
		}
	}
	
	private void notifyNaviMessage(String naviMessage){
		
		for(int i = 0; i < naviListeners.size(); i++){
			NaviListener listener = naviListeners.get(i);
			listener.onPlayNaviMessage(naviMessage);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
        // Closes the GPS device when the object is finalized, in case stopGuide was never called.
        locationPlugin.closeGpsDevice();
        super.finalize();
	}
	
	/**
	 * 设置数据源
	 * 
	 * @param datasource  datasource
	 * */
	public void setDatasource(Datasource datasource) {
		// Hands the native handle to the engine and keeps the Java object, which routeAnalyst
		// checks for the link table.
		Navigation3DNative.jni_SetDatasource(nativeHandle,
				NativeConverter.getHandle(datasource));
		this.datasource = datasource;
	}
	
	/**
	 * 消息处理
	 */
	private Handler messageHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			// Each code here matches the one posted by a callback method; unknown codes are
			// ignored.
			switch (msg.what) {
			case 65284:
				
				notifyAzimuthChange(mapAzimuth);
				break;
			case 65282:
				
				notifyFloorChange((String)msg.obj);
				break;
			case 65286:

				notifyNaviMessage(msg.obj.toString());
				break;
			case 65285:
				
				notifyNaviInfoUpdate();
				break;
			case 65283:
				
				notifyNaviStatus(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
		}
	};
	
	private void drawRoutes(){
		
		// getRoutes returns null both when the handle is 0 and when native code reports no routes,
		// and both cases show the toast.
		final GeoLine3D[] routes = getRoutes();
		if(routes == null){
			Toast.makeText(context, "附近没有道路，分析失败!", Toast.LENGTH_SHORT).show();
		}else{
			
			// Existing route lines are removed first, so repeated analyses do not stack lines on
			// the layer.
			clearRoutes();

			// One style object is shared by every route line added below.
			GeoStyle3D routeStyle = new GeoStyle3D();
			//设置Route的高度模式
			routeStyle.setAltitudeMode(AltitudeMode.ABSOLUTE);
			//设置Route的样式
			routeStyle.setLineColor(new Color(0,255,255));
			routeStyle.setLineWidth(10 * displayDensity);
			for (int i = 0; i < routes.length; i++) {
				GeoLine3D geoLine = routes[i];
				// Entries stay null where native code returned a 0 handle, so they are skipped.
				if (geoLine == null) {
					continue;
				}
				//设置style
				geoLine.setStyle3D(routeStyle);
				scene.getTrackingLayer().add(geoLine, "3d_navi_line");
			}
		}
	}
	
	/**
	 * 获取NaviPath 对象
	 */
	public NaviPath getNaviPath() {

		NaviPath path =null ; 
		if (nativeHandle != 0 ) {
			// A null step array from native code gives null; otherwise the steps are copied in
			// order into a list that backs the NaviPath.
			NaviStep[] naviSteps=Navigation3DNative.jni_GetPathInfo(nativeHandle);
			if(naviSteps==null){
				return null;
				}
			ArrayList<NaviStep> stepList= new ArrayList<NaviStep>();
			for (int i = 0; i < naviSteps.length; i++) {
				stepList.add(naviSteps[i]);
			}
			path = new NaviPath(stepList);			
		}

		return path;
	}
	
	/**
	 * 获取分析得到的路线
	 */
	public GeoLine3D[] getRoutes(){

		if (nativeHandle == 0 ) {
			return null;
		}
		
		// Array length comes from jni_GetRouteCount, and native code fills that many handles; zero
		// or a negative count gives null.
		int length = Navigation3DNative.jni_GetRouteCount(nativeHandle);
		GeoLine3D[] geoLines = null;
		if(length > 0){

			long[] hGeoLines = new long[length];
			Navigation3DNative.jni_GetRouteHandles(nativeHandle, hGeoLines);
			geoLines = new GeoLine3D[length];
			for(int i = 0;i < length;i ++){
				if (hGeoLines[i] != 0) {
					geoLines[i] = (GeoLine3D) NativeRefs.fromHandle(hGeoLines[i]);
				}
			}
		}
		return geoLines;
	}
	
	private void clearRoutes() {
		if(scene == null){
			return ; 
		}
		
		// Runs from the end so that removing an element does not shift the indices still to be
		// visited.
		for(int i = scene.getTrackingLayer().getCount() - 1; i >= 0; i--){
			String name = scene.getTrackingLayer().getTag(i);
			if(name.equals("3d_navi_line")){
				scene.getTrackingLayer().remove(i);
			}
		}

	}
	
	//跟随视角
	public void enablePanOnGuide(boolean enable){
		
		if(nativeHandle != 0){
			Navigation3DNative.jni_EnablePanOnGuide(nativeHandle, enable);
			// The field is updated only when a native handle exists, so it follows the value
			// actually sent to native code.
			panOnGuide = enable;
		}
	}
	
	//地图定位
	public void locateMap() {
		
		if(nativeHandle != 0){
			Navigation3DNative.jni_LocateMap(nativeHandle);
		}		
	}
	
	public int getPathID(){
		
		if(nativeHandle != 0){
			
			return Navigation3DNative.jni_GetParhID(nativeHandle);
		}
		// -1 is returned when no native engine exists.
		return -1;
	}
	
}
