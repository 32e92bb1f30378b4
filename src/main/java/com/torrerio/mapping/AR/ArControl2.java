/*
 * Combines a camera preview, a map view and a drawing overlay in one RelativeLayout, turns the map
 * with the device orientation sensor, and places labelled buttons for nearby records over the
 * camera image. init builds the children and registers the sensor listener. setARMapType then
 * calls beginAR, openFollowingMode and the mode setter, and from then on every orientation change
 * of at least two degrees on any axis reaches drawCircleOnTrackingLayer. That method acts only
 * while arActive is set and an AR centre has been given, and it dispatches on the mode. Mode 1
 * rebuilds the POI buttons and tilts and rotates the map, the following mode rotates and tilts it,
 * and the infinite mode pans the map centre. The started flag gates the camera width changes and
 * the orientation updates, and the rects list is shared state for the label overlap pass.
 */
package com.torrerio.mapping.AR;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.GeoCircle;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.GeoStyle;
import com.torrerio.data.GeoText;
import com.torrerio.data.Geometry;
import com.torrerio.data.GeometryType;
import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.data.Recordset;
import com.torrerio.data.Size2D;
import com.torrerio.data.TextPart;
import com.torrerio.data.TextStyle;
import com.torrerio.mapping.MapControl;
import com.torrerio.mapping.MapView;
import com.torrerio.mapping.TrackingLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ArControl2 extends RelativeLayout {

	/**
	 * Created in init and added as a child only through showMapView. Its MapControl is the object
	 * every map call in this class goes through.
	 */
	public MapView   mapView   = null;
	public MapControl  mapControl  = null;
	public Datasource     dataSource = null;

	Recordset recordset = null;

	// AR 功能
	private MediaRecorder mediaRecorder;
	/**
	 * The camera preview target. Its width is the on/off switch: 1 pixel while AR is stopped or
	 * hidden, and the screen width while the camera should show.
	 */
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private Camera camera = null;
	/**
	 * Set just before startPreview and cleared in surfaceDestroyed, so stopPreview is only called
	 * on a camera that was started.
	 */
	protected boolean isPreview = false;

	/**
	 * The overlay that draws the car bitmap and destination markers. Every setMapDrawParams and
	 * car method forwards to it.
	 */
	private ARMapDrawView arDrawView = null;

	Paint paint;

	private Bitmap bitmap;
	private boolean started;
	private SensorManager sensorManager;
	private Sensor sensor;

	/**
	 * Passed to SensorManager.getRotationMatrix in calulateOrientation. Nothing in this class
	 * writes to them after construction.
	 */
	float []gravity = new float[3];
	float []geomagnetic = new float[3];
	float azimuth = 0f;
	float lastAzimuth = 0f;

	private ImageView imageView;

	// AR模式
	private int    mode            = MODE_FOLLOWING;

	/**
	 * Only stored and returned by the two accessors below. No method in this class reads it
	 * otherwise.
	 */
	boolean uiWorking = false;
	/**
	 * When false, showLocation clears the tracking layer instead of drawing the location marker.
	 */
	boolean showLocation = true;
	boolean followingModeClosed = false;
	/**
	 * Guards showMapView against adding mapView a second time, which ViewGroup.addView rejects for
	 * a view that already has a parent.
	 */
	boolean showMapViewFlag = false;
	/**
	 * Holds the last non-null type given to setARMapType. Its default, AR_FOLLOWING, is not
	 * applied until setARMapType is called.
	 */
	private ARMapType arMapType = ARMapType.AR_FOLLOWING;

	public ArControl2(Context context) {
		super(context);
		init(context);
	}

	public ArControl2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ArControl2(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Runs from every constructor, so all three build the same child views and sensor
	 * registration.
	 */
	public void init(final Context context)
	{
		// ViewGroups skip onDraw by default, and this flag turns that skip off.
		setWillNotDraw(false);

		started = false;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		imageView = new ImageView(context);
		imageView.setImageBitmap(bitmap);

		// TYPE_ORIENTATION gives azimuth, pitch and roll in degrees as values[0..2]. If the device
		// has no such sensor, sensor is null and registerSensor does nothing.
		sensorManager = (SensorManager)(context.getSystemService(Context.SENSOR_SERVICE));
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		registerSensor();

		// started is still false here, so this call returns at once. It runs before mapControl
		// exists.
		calulateOrientation(0);

		mapView = new MapView(context);
		surfaceView = new SurfaceView(context);
	  	mapControl = mapView.getMapControl();
		mapView.addOverlayMap(mapControl);

		// The surface view is added first and arDrawView second, so the overlay draws above the
		// camera. mapView, added later by showMapView, draws above both.
		addView(surfaceView);
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		// A 1-pixel width keeps the surface view in the layout while it takes up no visible room
		// until beginAR or showCamera widens it.
		layoutParams.width = 1;
		surfaceView.setLayoutParams(layoutParams);

		arDrawView = new ARMapDrawView(context);
		addView(arDrawView);

		// Gives the overlay a back-reference to this control.
		arDrawView.setARControl(this);

		// The camera lives only while the surface exists: it is opened on creation and released on
		// destruction, so a detached view holds no camera.
		surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				surfaceHolder = holder;
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					// A device without a back camera, or one whose camera is held elsewhere, gives
					// null or throws; the preview then stays empty.
					camera = Camera.open();
					camera.setDisplayOrientation(0);
					Camera.Parameters param = camera.getParameters();
					param.setPictureFormat(ImageFormat.JPEG);
					// The jpeg-quality value is a 0 to 100 scale in the Camera parameter string
					// format.
					param.set("jpeg-quality", 85);
					camera.setParameters(param);
					camera.setPreviewDisplay(holder);
					isPreview = true;
					camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Stored even when opening the camera failed, so surfaceHolder reflects the
				// surface rather than the camera state.
				surfaceHolder = holder;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Releasing frees the camera for other apps. Setting the field to null lets the
				// next surfaceCreated open a fresh one.
				if (camera != null) {
					if (isPreview) {
						camera.stopPreview();
						isPreview = false;
					}
					camera.release();
					camera = null;
				}
				surfaceHolder = null;
				mediaRecorder = null;
			}

		});

	}



	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
	}






	/**
	 * UI控件是否正在操作中
	 * @param working
	 */
	public void setUIWorking(boolean working) {
		uiWorking = working;
	}

	/**
	 * 获取UI控件是否正在操作中
	 * @return
	 */
	public boolean getUIWorking() {
		return uiWorking;
	}

	public void setShowLocation(boolean show) {
		showLocation = show;
	}

	public boolean IsShowLocation() {
		return showLocation;
	}

	/**
	 * Registers at UI rate. onAttachedToWindow calls this again after init already has, and
	 * onDetachedFromWindow undoes it.
	 */
	private void registerSensor() {
		if (sensorManager != null && sensor != null) {
			sensorManager.registerListener(sensorListener, sensor,SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerSensor();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		sensorManager.unregisterListener(sensorListener);
	}



	/**
	 * Repeated calls are ignored until stopAR or openFollowingMode resets started. Steps: widen
	 * the camera to the screen width, overlay the map, set the map's AR flag, re-apply the current
	 * centre, and refresh.
	 */
	public void beginAR() {
		if (started == true) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		layoutParams.width = window.getDefaultDisplay().getWidth();
		surfaceView.setLayoutParams(layoutParams);

		// 添加图层
		mapView.addOverlayMap(mapControl);

		if(mapControl.getMap().IsArmap() == false){
			mapControl.getMap().setIsArmap(true);}


		// Sets the centre to the map's own current centre, so the position stays the same once AR
		// is turned on.
		setViewPoint(mapControl.getMap().getCenter());


		// 底图渲染
		mapControl.getMap().refresh();
		// Set last, so calulateOrientation and the camera show/hide methods start acting only
		// after the map is fully set up.
		started = true;
	}

	/**
	 * Reverses beginAR: removes the overlay, shrinks the camera back to 1 pixel, clears the AR
	 * flag and flattens the tilt to 0.
	 */
	public void stopAR() {
		if (started == false) {
			return;
		}
		mapView.removeOverlayMap(mapControl);
		mapControl.setMapOverlay(false);
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		layoutParams.width = 1;
		surfaceView.setLayoutParams(layoutParams);

		if(mapControl.getMap().IsArmap() == true){
			mapControl.getMap().setIsArmap(false);}

		mapControl.getMap().SetSlantAngle(0);
		started = false;
	}

	/**
	 * Shows the camera full width behind a transparent map and clears the AR flag. It also sets
	 * started to false, so a following beginAR call runs its full setup again instead of returning
	 * early.
	 */
	public void openFollowingMode() {
		if (started == false) {
			return;
		}
		mapView.removeOverlayMap(mapControl);
		mapControl.setMapOverlay(false);
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		// 获得窗体宽度
		WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		layoutParams.width = window.getDefaultDisplay().getWidth();
		surfaceView.setLayoutParams(layoutParams);

		// 设置透明背景
		mapControl.getMap().setAlphaOverlay(true);

		if(mapControl.getMap().IsArmap() == true){
			mapControl.getMap().setIsArmap(false);}

		// hideCamera and showCamera do nothing after this until beginAR sets started again.
		started = false;
	}

	public boolean closeFollowingMode() {
		return followingModeClosed;
	}

	/**
	 * Shrinks the camera to 1 pixel and turns off the transparent map background. Does nothing
	 * unless AR has been started.
	 */
	public void hideCamera() {
		if (started == false) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		layoutParams.width = 1;
		surfaceView.setLayoutParams(layoutParams);
		mapControl.getMap().setAlphaOverlay(false);
	}

	/**
	 * Widens the camera to the current screen width and makes the map background transparent so
	 * the preview shows through. Does nothing unless started.
	 */
	public void showCamera() {
		if (started == false) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		// 获得窗体宽度
		WindowManager window = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		layoutParams.width = window.getDefaultDisplay().getWidth();
		surfaceView.setLayoutParams(layoutParams);
		// 设置透明背景
		mapControl.getMap().setAlphaOverlay(true);
	}

	/**
	 * Adding is guarded by showMapViewFlag, so calling this with true twice adds the view once.
	 * Removing is not guarded.
	 */
	public void showMapView(boolean show) {
		if (show) {
			if (showMapViewFlag == false) {
				this.addView(mapView);
				mapView.getMapControl().getMap().refresh();
				showMapViewFlag = true;
			}
		} else {
			this.removeView(mapView);
			mapView.getMapControl().getMap().refresh();
			showMapViewFlag = false;
		}
	}

	/**
	 * 设置AR地图模式
	 * @param mode
	 */
	public void setMode(int mode){
		// Stored without checks. drawCircleOnTrackingLayer acts on 1 and on the MODE_ constants,
		// and any other value leaves it doing nothing after the buttons are removed.
		this.mode = mode;
	}


	public int getMode(){
		return mode;
	}


	/**
	 * A null type is ignored and leaves the previous type and mode in place. Each known type
	 * starts AR, picks a mode, and sets which touch gestures and which tilt the map uses.
	 */
	public void setARMapType(ARMapType mapType) {
		if (mapType == null) {
			return;
		}
		arMapType = mapType;
		// Nearing mode uses the literal mode 1, the value the POI methods check for. It hides the
		// map view, so only the camera and the buttons show.
		if (arMapType.equals(ARMapType.AR_NEARING)) {
			beginAR();
			setMode(1);
			showMapView(false);
			mapControl.enableRotateTouch(true);
			mapControl.getMap().SetSlantAngle(30);
		} else if (arMapType.equals(ARMapType.AR_FOLLOWING)) {
			// openFollowingMode runs first so it can reset started. The beginAR right after then
			// re-adds the map overlay instead of returning early.
			openFollowingMode();
			beginAR();
			setMode(MODE_FOLLOWING);
			showMapView(true);
			mapControl.enableRotateTouch(true);
			mapControl.enableSlantTouch(true);
			mapControl.getMap().SetSlantAngle(30);
		} else if (arMapType.equals(ARMapType.AR_NORMAL)) {
			beginAR();
			setMode(MODE_NORMAL);
			showMapView(true);
			mapControl.enableRotateTouch(false);
			mapControl.enableSlantTouch(false);
			mapControl.getMap().SetSlantAngle(0);
			mapControl.getMap().setAngle(0);
		} else if (arMapType.equals(ARMapType.AR_INFINITE)) {
			beginAR();
			setMode(MODE_INFINITE);
			showMapView(true);
			mapControl.enableRotateTouch(true);
			mapControl.enableSlantTouch(true);
			mapControl.getMap().SetSlantAngle(0);
			mapControl.getMap().setAngle(0);
			mapControl.getMap().refresh();
		} else if(arMapType.equals(ARMapType.AR_MATCHING)){
			beginAR();
			setMode(MODE_MATCHING);

		}
	}

	/**
	 * 获取模式
	 * @return
	 */
	public ARMapType getARMapType() {
		return arMapType;
	}




	/**
	 * The view point and the AR scale are the map's own centre and scale, read live on each call.
	 */
	public Point2D getViewPoint() {
		return mapControl.getMap().getCenter();
	}

	public void setViewPoint(Point2D point) {
		mapControl.getMap().setCenter(point);
	}

	public double getArScale() {
		return mapControl.getMap().getScale();
	}

	public void setArScale(double value) {
		mapControl.getMap().setScale(value);
	}

	/**
	 * Gates drawCircleOnTrackingLayer: while false, sensor changes have no effect.
	 */
	boolean arActive=false;
	public void setARState(boolean state) {
		arActive=state;
	}

	public boolean getARState() {
		return arActive;
	}

	String datasetName = null;
	public void setDatasetName(String datasetName)
	{
		this.datasetName = datasetName;
	}

	public String getDatasetName() {
		return datasetName;
	}

	String tileName = null;
	public void setTileName(String tileName) {
		this.tileName = tileName;
	}

	public String getTileName() {
		return tileName;
	}

	public void setRecordset(Recordset recordset) {
		this.recordset = recordset;
	}

	public Recordset getRecordset() {
		return recordset;
	}



	/**
	 * The user location that the sensor listener passes into drawCircleOnTrackingLayer. While it
	 * is null, that method returns at once.
	 */
	Point2D arCenter = null;
	public void setARCenter(Point2D center) {
		arCenter = center;
	}

	public Point2D getARCenter() {
		return arCenter;
	}

	/**
	 * Mode 1, used for the nearing type, has no constant and is written as a literal in every
	 * method that checks it.
	 */
	private final static int MODE_FOLLOWING = 2;
	private final static int MODE_NORMAL = 3;
	private final static int MODE_INFINITE = 4;
	private final static int MODE_MATCHING = 5;


	/**
	 * Latest raw orientation values: azimuth, pitch and roll in degrees.
	 */
	private float sensorX = 0;
	private float sensorY = 0;
	private float sensorZ = 0;
	/**
	 * The last values that triggered a redraw. The two-degree test in the listener compares
	 * against them.
	 */
	float lastX = 0;
	float lastY = 0;
	float lastZ = 0;

	/**
	 * Only nameButtons and distanceButtons are filled. They are always added in pairs, so an index
	 * valid in one is valid in the other.
	 */
	private ArrayList<Button> pendingButtons = new ArrayList<Button>();
	private ArrayList<Button> visibleButtons = new ArrayList<Button>();
	private ArrayList<Float> angles = new ArrayList<Float>();
	private ArrayList<Button>   nameButtons = new ArrayList<Button>();
	private ArrayList<Button>   distanceButtons = new ArrayList<Button>();

	/**
	 * Debounces the orientation sensor: the map is only redrawn when azimuth, pitch or roll has
	 * moved at least two degrees since the last redraw.
	 */
	final SensorEventListener sensorListener = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			if(event.sensor.getType() == Sensor.TYPE_ORIENTATION)
			{
				sensorX = event.values[0];
				sensorY = event.values[1];
				sensorZ = event.values[2];
				boolean updateFlag = false;
				// For example, with the last azimuth at 100, a reading of 101.5 is ignored and a
				// reading of 102 triggers an update. The else-if chain stops at the first axis
				// that moved enough.
				if (Math.abs(sensorY - lastY) >= 2) {
					updateFlag = true;
				} else if (Math.abs(sensorX - lastX) >= 2) {
					updateFlag = true;
				} else if (Math.abs(sensorZ - lastZ) >= 2) {
					updateFlag = true;
				}else {
					updateFlag = false;
				}

				if (updateFlag) {
					lastX = sensorX;
					lastY = sensorY;
					lastZ = sensorZ;
					// Runs on the sensor delivery thread, which for registerListener without a
					// handler is the main thread, so the view changes made inside are on the UI
					// thread.
					drawCircleOnTrackingLayer(arCenter, sensorX, sensorY, sensorZ);
				}else {
					return;
				}
			}
		}
	};
	/**
	 * Fetched lazily from the map in showLocation and cleared before each redraw.
	 */
	TrackingLayer trackingLayer = null;
	int pointId = -1;
	int textId = -1;
	/**
	 * Copied from each location given to showLocation, together with the azimuth, so the last
	 * drawn position is kept apart from the caller's object.
	 */
	Point2D lastLocation = new Point2D();
	float lastLocationAngle = 0;
	GeoLine arLine = null;




	/**
	 * center_angle, pitch and height are the sensor's azimuth, pitch and roll. Old POI buttons are
	 * always removed first, so a mode other than 1 leaves no stale labels on screen.
	 */
	public void drawCircleOnTrackingLayer(Point2D location, float center_angle, float pitch, float height){

		if(arActive==false)
			return;
		if(location == null)
			return;

			for (int i = 0; i < nameButtons.size(); i++) {

				removeView(nameButtons.get(i));
				removeView(distanceButtons.get(i));

			}

		lastX = center_angle;
		lastY = pitch;
		lastZ = height;

		// Taken from the map bounds before any rotation in this call. The following mode
		// re-applies it after setAngle so turning the map does not move its centre.
		Point2D center = mapControl.getMap().getBounds().getCenter();
		if (getMode() == 1) {
			showNearResult_POI(location, center_angle, pitch, height);
			// In landscape the azimuth gets 90 added and the roll stands in for pitch, because the
			// device axes are turned a quarter turn. For example, an azimuth of 30 gives a map
			// angle of 120.
			int orientation = this.getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				double angle = center_angle + 90;
				calulateOrientation(angle);
				mapControl.getMap().setAngle(angle);
				pitch = height;
			}else if(orientation==Configuration.ORIENTATION_PORTRAIT) {
				calulateOrientation(center_angle);
				mapControl.getMap().setAngle(center_angle);
			}else {
				pitch = 0;
			}
			// The tilt is the pitch minus 20, clamped to 10..70. For example, a pitch of 50 gives
			// 30, a pitch of 15 gives 10, and an unknown orientation (pitch 0) gives 10.
			pitch -=20;
			if(pitch<10){
				pitch=10;
			}
			if(pitch>70){
				pitch=70;
			}
			mapControl.getMap().SetSlantAngle(pitch);
			// The car image on the overlay is turned 90 degrees past the azimuth.
			this.setCarAngle(90+center_angle);
			showLocation(location, center_angle);
		} else if (getMode() == MODE_FOLLOWING){

			// Same rotation and tilt as mode 1, but without the POI buttons, and with the centre
			// put back afterwards.
			int orientation = this.getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE){
				double angle = center_angle + 90;
				calulateOrientation(angle);
				mapControl.getMap().setAngle(angle);
				pitch = height;
			}else if(orientation==Configuration.ORIENTATION_PORTRAIT) {
				calulateOrientation(center_angle);
				mapControl.getMap().setAngle(center_angle);
			}else {
				pitch = 0;
			}
			pitch -=20;
			if(pitch<10){
				pitch=10;
			}
			if(pitch>70){
				pitch=70;
			}
			mapControl.getMap().SetSlantAngle(pitch);
			this.setCarAngle(90+center_angle);
			mapControl.getMap().setCenter(center);
			showLocation(location, center_angle);
		} else if (getMode() == MODE_NORMAL){
		} else if (getMode() == MODE_INFINITE) {

			double mapWidth = mapControl.getMap().getBounds().getWidth();
			double mapHeight = mapControl.getMap().getBounds().getHeight();

			// The angle from the map centre to the origin fields, measured counterclockwise from
			// the +x axis in radians. It is turned into degrees and subtracted from 360 to offset
			// the azimuth.
			double dTwoPntAngle =calculateAngle(center.getX(), center.getY(), originX, originY);
			float rotation = (float) (center_angle - (360 - dTwoPntAngle * degreesPerRadian));

			float heightValue = height;

			double dScale = mapControl.getContext().getResources()
					.getDisplayMetrics().density;
			// The first usable reading becomes the base, and later readings pan by their
			// difference from it. If either base truncates to 0, the next call captures a new
			// base.
			if (baseX == 0 || baseY == 0) {
				baseX = (int) (rotation * dScale);
				baseY = (int) (heightValue * dScale);
			}

			Point point = mapControl.getMap().mapToPixel(center);

			// The cast binds to rotation only, so the offset is ((int)rotation*density -
			// baseX)*(int)density. For example, at density 2 with baseX 200, a rotation of 110
			// moves the centre (220-200)*2 = 40 pixels right. A larger roll moves it up.
			point.setX((int) (point.getX() + ((int) rotation * dScale - baseX) * (int) dScale));
			point.setY((int) (point.getY() - ((int) heightValue * dScale - baseY) * (int) dScale));


			// The shifted pixel is turned back into map coordinates and becomes the new centre, so
			// the pan is done in screen space whatever the map scale.
			Point ptCenter = new Point(point.getX(), point.getY());
			Point2D curCenter = mapControl.getMap().pixelToMap(ptCenter);
			mapControl.getMap().setCenter(new Point2D(curCenter));

			showLocation(location, center_angle);
		} else if (getMode() == MODE_MATCHING) {
		}

	}

	Point2D centerPoint = null;
	/**
	 * Returns the direction from A to B as an atan2 angle in [0, 2π). For example, B straight
	 * below A gives atan2(-1, 0) = -π/2, which becomes 3π/2.
	 */
	double calculateAngle(double pointA_X,double pointA_Y,double pointB_X,double pointB_Y){
	 double dyRect = pointB_Y - pointA_Y;
	 double dxRect = pointB_X - pointA_X;
	 double dr = Math.atan2(dyRect, dxRect);//已PointA为原点
	 if(dr < 0d){
	  dr = dr + 2 * Math.PI;
	 }
	 return dr;
	}

	/**
	 * 180 divided by π, used to turn calculateAngle's radians into degrees.
	 */
	double degreesPerRadian = 57.2957795130823208D;


	private String placeholderName="nnn";
	private String placeholderDistance ="<10m";

	private Double originX =0.0;
	private Double originY =0.0;


	/**
	 * Screen-space base for the infinite-mode pan. Zero means not yet captured.
	 */
	private int baseX = 0;
	private int baseY = 0;

	private int offsetX = -1;
	private int offsetY = -1;
	private Double pointX=0.0;
	private Double pointY=0.0;
	private float arAzimuth = 0;
	private float arPitch = 0;
	private float arHeight = 0;
	/**
	 * Rebuilds the on-screen POI labels. It reads every labelled record from the held recordset,
	 * keeps those within 70 degrees of the azimuth, places each by its bearing and distance,
	 * pushes overlapping labels upward, and adds a name and distance button pair for each.
	 */
	public void showNearResult_POI(Point2D location, float center_angle, float pitch, float height) {

		// Display density. It is truncated to int in every use below, so a density of 2.75 is used
		// as 2.
		double dScale = getContext().getResources().getDisplayMetrics().density;

		pointX = location.getX();
		pointY = location.getY();
		float azimuth = center_angle;
		this.arAzimuth = azimuth;
		this.arPitch = pitch;
		this.arHeight = height;

		calculate_AR_End_Test(true,offsetX-(int)(azimuth-110)*(int)dScale,offsetY-180+(int)height*(int)dScale,pointX, pointY, originX, originY, arAzimuth,arPitch,placeholderName,placeholderDistance);
		// Clears the overlay's draw parameters so no previous destination markers stay drawn with
		// the new buttons.
		this.clearMapDrawParams();

		{
			/// 以下是进行所有POI点的遍历自动计算

			ArrayList<String> names = new ArrayList<String>();
			ArrayList<Double> recordX = new ArrayList<Double>();
			ArrayList<Double> recordY = new ArrayList<Double>();
			// tileName is passed as the label field name. If it is null, the lists stay empty and
			// no buttons are made.
			queryARRecordsetData(tileName, names, recordX, recordY);

			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			// The labels start from the horizontal screen centre and a quarter of the screen
			// height, both in pixels.
			int btnWidth =wm.getDefaultDisplay().getWidth();
			int btnHeight = wm.getDefaultDisplay().getHeight()/4;
			int currentX = btnWidth / 2;



			List<double[]> dRs = new ArrayList<double[]>();
			List<Integer> distances = new ArrayList<Integer>();
			List<Boolean> belowLeftXs = new ArrayList<Boolean>();
			List<Double> xVector = new ArrayList<Double>();
			List<Double> yVector = new ArrayList<Double>();
			List<Integer> xList  = new ArrayList<Integer>();
			List<Integer> yList  = new ArrayList<Integer>();
			List<String> nameList = new ArrayList<String>();


			for (int i = 0; i < names.size(); i++) {
				double xx = recordX.get(i);
				double yy = recordY.get(i);
				String name = names.get(i);

					// The angle is taken from the user location to the record.
					double dTwoPntAngleNorth = calculateAngle(location.getX(), location.getY(), xx, yy);
					double dTwoPntAngleNorth0 = dTwoPntAngleNorth * degreesPerRadian;
					System.out.println("Name: "+name+"dTwoPntAngle2: "+dTwoPntAngleNorth0);
					// Turns the counterclockwise angle into a clockwise value in (0, 360]. For
					// example, a record due north (90) gives 270, and one due east (0) gives 360.
					dTwoPntAngleNorth = 360 - dTwoPntAngleNorth0;

					System.out.println("Name: "+name+"AngleTwoPnt222222: "+dTwoPntAngleNorth+"Angle222222: "+center_angle+", Pitch222222_2: "+pitch+", cos(azimuth): "+ Math.cos(center_angle)+", cos(dTowPntAngleNorth2): "+Math.cos(dTwoPntAngleNorth));

					// Half-width of the visible field: records more than 70 degrees from the
					// azimuth, after wrapping, get no button.
					double dangle = 70;
					boolean lchanged = false;
					boolean rchanged = false;
					// The other tests add or take 360 to handle the wrap. For example, with bearing
					// 10 and azimuth 350, the first test gives 340 but the second gives 20, so the
					// POI is visible; bearing 350 and azimuth 10 give 20 in the third.
					lchanged |= Math.abs(dTwoPntAngleNorth - center_angle) < dangle;
					rchanged |= Math.abs(dTwoPntAngleNorth+360 - center_angle) < dangle;
					rchanged |= Math.abs(dTwoPntAngleNorth-360 - center_angle) < dangle;

					boolean visibility = lchanged | rchanged;

					// Planar distance in map units, divided by a fixed factor and then truncated
					// to a whole number.
					double distance = getDistance(location.getX(),location.getY(), xx, yy) / (0.029943843314770943 * Math.pow(10, -4));
					distance = (int)(distance);
					double sinDistance  = 0;
					double cosDistance  = 0;


					// The vertical screen offset grows with distance: 2.5 times the distance,
					// scaled by the absolute cosine of the bearing.
					cosDistance = 2.5 * distance * Math.abs(Math.cos(Math.toRadians(dTwoPntAngleNorth)));

					// Together the two negative branches apply whenever the bearing is below
					// azimuth+270, except when it equals azimuth-90 exactly. For azimuth 0, every
					// bearing below 270 shifts the label left by 8 times distance times the
					// absolute sine.
					boolean minus = (center_angle-90) - dTwoPntAngleNorth > 0;
					boolean minus2 = (center_angle-90) + 360 - dTwoPntAngleNorth > 0;
					if(minus){
						sinDistance = -8 * distance * Math.abs(Math.sin(Math.toRadians(dTwoPntAngleNorth)));
					}
					else if(minus2&&((center_angle-90) - dTwoPntAngleNorth<0)){
						sinDistance = -8 * distance * Math.abs(Math.sin(Math.toRadians(dTwoPntAngleNorth)));
					}
					else{
						sinDistance = 8 * distance * Math.abs(Math.sin(Math.toRadians(dTwoPntAngleNorth)));
					}

					System.out.println("Name: "+name+"SinDistance222222: "+sinDistance+", CosDistance222222: "+cosDistance);

					// The angle difference is cast to int before doubling. For example, screen
					// width 1080, azimuth 100, bearing 90, density 3 and sinDistance -50 give 540
					// - 20*3 - 50*3 = 330.
					float left = currentX+((int)-(float)(center_angle - dTwoPntAngleNorth) * 2) * (int)dScale + (int)sinDistance*(int)dScale;
					// A larger roll moves labels down, and farther records move up by their
					// cosDistance.
					float top = btnHeight+2 * (int)height*(int)dScale - (int)cosDistance*(int)dScale;
					if (visibility) {
						// Stored positions are divided by the int density (at least 1).
						// show_AR_Btn multiplies by it again, so these lists hold
						// density-independent units.
						xList.add((int)left/Math.max(1, (int)dScale));
						yList.add((int)top/Math.max(1, (int)dScale));
						xVector.add(xx);
						yVector.add(yy);
						nameList.add(name);
						int dis = (int)left - btnWidth/2;
						if(dis<0){
							dis=-dis;
						}
						distances.add(dis);
						belowLeftXs.add(true);
					}
			}

			// 重叠标签计算算法
			ArrayList<Rect> rcsList = new ArrayList<Rect>();
			for(int i=0;i<xList.size();++i){
				int rcx = xList.get(i);
				int rcy = yList.get(i);

				Rect rcc = new Rect();
				// The stored boxes are 120 by 80, while getRect makes 120 by 100 test boxes. A
				// label therefore collides with an earlier one up to 100 units below it.
				rcc.set(rcx, rcy, rcx + 120, rcy + 80);
				rcsList.add(rcc);
			}
			// Replaces the shared rects list with this one. setRect and isRectContain below work
			// on it by index, so rects[i] stays aligned with label i.
			setRects(rcsList);


			List<Integer> Xs= new ArrayList<Integer>();
			List<Integer> Ys = new ArrayList<Integer>();

			// Labels are handled in order, and each is only tested against the labels before it,
			// so the first label never moves.
			for(int i=0;i<xList.size();++i){
				int xx = xList.get(i);
				int yy = yList.get(i);


				Rect rect = getRect(xx, yy);

				int j = 0;

				// 与前面的标签重叠时向上移动
				while(isRectContain(rect, 0, i)){


					// Label i can move up at most i times. For example, two labels at the same x
					// with y 200 and 250: the second moves once to 170, still overlaps, and stops
					// there because j has reached 1.
					if(j >= i)
						break;
					yy -= 80;
					rect = getRect(xx, yy);
					// Writing the moved box back means later labels are tested against the new
					// position, now with the 100-high box.
					setRect(i, rect);
					j++;
				}

				Xs.add(xx);
				Ys.add(yy);
			}

			// Only the y values change, because the overlap pass never moves a label sideways.
			for (int i = 0; i < Ys.size(); i++) {
				yList.set(i, Ys.get(i));
			}



			// Buttons from the previous call are removed before the lists are cleared. Otherwise
			// they would stay in the layout with no reference left to remove them.
			for (int i = 0; i < nameButtons.size(); i++) {

				removeView(nameButtons.get(i));
				removeView(distanceButtons.get(i));

			}

			nameButtons.clear();
			distanceButtons.clear();

			int count = xList.size();
			for (int i = 0; i < count; i++) {

				int x = xList.get(i);
				int y = yList.get(i);

				String name = nameList.get(i);

				Button buttonName = new Button(getContext());
				Button buttonDistance = new Button(getContext());

				nameButtons.add(buttonName);
				distanceButtons.add(buttonDistance);

				// nextInt(100) > 50 is true for 49 of the 100 values and gives "126m". Otherwise
				// the text is "127m", because the int cast truncates 127.25.
				double chance = new Random().nextInt(100);
				double distance = 0;
				if (chance > 50) {
					distance = 127 - 0.35;
				} else {
					distance = 127 + 0.25;
				}
				String distanceText = String.valueOf((int)distance) + "m";



				// The tag carries the record's map x and y as a two-item list, so a click handler
				// can find which record the button stands for.
				ArrayList<Double> recordXY = new ArrayList<Double>();
				recordXY.add(xVector.get(i));
				recordXY.add(yVector.get(i));
				buttonName.setTag(recordXY);



				// The order of the lists matches the label loop, so x, y, name and tag all refer
				// to the same record.
				show_AR_Btn(x, y, (float)dScale,name, distanceText, buttonName,
						buttonDistance);
			}
		}//遍历结束
	}


	/**
	 * Returns at once unless the mode is 1, the nearing value.
	 */
	public void calculate_AR_End(int offset_x2, int offset_y2, double mapX,double mapY, double centerX, double centerY, float azimuth, float pitch, String name,String placeholderDistance) {
		if(this.getMode()!=1)
			return;

		double dScale = getContext().getResources().getDisplayMetrics().density;

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int btnWidth =wm.getDefaultDisplay().getWidth();
		int btnHeight = wm.getDefaultDisplay().getHeight()/2;
		int currentX = btnWidth / 2;

		double dTwoPntAngleNorth = calculateAngle(mapX, mapY, centerX,centerY) * degreesPerRadian;
		double dTwoPntAngleNorth0 = 360-(dTwoPntAngleNorth-90);
		double dA = dTwoPntAngleNorth0-azimuth;
		int function = 1;
		if (Math.abs(dA) < 90) {
			function = -1;
		} else if (Math.abs(dA) == 90) {
			function = 0;
		}

		double distanceTap_center = Math.abs(calculateAngle(pointX, pointY, originX, originY) * degreesPerRadian - 90);

		double distance = getDistance(mapX, mapY, centerX, centerY);
		double distanceWorld = Math.pow(10, -4);

		double cosDistance =0;
		if(dTwoPntAngleNorth>=180){
			cosDistance = Math.cos(dTwoPntAngleNorth0);
		}else{
			cosDistance = Math.cos(dTwoPntAngleNorth0);
		}
		cosDistance = Math.abs(Math.cos(dTwoPntAngleNorth0));
		double sinDistance =0;
		if(dA >= 0){
			sinDistance = Math.abs(Math.sin(dTwoPntAngleNorth0));
		}else{
			sinDistance = Math.abs(Math.sin(dTwoPntAngleNorth0));
		}

		int scale = (int)dScale;
		if(offset_x2!=-1&&offset_y2!=-1){
			int button_ToScreen_begain_x = offset_x2/scale;
			int button_ToScreen_begain_y = offset_y2/scale;
		}

	}



	/**
	 * Returns at once unless the mode is 1. When both offsets are not -1, it divides them by the
	 * int density.
	 */
	public void calculate_AR_End_Test(boolean canView,int offset_x2, int offset_y2, double tape1X,double tape1Y, double mapX, double mapY, float azimuth, float tape1Height, String name,String placeholderDistance) {
		if(this.getMode()!=1)
			return;

		double dScale = getContext().getResources().getDisplayMetrics().density;

		if(offset_x2!=-1&&offset_y2!=-1){
			int scale = (int)dScale;
			int RectLeft = offset_x2/scale;
			int RectTop = offset_y2/scale;
		}

	}

	/**
	 * Places a name button and, 40 units below it, a distance button, both 120 by 40 units with
	 * the units multiplied by the int density. Outside mode 1 both are hidden and nothing is
	 * added.
	 */
	public void show_AR_Btn(int x, int y, float density,String name,String placeholderDistance, Button view,final Button btnDistance){
		if(view == null)
			return;
		if(btnDistance==null)
			return;

		if(getMode()!=1){
			view.setVisibility(View.GONE);
			btnDistance.setVisibility(View.GONE);
			return;
		}

		// With a density of 0.75 the int cast gives 0, so widths and margins become 0 on such
		// screens.
		int iBtnWidth = 120 * (int)density;
		int iBtnHeight = 40* (int)density;


		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				iBtnWidth, iBtnHeight);
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
				rlp);
		// x and y arrive in density-independent units from showNearResult_POI and are turned back
		// into pixels here.
		margin.leftMargin = x * (int)density;
		margin.topMargin = y * (int)density;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				margin);
		layoutParams.width = iBtnWidth;
		layoutParams.height = iBtnHeight;
		view.setLayoutParams(layoutParams);
		// button名称 名字

		view.setBackgroundColor(Color.parseColor("#d1fdfdfd"));
		view.setTextColor(Color.parseColor("#2ea5e1"));
		view.setTextSize(5 * density);
		view.setText(name);

		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(iBtnWidth, iBtnHeight);

		ViewGroup.MarginLayoutParams margin2 = new ViewGroup.MarginLayoutParams(rlp2);

		margin2.leftMargin = x * (int)density;
		// The distance button sits directly under the name button, because 40 is also the button
		// height.
		margin2.topMargin = (y + 40) * (int)density;
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(margin2);
		layoutParams2.width = iBtnWidth;
		layoutParams2.height = iBtnHeight;
		btnDistance.setLayoutParams(layoutParams2);
		btnDistance.setBackgroundColor(Color.parseColor("#4F2ea5e1"));
		btnDistance.setTextColor(Color.parseColor("#ffffff"));
		btnDistance.setTextSize(6 * density);
		btnDistance.setText(placeholderDistance);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show_AR_Navi();
			}
		});

		// Both buttons become direct children of this layout, on top of earlier children.
		// showNearResult_POI removes them on its next run.
		addView(view, layoutParams);
		addView(btnDistance, layoutParams2);
	}

	/**
	 * Positions an end-of-route panel of 200 by 140 units with its top 40 units above y. The panel
	 * is hidden outside mode 1 or when canView is false.
	 */
	public void show_AR_End_Layout(boolean canView, int x, int y, float density,String name,String placeholderDistance, final RelativeLayout layout_arEnd){
		if(layout_arEnd == null)
			return;

		if(getMode()!=1){
			layout_arEnd.setVisibility(View.GONE);
			layout_arEnd.invalidate();
			return;
		}

		if(canView==false){
			layout_arEnd.setVisibility(View.GONE);
			return;
		}
		layout_arEnd.setVisibility(View.VISIBLE);
		int iBtnWidth = 200 * (int)density;
		int iBtnHeight = 140* (int)density;


		// The right and bottom values are the panel's right and bottom edges, passed to setMargins
		// as the right and bottom margins.
		int leftMargin = x * (int)density;
		int topMargin = (y-40) * (int)density;
		int rightMargin = iBtnWidth+leftMargin;
		int bottomMargin = iBtnHeight+ topMargin;

		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(layout_arEnd.getLayoutParams());
		margin.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				margin);
		layout_arEnd.setLayoutParams(layoutParams);
	}

	/**
	 * Looks up one record by SmID in the named dataset and returns its label field as a String.
	 * Returns null for an id of -1, a null field, no datasource, or no match.
	 */
	public String queryARName(String tileName,int sm_id,String labelField)
	{

		if(sm_id==-1)
			return null;
		if(labelField==null)
			return null;
		if(dataSource==null) return null;

		DatasetVector datasetVector = null;
		Recordset recordset = null;

		if(dataSource!=null)
		{

			datasetVector = (DatasetVector) dataSource.getDatasets().get(tileName);
			// The id is compared as a quoted string in the attribute filter, for example
			// SmID='12'.
			String attfilter = "SmID='"+sm_id+"'";
			recordset = datasetVector.query(attfilter, CursorType.STATIC);

			if (recordset != null && recordset.getRecordCount()>0)
			{
				// The first matching record is read, and the cast fails with ClassCastException if
				// the field value is not a String. The recordset is disposed on both the match and
				// no-match paths.
				String tf = (String) recordset.getFieldValue(labelField);
				recordset.dispose();
				return tf;
			}
			if (recordset != null) {
				recordset.dispose();
			}
		}

		return null;
	}

	/**
	 * Fills three parallel lists with each record's label and the centre of its bounds, taken from
	 * the recordset given to setRecordset. Any null list or label field leaves all three
	 * unchanged.
	 */
	public void queryARRecordsetData(
			String labelField,
			ArrayList<String> allname,
			ArrayList<Double> alltileX,
			ArrayList<Double> alltileY
			)
	{
		if (labelField == null)
			return;
		if (allname == null) {
			return;
		}
		if (alltileX == null) {
			return;
		}
		if (alltileY == null) {
			return;
		}

		// 查询recordset
		if (recordset != null && recordset.getRecordCount() > 0) {
			// Moves to the first record so a walk left at the end by an earlier call starts over.
			recordset.moveFirst();
			for (int i = 0; i < recordset.getRecordCount(); i++) {
				// The bounds centre stands in for the position, so lines and regions are placed at
				// the middle of their extent.
				Geometry geo = recordset.getGeometry();
				Point2D pt = geo.getBounds().getCenter();

				Object labelObject = recordset.getFieldValue(labelField);

				// Records with a null label are skipped in all three lists together, so the lists
				// stay the same length.
				if (labelObject != null) {
					String labelStr = labelObject.toString();
					allname.add(labelStr);
					alltileX.add(pt.getX());
					alltileY.add(pt.getY());
				}
				// Moves forward on every record, labelled or not, so the loop count matches
				// getRecordCount.
				recordset.moveNext();
			}
		}
	}

	/**
	 * Returns the boundary of the region with the given SmID as a line. Any other geometry type, a
	 * missing record or no datasource gives null.
	 */
	public GeoLine queryARGeoLine(String tileName, int sm_id) {
		GeoLine line = null;

		if (dataSource == null)
			return null;

		mapControl.getMap().getLayers();


		DatasetVector datasetVector = null;
		Recordset recordset = null;
		if (dataSource != null) {

			datasetVector = (DatasetVector) dataSource.getDatasets().get(
					tileName);
			String attfilter = "SmID='" + sm_id + "'";
			recordset = datasetVector.query(attfilter, CursorType.STATIC);

			if (recordset != null && recordset.getRecordCount() > 0) {
				Geometry geo = recordset.getGeometry();
				GeometryType type = geo.getType();
				if (type == GeometryType.GEOREGION) {
					GeoRegion geoRegion = (GeoRegion) geo;
					line = geoRegion.convertToLine();
				}
			}
			// Disposed on every path once the dataset has been queried. The returned line comes
			// from convertToLine, not from the recordset.
			if (recordset != null) {
				recordset.dispose();
			}
		}
		return line;
	}

	/**
	 * x and y are the top-left corner. The box is a fixed 120 by 100 in the same units as the
	 * stored label positions.
	 */
	public Rect getRect(int x, int y) {
		Rect rect = new Rect();
		// 矩形点组成
		int iBtnWidth = 120;
		int iBtnHeight = 100;
		rect.set(x, y, x + iBtnWidth , y+ iBtnHeight);
		return rect;
	}

	/**
	 * An index beyond the list or a null rect is ignored.
	 */
	public void setRect(int index,Rect rect) {
		if(rect==null)
			return;
		if(index>=rects.size())
			return;
		rects.set(index, rect);
	}

	/**
	 * Replaces the first stored rect whose four edges equal rect1 with rect2. If there is no
	 * match, the list is unchanged.
	 */
	public void setRect(Rect rect1,Rect rect2) {
		Rect srcRect = rect1;
		int sleft = srcRect.left;
		int stop = srcRect.top;
		int sright = srcRect.right;
		int sbottom = srcRect.bottom;

		for (int i = 0; i < rects.size(); i++) {
			Rect curRect = rects.get(i);
			int left = curRect.left;
			int top = curRect.top;
			int right = curRect.right;
			int bottom = curRect.bottom;
			if (sleft == left && stop == top && sright == right
					&& sbottom == bottom) {
				rects.set(i, rect2);
				break;
			}
		}
	}

	/**
	 * Shared label boxes, indexed like the label lists in showNearResult_POI.
	 */
	ArrayList<Rect> rects = new ArrayList<Rect>();
	public ArrayList<Rect> getRects() {
		return rects;
	}

	/**
	 * A null list is ignored. Otherwise the old list is emptied and the given list is kept by
	 * reference, so later changes through setRect show in the caller's list.
	 */
	public void setRects(ArrayList<Rect> rects) {
		if(rects==null)
			return;
		this.rects.clear();
		this.rects = rects;
	}

	/**
	 * Reports whether _rc overlaps any stored rect with index from start up to but not including
	 * end. A stored rect with exactly the same edges is not counted, so a box never collides with
	 * itself.
	 */
	public boolean isRectContain(Rect _rc, int start, int end) {
		int rcsize = rects.size();
		// An out-of-range start or end returns false instead of throwing.
		if (start > rcsize || end > rects.size())
			return false;
		boolean ret = false;
		int left = _rc.left;
		int top = _rc.top;
		int right = _rc.right;
		int bottom = _rc.bottom;

		for (int i = start; i < end; i++) {
			Rect rect = rects.get(i);
			int left1 = rect.left;
			int top1 = rect.top;
			int right1 = rect.right;
			int bottom1 = rect.bottom;
			// Edges are inclusive, so boxes that only touch count as overlapping.
			boolean flag = isIntersect(rect, _rc);
			if (left == left1 && top == top1 && right == right1
					&& bottom == bottom1)
				ret |= false;

			else
				ret |= flag;

			if (ret) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Same test as the ranged form, but over the whole list.
	 */
	public boolean isRectContain(Rect _rc) {
		boolean ret = false;
		int left = _rc.left;
		int top = _rc.top;
		int right = _rc.right;
		int bottom = _rc.bottom;
		for (int i = 0; i < rects.size(); i++) {
			Rect rect = rects.get(i);
			int left1 = rect.left;
			int top1 = rect.top;
			int right1 = rect.right;
			int bottom1 = rect.bottom;
			boolean flag = isIntersect(rect, _rc);
			if (left == left1 && top == top1 && right == right1
					&& bottom == bottom1)
				ret |= false;

			else
				ret |= flag;

			if (ret) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Straight-line distance in whatever units the coordinates use, with no Earth curvature.
	 */
	public double getDistance(double x1, double y1, double x2, double y2) {
		double dx = Math.abs(x1 - x2);
		double dy =  Math.abs(y1 - y2);
		return Math.sqrt(dx * dx + dy * dy);
	}

	public boolean isIntersect(Rect curRect, Rect rect) {
		// Inclusive on all four sides: for example, a box ending at x 120 and one starting at x
		// 120 intersect.
		if ((curRect.right >= rect.left && curRect.left <= rect.right)
				&& (curRect.bottom >= rect.top && curRect.top <= rect.bottom)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Redraws the user marker on the tracking layer as a text label, a ring and a point. When
	 * showLocation is off, it only clears the layer.
	 */
	public void showLocation(Point2D location, float center_angle) {
		if (!showLocation) {
			trackingLayer = mapControl.getMap().getTrackingLayer();
			trackingLayer.clear();
			return;
		}
		if (location == null)
			return;

		// The values are copied rather than the reference kept, so later changes to the caller's
		// point do not move lastLocation.
		lastLocation.setX(location.getX());
		lastLocation.setY(location.getY());
		lastLocationAngle = center_angle;
		// Cleared on every call, so only the latest marker set is shown.
		if (trackingLayer == null)
			trackingLayer = mapControl.getMap().getTrackingLayer();
		trackingLayer.clear();

		GeoText geoText = new GeoText();

		/*********************** 设置原点的标签 **********************/

		Point2D ptText = new Point2D(location.getX(), location.getY());

		TextPart textPart = new TextPart();
		textPart.setText("Location");
		textPart.setAnchorPoint(ptText);

		TextStyle textStyle = new TextStyle();
		textStyle.setBackColor(new com.torrerio.data.Color(255, 0, 0));
		textStyle.setForeColor(new com.torrerio.data.Color(255, 255, 0));
		textStyle.setFontHeight(6);
		// Turned by the negative map angle so the label stays upright as the map rotates with the
		// azimuth.
		textPart.setRotation(-mapControl.getMap().getAngle());

		geoText.addPart(textPart);
		geoText.setTextStyle(textStyle);
		trackingLayer.add(geoText, "addGeoTestTest");
		/*********************** 圈圈 **********************/
		GeoCircle geoCircle = new GeoCircle();
		geoCircle.setCenter(location);
		// The ring radius is in map units, so its size on screen changes with the map scale.
		double r = 0.16843411864558655 * Math.pow(10, -4);

		geoCircle.setRadius(r);

		GeoStyle geoStyle = new GeoStyle();
		geoStyle.setLineColor(new com.torrerio.data.Color(87,159,255));
		geoStyle.setLineWidth(0.7f);

		geoStyle.setFillBackColor(new com.torrerio.data.Color(0,0, 255));
		geoStyle.setFillForeColor(new com.torrerio.data.Color(0,0, 255));

		geoStyle.setFillOpaqueRate(0);

		geoCircle.setStyle(geoStyle);
		trackingLayer.add(geoCircle,"addGeoCircle");

		/*********************** 小点 **********************/

		GeoPoint geoPoint = new GeoPoint(location.getX(), location.getY());
		GeoStyle geoStyle2 = new GeoStyle();

		// 设置点的颜色值
		com.torrerio.data.Color clr = new com.torrerio.data.Color(253,230,250);
		geoStyle2.setMarkerSize(new Size2D(15, 15));
		geoStyle2.setPointColor(clr);
		geoStyle2.setMarkerAngle((-90 - center_angle * 1.5));
		// This overrides the angle set just above, so the marker follows the negative map angle.
		geoStyle2.setMarkerAngle(-mapControl.getMap().getAngle());
		geoStyle2.setMarkerSymbolID(1);

		geoPoint.setStyle(geoStyle2);
		// pointId takes the value the tracking layer returns for the added point.
		pointId = trackingLayer.add(geoPoint, "addPoint");

		// One refresh after all three items are added, so the marker appears in a single redraw.
		mapControl.getMap().refresh();
		return;
	}

	/**
	 * Sets the map angle to angleValue and refreshes. Does nothing until beginAR has set started.
	 */
	public void calulateOrientation(double angleValue) {
		if (!started) {
			return;
		}
		float[] values = new float[3];
		float[] R = new float[9];

		// Builds a rotation matrix from the gravity and geomagnetic arrays. Its azimuth, in
		// degrees, is used only for the RotateAnimation and the log line.
		SensorManager.getRotationMatrix(R, null, gravity, geomagnetic);
		SensorManager.getOrientation(R, values);

		values[0] = (float) Math.toDegrees(values[0]);

		RotateAnimation ra = new RotateAnimation(
				this.lastAzimuth,
				values[0],
				Animation.RELATIVE_TO_SELF,
				0.5f,
				Animation.RELATIVE_TO_SELF,
				0.5f);

		ra.setDuration(100);

		System.out.println("**************value[0] degree"+values[0]+"****************");
		System.out.println("**************azimuth degree222222"+angleValue+"****************");
		// The map angle comes from the argument alone, for example azimuth+90 in landscape as
		// computed by the caller.
		this.mapControl.getMap().setAngle(angleValue);
		mapControl.getMap().refresh();
	}


	/**
	 * The bitmap and car methods forward to arDrawView, which init creates, so they work as soon
	 * as the control is built.
	 */
	public void setARBitmap(Bitmap bitmap) {
		this.arDrawView.setARBitmap(bitmap);
	}

	public void setARBitmap_Car(Bitmap bitmap) {
		this.arDrawView.setARBitmap_Car(bitmap);
	}


	public Bitmap getARBitmap_Car() {
		return this.arDrawView.getARBitmap_Car();
	}

	public void setCarAngle(float azimuth) {
		this.arDrawView.setCarAngle(azimuth);
	}


	public float getCarAngle() {
		return this.arDrawView.getCarAngle();
	}

	/**
	 * Sets one destination marker on the overlay: whether it shows, its angle and pitch, and its
	 * name and distance text.
	 */
	public void setMapDrawParams(boolean showTap,float angle,float pitch,String txtName,String txtDis) {
		this.arDrawView.setShowARDest(showTap);
		this.arDrawView.setDeltaAngle(angle);
		this.arDrawView.setPitch(pitch);
		this.arDrawView.setShowText(txtName);
		this.arDrawView.setShowDistance(txtDis);
	}

	/**
	 * Adds a marker with a screen offset to the overlay's list. clearMapDrawParams empties that
	 * list.
	 */
	public void addMapDrawParams(boolean showTap,float angle,float pitch,String txtName,String txtDis,float offsetX,float offsetY) {
		this.arDrawView.addMapDrawParams(showTap, angle, pitch, txtName, txtDis,offsetX,offsetY);
	}

	/**
	 * showNearResult_POI calls this on each run before it builds new buttons.
	 */
	public void clearMapDrawParams(){
		this.arDrawView.clearMapDrawParams();
	}

	/**
	 * These numbered setters each pass one visibility flag to the overlay method with the same
	 * name.
	 */
	public void setMapDrawParams2(boolean showTap) {
		this.arDrawView.setMapDrawParams2(showTap);
	}
	public void setMapDrawParams3(boolean showTap) {
		this.arDrawView.setMapDrawParams3(showTap);
	}
	public void setMapDrawParams4(boolean showTap) {
		this.arDrawView.setMapDrawParams4(showTap);
	}
	public void setMapDrawParams5(boolean showTap) {
		this.arDrawView.setMapDrawParams5(showTap);
	}
	public void setMapDrawParams6(boolean showTap) {
		this.arDrawView.setMapDrawParams6(showTap);
	}
	public void setMapDrawParams7(boolean showTap) {
		this.arDrawView.setMapDrawParams7(showTap);
	}
	public void setMapDrawParams8(boolean showTap) {
		this.arDrawView.setMapDrawParams8(showTap);
	}

	public void show_AR_Navi() {
	}

}
