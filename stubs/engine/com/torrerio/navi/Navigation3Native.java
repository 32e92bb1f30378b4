// Stand-in for the native indoor navigation engine behind Navigation3 (stubs/engine), on NaviEngine.
// It also makes Navigation3 objects for a map control and draws them, as the native side does over JNI.
package com.torrerio.navi;

import android.content.Context;
import android.graphics.Canvas;

import com.torrerio.data.Handles;
import com.torrerio.data.Point;
import com.torrerio.mapping.Map;
import com.torrerio.plugin.LocationManagePlugin;

import java.util.List;

public class Navigation3Native extends NaviEngine {

    public static long jni_New() {
        return newState(Navigation3Native.class);
    }

    /** A Navigation3 on a new engine object, drawn on the map. */
    public static Navigation3 newNavigation3(Context context, Map map) {
        long handle = jni_New();
        state(handle).map = map;
        return Navigation3.createInstance(handle, context, Handles.of(map));
    }

    public static void draw(Navigation3 navigation, Canvas canvas, double mapAngle) {
        Navigation3.onDraw(navigation, canvas, mapAngle);
    }

    public static void jni_SetGPSData(long handle, LocationManagePlugin.GPSData gps, String floor) {
        fix(Navigation3Native.class, handle, gps, floor);
    }

    /** The pixels, on the map of mapHandle, of start, way points and destination. */
    public static void jni_GetWayPoint(long handle, long mapHandle, int[] xs, int[] ys, int count) {
        Map map = (Map) Handles.get(mapHandle);
        List<Stop> stops = state(handle).stops();
        for (int i = 0; i < count && i < stops.size(); i++) {
            Point pixel = map.mapToPixel(stops.get(i).point);
            xs[i] = pixel.getX();
            ys[i] = pixel.getY();
        }
    }
}
