/*
 * Tests Track writing fixes into a dataset it created itself on a fresh datasource. Fixes come
 * from the shadow LocationManager when custom location is off, or through setGPSData, and records
 * are read back with a static recordset. The tests cover filtering by distance and speed, snapping
 * onto a road, and smoothing by speed and bend. They also cover time mode closing and reopening
 * the device, refusal of datasets without track fields, and the native spheroid distance and
 * nearest-point calls.
 */
package com.torrerio.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.GeoLine;
import com.torrerio.data.Point2D;
import com.torrerio.data.Recordset;
import com.torrerio.plugin.LocationManagePlugin.GPSData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    private Context context;
    private ShadowLocationManager gps;
    private Track track;
    private DatasetVector dataset;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        track = new Track(context);
        // createDataset gives a dataset with the fields startTrack checks for, which the plain
        // point dataset in startTrackRefusesADatasetWithoutTheTrackFields lacks.
        dataset = track.createDataset(new Datasource(), "track");
        track.setDataset(dataset);
    }

    /**
     * Altitude 50 and bearing 10 are fixed so the record's fields can be checked; speed and time,
     * in milliseconds, vary, and idling the looper delivers each fix before the next one.
     */
    private void fix(double lon, double lat, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAltitude(50);
        location.setSpeed(speed);
        location.setBearing(10);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        gps.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GPSData gpsData(double lon, double lat, double speed) {
        GPSData data = new GPSData();
        data.dLongitude = lon;
        data.dLatitude = lat;
        data.dSpeed = speed;
        return data;
    }

    @Test
    public void deviceFixesBecomeRecords() {
        // With custom location off, startTrack listens to the system location device.
        track.setCustomLocation(false);
        assertTrue(track.startTrack());
        fix(116.0, 40.0, 0, 1000);       // the first fix is kept even without speed
        fix(116.0, 40.00002, 3, 2000);   // 2 m: inside the 5 m interval
        fix(116.0, 40.0001, 0, 3000);    // no speed
        fix(116.0, 40.0001, 3, 4000);
        track.stopTrack();

        Recordset records = dataset.getRecordset(false, CursorType.STATIC);
        // Only the first and the last fix are recorded; the last lies 0.0001 degrees of latitude,
        // about 11 m, north of the first and carries speed.
        assertEquals(2, records.getRecordCount());
        records.moveNext();
        assertEquals(40.0001, records.getGeometry().getBounds().getCenter().getY(), 1e-9);
        assertEquals(50.0, records.getFieldValue("Altitude"));
        assertEquals(3.0, (Double) records.getFieldValue("Speed"), 1e-6);
        assertEquals(10.0, (Double) records.getFieldValue("Bearing"), 1e-6);
        // Time holds the fix's millisecond time as a long.
        assertEquals(4000L, records.getFieldValue("Time"));
        // stopTrack must remove the device listener.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fixesBesideARoadAreSnappedOntoIt() {
        Datasource roads = new Datasource();
        DatasetVector road = roads.getDatasets().create(new DatasetVectorInfo("roads", DatasetType.LINE));
        Recordset editor = road.getRecordset(false, CursorType.DYNAMIC);
        // One straight road along latitude 40.0, from 116.0 to 116.01.
        editor.addNew(new GeoLine(new Point2D(116.0, 40.0), new Point2D(116.01, 40.0)));
        editor.update();
        track.setMatchDatasets(roads.getDatasets());
        assertTrue(track.startTrack());
        // Each fix lies 0.00003 degrees, about 3 m, north of the road, and all three are recorded.
        track.setGPSData(gpsData(116.001, 40.00003, 5));
        track.setGPSData(gpsData(116.0015, 40.00003, 5));
        track.setGPSData(gpsData(116.002, 40.00003, 5));

        Recordset records = dataset.getRecordset(false, CursorType.STATIC);
        assertEquals(3, records.getRecordCount());
        // The recorded points keep their longitudes, 0.0005 degrees apart, but sit on the road's
        // latitude 40.0.
        for (double lon = 116.001; !records.isEOF(); lon += 0.0005, records.moveNext()) {
            assertEquals(lon, records.getGeometry().getBounds().getCenter().getX(), 1e-9);
            assertEquals(40.0, records.getGeometry().getBounds().getCenter().getY(), 1e-9);
        }
    }

    @Test
    public void smoothingRecordsTheFirstFixThenSignificantMoves() {
        track.setSpeedDirectionEnable(true);
        assertTrue(track.startTrack());
        double[][] fixes = {             // lon, lat, speed, bearing
            {116.39, 39.9, 1.5, 10},             // the first fix
            {116.39, 39.900036, 1.5, 10},        // 4 m: slow moves need over 6 m
            {116.39, 39.900072, 1.5, 10},        // 8 m
            {116.39004, 39.900072, 1.5, 60},     // 3.4 m, but a bend
            {116.390157, 39.900072, 9, 60},      // 10 m: at 9 m/s over 12 m is needed
            {116.390251, 39.900072, 9, 60},      // 18 m
            {116.390251, 39.902172, 9, 60},      // a 234 m jump
        };
        for (double[] fix : fixes) {
            GPSData data = gpsData(fix[0], fix[1], fix[2]);
            data.dBearing = fix[3];
            track.setGPSData(data);
        }

        Recordset records = dataset.getRecordset(false, CursorType.STATIC);
        // Distances count from the last recorded fix, not the previous one: fix 5 is 18 m from fix
        // 3 but only 8 m from fix 4, and it is kept, leaving fixes 0, 2, 3 and 5.
        assertEquals(4, records.getRecordCount());
        for (int i : new int[] {0, 2, 3, 5}) {
            assertEquals(fixes[i][0], records.getGeometry().getBounds().getCenter().getX(), 1e-9);
            assertEquals(fixes[i][1], records.getGeometry().getBounds().getCenter().getY(), 1e-9);
            records.moveNext();
        }
    }

    @Test
    public void timeModeReopensTheDeviceAfterTheInterval() {
        track.setCustomLocation(false);
        // A 30-second interval puts tracking in time mode.
        track.setTimeInterval(30);
        assertTrue(track.startTrack());
        fix(116.0, 40.0, 3, 1000);       // the first two fixes of each opening are skipped
        fix(116.0, 40.0, 3, 2000);
        fix(116.0, 40.0, 3, 3000);
        // The third fix is recorded and the device listener is then removed.
        assertEquals(1, dataset.getRecordset(false, CursorType.STATIC).getRecordCount());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        // After 30 seconds of looper time a device listener is registered again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, gps.getLocationUpdateListeners().size());
        track.stopTrack();

        // with custom location data the interval leaves the system device closed
        track.setCustomLocation(true);
        // With custom location on, the same wait registers no device listener.
        assertTrue(track.startTrack());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        track.stopTrack();
    }

    @Test
    public void startTrackRefusesADatasetWithoutTheTrackFields() {
        Datasource datasource = new Datasource();
        track.setDataset(datasource.getDatasets().create(new DatasetVectorInfo("points", DatasetType.POINT)));
        // A point dataset without the track fields is refused, and so is a null dataset.
        assertFalse(track.startTrack());
        track.setDataset(null);
        assertFalse(track.startTrack());
    }

    @Test
    public void spheroidDistanceAndNearestPoint() {
        // one degree of the meridian at 45°N is 111133 m on the WGS84 ellipsoid
        assertEquals(111133, TrackToolKitNative.jni_GetSpheroidDistance(10, 44.5, 10, 45.5), 111.133);

        // A native handle for a line along the equator from longitude 0 to 0.001; out receives the
        // nearest x, the nearest y and the distance in metres.
        long line = GeometryHandleBase.getHandle(new GeoLine(new Point2D(0, 0), new Point2D(0.001, 0)));
        double[] out = new double[3];
        assertTrue(TrackToolKitNative.jni_NearestPointToVertex(0.0005, 0.0001, line, out));
        // A point above the line's middle projects straight down onto (0.0005, 0), with the
        // distance asserted at 11.12 m.
        assertEquals(0.0005, out[0], 1e-12);
        assertEquals(0.0, out[1], 1e-12);
        assertEquals(11.12, out[2], 0.01);
        // A point past the line's end is clamped to the end vertex (0.001, 0), so its distance
        // grows to about 111.75 m.
        assertTrue(TrackToolKitNative.jni_NearestPointToVertex(0.002, 0.0001, line, out));
        assertEquals(0.001, out[0], 1e-12);
        assertEquals(0.0, out[1], 1e-12);
        assertEquals(111.75, out[2], 0.05);
        // A zero handle makes the call return false.
        assertFalse(TrackToolKitNative.jni_NearestPointToVertex(0, 0, 0, out));
    }
}
