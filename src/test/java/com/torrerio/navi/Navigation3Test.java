/*
 * Robolectric tests for Navigation3 taken from a 400 by 400 MapView, with a floor id on each point
 * and a datasource holding two connection tables built by AdjoinMachineTest.addConnections. The
 * tests check four things. routeAnalyst must create LadderLinkTable, guidance must report floor
 * changes through the floor listener, and way points added too early must be dropped. The
 * encryption switch is tested, along with the colours drawn for the start, way and end icons.
 */
package com.torrerio.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.torrerio.data.Datasource;
import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.Map;
import com.torrerio.mapping.MapView;
import com.torrerio.plugin.LocationManagePlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Navigation3Test {
    private MapView mapView;
    private Navigation3 navigation;
    private Datasource datasource;

    @Before
    public void setUp() {
        mapView = new MapView(RuntimeEnvironment.getApplication());
        mapView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 400, 400);
        // This centre is the middle of the box spanned by the three test points, so all of them
        // fall inside the view.
        mapView.getMapControl().getMap().setCenter(new Point2D(116.0005, 40.0005));
        navigation = mapView.getMapControl().getNavigation3();
        datasource = new Datasource();
        AdjoinMachineTest.addConnections(datasource, "T1CON_INFO", new String[] {"A", "F1", "CONB"});
        AdjoinMachineTest.addConnections(datasource, "T2CON_INFO", new String[] {"B", "F2", ""});
        navigation.setDatasource(datasource);
    }

    /**
     * The start and the way point lie on floor F1 and the destination on F2; the way point is
     * added last.
     */
    private void setPoints() {
        navigation.setStartPoint(116.0, 40.0, "F1");
        navigation.setDestinationPoint(116.001, 40.001, "F2");
        navigation.addWayPoint(116.001, 40.0, "F1");
    }

    @Test
    public void routeAnalystBuildsTheLinkTableAndGuidanceReportsFloors() {
        setPoints();
        // The link table does not exist until routeAnalyst builds it.
        assertNull(datasource.getDatasets().get("LadderLinkTable"));
        assertTrue(navigation.routeAnalyst());
        assertNotNull(datasource.getDatasets().get("LadderLinkTable"));
        // There are two steps: start to way point, then way point to destination.
        assertEquals(2, navigation.getNaviPath().getStep().size());

        List<String> floors = new ArrayList<>();
        navigation.setFloorChangeListener((floor, floorId) -> floors.add(floorId));
        // The current floor starts as F1, so the F1 fix reports no change and only the F2 fix adds
        // an entry.
        navigation.setCurrentFloorId("F1");
        navigation.setIsAutoNavi(false);
        assertTrue(navigation.startGuide(1));
        LocationManagePlugin.GPSData fix = new LocationManagePlugin.GPSData();
        fix.dLongitude = 116.0002;
        fix.dLatitude = 40.0;
        // The same GPSData object is reused, and each call passes its own floor id alongside it.
        navigation.setGPSData(fix, "F1");
        fix.dLongitude = 116.001;
        fix.dLatitude = 40.0005;
        navigation.setGPSData(fix, "F2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("F2"), floors);
    }

    @Test
    public void wayPointsNeedStartAndDestinationFirst() {
        // This way point comes before the start and destination, so it is not kept and the path
        // has a single step.
        navigation.addWayPoint(116.001, 40.0, "F1");
        navigation.setStartPoint(116.0, 40.0, "F1");
        navigation.setDestinationPoint(116.001, 40.001, "F2");
        assertTrue(navigation.routeAnalyst());
        assertEquals(1, navigation.getNaviPath().getStep().size());
    }

    @Test
    public void encryptionTurnedOffLeavesAFixAsItIs() {
        // Without any setIsEncryptGPS call the function already applies, so 116 becomes 117.
        navigation.setEncryption(point -> new Point2D(point.getX() + 1, point.getY()));
        assertEquals(117.0, navigation.encryptGPS(116.0, 40.0).getX(), 0);
        navigation.setIsEncryptGPS(false);
        assertEquals(116.0, navigation.encryptGPS(116.0, 40.0).getX(), 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onDrawPaintsStartWayAndEndIcons() {
        setPoints();
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        mapView.getMapControl().draw(new Canvas(bitmap));
        Map map = mapView.getMapControl().getMap();
        // Expected colours in point order: green for the start, orange for the way point, red for
        // the destination.
        int[] colours = {Color.rgb(0, 170, 60), Color.rgb(240, 160, 0), Color.rgb(210, 30, 30)};
        Point2D[] points = {new Point2D(116.0, 40.0), new Point2D(116.001, 40.0), new Point2D(116.001, 40.001)};
        for (int i = 0; i < 3; i++) {
            Point pixel = map.mapToPixel(points[i]);
            // Each icon is sampled 19 pixels above its point's pixel, where its colour must
            // appear.
            assertEquals("icon " + i, colours[i], bitmap.getPixel(pixel.getX(), pixel.getY() - 19));
        }
    }
}
