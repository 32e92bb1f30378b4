/*
 * Builds a tiny road network in memory, shows it on a map next to a layer list, then plans a route
 * over the same roads and feeds one position fix into guidance. The roads dataset is used twice,
 * as a map layer and as the navigation network, so the route points must lie on its lines.
 */
package com.torrerio.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.GeoLine;
import com.torrerio.data.Point2D;
import com.torrerio.data.Recordset;
import com.torrerio.mapping.Map;
import com.torrerio.mapping.MapView;
import com.torrerio.mapping.view.LayerListAdapter;
import com.torrerio.navi.Navigation2;
import com.torrerio.plugin.LocationManagePlugin;

/**
 * The SDK's example: a map of a few roads beside its layer list, and guidance along a planned route.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a small in-memory datasource with a few road lines
        Datasource datasource = new Datasource();
        DatasetVector roads = datasource.getDatasets().create(new DatasetVectorInfo("roads", DatasetType.LINE));
        Recordset editor = roads.getRecordset(false, CursorType.DYNAMIC);
        // Three two-point lines: one east from the origin, one north from its end, and one north
        // from the origin, each 0.002 degrees long.
        Point2D[][] lines = {
                {new Point2D(116.000, 40.000), new Point2D(116.002, 40.000)},
                {new Point2D(116.002, 40.000), new Point2D(116.002, 40.002)},
                {new Point2D(116.000, 40.000), new Point2D(116.000, 40.002)}};
        for (Point2D[] line : lines) {
            editor.addNew(new GeoLine(line));
            editor.update();
        }

        // the map beside its layer list
        MapView mapView = new MapView(this);
        Map map = mapView.getMapControl().getMap();
        map.getLayers().add(roads, true);
        // The centre is the midpoint of the 0.002-degree square that the roads span.
        map.setCenter(new Point2D(116.001, 40.001));
        ListView layerList = new ListView(this);
        layerList.setAdapter(new LayerListAdapter(layerList, this, map, 0));
        LinearLayout root = new LinearLayout(this);
        // Weights 1 and 2 on zero widths give the list one third of the row and the map two
        // thirds.
        root.addView(layerList, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(mapView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        setContentView(root);

        // a route over the roads, and guidance with one fix
        Navigation2 navigation = mapView.getMapControl().getNavigation2();
        navigation.setNetworkDataset(roads);
        navigation.load();
        // Start, waypoint and destination are line ends, so the route runs east along the first
        // line and then north along the second.
        navigation.setStartPoint(116.000, 40.000);
        navigation.addWayPoint(116.002, 40.000);
        navigation.setDestinationPoint(116.002, 40.002);
        navigation.routeAnalyst();
        navigation.setIsAutoNavi(false);
        navigation.startGuide(1);
        LocationManagePlugin.GPSData fix = new LocationManagePlugin.GPSData();
        // This fix lies halfway along the first line, between the start and the waypoint.
        fix.dLongitude = 116.001;
        fix.dLatitude = 40.000;
        navigation.setGPSData(fix);
    }
}
