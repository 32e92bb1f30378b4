// Stand-in for the native 3-D navigation engine behind Navigation3D (stubs/engine), on NaviEngine:
// points with altitudes, and the route as one 3-D line.
package com.torrerio.navi;

import com.torrerio.data.GeoLine3D;
import com.torrerio.data.GeoPoint3D;
import com.torrerio.data.Handles;
import com.torrerio.plugin.LocationManagePlugin;

public class Navigation3DNative extends NaviEngine {

    public static long jni_New() {
        return newState(Navigation3DNative.class);
    }

    public static void jni_SetGPSData(long handle, LocationManagePlugin.GPSData gps) {
        fix(Navigation3DNative.class, handle, gps, null);
    }

    public static void jni_SetStartPoint(long handle, double x, double y, double altitude) {
        state(handle).start = new Stop(x, y, altitude, null);
    }

    public static void jni_AddWayPoint(long handle, double x, double y, double altitude) {
        state(handle).wayPoints.add(new Stop(x, y, altitude, null));
    }

    public static void jni_SetDestinationtPoint(long handle, double x, double y, double altitude) {
        state(handle).destination = new Stop(x, y, altitude, null);
    }

    public static int jni_GetRouteCount(long handle) {
        return state(handle).route == null ? 0 : 1;
    }

    public static void jni_GetRouteHandles(long handle, long[] handles) {
        State s = state(handle);
        GeoPoint3D[] points = new GeoPoint3D[s.route.size()];
        for (int i = 0; i < points.length; i++) {
            Stop stop = s.route.get(i);
            points[i] = new GeoPoint3D(stop.point.getX(), stop.point.getY(), stop.altitude);
        }
        handles[0] = Handles.of(new GeoLine3D(points));
    }
}
