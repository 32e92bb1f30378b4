// Stand-in for the native outdoor navigation engine behind Navigation2 (stubs/engine), on NaviEngine.
// It also makes Navigation2 objects for a map control and draws them, as the native side does over JNI.
package com.torrerio.navi;

import android.content.Context;
import android.graphics.Canvas;

import com.torrerio.data.GeoLine;
import com.torrerio.data.Handles;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.Map;
import com.torrerio.plugin.LocationManagePlugin;

import java.io.File;

public class NavigationExNative extends NaviEngine {

    public static long jni_New() {
        return newState(NavigationExNative.class);
    }

    public static void jni_SetGPSData(long handle, LocationManagePlugin.GPSData gps) {
        fix(NavigationExNative.class, handle, gps, null);
    }

    /** A Navigation2 on a new engine object, drawn on the map. */
    public static Navigation2 newNavigation2(Context context, Map map) {
        long handle = jni_New();
        state(handle).map = map;
        return Navigation2.createInstance(handle, context, Handles.of(map));
    }

    public static void draw(Navigation2 navigation, Canvas canvas, double mapAngle) {
        Navigation2.onDraw(navigation, canvas, mapAngle);
    }

    public static long jni_GetRoute(long handle) {
        State s = state(handle);
        if (s.route == null) {
            return 0;
        }
        Point2D[] points = new Point2D[s.route.size()];
        for (int i = 0; i < points.length; i++) {
            points[i] = s.at(i);
        }
        return Handles.of(new GeoLine(points));
    }

    public static void jni_SetDatasetNetwork(long handle, long dataset) {
        state(handle).model = Handles.get(dataset);
    }

    public static boolean jni_LoadModelFromFile(long handle, String path) {
        State s = state(handle);
        s.loaded = path != null && new File(path).isFile();
        if (s.loaded) {
            s.model = path;
        }
        return s.loaded;
    }

    public static boolean jni_IsPanOnGuideInside(long handle) {
        return !Boolean.FALSE.equals(state(handle).settings.get("panOnGuide"));
    }

    public static void jni_SetDatasetTurn(long handle, long dataset) {
        state(handle).settings.put("turnDataset", dataset);
    }

    public static void jni_SetDatasetPoint(long handle, long dataset) {
        state(handle).settings.put("pointDataset", dataset);
    }

    public static void jni_SetSpeedField(long handle, String field) {
        state(handle).settings.put("speedField", field);
    }

    public static void jni_SetBarrierNodes(long handle, int[] nodes) {
        state(handle).settings.put("barrierNodes", nodes);
    }

    public static void jni_SetBarrierEdges(long handle, int[] edges) {
        state(handle).settings.put("barrierEdges", edges);
    }

    public static void jni_SetBarrierPoints(long handle, double[] xs, double[] ys) {
        state(handle).settings.put("barrierPoints", new double[][] {xs, ys});
    }
}
