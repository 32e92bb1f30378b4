/*
 * Robolectric tests for Navigation3D on a SceneControl, with a shadow orientation sensor, a
 * datasource holding a tabular LadderLinkTable, and start, destination and way points with
 * altitudes set before each test. Objects on the scene's tracking layer are counted by tag to
 * check what routing and guidance add and what cleanPath removes. Fixes come from the shadow
 * LocationManager or from setGPSData, and the first-person camera must then stand south of the car
 * and above it. Orientation sensor events must turn the view and report azimuths.
 */
package com.torrerio.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.TrackingLayer;
import com.torrerio.plugin.LocationManagePlugin;
import com.torrerio.realspace.Camera;
import com.torrerio.realspace.SceneControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Navigation3DTest {
    private Context context;
    private SceneControl sceneControl;
    private Navigation3D navigation;
    private ShadowSensorManager sensors;
    private Sensor orientation;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sceneControl = new SceneControl(context);
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // The orientation sensor is added to the shadow SensorManager so the sensor test has a
        // sensor to send events from.
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        navigation = new Navigation3D(context);
        navigation.setSceneControl(sceneControl);
        Datasource datasource = new Datasource();
        // Only an empty tabular LadderLinkTable is created for the navigation's datasource.
        datasource.getDatasets().create(new DatasetVectorInfo("LadderLinkTable", DatasetType.TABULAR));
        navigation.setDatasource(datasource);
        navigation.setStartPoint(116.0, 40.0, 10.0);
        navigation.setDestinationPoint(116.001, 40.001, 20.0);
        // Here the destination is set before the way point, and route analysis still succeeds.
        navigation.addWayPoint(116.001, 40.0, 15.0);
    }

    /**
     * Walks the tracking layer by index and counts the objects whose tag equals the given one.
     */
    private int count(String tag) {
        TrackingLayer layer = sceneControl.getScene().getTrackingLayer();
        int n = 0;
        for (int i = 0; i < layer.getCount(); i++) {
            n += layer.getTag(i).equals(tag) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void routeLinesGoToTheSceneOnceAndCleanPathRemovesAll() {
        // Setting the three points already leaves three objects on the tracking layer.
        assertEquals(3, sceneControl.getScene().getTrackingLayer().getCount());
        assertTrue(navigation.routeAnalyst());
        // A second analysis must not add a second route line: one object carries the line tag, and
        // four objects are on the layer in total.
        assertTrue(navigation.routeAnalyst());
        assertEquals(1, count("3d_navi_line"));
        assertEquals(4, sceneControl.getScene().getTrackingLayer().getCount());

        navigation.cleanPath();
        // cleanPath empties the whole layer, the point objects included.
        assertEquals(0, sceneControl.getScene().getTrackingLayer().getCount());
    }

    private void assertCameraBehind(double lon, double lat, double alt) {
        // Idle first so that the fix posted to the main looper has moved the camera.
        shadowOf(Looper.getMainLooper()).idle();
        Camera camera = sceneControl.getScene().getFirstPersonCamera();
        // the car went north from the start: the camera stands south of it, above it
        assertEquals(lon, camera.getLongitude(), 1e-9);
        // The camera's latitude is below the fix and its altitude above it, while its longitude
        // matches to 1e-9 because the car moved due north.
        assertTrue(camera.getLatitude() < lat);
        assertTrue(camera.getAltitude() > alt);
        // Exactly one car icon must be on the layer.
        assertEquals(1, count("navi_car_point.png"));
    }

    @Test
    public void theCameraFollowsEachFixFromTheDevice() {
        navigation.routeAnalyst();
        assertTrue(navigation.startGuide(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(116.0);
        // The fix is 0.0004 degrees due north of the start, at altitude 16.
        location.setLatitude(40.0004);
        location.setAltitude(16);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        assertCameraBehind(116.0, 40.0004, 16);
    }

    @Test
    public void setGPSDataReachesThe3DEngine() {
        navigation.routeAnalyst();
        navigation.setIsAutoNavi(false);
        assertTrue(navigation.startGuide(1));
        LocationManagePlugin.GPSData fix = new LocationManagePlugin.GPSData();
        fix.dLongitude = 116.0;
        fix.dLatitude = 40.0005;
        fix.dAltitude = 17;
        navigation.setGPSData(fix);
        assertCameraBehind(116.0, 40.0005, 17);
    }

    @Test
    public void theSensorTurnsTheViewWhileGuidingAndStopGuideHandsBackTheCarAngle() {
        navigation.routeAnalyst();
        navigation.setIsAutoNavi(false);
        List<Double> azimuths = new ArrayList<>();
        navigation.setAzimuthChangeListener(azimuths::add);
        // Guide mode 2; a single orientation event with azimuth 120 must reach the listener once
        // and set the car angle to 120.
        assertTrue(navigation.startGuide(2));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[] {120, 0, 0}).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(120.0), azimuths);
        assertEquals(120, navigation.getCarAngle(), 0);

        // After stopGuide the angle no longer holds the sensor's 120 and becomes 90.
        navigation.stopGuide();
        // the car heads east, to the way point: 90 in the camera's form
        assertEquals(90, navigation.getCarAngle(), 1e-6);
    }

    @Test
    public void encryptionTurnedOffLeavesAFixAsItIs() {
        navigation.setEncryption(point -> new Point2D(point.getX() + 1, point.getY()));
        navigation.setIsEncryptGPS(false);
        // With encryption off, encryptGPS returns the input longitude although the set function
        // would add one degree.
        assertEquals(116.0, navigation.encryptGPS(116.0, 40.0).getX(), 0);
    }
}
