/*
 * Exercises ArControl2 inside a Robolectric activity with a fake orientation sensor and
 * ShadowDeviceSurfaceView, whose surfaces can lock a canvas. The turn helper sends azimuth, pitch
 * and roll to every listener on that sensor, and this is how the control is driven. The tests
 * cover the mode number, slant and angle that each AR map type sets; what one orientation event
 * draws on the tracking layer; carrying on after the surface or window is lost; and the record
 * buttons that nearing mode makes.
 */
package com.torrerio.mapping.AR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.Point2D;
import com.torrerio.data.Recordset;
import com.torrerio.mapping.Map;
import com.torrerio.mapping.TrackingLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceSurfaceView.class)
public class ArControl2Test {
    private ShadowSensorManager sensors;
    private Sensor orientation;
    private ArControl2 arControl;
    private Map map;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // The sensor is added before the control is built and attached, so the control has an
        // orientation sensor to listen to.
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        arControl = new ArControl2(activity);
        // Attaching the control also fires surfaceCreated on its surface callbacks through the
        // shadow's onAttachedToWindow.
        activity.setContentView(arControl);
        // mapControl is read directly from the control's field.
        map = arControl.mapControl.getMap();
    }

    private void turn(float azimuth, float pitch, float roll) {
        // The event goes to every listener registered for the sensor. The values array is ordered
        // azimuth, pitch, roll.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[] {azimuth, pitch, roll}).build());
    }

    @Test
    public void eachMapTypeSetsItsModeSlantAndAngle() {
        map.setAngle(45);
        // Modes are numbered 1 to 5: NEARING, FOLLOWING, NORMAL, INFINITE, MATCHING. The first two
        // tilt the map to a slant of 30 and turn AR map on.
        arControl.setARMapType(ARMapType.AR_NEARING);
        assertEquals(1, arControl.getMode());
        assertEquals(30, map.getSlantAngle(), 0);
        assertEquals(true, map.IsArmap());

        arControl.setARMapType(ARMapType.AR_FOLLOWING);
        assertEquals(2, arControl.getMode());
        assertEquals(30, map.getSlantAngle(), 0);

        // Angle, and later slant, are set to non-zero values again so that the reset to 0 by
        // NORMAL and INFINITE is actually tested.
        map.setAngle(45);
        arControl.setARMapType(ARMapType.AR_NORMAL);
        assertEquals(3, arControl.getMode());
        assertEquals(0, map.getSlantAngle(), 0);
        assertEquals(0, map.getAngle(), 0);

        map.SetSlantAngle(30);
        map.setAngle(45);
        arControl.setARMapType(ARMapType.AR_INFINITE);
        assertEquals(4, arControl.getMode());
        assertEquals(0, map.getSlantAngle(), 0);
        assertEquals(0, map.getAngle(), 0);

        arControl.setARMapType(ARMapType.AR_MATCHING);
        assertEquals(5, arControl.getMode());
        // stopAR turns AR map off and sets the slant back to 0, even from matching mode.
        arControl.stopAR();
        assertEquals(false, map.IsArmap());
        assertEquals(0, map.getSlantAngle(), 0);
    }

    @Test
    public void anOrientationEventDrawsTheLocation() {
        arControl.setARMapType(ARMapType.AR_FOLLOWING);
        arControl.setARState(true);
        arControl.setARCenter(new Point2D(116.0, 40.0));
        // With azimuth 100 and pitch 45, the asserts below expect a map angle of 100 and a slant
        // of 25.
        turn(100, 45, 0);

        TrackingLayer layer = map.getTrackingLayer();
        // Three geometries are expected in this tag order, each centred on the AR centre (116,
        // 40).
        assertEquals(3, layer.getCount());
        assertEquals("addGeoTestTest", layer.getTag(0));
        assertEquals("addGeoCircle", layer.getTag(1));
        assertEquals("addPoint", layer.getTag(2));
        for (int i = 0; i < 3; i++) {
            assertEquals(116.0, layer.get(i).getBounds().getCenter().getX(), 1e-9);
            assertEquals(40.0, layer.get(i).getBounds().getCenter().getY(), 1e-9);
        }
        assertEquals(100, map.getAngle(), 0);
        assertEquals(25, map.getSlantAngle(), 0);

        layer.clear();
        // After the layer is cleared, a turn of 1.5 degrees in azimuth and 1 degree in pitch and
        // roll is expected to draw nothing.
        turn(101.5f, 46, 1);
        assertEquals(0, layer.getCount());
    }

    @Test
    public void aControlThatLosesItsSurfaceOrWindowCarriesOn() {
        SurfaceHolder holder = null;
        // Finds the plain SurfaceView child, leaving out the ARMapDrawView, which is itself a
        // SurfaceView.
        for (int i = 0; i < arControl.getChildCount(); i++) {
            if (arControl.getChildAt(i) instanceof SurfaceView && !(arControl.getChildAt(i) instanceof ARMapDrawView)) {
                holder = ((SurfaceView) arControl.getChildAt(i)).getHolder();
            }
        }
        // Sends surfaceDestroyed to every callback on that holder. Switching mode must still turn
        // AR map on afterwards.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        arControl.setARMapType(ARMapType.AR_NEARING);
        assertEquals(true, map.IsArmap());

        Activity activity = (Activity) arControl.getContext();
        // Replacing the content detaches the control, which must unregister its sensor listener;
        // reattaching it registers the listener again.
        activity.setContentView(new View(activity));
        assertFalse(sensors.hasListener(arControl.sensorListener));
        activity.setContentView(arControl);
        assertTrue(sensors.hasListener(arControl.sensorListener));
    }

    /** Makes a record north of (116, 40) and the given one, opens the nearing mode there and returns the control's buttons. */
    private List<String> nearingButtons(float azimuth, String name, double x, double y) {
        Datasource datasource = new Datasource();
        DatasetVector pois = datasource.getDatasets().create(new DatasetVectorInfo("pois", DatasetType.POINT));
        Recordset editor = pois.getRecordset(false, CursorType.DYNAMIC);
        editor.addNew(new GeoPoint(116.0, 40.001));
        editor.setFieldValue("Name", "North gate");
        editor.update();
        editor.addNew(new GeoPoint(x, y));
        editor.setFieldValue("Name", name);
        editor.update();
        // The datasource is set directly on the field before the mode, the title field and the
        // recordset are set.
        arControl.dataSource = datasource;
        arControl.setARMapType(ARMapType.AR_NEARING);
        arControl.setTileName("Name");
        // A static recordset over the two records, with Name as the field whose text the buttons
        // show.
        arControl.setRecordset(pois.getRecordset(false, CursorType.STATIC));
        arControl.setARState(true);
        arControl.setARCenter(new Point2D(116.0, 40.0));
        turn(azimuth, 45, 0);
        List<String> buttons = new ArrayList<>();
        for (int i = 0; i < arControl.getChildCount(); i++) {
            // Only Button children are collected, as their text, so a record shows up once for
            // each button made for it.
            if (arControl.getChildAt(i) instanceof Button) {
                buttons.add(((Button) arControl.getChildAt(i)).getText().toString());
            }
        }
        return buttons;
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void aRecordJustPastDueEastShowsOnALowDensityScreen() {
        // East lies at 360 by the control's reckoning, just past an azimuth of 10.
        List<String> buttons = nearingButtons(10, "East gate", 116.001, 40.0);
        assertTrue(buttons.toString(), buttons.contains("East gate"));
        assertFalse(buttons.toString(), buttons.contains("North gate"));
    }

    @Test
    public void nearingModeMakesButtonsForRecordsAhead() {
        // north lies at 270 by the control's own reckoning
        List<String> buttons = nearingButtons(270, "South gate", 116.0, 39.999);
        int north = Collections.frequency(buttons, "North gate");
        int south = Collections.frequency(buttons, "South gate");
        assertEquals(1, north);
        assertEquals(0, south);

        // Ids follow add order, so id 2 is the second record; id 3 does not exist and gives null.
        assertEquals("South gate", arControl.queryARName("pois", 2, "Name"));
        assertNull(arControl.queryARName("pois", 3, "Name"));
    }
}
