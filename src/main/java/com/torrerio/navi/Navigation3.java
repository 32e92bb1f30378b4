/*
 * Wraps a native navigation engine, reached through the nativePtr handle, and forwards route
 * setup, route finding and guidance control to Navigation3Native. While the map draws, it paints
 * the car icon and the route point icons on the canvas. GPS fixes from LocationManagePlugin may be
 * passed through encryptGPS before they reach the engine. In guide modes above 1, orientation
 * sensor readings replace the engine heading for the car icon. Native callbacks post Messages to a
 * Handler, so floor, status, info and spoken-message listeners run on that Handler's thread rather
 * than the caller's.
 */
package com.torrerio.navi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torrerio.data.Dataset;
import com.torrerio.data.Datasource;
import com.torrerio.data.GeoStyle;
import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.plugin.LocationChangedListener;
import com.torrerio.plugin.LocationManagePlugin;
import com.torrerio.plugin.SpeakPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * title:Navigation3(导航)
 * describe:Navigation3Native导航的Java类实现
 */
public class Navigation3 {

    /**
     * Source of GPS fixes for gpsListener; startGuide opens its device only when autoNavi is set,
     * and stopGuide and finalize close it.
     */
    private LocationManagePlugin locationManager = null;
    /**
     * Has an effect only once setEncryption supplies an Encryption; encryptGPS transforms a point
     * only when both are present.
     */
    boolean encryptGps = true;
    /**
     * Display density, read in the private constructor, used to turn the car size and icon sizes
     * from dp into pixels; instances from the protected constructor keep 1.
     */
    private float density = 1;
    /**
     * Sizes in dp; with the default 40 at density 2, drawCar draws an 80 by 80 pixel square.
     */
    private float carWidth = 40, carHeight = 40;
    private Bitmap carPicture = null;
    /**
     * Each is loaded, scaled and cached on the first drawWayPoints call, then reused.
     */
    private Bitmap startBitmap = null, endBitmap = null, wayBitmap = null;
    boolean autoZoomEnabled = true;
    boolean trackingEnabled = true;
    /**
     * Set by each loadModel call; routeAnalyst calls jni_FindPath only while this is true.
     */
    private boolean modelLoaded = false;
    /**
     * True after startGuide with a mode above 1; getCarAngle then returns the sensor azimuth
     * instead of the engine angle.
     */
    private boolean useSensorAngle = false;
    /**
     * -1 while not guiding; startGuide stores the mode and stopGuide resets it; mode 2 draws the
     * accuracy circle and sets remaining time to 0.
     */
    private int guideMode = -1;
    private float sensorAzimuth = 0.0f;
    /**
     * Last azimuth that caused a map refresh; starting at -90 makes the first reading (0 to 360)
     * differ by at least 90 degrees, so it always refreshes.
     */
    private float lastSensorAzimuth = -90.0f;
    /**
     * Heading last reported to azimuthListener; drawCar posts a new report only when the heading
     * moves by more than 1 degree from this.
     */
    private float lastCarAngle = .0f;
    private AzimuthChangeListener azimuthListener = null;
    private Vector<NaviListener> naviListeners = new Vector<NaviListener>();
    private Vector<FloorChangeListener> floorListeners = new Vector<FloorChangeListener>();
    private boolean autoNavi = true;

    boolean carUpFront = false;
    /**
     * Handle to the native engine; many methods do nothing or return a default (null, false, -1)
     * when it is 0.
     */
    private long nativePtr;
    Encryption encryption = null;
    boolean panOnGuide = true;
    /**
     * Set by setStartPoint and cleared by a successful cleanPath; decides whether the first route
     * point gets the start icon.
     */
    boolean hasStartPoint = false;
    private Context context;
    private long mapHandle;
    /**
     * Third value filled by jni_GetCarPiexl, used as the radius of the translucent circle drawn in
     * guide mode 2.
     */
    private int carPixelRadius = 0;
    private SensorManager sensorManager;
    private Sensor orientationSensor;
    /**
     * One shared instance; updateNaviInfo overwrites its fields and every listener receives this
     * same object.
     */
    NaviInfo naviInfo = null;
    /**
     * Set only through setSpeed; stamped onto each NaviStep and used to estimate remaining time.
     */
    private double speed = 0;

    /**
     * Reused list that fetchWayPoints clears and refills on every draw.
     */
    ArrayList<Point> wayPoints = new ArrayList<Point>();
    /**
     * Kept so routeAnalyst can check the datasource for the elevator link table.
     */
    private Datasource datasource = null;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so that
     * thread needs a Looper; each message code maps to one notify method and unknown codes are
     * ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 65282:
                    // 楼层改变
                    Navigation3.this.notifyFloorChange((String) msg.obj);
                    break;
                case 65284:
                    // The message carries no angle; lastCarAngle is read when the message is
                    // handled, so it may already hold a newer value than when it was posted.
                    Navigation3.this.notifyAzimuthChange(lastCarAngle);
                    break;
                case 65283:
                    Navigation3.this.notifyNaviStatus(msg.arg1, msg.arg2);
                    break;
                case 65285:
                    Navigation3.this.notifyNaviInfoUpdate();
                    break;
                case 65286:
                    Navigation3.this.notifyNaviMessage(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered by startGuide only for modes above 1 and unregistered by stopGuide.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                sensorAzimuth = event.values[0];
                // 方向变化小于3度时不刷新地图
                if (Math.abs(sensorAzimuth - lastSensorAzimuth) < 3.0) {
                    return;
                }
                lastSensorAzimuth = sensorAzimuth;
                // A refresh redraws the map, so drawCar picks up the new sensor heading through
                // getCarAngle.
                Navigation3Native.jni_RefreshMap(nativePtr);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    private LocationChangedListener gpsListener = new LocationChangedListener() {
        @Override
        public void locationChanged(LocationManagePlugin.GPSData lastGPSData, LocationManagePlugin.GPSData currentGPSData) {
        }

        // Only this overload acts: the fix is converted by encryptGPS, written back into the same
        // GPSData object, then handed to the engine with floor id "0".
        @Override
        public void locationChanged(LocationManagePlugin.GPSData lastGPSData, LocationManagePlugin.GPSData currentGPSData, boolean isFromRealDevice) {
            double x = currentGPSData.dLongitude;
            double y = currentGPSData.dLatitude;
            Point2D p = Navigation3.this.encryptGPS(x, y);
            currentGPSData.dLongitude = p.getX();
            currentGPSData.dLatitude = p.getY();
            Navigation3Native.jni_SetGPSData(nativePtr, currentGPSData, "0");
        }
    };

    /***
     * 初始化Navigation3，通过nativeID指针，系统上下文，地图句柄
     *
     * @param nativeId
     * @param ctx
     * @param mHandle
     */
    private Navigation3(long nativeId, Context ctx, long mHandle) {
        nativePtr = nativeId;
        context = ctx;
        mapHandle = mHandle;
        // A failure to start speech is only logged, so construction goes on and playInfo may later
        // fail silently.
        try {
            SpeakPlugin.getInstance().laugchPlugin();
        } catch (Exception e1) {
            Log.i("Navigation", e1.toString());
        }
        locationManager = new LocationManagePlugin();
        locationManager.addLocationChangedListener(gpsListener);
        // Hands this instance to the native engine so it can call back into it.
        Navigation3Native.jni_RegisterCallback(nativePtr, this);

        density = context.getResources().getDisplayMetrics().density;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without this sensor; startGuide and stopGuide
        // check for null before using it.
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        naviInfo = new NaviInfo();
    }

    /**
     * Creates a new native engine but sets no context, location plugin, sensor manager or
     * NaviInfo; density stays 1.
     */
    protected Navigation3() {
        nativePtr = Navigation3Native.jni_New();
    }

    /**
     * 通过nativeID指针，系统上下文，地图句柄，创建一个新的导航对象
     *
     * @param nativeId
     * @param ctx
     * @param mHandle
     * @return Navigation3
     */
    protected static Navigation3 createInstance(long nativeId, Context ctx, long mHandle) {
        // Wraps an engine handle that already exists instead of creating one.
        return new Navigation3(nativeId, ctx, mHandle);
    }

    /**
     * 从算路结果中获得导航路线对象
     *
     * @return NaviPath
     */
    public NaviPath getNaviPath() {
        // Copies the engine's steps into a list after stamping each with the current speed;
        // returns null when there is no handle or the engine returns no steps.
        if (nativePtr != 0) {
            NaviStep[] steps = Navigation3Native.jni_GetPathInfo(nativePtr);
            if (steps != null) {
                ArrayList<NaviStep> listNaviSteps = new ArrayList<NaviStep>();
                for (int i = 0; i < steps.length; i++) {
                    steps[i].setSpeed(speed);
                    listNaviSteps.add(steps[i]);
                }
                return new NaviPath(listNaviSteps);
            }
        }
        return null;
    }

    /**
     * 开启导航流程
     *
     * @param mode 引导模式
     * @return boolean
     */
    public boolean startGuide(int mode) {
        // Modes above 1 use the compass; both last-angle fields reset so the first sensor reading
        // refreshes the map and the next draw reports the heading.
        if (mode > 1) {
            useSensorAngle = true;
            if (sensorManager != null && orientationSensor != null) {
                sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
                lastSensorAzimuth = -90.0f;
                lastCarAngle = 0.0f;
            }
        } else {
            useSensorAngle = false;
        }
        if (nativePtr != 0) {
            if (autoNavi) {
                // With autoNavi off, no GPS device is opened, and positions must come in through
                // setGPSData.
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.openGpsDevice(lm);
            }

            guideMode = mode;
            return Navigation3Native.jni_StartGuide(nativePtr, mode);
        }
        return false;
    }

    /**
     * 获取车的角度
     *
     * @return double
     */
    public double getCarAngle() {
        if (useSensorAngle) {
            return sensorAzimuth;
        } else {
            double angle = 0;
            if (nativePtr != 0) {
                // Converts the engine angle as 90 minus it, adding 360 once if negative: engine 30
                // gives 60, engine 120 gives -30 and then 330.
                angle = 90 - Navigation3Native.jni_GetCarAngle(nativePtr);
            }
            return angle < 0 ? angle + 360 : angle;
        }
    }

    /**
     * 获取车的位置（内业引导）
     *
     * @return Point2D
     */
    public Point2D getCarPosition() {
        if (nativePtr != 0) {
            double ptArray[] = new double[2];
            // The engine fills the two slots with x then y.
            Navigation3Native.jni_GetCarPosition(nativePtr, ptArray);
            return new Point2D(ptArray[0], ptArray[1]);
        }
        return null;
    }

    /**
     * 获取当前路网数据源中进行算路的Path的ID（内业引导）
     *
     * @return int
     */
    public int getPathID() {
        if (nativePtr != 0) {
            return Navigation3Native.jni_GetParhID(nativePtr);
        }
        return -1;
    }

    /**
     * 获取车的屏幕坐标
     *
     * @return Point
     */
    private Point getCarPixel() {
        if (nativePtr != 0) {
            int posXYSigma[] = new int[3];
            // The engine fills x, y and a radius; storing the radius here is a side effect that
            // drawCar relies on in mode 2.
            Navigation3Native.jni_GetCarPiexl(nativePtr, posXYSigma);
            Point p = new Point(posXYSigma[0], posXYSigma[1]);
            carPixelRadius = posXYSigma[2];
            return p;
        }
        return null;
    }

    /**
     * 获取路径点（内业引导）
     *
     * @return ArrayList <Point>
     */
    ArrayList<Point> fetchWayPoints() {
        // The count is read first to size both arrays; the engine then fills screen coordinates
        // using mapHandle. A count of 0 leaves the list empty.
        int pointCount = Navigation3Native.jni_GetWayPointCount(nativePtr);
        int[] x = new int[pointCount];
        int[] y = new int[pointCount];
        Navigation3Native.jni_GetWayPoint(nativePtr, mapHandle, x, y, pointCount);
        wayPoints.clear();
        for (int i = 0; i < pointCount; i++) {
            Point p = new Point(x[i], y[i]);
            wayPoints.add(p);
        }
        return wayPoints;
    }

    /**
     * 跟随开关
     *
     * @param enabled
     */
    public void enablePanOnGuide(boolean enabled) {
        if (nativePtr != 0) {
            Navigation3Native.jni_EnablePanOnGuide(nativePtr, enabled);
            // The field changes only when a handle exists, so it mirrors what the engine was told.
            panOnGuide = enabled;
        }
    }

    /**
     * 定位地图
     */
    public void locateMap() {
        if (nativePtr != 0) {
            Navigation3Native.jni_LocateMap(nativePtr);
        }
    }

    /**
     * 返回真是已经启动了导航
     *
     * @return boolean
     */
    public boolean isGuiding() {
        if (nativePtr != 0) {
            return Navigation3Native.jni_IsGuiding(nativePtr);
        } else {
            return false;
        }
    }

    /**
     * 算路路线的清除
     */
    public void cleanPath() {
        if (nativePtr != 0) {
            // Only a successful clear redraws the map and drops the start icon from the next draw.
            if (Navigation3Native.jni_CleanPath(nativePtr)) {
                Navigation3Native.jni_RefreshMap(nativePtr);
                System.out.println("cleanPath");
                hasStartPoint = false;
            }
        }
    }

    /**
     * 关闭导航
     *
     * @return boolean
     */
    public boolean stopGuide() {
        if (sensorManager != null && orientationSensor != null) {
            // The sensor is unregistered even without an engine handle.
            sensorManager.unregisterListener(sensorListener, orientationSensor);
        }
        if (nativePtr != 0) {
            locationManager.closeGpsDevice();
            guideMode = -1;
            return Navigation3Native.jni_StopGuide(nativePtr);
        }
        return false;
    }

    /**
     * If speaking throws, the exception is swallowed and no message reaches the listeners;
     * otherwise the text is posted for notifyNaviMessage.
     */
    protected void playInfo(String message) {
        try {
            SpeakPlugin.getInstance().playSound(message);
            Message msg = handler.obtainMessage();
            msg.what = 65286;
            msg.obj = message;
            handler.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    private void notifyNaviMessage(String message) {
        for (int i = 0; i < naviListeners.size(); i++) {
            naviListeners.get(i).onPlayNaviMessage(message);
        }
    }

    /**
     * 设置path的显示状态
     *
     * @param visible
     */
    public void setPathVisible(boolean visible) {
        if (nativePtr != 0) {
            Navigation3Native.jni_SetPathView(nativePtr, visible);
        }
    }

    /**
     * 设置地图加密数据
     *
     * @param encryption
     */
    public void setEncryption(Encryption encryption) {
        // Passing null makes encryptGPS return points unchanged.
        this.encryption = encryption;
    }

    /**
     * 设置GPS数据接口(外业引导)
     *
     * @param gpsData
     * @param floorId
     */
    public void setGPSData(LocationManagePlugin.GPSData gpsData, String floorId) {
        // Unlike gpsListener, this path skips encryptGPS and uses the caller's floor id.
        if (gpsData == null) {
            return;
        }
        Navigation3Native.jni_SetGPSData(nativePtr, gpsData, floorId);
    }

    @Override
    protected void finalize() throws Throwable {
        locationManager.closeGpsDevice();
        super.finalize();
    }

    /**
     * 设置导航数据源，外业引导有效，其他模式无效
     *
     * @param datasource (Datasource
     */
    public void setDatasource(Datasource datasource) {
        // The engine receives the native handle; the Java object is also kept for routeAnalyst.
        Navigation3Native.jni_SetDatasource(nativePtr, NativeConverter.getHandle(datasource));
        this.datasource = datasource;
    }

    /**
     * 导航 设置起点，外业引导有效，其他模式无效（已设置datasource）
     *
     * @param x
     * @param y
     * @param floorId
     */
    public void setStartPoint(double x, double y, String floorId) {
        if (nativePtr != 0) {
            hasStartPoint = true;
            Navigation3Native.jni_SetStartPoint(nativePtr, x, y, floorId);
            Navigation3Native.jni_RefreshMap(nativePtr);
        }
    }

    /**
     * 设置终点，外业引导有效，其他模式无效（已设置datasource）
     *
     * @param x
     * @param y
     * @param floorId
     */
    public void setDestinationPoint(double x, double y, String floorId) {
        if (nativePtr != 0) {
            Navigation3Native.jni_SetDestinationtPoint(nativePtr, x, y, floorId);
            Navigation3Native.jni_RefreshMap(nativePtr);
        }
    }

    /**
     * 设置途经点，外业引导有效，其他模式无效（已设置datasource）
     *
     * @param x
     * @param y
     * @param floorId
     */
    public void addWayPoint(double x, double y, String floorId) {
        if (nativePtr != 0) {

            // Adding is ignored until the engine reports at least two route points.
            if (Navigation3Native.jni_GetWayPointCount(nativePtr) < 2) {
                return;
            }
            Navigation3Native.jni_AddWayPoint(nativePtr, x, y, floorId);
            Navigation3Native.jni_RefreshMap(nativePtr);
        }
    }

    /**
     * 设置当前楼层ID，内业引导有效，其他模式无效
     *
     * @param floorId
     */
    public void setCurrentFloorId(String floorId) {
        Navigation3Native.jni_SetCurrentFloorId(nativePtr, floorId);
    }

    private boolean loadModel() {
        // Each call overwrites modelLoaded, so a failed reload clears an earlier success.
        boolean result = Navigation3Native.jni_LoadModel(nativePtr);
        if (result) {
            modelLoaded = true;
        } else {
            modelLoaded = false;
            System.out.println("网络模型加载失败");
        }
        return result;
    }

    /**
     * 算路(前提设置终点，路网加载...)
     *
     * @return boolean
     */
    public boolean routeAnalyst() {
        // Before a path is found, builds the LadderLinkTable dataset with AdjoinMachine if the
        // datasource lacks it; the model is then reloaded on every call, and the map refreshes
        // only when a path is found.
        if (datasource != null) {
            // 判断是否存在联通性表
            Dataset dataset = datasource.getDatasets().get("LadderLinkTable");
            if (dataset == null) {
                Log.i("TAG", "电梯联通性表不存在,创建电梯联通性表!");
                // 创建电梯联通性表
                new AdjoinMachine().getLinkDataset(datasource);
            }
        }
        loadModel();
        if (modelLoaded && Navigation3Native.jni_FindPath(nativePtr)) {
            Navigation3Native.jni_RefreshMap(nativePtr);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置GPS数据是否需要加密
     *
     * @param isEncrypt
     */
    public void setIsEncryptGPS(boolean isEncrypt) {
        this.encryptGps = isEncrypt;
    }

    /**
     * GPS数据进行加密转换
     *
     * @param x
     * @param y
     * @return Point2D
     */
    public Point2D encryptGPS(double x, double y) {
        Point2D pt = new Point2D(x, y);
        // Without an Encryption set, or with encryption turned off, the point is returned unchanged.
        if (encryption != null && encryptGps) {
            pt = encryption.encryptGPS(pt);
        }
        return pt;
    }

    /**
     * Static entry that forwards the canvas and the map angle to drawGuide.
     */
    protected static void onDraw(Navigation3 navigation, Canvas canvas, double angle) {
        navigation.drawGuide(canvas, angle);
    }

    /**
     * The car is drawn only while guiding and when the engine gives a pixel position; route point
     * icons are drawn whether or not guidance is active.
     */
    private void drawGuide(Canvas canvas, double angle) {
        if (isGuiding()) {
            Point p = getCarPixel();
            if (p == null) {
                return;
            }
            if (canvas == null) {
                return;
            }
            drawCar(canvas, p, angle);
        }
        drawWayPoints(canvas);
    }

    private void drawCar(Canvas canvas, Point p, double angle) {
        float x = p.getX();
        float y = p.getY();
        Paint paint = new Paint();
        // Mode 2 adds a translucent blue circle of radius carPixelRadius, filled in by getCarPixel
        // just before.
        if (guideMode == 2) {
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(0, 153, 255));
            paint.setAlpha(35);
            canvas.drawCircle(x, y, carPixelRadius, paint);
        }
        if (carPicture == null) {
            // The asset is loaded only when no picture was set through setCarPicture or loaded
            // before.
            carPicture = loadBitmap("res/car.png");

        }
        Bitmap pic = carPicture;
        if (pic != null) {
            float carAngle = (float) getCarAngle();
            // Example: from 45.0, a heading of 45.8 posts nothing; 46.5 updates lastCarAngle and
            // posts a heading change.
            if (Math.abs(carAngle - lastCarAngle) > 1.0f) {
                lastCarAngle = carAngle;
                Message msg = handler.obtainMessage();
                msg.what = 65284;
                handler.sendMessage(msg);
            }
            canvas.save();
            // When the car is not up front, the icon turns by the car angle alone; otherwise the
            // map angle passed to onDraw is subtracted.
            if (carUpFront == false) {
                canvas.rotate(carAngle, p.getX(), p.getY());
            } else {
                if (useSensorAngle) {
                    canvas.rotate((float) (carAngle - angle), p.getX(), p.getY());
                } else {
                    canvas.rotate((float) (carAngle - angle), p.getX(), p.getY());
                }
            }
            // A rectangle centered on the car pixel: with width 40 at density 2 it runs from x-40
            // to x+40.
            RectF dst = new RectF(x - carWidth / 2 * density, y - carHeight / 2 * density, x + carWidth / 2 * density,
                    y + carHeight / 2 * density);
            paint.setAlpha(255);
            paint.setAntiAlias(true);// 防止边缘的锯齿
            canvas.drawBitmap(pic, null, dst, paint);
            canvas.restore();
        }
    }

    private void drawWayPoints(Canvas canvas) {
        ArrayList<Point> points = fetchWayPoints();
        int iconWidth, iconHeight;
        // Icons are 28 by 38 dp; at density 2 that is 56 by 76 pixels.
        iconWidth = (int) (28 * density);
        iconHeight = (int) (38 * density);
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            int x = p.getX();
            int y = p.getY();
            Bitmap pic = null;
            // The full-size asset is recycled once the scaled copy exists, so only the scaled
            // bitmap is kept.
            if (startBitmap == null) {
                Bitmap bmp = loadBitmap("res/icon_track_navi_start.png");
                startBitmap = new BitmapScaler(bmp).scale(iconWidth, iconHeight);
                bmp.recycle();
            }
            if (endBitmap == null) {
                Bitmap bmp = loadBitmap("res/icon_track_navi_end.png");
                endBitmap = new BitmapScaler(bmp).scale(iconWidth, iconHeight);
                bmp.recycle();
            }
            if (wayBitmap == null) {
                Bitmap bmp = loadBitmap("res/icon_track_navi_way.png");
                wayBitmap = new BitmapScaler(bmp).scale(iconWidth, iconHeight);
                bmp.recycle();
            }
            // The first point gets the start icon only when a start point was set, the last gets
            // the end icon, and the rest get the way icon; a single point shows start if
            // hasStartPoint, otherwise end.
            if (i == 0 && hasStartPoint) {
                pic = startBitmap;
            } else if (i == points.size() - 1) {
                pic = endBitmap;
            } else {
                pic = wayBitmap;
            }
            Paint paint = new Paint();
            if (pic != null) {
                canvas.save();
                // The icon's bottom center sits on the point: at 56 by 76 pixels it spans x-28 to
                // x+28 and y-76 to y.
                Rect dst = new Rect(x - iconWidth / 2, y - iconHeight, x + iconWidth / 2, y);
                canvas.drawBitmap(pic, null, dst, paint);
                canvas.restore();
            }
        }
    }

    /**
     * 设置小车的图片
     *
     * @param bitmap
     */
    public void setCarPicture(Bitmap bitmap) {
        carPicture = bitmap;
    }

    /**
     * Reads the bitmap from the app's assets; on IOException the trace is printed and null
     * returned, and drawing code skips a null picture.
     */
    private Bitmap loadBitmap(String assetPath) {
        Bitmap bmp = null;
        AssetManager am = context.getAssets();
        InputStream is;
        try {
            is = am.open(assetPath);
            bmp = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bmp;
    }

    /**
     * 设置更换楼层监听
     *
     * @param l
     */
    public void setFloorChangeListener(FloorChangeListener l) {
        // Null is ignored; listeners accumulate and the same one can be added twice.
        if (l != null) {
            floorListeners.add(l);
        }
    }

    /**
     * Posts the floor id to the Handler instead of calling listeners on the calling thread.
     */
    protected void floorChangeCallBack(String floorID) {
        Message msg = handler.obtainMessage();
        msg.what = 65282;
        msg.obj = floorID;
        handler.sendMessage(msg);
    }

    private void notifyFloorChange(String floorID) {
        for (int i = 0; i < floorListeners.size(); i++) {
            // Listeners always get null as the first argument.
            floorListeners.get(i).floorChange(null, floorID);
        }
    }

    /**
     * Each distance callback refreshes naviInfo from the engine and posts an update.
     */
    protected void diatanceCallBack(double distance) {
        updateNaviInfo();
    }

    /**
     * 方向改变回调
     *
     * @param l
     */
    public void setAzimuthChangeListener(AzimuthChangeListener l) {
        // Holds one listener; a new call replaces the previous one.
        azimuthListener = l;
    }

    private void notifyAzimuthChange(double angle) {
        if (azimuthListener != null) {
            azimuthListener.azimuthChange(angle);
        }
    }

    /**
     * 设置是否智能
     *
     * @param flag
     */
    public void setIsAutoNavi(boolean flag) {
        autoNavi = flag;
    }

    /**
     * Step and status travel in arg1 and arg2, so notifyNaviStatus runs on the Handler's thread.
     */
    protected void naviStatusCallBack(int currentStep, int navigationStatus) {
        Message msg = handler.obtainMessage();
        msg.what = 65283;
        msg.arg1 = currentStep;
        msg.arg2 = navigationStatus;
        handler.sendMessage(msg);
    }

    private void notifyNaviStatus(int currentStep, int navigationStatus) {
        // Status 0 reports start, 1 stop and 2 arrival to every listener; any other value is
        // ignored.
        switch (navigationStatus) {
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

    /**
     * 设置车的尺寸大小
     *
     * @param width
     * @param height
     */
    public void setCarSize(float width, float height) {
        // Values are in dp; drawCar multiplies them by density.
        carWidth = width;
        carHeight = height;
    }

    /**
     * 小车是否向上
     *
     * @param carUpFront
     * @return boolean
     */
    public boolean setCarUpFront(boolean carUpFront) {
        // The field changes only when the engine accepts the setting; otherwise drawing keeps the
        // previous rotation mode.
        if (Navigation3Native.jni_SetCarUpFront(nativePtr, carUpFront, mapHandle)) {
            this.carUpFront = carUpFront;
            return true;
        } else {
            Log.i("Navigation2", "设置车头向上失败，网络地图不支持地图旋转。");
        }
        return false;
    }

    /**
     * 获取小车是否向上
     *
     * @return boolean
     */
    public boolean getCarUpFront() {
        return carUpFront;
    }

    /**
     * 设置规划路线的样式
     *
     * @param style
     */
    public void setRouteStyle(GeoStyle style) {
        // Null sends a zero handle to the engine; a style with no native handle is ignored;
        // otherwise a clone is passed and disposed as soon as the call returns.
        if (style == null) {
            Navigation3Native.jni_SetRouteStyle(nativePtr, 0);
            return;
        }
        if (NativeConverter.getHandle(style) == 0) {
            return;
        }
        GeoStyle geoStyle = style.clone();
        long pStyle = NativeConverter.getHandle(geoStyle);
        Navigation3Native.jni_SetRouteStyle(nativePtr, pStyle);
        geoStyle.dispose();
    }

    /**
     * 设置引导样式
     *
     * @param style
     */
    public void setHintRouteStyle(GeoStyle style) {
        // Same handling as setRouteStyle, applied to the hint route.
        if (style == null) {
            Navigation3Native.jni_SetHintRouteStyle(nativePtr, 0);
            return;
        }
        if (NativeConverter.getHandle(style) == 0) {
            return;
        }
        GeoStyle geoStyle = style.clone();
        long pStyle = NativeConverter.getHandle(geoStyle);
        Navigation3Native.jni_SetHintRouteStyle(nativePtr, pStyle);
        geoStyle.dispose();
    }

    private void updateNaviInfo() {

        // Truncated to int when stored: 123.9 becomes 123.
        double toFinal = Navigation3Native.jni_GetToFinal(nativePtr);
        double toNextRoute = Navigation3Native.jni_GetToNextRoute(nativePtr);
        String roadName = Navigation3Native.jni_GetRouteName(nativePtr);
        String nextRoadName = Navigation3Native.jni_GetNextRouteName(nativePtr);
        int type = Navigation3Native.jni_GetTurnInfo(nativePtr);
        // Remaps engine turn codes: 1 to 3, 2 to 4, 3 to 0, 4 to 7; any other code passes through
        // unchanged.
        switch (type) {
            case 1:// 左
                type = 3;
                break;
            case 2:// 右
                type = 4;
                break;
            case 3:// 直行
                type = 0;
                break;
            case 4:// 调头
                type = 7;
                break;
            default:
                break;
        }
        // 剩余时间，模式2时为0
        double realSpeed = speed;
        // Mode 2 gives 0; otherwise toFinal is divided by speed, or by 85 when speed is not
        // positive: 1700 gives 20, and 1000 at speed 5 gives 200.
        if (guideMode == 2) {
            realSpeed = 0;
        } else {
            if (realSpeed <= 0) {
                realSpeed = toFinal / 85;
            } else {
                realSpeed = toFinal / realSpeed;
            }
        }
        // Stored raw, without the 90-minus conversion that getCarAngle applies.
        double direction = Navigation3Native.jni_GetCarAngle(nativePtr);

        naviInfo.RouteRemainDis = (int) toFinal;
        naviInfo.SegRemainDis = (int) toNextRoute;
        naviInfo.CurRoadName = roadName;
        naviInfo.NextRoadName = nextRoadName;
        naviInfo.IconType = type;
        naviInfo.Direction = direction;
        naviInfo.RouteRemainTime = realSpeed;
        // Listeners are notified from the Handler, not from the engine's callback thread.
        Message msg = handler.obtainMessage();
        msg.what = 65285;
        handler.sendMessage(msg);
    }

    private void notifyNaviInfoUpdate() {
        for (int i = 0; i < naviListeners.size(); i++) {
            // Every listener gets the same shared naviInfo, which the next update overwrites.
            naviListeners.get(i).onNaviInfoUpdate(naviInfo);
        }
    }

    public void addNaviInfoListener(NaviListener naviListener) {
        // Null is ignored; listeners are kept in insertion order.
        if (naviListener != null) {
            naviListeners.add(naviListener);
        }
    }

    /**
     * 恢复模拟导航
     */
    public void resumeGuide() {
        // Forwarded without checking the handle, as is pauseGuide.
        Navigation3Native.jni_ResumeGuide(nativePtr);
    }

    /**
     * 暂停模拟导航
     */
    public void pauseGuide() {
        Navigation3Native.jni_PauseGuide(nativePtr);
    }

    /**
     * 设置模拟导航速度
     *
     * @param speed 速度
     * @return boolean
     */
    public boolean setSimulationSpeed(double speed) {
        // The engine's result is returned as is.
        return Navigation3Native.jni_SetSimulationSpeed(nativePtr, speed);
    }

    /**
     * 设置模拟导航间隔
     *
     * @param interval 间隔
     * @return boolean
     */
    public boolean setSimulationInterval(int interval) {
        return Navigation3Native.jni_SetSimulationInterval(nativePtr, interval);
    }

    /**
     * 设置一个允许偏离道路的距离,当系统发现用户当前的位置距离当前道路的距离小于这个设置值，系统不会认为用户偏离当前道路。 例如：用户跑步时，传递的gps位置很可能有一定的误差。
     *
     * @param tolerance
     */
    public void setDeviateTolerance(double tolerance) {
        // The tolerance goes straight to the engine with no range check.
        Navigation3Native.jni_SetDeviateTolerance(nativePtr, tolerance);
    }

    /**
     * Returns the value set by setSpeed; it is never sent to the engine.
     */
    public double getSpeed() {
        return speed;
    }

    /**
     * Takes effect at the next updateNaviInfo or getNaviPath call.
     */
    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
