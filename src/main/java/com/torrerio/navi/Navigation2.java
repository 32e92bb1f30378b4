/*
 * Wraps a native navigation engine, reached through a handle, that plans a route from datasets,
 * start, destination, way points and barriers, then guides along it while drawing a car marker on
 * the map canvas. Callers must load a model with load or loadModel before routeAnalyst, and must
 * call startGuide before drawing, because drawGuideLayer draws nothing unless guidance is active.
 * GPS fixes from the location plugin pass through encryptGPS before reaching the native side; when
 * guideType is above 1, the compass azimuth replaces the native car angle. The methods named
 * ...CallBack, along with playInfo and drawCar, post integer-coded Messages to messageHandler. The
 * handler then notifies the listeners on the thread whose looper created this object.
 */
package com.torrerio.navi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torrerio.data.DatasetVector;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoStyle;
import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.plugin.LocationChangedListener;
import com.torrerio.plugin.LocationManagePlugin;
import com.torrerio.plugin.SpeakPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

/** 管理导航服务 
 * 
 *	<p>该类不对外提供构造方法。
 * */
public class Navigation2 {
	
	private LocationManagePlugin locationManagePlugin = null;
	boolean encryptGpsEnabled = true;//是否加密GPS点

	private Bitmap  carPicture = null;
	private Bitmap spareBmp = null;
	
	private Bitmap turnLeftBmp = null;
	private Bitmap turnRightBmp = null;
	private Bitmap straightBmp = null;
	private Bitmap backBmp  = null;
	private Bitmap extraBmp  = null;
	private float displayDensity = 1;
	private float carWidth = 40;    //单位：dip
	private float carHeight = 40;   //单位：dip
	int roadInfoAlpha = 220;
	int turnInfoAlpha = 220;
	int turnInfoX = 10;
	int turnInfoY = 10;
	int turnInfoWidth = 90;
	int turnInfoHeight = 90;
	int roadInfoX = 110;
	int roadInfoY = 10;	
	int roadInfoWidth = 220;
	int roadInfoHeight = 90;
	boolean roadInfoVisible = true;
	boolean turnInfoVisible = true;
	
	private boolean modelLoaded = false;
	private boolean useSensorHeading = false;
	private int guideType = -1;
	
	/**
	 * Handle to the native navigation object. Most methods skip their native call and return a
	 * neutral value such as null, false or -1 when it is 0.
	 */
	private long nativeHandle;	
	private float sensorAzimuth = 0;
	/**
	 * Last azimuth that triggered a map refresh. startGuide resets it to -90 so the first compass
	 * reading always differs by at least 3 degrees and refreshes the map.
	 */
	private float lastSensorAzimuth = -90;
	/**
	 * Last car angle reported to the azimuth listener. drawCar posts a new report only when the
	 * angle moves more than 1 degree from it.
	 */
	private float lastCarAngle = 0;
	private ClimbChangeListener climbChangeListener = null;
	private DistanceChangeListener distanceChangeListener = null;
	private AzimuthChangeListener azimuthChangeListener = null;
	private NavigationStatusListener navigationStatusListener = null;
	private Vector<NaviListener> naviListeners = new Vector<NaviListener>();
	private double climbAltitude = 0;
	private double climbDistance = 0;
	private double remainingDistance = 0;
	private boolean autoNavi = true;
	boolean carUpFront = false;
	Encryption encryption = null;
	boolean panOnGuide = true;
	/**
	 * Marker circle radius in pixels, refreshed as a side effect of getCarPixel and drawn by
	 * drawCar in guide type 2.
	 */
	private int carRadius = 0;
	/**
	 * Single instance that updateGuideInfo fills in place and every NaviListener receives, so each
	 * update overwrites the previous values.
	 */
	NaviInfo naviInfo = null;
	/**
	 * Private copies of the caller's barrier arrays, so later changes to the caller's arrays are
	 * not seen here.
	 */
	private int [] barrierNodeIds = null;
	private int [] barrierEdgeIds = null;
	private Point2Ds barrierPoints = null;
	
	private Context context;
	private long mapId;
	private SensorManager sensorManager;
	private Sensor compassSensor; 
	
	/**
	 * Creates a fresh native object but sets no context, location plugin, sensors or NaviInfo.
	 * Only the createInstance path sets these up.
	 */
	protected Navigation2() {
		nativeHandle = NavigationExNative.jni_New();
	}
	
	private Navigation2(long nativeHandle, Context context, long mapId ) {
		this.nativeHandle = nativeHandle;
		this.context = context;
		this.mapId = mapId;
		//初始化播报语音插件
		try {
			SpeakPlugin.getInstance().laugchPlugin();
		} catch (Exception e) {
			Log.i("Navigation", e.toString());
		}
		
		locationManagePlugin = new LocationManagePlugin();
		locationManagePlugin.addLocationChangedListener(locationListener);
		// Registers this instance with the native side under nativeHandle.
		NavigationExNative.jni_RegisterCallback(nativeHandle, this);
		//获取屏幕分辨率
		displayDensity = this.context.getResources().getDisplayMetrics().density;
		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		// May be null on devices without an orientation sensor. startGuide and stopGuide check for
		// that before using it.
		compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		naviInfo = new NaviInfo();
	}
	
	protected static Navigation2 createInstance(long nativeHandle, Context context, long mapId){
		return new Navigation2(nativeHandle, context, mapId);
	}
	/**
	 * 获取规划路径
	 * nativeHandle != 0?GeoLine:null
	 * @return 规划路径
	 * */
	public GeoLine getRoute() {
		if(nativeHandle != 0){
			// A zero route handle means no route exists yet, for example before routeAnalyst
			// succeeds, and the method then returns null.
			long routeHandle = NavigationExNative.jni_GetRoute(nativeHandle);
			if(routeHandle != 0){
				return (GeoLine) NativeRefs.fromHandle(routeHandle);
			}
		}
		return null;
	}
	
	/**
	 * 获取导航路径信息
	 * nativeHandle != 0? NaviPath: null
	 * @return NaviPath 导航路径信息
	 * */
	public NaviPath getNaviPath() {
		NaviPath naviPath = null;
		if(nativeHandle != 0){
			// Null from the native side means no path information and yields null. Otherwise the
			// array is copied in order into the list that backs NaviPath.
			NaviStep[] steps = NavigationExNative.jni_GetPathInfo(nativeHandle);
			if(null == steps){
				return null;
			}
			ArrayList<NaviStep> stepList = new ArrayList<NaviStep>();
			for (int i = 0; i < steps.length; i++) {
				stepList.add(steps[i]);
			}
			naviPath = new NaviPath(stepList);
		}
		return naviPath;
	}
	
	/** 开始导航
	 * 
	 * @param guideType 导航方式。大于 1 时使用方向传感器获取车头方向。
	 * @return <b>True:</b>导航成功
	 */
	public boolean startGuide(int guideType) {
		// For guide type 2 or higher, the heading comes from the compass. The listener is
		// registered only when both the manager and the sensor exist.
		if (guideType > 1) {
			useSensorHeading = true;
			if (sensorManager != null && compassSensor != null) {
				sensorManager.registerListener(sensorListener, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);	
				lastSensorAzimuth = -90;
				lastCarAngle = 0;
			}
		}
		else {
			useSensorHeading = false;
		}
		
		if(nativeHandle != 0){
			// With autoNavi on, the device GPS is opened so that the plugin feeds fixes to
			// locationListener. With it off, positions must arrive through setGPSData.
			if(autoNavi){
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				locationManagePlugin.openGpsDevice(locationManager);
			}
			// guideType is stored only when the native handle exists. drawCar and updateGuideInfo
			// branch on it.
			this.guideType = guideType;
			return NavigationExNative.jni_StartGuide(nativeHandle, guideType);
		}
		return false;
	}
	
	/**
	 * 获取车的运动角度
	 * @return double 运动角度，单位为度 ,北为0度，东为90度。
	 * */
	public double getCarAngle() {
		if (useSensorHeading) {
			return sensorAzimuth;
		}
		double carAngle = 0;
		if(nativeHandle != 0) {
			// Converts the native angle into degrees as returned here. A native 30 gives 60, and a
			// native 120 gives -30, which the next step turns into 330.
			carAngle = 90 - NavigationExNative.jni_GetCarAngle(nativeHandle);
		}
		if (carAngle < 0){
			carAngle += 360;
		}		
		return carAngle;
	}
	
	/**
	 * 获取车的位置
	 * 车在地理坐标系下的位置
	 * @return 车的位置
	 * */
	public Point2D getCarPosition() {
		if(nativeHandle != 0){
			double[] x_y = new double[2];
			NavigationExNative.jni_GetCarPosition(nativeHandle, x_y);
			return new Point2D(x_y[0], x_y[1]);
		}
		
		return null;
	}
	
	/**
	 * 获取当前路径Id
	 * */
	public int getPathID() {
		if(nativeHandle != 0){
			return NavigationExNative.jni_GetParhID(nativeHandle);
		}
		return -1;
	}
	
	
	private Point getCarPixel() {
		if(nativeHandle != 0) {
			// The native side fills three ints: pixel x, pixel y, and the marker radius stored in
			// carRadius.
			int[] pixel = new int[3];
			NavigationExNative.jni_GetCarPiexl(nativeHandle, pixel);
			Point point =  new Point(pixel[0], pixel[1]);
			carRadius = pixel[2];
			return point;
		}
		return null;
	}	
	
	/**
	 * 设置地图在导航时是否平移
	 * @param panOnGuide true-地图随车移动，false-地图不随车移动
	 * */
	public void enablePanOnGuide(boolean panOnGuide) {
		if(nativeHandle != 0){
			NavigationExNative.jni_EnablePanOnGuide(nativeHandle, panOnGuide);
			// The field changes only when the native call is made. drawCar reads it to decide on
			// rotation when the car faces up.
			this.panOnGuide = panOnGuide;
		}
	}

	/**
	 * 定位地图
	 * 
	 */
	public void locateMap(){
		if(nativeHandle != 0){
			NavigationExNative.jni_LocateMap(nativeHandle);
		}
	}
	
	/**
	 * 获取当前是否在导航中
	 * @return boolean 导航中，返回true；否则返回false
	 * */
	public boolean isGuiding() {
		if(nativeHandle != 0){
			return NavigationExNative.jni_IsGuiding(nativeHandle);
		}
		return false;
	}
	
	
	/**
	 * 清除分析的路径
	 * */
	public void cleanPath() {
		if(nativeHandle != 0){
			NavigationExNative.jni_CleanPath(nativeHandle);
		}
	}
	
	/**结束导航
	 * <p><b>使用示例：</b>
	 * <pre class="prettyprint">
	 * boolean bStopGuide = navigation.stopGuide();
	 * </pre>
	 *
	 * @return <b>True:</b>结束导航成功
	 */
	public boolean stopGuide() {
	
		if (sensorManager != null && compassSensor != null) {
			sensorManager.unregisterListener(sensorListener, compassSensor);
		}
		if(nativeHandle != 0){	
			// Closes the GPS device whether or not startGuide opened it. guideType returns to -1,
			// which means not guiding.
			locationManagePlugin.closeGpsDevice();		
			guideType = -1;
			return NavigationExNative.jni_StopGuide(nativeHandle);
		}
		
		return false;
	}
	
	//播报语音	
	protected void playInfo(String info) {
		try {
			// Speaks first, then posts code 65286 so that listeners get the same text. If
			// playSound throws, nothing is posted and listeners miss this message.
			SpeakPlugin.getInstance().playSound(info);
			Message message = new Message();
			message.what = 65286;
			message.obj = info;
			messageHandler.sendMessage(message);
			
		} catch (Exception e) {
		}

	}
	
	
	//派发播放语音消息
	private void dispatchPlayMessage(String info){		
		// Runs on the handler thread for message code 65286. Listeners are called in the order
		// they were added.
		for (int i = 0; i < naviListeners.size(); i++) {
			naviListeners.get(i).onPlayNaviMessage(info);
		}		
	}
	
	/** 设置路径，路径是否可见
	 * 
	 * @param value 是否可见
	 */
	public void setPathVisible(boolean value){
		if(nativeHandle != 0) {
			NavigationExNative.jni_SetPathView(nativeHandle, value);
		}
	}
	
	public void setEncryption(Encryption encryption){
		this.encryption = encryption;
	}
	
	/**
	 * Forwards the data straight to the native side without going through encryptGPS. A null
	 * argument is ignored.
	 */
	public void setGPSData(LocationManagePlugin.GPSData data) {
		if (data == null) {
			return;
		}
		NavigationExNative.jni_SetGPSData(nativeHandle, data);
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closes the GPS device when the object is collected.
		locationManagePlugin.closeGpsDevice();
		super.finalize();
	}
	
	/** 设置用于车辆导航的网络数据集.
	 * 
	 * @param value
	 *            设置的网络数据集
	 */
	public void setNetworkDataset(DatasetVector value) {
		NavigationExNative.jni_SetDatasetNetwork(nativeHandle, NativeConverter.getHandle(value));
	}	

	/** 设置用于车辆导航的转向表数据集
	 * 
	 * @param value
	 *            设置的转向表数据集
	 */
	public void setTurnDataset(DatasetVector value) {
		NavigationExNative.jni_SetDatasetTurn(nativeHandle, NativeConverter.getHandle(value));
	}
	/**
	 * 设置点数据集
	 * @param value 设置的点数据集
	 */
	public void setDatasetPoint(DatasetVector value) {
		NavigationExNative.jni_SetDatasetPoint(nativeHandle, NativeConverter.getHandle(value));
	}
	
	/**
	 * 加载模型
	 * @return result 加载模型成功，返回true；否则返回false
	 * */
	public boolean load() {
		// modelLoaded mirrors the latest load result, so a failed reload also blocks routeAnalyst
		// until a load succeeds.
		boolean result = NavigationExNative.jni_LoadModel(nativeHandle);
		if(result) {
			modelLoaded = true;
		}
		else {
			modelLoaded = false;
		}
		return result;
	}
	
	public boolean loadModel(String modelFilePathName) {
		boolean result = NavigationExNative.jni_LoadModelFromFile(nativeHandle, modelFilePathName);
		if(result) {
			modelLoaded = true;
		}
		else {
			modelLoaded = false;
		}
		return result;
	}
	
	/** 设置路线起始点
	 * 
	 * @param startX 起始点的X坐标
	 * @param startY 起始点的Y坐标
	 */
	public void setStartPoint(double startX, double startY) {
		if(nativeHandle != 0){
			NavigationExNative.jni_SetStartPoint(nativeHandle, startX, startY);  
		}
	}
	
	/** 设置路线终点
	 * 
	 * @param destinationX 终点的X坐标
	 * @param destinationY 终点的Y坐标
	 */
	public void setDestinationPoint(double destinationX, double destinationY) {
		if(nativeHandle != 0){
			NavigationExNative.jni_SetDestinationtPoint(nativeHandle, destinationX, destinationY);
		}
	}
	/**增加途径点
	 * 
	 * @param passedX 途径点的X坐标
	 * @param passedY 途径点的Y坐标
	 */
	public void addWayPoint(double passedX, double passedY) {
		if(nativeHandle != 0){
			NavigationExNative.jni_AddWayPoint(nativeHandle, passedX, passedY);
			// The map is refreshed at once so that the new way point shows without waiting for the
			// next redraw.
			NavigationExNative.jni_RefreshMap(nativeHandle);
		}
	}
	
	
	/** 路径分析
	 * <p>调用该方法进行路径分析。注意该方法不返回具体路径，
	 * 如需获得路径，可通过{@link #getRoute()}方法。
	 * <p>在路径分析之前必须先加载模型。
	 * 
	 * @return True:路径分析成功
	 */
	public boolean routeAnalyst() {	
		// Succeeds only when a model is loaded, the native search succeeds, and a route can be
		// fetched. A search that reports success but leaves no route still returns false.
		if(modelLoaded && NavigationExNative.jni_FindPath(nativeHandle)) {
			if(getRoute() != null) {
				return true;
			}
		}		
		
		return false;
	}


	public void setIsEncryptGPS(boolean encryptGPS) {
		encryptGpsEnabled = encryptGPS;
	}	
	
	/**
	 * With no Encryption set, or with encryption turned off, the point is returned unchanged.
	 */
	public Point2D encryptGPS(double dLongitude, double dLatitude){
		Point2D gpsPoint = new Point2D(dLongitude, dLatitude);
		// Encrypts only when an Encryption is set and encryptGpsEnabled is true. encryptGpsEnabled
		// starts true, but encryption starts null.
		if(encryption != null && encryptGpsEnabled){
			return encryption.encryptGPS(gpsPoint);
		}
		
		return gpsPoint;
	}
	
	private LocationChangedListener locationListener = new LocationChangedListener() {
		
		@Override
		public void locationChanged(LocationManagePlugin.GPSData oldGPSData, LocationManagePlugin.GPSData gpsData) {			
		}
		
		@Override
		public void locationChanged(LocationManagePlugin.GPSData oldGPSData,
				LocationManagePlugin.GPSData gpsData, boolean positionChanged) {
			// The incoming GPS data object is changed in place to the encrypted coordinates, if
			// encryption is on, before being passed to the native side.
			double dLongitude = gpsData.dLongitude;
			// Forwards every fix, whether or not positionChanged is set.
			double dLatitude = gpsData.dLatitude;			
			Point2D encryPoint = encryptGPS(dLongitude, dLatitude);	
			gpsData.dLongitude = encryPoint.getX();
			gpsData.dLatitude = encryPoint.getY();
			NavigationExNative.jni_SetGPSData(nativeHandle, gpsData);	
		}
	};
	
	protected static void onDraw(Navigation2 navigation, Canvas canvas, double mapAngle) {
		navigation.drawGuideLayer(canvas, mapAngle);
	}
	
	private void drawGuideLayer(Canvas canvas, double mapAngle) {
		// Nothing is drawn unless guidance is active and the car has a pixel position.
		if(!isGuiding()) return;	
		Point carPixel = getCarPixel();
		if(carPixel == null || canvas == null) return;			
		drawCar(canvas, carPixel, mapAngle);	
		if (guideType == 2 || guideType == -1) {
			return;
		}
	}	
	
	private void drawCar(Canvas canvas, Point carPixel, double mapAngle) {
		float x = carPixel.getX();     
		float y = carPixel.getY();	
		
		Paint paint = new Paint();
		// In guide type 2, a translucent blue circle of radius carRadius is drawn under the car.
		if (guideType == 2) {
			paint.setAntiAlias(true);
			paint.setColor(Color.rgb(0, 153, 255));
			paint.setAlpha(35);
			canvas.drawCircle(x, y, carRadius, paint);
		}
		if (this.carPicture == null) {
			// Loaded lazily from assets. If loading fails, the field stays null, loading is tried
			// again on the next draw, and no car is drawn.
			this.carPicture = loadBitmap("res/car.png");	
		}	
		if (this.carPicture == null) {
			return;
		}
		//rotate 	
		float angle = (float) getCarAngle();
		// Posts code 65284 only for moves larger than 1 degree. Going from 10.0 to 10.8 posts
		// nothing, while going from 10.0 to 11.5 posts and stores 11.5.
		if (Math.abs(angle - lastCarAngle) > 1) {
			lastCarAngle = angle;
			
			Message message = new Message();
			message.what = 	65284;		
			messageHandler.sendMessage(message);
		}		
		
		// save and restore keep the rotation limited to the car bitmap, so later drawing on the
		// same canvas is not rotated.
		canvas.save();  
		// When the car does not face up, the marker is rotated by the car angle. When it faces up,
		// it is rotated by the car angle minus the map angle, either with compass heading or when
		// panning is on and the native side reports the car inside. In every other case it is not
		// rotated.
		if (!carUpFront) {
			canvas.rotate(angle, carPixel.getX(), carPixel.getY());
		}
		else if (useSensorHeading) {
			canvas.rotate((float) (angle - mapAngle), carPixel.getX(), carPixel.getY());
		}
		else if (panOnGuide) {
			if (NavigationExNative.jni_IsPanOnGuideInside(nativeHandle)) {
				canvas.rotate((float) (angle - mapAngle), carPixel.getX(), carPixel.getY());
			}
		}
		
		// The size is converted from dip to pixels and centered on the car. At 40 dip and a
		// density of 2, the rectangle is 80 pixels wide, from x-40 to x+40.
		RectF dstRect = new RectF(x - carWidth/2 * displayDensity,
								  y - carHeight/2 * displayDensity,
				                  x + carWidth/2 * displayDensity, 
				                  y + carHeight/2 * displayDensity);
		// Full opacity, because the paint may still hold alpha 35 from the circle.
		paint.setAlpha(255); 
		paint.setAntiAlias(true);	
		canvas.drawBitmap(carPicture, null, dstRect, paint);
		canvas.restore(); 
	}
	
	
	
	/**
	 * 设置车位置图片，未设置时使用 assets 中的 res/car.png
	 * @param bmpPosition 车位置的图片
	 */
	public void setCarPicture(Bitmap bmpPosition) {
		carPicture = bmpPosition;
	}
	
	@Deprecated
	public void setTurnLeftBmp(Bitmap bmpPosition) {
		this.turnLeftBmp = bmpPosition;	
	}
	
	@Deprecated
	public void setTurnRightBmp(Bitmap bmpPosition) {
		this.turnRightBmp = bmpPosition;	
	}
	
	@Deprecated
	public void setStraightBmp(Bitmap bmpPosition) {
		this.straightBmp = bmpPosition;	
	}
	
	@Deprecated
	public void setBackBmp(Bitmap bmpPosition) {
		this.backBmp = bmpPosition;	
	}
	
	@Deprecated
	public void setRoadInfoAlpha(int alpha) {
		this.roadInfoAlpha = alpha;	
	}
	
	@Deprecated
	public void setTurnInfoAlpha(int alpha) {
		this.turnInfoAlpha = alpha;	
	}
	

	private Bitmap loadBitmap(String file) {
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			AssetManager assetManager = context.getAssets();
			// Opens the path under the app's assets. On IOException, the stack trace is printed
			// and the method returns null.
			inputStream = assetManager.open(file);

			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}	
	
	@Deprecated
	public void setTurnInfoPosition(int x , int y) {
		this.turnInfoX = x;
		this.turnInfoY = y;
	}

	@Deprecated
	public void setTurnInfoSize(int width, int height) {
		// Each dimension is checked on its own, and values under 80 leave it unchanged.
		if (width >= 80) {
			this.turnInfoWidth = width;
		}
		if (height >= 80) {
			this.turnInfoHeight = height;
		}	
	}

	@Deprecated
	public void setRoadInfoPosition(int x , int y) {
		this.roadInfoX = x;
		this.roadInfoY = y;
	}

	@Deprecated
	public void setRoadInfoSize(int width, int height) {
		// Width needs at least 200 and height at least 80. A call with (150, 100) keeps the width
		// at 220 and sets the height to 100.
		if (width >= 200) {
			this.roadInfoWidth = width;
		}
		if (height >= 80) {
			this.roadInfoHeight = height;
		}	
	}

	@Deprecated
	public void setRoadInfoVisibie(boolean visible) {
		this.roadInfoVisible = visible;	
	}

	@Deprecated
	public void setTurnInfoVisibie(boolean visible) {
		this.turnInfoVisible = visible;	
	}
	
	/**
	 * Stores the values and posts code 65281. The handler then passes them to the climb listener
	 * as altitude and distance, in that order.
	 */
	protected void altitudeCallBack(double ascent,double descent){
		climbAltitude = ascent;
		climbDistance = descent;
		
		Message message=new Message();
		message.what = 	65281;		
		messageHandler.sendMessage(message);
	}	
	
	public void setClimbChangeListener(ClimbChangeListener listener){
		climbChangeListener = listener;
	}	

	private void onClimbChanged(){
		if (climbChangeListener != null) {
			climbChangeListener.climbChange(climbAltitude, climbDistance);
		}			
	}
	
	/**
	 * Posts code 65282 for the distance listener, then rebuilds naviInfo, which posts code 65285
	 * as well.
	 */
	protected void diatanceCallBack(double distance){
		remainingDistance = distance;
		
		Message message=new Message();
		message.what = 	65282;		
		messageHandler.sendMessage(message);
		
		updateGuideInfo();
	}	
	
	@Deprecated
	public void setDistanceChangeListener (DistanceChangeListener listener){
		distanceChangeListener = listener;
	}	

	private void notifyDistanceChange(){
		if (distanceChangeListener != null) {
			distanceChangeListener.distanceChange(remainingDistance);
		}			
	}	
	
	public void setAzimuthChangeListener(AzimuthChangeListener listener){
		azimuthChangeListener = listener;
	}
	
	private void notifyAzimuthChange(double azimuth){
		if (azimuthChangeListener != null) {
			azimuthChangeListener.azimuthChange(azimuth);
		}	
	}
	
	
	public void setIsAutoNavi(boolean autoNavi){
		this.autoNavi = autoNavi;
	}
	/**
	 * The guide type and status travel in arg1 and arg2 of the message and are unpacked by
	 * dispatchNaviStatus.
	 */
	protected void naviStatusCallBack(int guideType, int naviStatus){		
		Message message=new Message();
		message.what = 	65283;	
		message.arg1 = guideType;
		message.arg2 = naviStatus;
		messageHandler.sendMessage(message);
	}
	
	private void dispatchNaviStatus(int guideType, int naviStatus){		
		// Status 0 means start, 1 means stop and 2 means arrival. Any other value notifies no one.
		// The deprecated listener is called before naviListeners.
		switch (naviStatus) {
		case 0:
			if (navigationStatusListener != null) {
				navigationStatusListener.startGuide(guideType);
			}
			break;
		case 1:
			if (navigationStatusListener != null) {
				navigationStatusListener.stopGuide(guideType);
				this.guideType = -1;
			}
			break;
		case 2:
			if (navigationStatusListener != null) {
				navigationStatusListener.arrive(guideType);
			}
			break;
		default:
			break;
		}
		
		//call navigation listeners
		switch (naviStatus) {
		case 0:
			for (int i = 0; i < naviListeners.size(); i++) {
				naviListeners.get(i).onStartNavi();
			}		
			break;
		case 1:
			for (int i = 0; i < naviListeners.size(); i++) {
				naviListeners.get(i).onStopNavi();
			}		
			break;
		case 2:
			for (int i = 0; i < naviListeners.size(); i++) {
				naviListeners.get(i).onAarrivedDestination();
			}		
			break;
		default:
			break;
		}		
	}
	
	@Deprecated
	public void setNavigationStatusListener(NavigationStatusListener listener) {
		navigationStatusListener = listener;	
	}

	/**
	 * 设置车的尺寸。
	 * @param width 宽度，单位：dips。
	 * @param height 高度，单位：dips。 
	 */
	public void setCarSize(float width, float height){
		carWidth = width;//dip
		carHeight = height;
	}
	
	/**
	 * 导航过程中，设置地图窗口方向为车头方向。
	 * @param carUpFront true-车头朝上，地图旋转；false-车头方向为车的运动方向，地图不旋转。 
	 * @return 操作失败返回false
	 */
	public boolean setCarUpFront(boolean carUpFront){
			
		// The field and the true result change only when the native side accepts the setting.
		if (NavigationExNative.jni_SetCarUpFront(nativeHandle, carUpFront, mapId)) {
			this.carUpFront = carUpFront;
			return true;
		}
		else{
			Log.i("Navigation2","设置车头向上失败，网络地图不支持地图旋转。");
			return false;		
		}
	}
	
	/**
	 * 返回车头是否向上
	 * @return 车头向上返回true；否则返回false。
	 */
	public boolean getCarUpFront(){		
		return carUpFront;
	}
	
	/**
	 * 设置车速所在字段。
	 * @param field 车速所在的字段
	 */
	public void setSpeedField(String field){
		NavigationExNative.jni_SetSpeedField(nativeHandle, field);
	}
	
	/**
	 * 设置障碍节点 ID。
	 * @param barrierNodes 障碍节点 ID 数组。
	 */
	public void setBarrierNodes(int[] barrierNodes){
		// A null argument is sent to the native side as an empty array.
		if (barrierNodes == null) {
			this.barrierNodeIds = null;
		}
		else{
			int nCount = barrierNodes.length;
			this.barrierNodeIds = new int[nCount];
			for (int i = 0; i < nCount; i++) {
				this.barrierNodeIds[i] = barrierNodes[i];
			}
		}
		if (this.barrierNodeIds != null) {
			NavigationExNative.jni_SetBarrierNodes(nativeHandle, this.barrierNodeIds);
		}
		else{
			NavigationExNative.jni_SetBarrierNodes(nativeHandle, new int[0]);
		}
	}
	
	/**
	 * 获取障碍弧段 ID。
	 * @return 障碍弧段 ID 数组。
	 */
	public int[] getBarrierEdges(){
		if(barrierEdgeIds != null){
			// Returns a copy, so callers cannot change the stored IDs.
			return barrierEdgeIds.clone();
		}
		else{
			return null;
		}		
	}
	
	public Point2Ds getBarrierPoints(){
		if(barrierPoints != null){
			return barrierPoints.clone();
		}
		else {
			return null;
		}
	}
	
	public void setBarrierPoints(Point2Ds points){
		if (points == null) {
			this.barrierPoints = null;
		}
		else{
			// The stored Point2Ds is reused by clearing it and then adding the given points.
			if(this.barrierPoints == null){
				this.barrierPoints = new Point2Ds();
			}
			this.barrierPoints.clear();
			this.barrierPoints.addRange(points.toArray());
		}		
		// Points are split into parallel X and Y arrays. A null or empty set sends two empty
		// arrays.
		if (this.barrierPoints != null && this.barrierPoints.getCount() != 0) {
			int nCount = this.barrierPoints.getCount();
			double[] barrierPointsX = new double[nCount];
			double[] barrierPointsY = new double[nCount];
			for (int i = 0; i < nCount; i++) {
				barrierPointsX[i] = this.barrierPoints.getItem(i).getX();
				barrierPointsY[i] = this.barrierPoints.getItem(i).getY(); 
			}
			NavigationExNative.jni_SetBarrierPoints(nativeHandle, barrierPointsX, barrierPointsY);
		}
		else{
			NavigationExNative.jni_SetBarrierPoints(nativeHandle, new double[0], new double[0]);
		}
	}
	
	/** 
	 * 设置障碍弧段 ID。
	 * @param barrierEdges 障碍弧段 ID 数组。
	 */
	public void setBarrierEdges(int[] barrierEdges){
		if (barrierEdges == null) {
			barrierEdgeIds = null;
		}
		else{
			int nCount = barrierEdges.length;
			barrierEdgeIds = new int[nCount];
			for (int i = 0; i < nCount; i++) {
				barrierEdgeIds[i] = barrierEdges[i];
			}
		}		
		if(barrierEdgeIds != null){
			NavigationExNative.jni_SetBarrierEdges(nativeHandle, barrierEdgeIds);
		}
		else {
			NavigationExNative.jni_SetBarrierEdges(nativeHandle, new int[0]);
		}

	}
	
	/**
	 * 设置在地图上显示的分析结果的风格。
	 * @param style 风格
	 */
	public void setRouteStyle(GeoStyle style) {
		// A null style passes handle 0 to the native side. A style whose own handle is 0 is
		// ignored without notice.
		if(style == null){
			NavigationExNative.jni_SetRouteStyle(nativeHandle, 0);
		}
		
		else {
			long styleHandle = NativeConverter.getHandle(style);
			if(styleHandle == 0){
				return;
			}			
			
			// Passes the handle of a clone instead of the caller's style, and disposes the clone
			// as soon as the native call returns.
			GeoStyle geoStyle = style.clone();
			long cloneHandle = NativeConverter.getHandle(geoStyle);
			NavigationExNative.jni_SetRouteStyle(nativeHandle, cloneHandle);
			geoStyle.dispose();
		}
	}
	
	//更新导航信息
	private void updateGuideInfo(){
		double toFinal = NavigationExNative.jni_GetToFinal(nativeHandle);
		double toNextRoute = NavigationExNative.jni_GetToNextRoute(nativeHandle);
		String curRoadName = NavigationExNative.jni_GetRouteName(nativeHandle);
		String nextRoadName = NavigationExNative.jni_GetNextRouteName(nativeHandle);
		int turnInfo = NavigationExNative.jni_GetTurnInfo(nativeHandle);
		// Direction holds the raw native angle, not the value that getCarAngle returns after
		// conversion.
		double direction = NavigationExNative.jni_GetCarAngle(nativeHandle);
		
		int iconType = 0;
		// Turn codes 1, 2 and 4 map to icon types 3, 4 and 7. Every other code maps to 0.
		switch (turnInfo){
			case 1:
				iconType = 3;
				break;
			case 2:
				iconType = 4;
				break;
			case 4:
				iconType = 7;
				break;
			default:
				iconType = 0;
				break;
		}
		double routeRemainTime = 0;
		// With toFinal at 4000, the remaining time is 4 for guide types 0 and 1 and 50 for type 3.
		// Any other guide type leaves it at 0.
		if(guideType == 0 || guideType == 1){
			routeRemainTime = toFinal / 1000;
		}
		if(guideType == 3){
			routeRemainTime = toFinal / 80;
		}
		
		naviInfo.RouteRemainDis = (int) toFinal;
		naviInfo.SegRemainDis = (int) toNextRoute;
		naviInfo.CurRoadName = curRoadName;
		naviInfo.NextRoadName = nextRoadName;
		naviInfo.IconType = iconType;
		naviInfo.Direction = direction;
		naviInfo.RouteRemainTime = routeRemainTime;
		
		Message message=new Message();
		message.what = 	65285;	
		messageHandler.sendMessage(message);
	}
	
	//call Navi listeners
	private void notifyNaviInfoUpdate(){
		// Every listener receives the same naviInfo object.
		for (int i = 0; i < naviListeners.size(); i++) {
			naviListeners.get(i).onNaviInfoUpdate(naviInfo);
		}
	}
	
	/**
	 * 添加导航信息监听器，监听开始导航、导航结束、播放导航语音、导航过程信息等信息。
	 * @param listener 导航信息监听者。
	 * @see NaviListener
	 */
	public void addNaviInfoListener(NaviListener listener) {
		// Null listeners are skipped. Adding the same listener twice makes it get each
		// notification twice.
		if(listener != null){
			naviListeners.add(listener);
		}
	}
	
	/** 恢复导航
	 * <p>
	 * **/
	public void resumeGuide() {
		NavigationExNative.jni_ResumeGuide(nativeHandle);
	}

	/** 暂停导航
	 ***/
	public void pauseGuide() {
		NavigationExNative.jni_PauseGuide(nativeHandle);
	}
	
	/** 设置模拟导航速度。
	 ***/
	public boolean setSimulationSpeed(double speed) {
		return NavigationExNative.jni_SetSimulationSpeed(nativeHandle, speed);
	}
	
	/** 设置模拟导航定位时间间隔。
	 ***/
	public boolean setSimulationInterval(int interval) {
		return NavigationExNative.jni_SetSimulationInterval(nativeHandle, interval);
	}
	
	/** 设置偏离容差，GPS 点与路线规划结果偏差量在此范围内即认为在路线上，在此范围外即为偏离路线。
	 * @param tolerance 偏离容差
	 */
	public void setDeviateTolerance(double tolerance) {
		NavigationExNative.jni_SetDeviateTolerance(nativeHandle, tolerance);
	}
	
	private SensorEventListener sensorListener = new SensorEventListener(){
		@Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
		
		@Override
	    public void onSensorChanged(SensorEvent event) {
	        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {  
	        	// sensorAzimuth is updated on every reading, so getCarAngle always sees the latest
	        	// value even when no refresh happens.
	        	sensorAzimuth = event.values[0];            	
            	// Changes under 3 degrees skip the map refresh. Going from 100 to 102 is skipped,
            	// while going to 104 refreshes the map and becomes the new reference.
            	if (Math.abs(sensorAzimuth - lastSensorAzimuth) < 3) {
            		return;
            	}
            	else{
            		lastSensorAzimuth = sensorAzimuth;
            		
                	NavigationExNative.jni_RefreshMap(nativeHandle);
            	}
	        }
	    }
	};
	
	/**
	 * Created without an explicit looper, so it runs on the looper of the thread that built this
	 * object. Each code matches one posting method.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 65281:
				onClimbChanged();
				break;
			case 65282:
				notifyDistanceChange();
				break;
			case 65283:
				dispatchNaviStatus(msg.arg1, msg.arg2);
				break;
			case 65284:
				// Reports lastCarAngle, which drawCar has already updated before posting this
				// code.
				notifyAzimuthChange(lastCarAngle);
				break;	
			case 65285:
				notifyNaviInfoUpdate();
				break;		
			case 65286:
				// msg.obj holds the text that playInfo passed to the speech plugin.
				dispatchPlayMessage(msg.obj.toString());
				break;	
			}		
		};
	};

}
