/*
 * Robolectric tests for Navigation2, taken from the map control of a MapView laid out at 400 by
 * 400 pixels, with an empty line dataset as network and a start point, one way point and a
 * destination set before each test. Fixes reach the navigation in one of two ways: through the
 * shadow LocationManager in deviceFix, or directly through setGPSData. The main looper is idled
 * after fixes so that queued listener calls land before the asserts. An Events listener records
 * every callback in order, and the tests check route analysis, path length and time, arrival, the
 * encryption switch and where the car is painted.
 */
package com.torrerio.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.MapView;
import com.torrerio.plugin.LocationManagePlugin;
import com.torrerio.track.TrackToolKitNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Navigation2Test {
    /**
     * The route runs 0.001 degrees east from START to WAY and then 0.001 degrees north to END, so
     * it bends left at the way point.
     */
    static final Point2D START = new Point2D(116.0, 40.0);
    static final Point2D WAY = new Point2D(116.001, 40.0);
    static final Point2D END = new Point2D(116.001, 40.001);

    private Context context;
    private MapView mapView;
    private Navigation2 navigation;

    /** Hears every NaviListener call, in order. */
    static class Events implements NaviListener {
        /**
         * Each entry starts with a tag; info entries append RouteRemainDis, which
         * guidanceWithDeviceFixes parses back with Integer.parseInt, so it must print as a whole
         * number.
         */
        final List<String> events = new ArrayList<>();
        /**
         * icons and directions grow only in onNaviInfoUpdate, so index i in them matches the i-th
         * info entry in events.
         */
        final List<Integer> icons = new ArrayList<>();
        final List<Double> directions = new ArrayList<>();

        @Override
        public void onStartNavi() {
            events.add("start");
        }

        @Override
        public void onStopNavi() {
            events.add("stop");
        }

        @Override
        public void onAarrivedDestination() {
            events.add("arrive");
        }

        @Override
        public void onNaviInfoUpdate(NaviInfo naviInfo) {
            events.add("info " + naviInfo.RouteRemainDis);
            icons.add(naviInfo.IconType);
            directions.add(naviInfo.Direction);
        }

        @Override
        public void onPlayNaviMessage(String message) {
            events.add("voice " + message);
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        mapView = new MapView(context);
        // An exact 400 by 400 measure and layout give the map a pixel size, so the centre of the
        // view is pixel (200, 200) in theCarIsDrawnAtItsPixel.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 400, 400);
        navigation = mapView.getMapControl().getNavigation2();
        // The dataset is created empty, yet routeOverStartWayPointAndDestination still expects a
        // route through exactly the three set points.
        DatasetVector roads = new Datasource().getDatasets().create(new DatasetVectorInfo("roads", DatasetType.LINE));
        navigation.setNetworkDataset(roads);
        navigation.setStartPoint(START.getX(), START.getY());
        navigation.addWayPoint(WAY.getX(), WAY.getY());
        navigation.setDestinationPoint(END.getX(), END.getY());
    }

    /**
     * Ground distance in metres on the spheroid; it gives the expected path length and the legs of
     * the expected bearing.
     */
    private static double distance(Point2D a, Point2D b) {
        return TrackToolKitNative.jni_GetSpheroidDistance(a.getX(), a.getY(), b.getX(), b.getY());
    }

    /**
     * Only longitude and latitude are set; every other GPSData field keeps its default.
     */
    private static LocationManagePlugin.GPSData gpsData(Point2D p) {
        LocationManagePlugin.GPSData data = new LocationManagePlugin.GPSData();
        data.dLongitude = p.getX();
        data.dLatitude = p.getY();
        return data;
    }

    /**
     * time is in milliseconds, and the elapsed-realtime stamp is the same instant in nanoseconds,
     * so 1000 ms becomes 1,000,000,000 ns.
     */
    private void deviceFix(double lon, double lat, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the navigation before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routeOverStartWayPointAndDestination() {
        // routeAnalyst fails before load and succeeds after it, so load must come first.
        assertFalse(navigation.routeAnalyst());
        assertTrue(navigation.load());
        assertTrue(navigation.routeAnalyst());

        // The route points must equal START, WAY and END exactly, with zero tolerance.
        Point2D[] route = navigation.getRoute().getPoints();
        assertEquals(3, route.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList(START, WAY, END).get(i).getX(), route[i].getX(), 0);
            assertEquals(Arrays.asList(START, WAY, END).get(i).getY(), route[i].getY(), 0);
        }
        // The path length is the sum of the two legs' spheroid distances, and each leg becomes one
        // step, giving two steps.
        assertEquals(distance(START, WAY) + distance(WAY, END), navigation.getNaviPath().getLength(), 1e-6);
        assertEquals(2, navigation.getNaviPath().getStep().size());
    }

    @Test
    public void naviPathTimeUsesSpeedWhenAStepHasOne() {
        // walked has no speed, so its given time of 7 s counts; driven has speed 10, so its time
        // is 1200 / 10 = 120 s and its given 999 is ignored, for 7 + 120 = 127 s in all.
        NaviStep walked = new NaviStep(100, 7);
        NaviStep driven = new NaviStep(1200, 999);
        driven.setSpeed(10);
        NaviPath path = new NaviPath(new ArrayList<>(Arrays.asList(walked, driven)));
        assertEquals(1300, path.getLength(), 0);
        assertEquals(7 + 120, path.getTime(), 1e-9);

        // Handing the path its own step list back must leave the length and time the constructor
        // computed.
        path.setStep(path.getStep());
        assertEquals(1300, path.getLength(), 0);
        assertEquals(7 + 120, path.getTime(), 1e-9);
    }

    @Test
    public void encryptionTurnedOffLeavesDeviceFixesAsTheyAre() {
        Events listener = new Events();
        navigation.addNaviInfoListener(listener);
        navigation.load();
        navigation.routeAnalyst();
        // The encryption would move each fix one degree east; with it switched off, a device fix
        // exactly at END still counts as arrival.
        navigation.setEncryption(point -> new Point2D(point.getX() + 1, point.getY()));
        navigation.setIsEncryptGPS(false);
        assertTrue(navigation.startGuide(1));
        deviceFix(END.getX(), END.getY(), 1000);
        assertTrue(listener.events.toString(), listener.events.contains("arrive"));
    }

    @Test
    public void guidanceWithDeviceFixes() {
        Events listener = new Events();
        navigation.addNaviInfoListener(listener);
        navigation.load();
        navigation.routeAnalyst();
        assertTrue(navigation.startGuide(1));
        // Three fixes one second apart: part way along the first leg, part way up the second, then
        // at the destination.
        deviceFix(116.0004, 40.0, 1000);
        deviceFix(116.001, 40.0003, 2000);
        deviceFix(116.001, 40.001, 3000);
        // The stop callback is only delivered once the looper is idled again, and only then is
        // "stop" expected as the last event.
        navigation.stopGuide();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> events = listener.events;
        assertEquals("start", events.get(0));
        assertEquals("stop", events.get(events.size() - 1));
        assertTrue(events.toString(), events.indexOf("arrive") > 0);
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("voice ")));
        // Before arrival each info report's remaining distance must be strictly below the one
        // before, starting from Integer.MAX_VALUE, and there must be exactly three such reports,
        // one per fix.
        int last = Integer.MAX_VALUE;
        int infos = 0;
        for (String event : events.subList(0, events.indexOf("arrive"))) {
            if (event.startsWith("info ")) {
                int left = Integer.parseInt(event.substring(5));
                assertTrue(events.toString(), left < last);
                last = left;
                infos++;
            }
        }
        assertEquals(events.toString(), 3, infos);
        // a left turn at the way point ahead, then straight on to the destination
        assertEquals(Arrays.asList(3, 0, 0), listener.icons.subList(0, 3));
        // the second fix heads east-north-east: its bearing from east, in metres on the ground
        double east = distance(new Point2D(116.0004, 40.00015), new Point2D(116.001, 40.00015));
        // east is measured along latitude 40.00015, midway between the first two fixes, and north
        // along the meridian at 116.001; atan2(north, east) in degrees is the angle above east,
        // checked to half a degree against the second report's Direction.
        double north = distance(new Point2D(116.001, 40.0), new Point2D(116.001, 40.0003));
        assertEquals(Math.toDegrees(Math.atan2(north, east)), listener.directions.get(1), 0.5);
    }

    @Test
    public void guidanceWithFixesFromTheCaller() {
        Events listener = new Events();
        navigation.addNaviInfoListener(listener);
        navigation.load();
        navigation.routeAnalyst();
        // With auto navigation off no system location listener is registered, so fixes come only
        // from setGPSData.
        navigation.setIsAutoNavi(false);
        assertTrue(navigation.startGuide(1));
        assertTrue(shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().isEmpty());
        navigation.setGPSData(gpsData(END));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.events.toString(), listener.events.contains("arrive"));

        // with the path cleaned during guidance, a fix finds no route to guide on
        int heard = listener.events.size();
        // After cleanPath during guidance, the next fix must add no event at all.
        navigation.cleanPath();
        navigation.setGPSData(gpsData(WAY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard, listener.events.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCarIsDrawnAtItsPixel() {
        // NATIVE graphics mode gives real pixel output, which the bitmap reads below depend on.
        navigation.load();
        navigation.routeAnalyst();
        navigation.setIsAutoNavi(false);
        navigation.startGuide(1);
        // Centring the map on the fix's position puts the car at pixel (200, 200) of the 400 by
        // 400 view.
        mapView.getMapControl().getMap().setCenter(new Point2D(116.0005, 40.0));
        navigation.setGPSData(gpsData(new Point2D(116.0005, 40.0)));

        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        mapView.getMapControl().draw(new Canvas(bitmap));
        // The car's pixel must be rgb(0, 90, 200), while the pixels 40 below and 40 to the right
        // stay fully transparent.
        assertEquals(Color.rgb(0, 90, 200), bitmap.getPixel(200, 200));
        assertEquals(0, Color.alpha(bitmap.getPixel(200, 240)));
        assertEquals(0, Color.alpha(bitmap.getPixel(240, 200)));
    }
}
