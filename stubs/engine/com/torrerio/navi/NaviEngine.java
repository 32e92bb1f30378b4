// Stand-in for the SDK's native navigation engine (stubs/engine), shared by NavigationExNative,
// Navigation3Native and Navigation3DNative. A route is the polyline start, way points, destination
// once a model is loaded; path steps, the distances left and the turns are computed from it. Guidance
// moves the car on each GPS fix and calls the registered navigation object back by method name, as
// the native engine does over JNI. Nothing is simulated or drawn.
package com.torrerio.navi;

import com.torrerio.data.GeoLine;
import com.torrerio.data.Handles;
import com.torrerio.data.Point2D;
import com.torrerio.mapping.Map;
import com.torrerio.plugin.LocationManagePlugin;
import com.torrerio.track.TrackToolKitNative;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class NaviEngine {
    static final String[] TURNS = {"", "Turn left", "Turn right", "Go straight", "Make a U-turn"};

    static class State {
        final Class<?> engine;
        Object callback;
        Object model;
        Map map;
        Stop start;
        Stop destination;
        final List<Stop> wayPoints = new ArrayList<>();
        List<Stop> route;
        long[] legs;                                        // the route's legs as line handles
        boolean loaded;
        boolean guiding;
        boolean paused;
        boolean arrived;
        int guideType;
        Point2D car;
        double carAngle;
        Double lastAltitude;
        double ascent;
        double descent;
        double toFinal;
        double toNext;
        int leg;
        int turn;
        String floor;
        double tolerance = 10;
        final HashMap<String, Object> settings = new HashMap<>();   // kept as set, nothing more

        State(Class<?> engine) {
            this.engine = engine;
        }

        /** Start, way points and destination, those that are set. */
        List<Stop> stops() {
            List<Stop> stops = new ArrayList<>();
            if (start != null) {
                stops.add(start);
            }
            stops.addAll(wayPoints);
            if (destination != null) {
                stops.add(destination);
            }
            return stops;
        }

        Point2D at(int i) {
            return route.get(i).point;
        }
    }

    /** A point of the route, with its altitude and floor. */
    static class Stop {
        final Point2D point;
        final double altitude;
        final String floor;

        Stop(double x, double y, double altitude, String floor) {
            point = new Point2D(x, y);
            this.altitude = altitude;
            this.floor = floor;
        }
    }

    static State state(long handle) {
        return (State) Handles.get(handle);
    }

    static void callBack(State s, String name, Object... args) {
        for (Class<?> c = s.callback == null ? null : s.callback.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(s.callback, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
    }

    static double distance(Point2D a, Point2D b) {
        return TrackToolKitNative.jni_GetSpheroidDistance(a.getX(), a.getY(), b.getX(), b.getY());
    }

    /** A new navigation object of the engine class. */
    static long newState(Class<?> engine) {
        return Handles.of(new State(engine));
    }

    public static void jni_RegisterCallback(long handle, Object navigation) {
        state(handle).callback = navigation;
    }

    public static void jni_SetStartPoint(long handle, double x, double y) {
        state(handle).start = new Stop(x, y, 0, null);
    }

    public static void jni_AddWayPoint(long handle, double x, double y) {
        state(handle).wayPoints.add(new Stop(x, y, 0, null));
    }

    public static void jni_SetDestinationtPoint(long handle, double x, double y) {
        state(handle).destination = new Stop(x, y, 0, null);
    }

    public static void jni_SetStartPoint(long handle, double x, double y, String floor) {
        state(handle).start = new Stop(x, y, 0, floor);
    }

    public static void jni_AddWayPoint(long handle, double x, double y, String floor) {
        state(handle).wayPoints.add(new Stop(x, y, 0, floor));
    }

    public static void jni_SetDestinationtPoint(long handle, double x, double y, String floor) {
        state(handle).destination = new Stop(x, y, 0, floor);
    }

    public static void jni_SetCurrentFloorId(long handle, String floor) {
        state(handle).floor = floor;
    }

    public static void jni_SetDatasource(long handle, long datasource) {
        state(handle).model = Handles.get(datasource);
    }

    public static int jni_GetWayPointCount(long handle) {
        return state(handle).stops().size();
    }

    public static void jni_SetHintRouteStyle(long handle, long style) {
        state(handle).settings.put("hintRouteStyle", style);
    }

    public static boolean jni_LoadModel(long handle) {
        State s = state(handle);
        s.loaded = s.model != null;
        return s.loaded;
    }

    public static boolean jni_FindPath(long handle) {
        State s = state(handle);
        if (!s.loaded || s.start == null || s.destination == null) {
            return false;
        }
        s.route = s.stops();
        s.legs = new long[s.route.size() - 1];
        for (int i = 0; i < s.legs.length; i++) {
            s.legs[i] = Handles.of(new GeoLine(s.at(i), s.at(i + 1)));
        }
        s.turn = 0;
        return true;
    }

    public static NaviStep[] jni_GetPathInfo(long handle) {
        State s = state(handle);
        if (s.route == null) {
            return null;
        }
        NaviStep[] steps = new NaviStep[s.route.size() - 1];
        for (int i = 0; i < steps.length; i++) {
            double length = distance(s.at(i), s.at(i + 1));
            steps[i] = new NaviStep(length, length / 10);
        }
        return steps;
    }

    public static boolean jni_StartGuide(long handle, int guideType) {
        State s = state(handle);
        if (s.route == null) {
            return false;
        }
        s.guiding = true;
        s.arrived = false;
        s.guideType = guideType;
        s.car = s.at(0);
        s.lastAltitude = null;
        s.ascent = s.descent = 0;
        callBack(s, "naviStatusCallBack", guideType, 0);
        return true;
    }

    public static boolean jni_StopGuide(long handle) {
        State s = state(handle);
        if (!s.guiding) {
            return false;
        }
        s.guiding = false;
        callBack(s, "naviStatusCallBack", s.guideType, 1);
        return true;
    }

    public static boolean jni_IsGuiding(long handle) {
        return state(handle).guiding;
    }

    /**
     * Moves the car to the fix and reports the distances, the climb, the next turn and arrival. A fix
     * sent through another engine class than the one that made the object does not reach it.
     */
    static void fix(Class<?> engine, long handle, LocationManagePlugin.GPSData gps, String floor) {
        State s = state(handle);
        if (s.engine != engine || !s.guiding || s.paused || s.route == null) {
            return;
        }
        Point2D position = new Point2D(gps.dLongitude, gps.dLatitude);
        if (position.getX() != s.car.getX() || position.getY() != s.car.getY()) {
            double k = Math.cos(Math.toRadians((position.getY() + s.car.getY()) / 2));
            s.carAngle = Math.toDegrees(Math.atan2(position.getY() - s.car.getY(), (position.getX() - s.car.getX()) * k));
        }
        s.car = position;

        // the nearest leg, the distances along the route from the car's place on it, and the next turn
        double[] near = new double[3];
        double[] best = {0, 0, Double.MAX_VALUE};
        for (int i = 0; i < s.legs.length; i++) {
            if (TrackToolKitNative.jni_NearestPointToVertex(position.getX(), position.getY(), s.legs[i], near)
                    && near[2] < best[2]) {
                best = near.clone();
                s.leg = i;
            }
        }
        s.toNext = distance(new Point2D(best[0], best[1]), s.at(s.leg + 1));
        s.toFinal = s.toNext;
        for (int i = s.leg + 1; i + 1 < s.route.size(); i++) {
            s.toFinal += distance(s.at(i), s.at(i + 1));
        }
        int turn = turn(s, s.leg + 1);
        boolean turned = turn != s.turn;
        s.turn = turn;

        if (floor != null && !floor.equals(s.floor)) {
            s.floor = floor;
            callBack(s, "floorChangeCallBack", floor);
        }
        callBack(s, "naviRefreshCallBack", gps.dLongitude, gps.dLatitude, gps.dAltitude, s.carAngle);
        callBack(s, "diatanceCallBack", s.toFinal);

        if (s.lastAltitude != null) {
            s.ascent += Math.max(0, gps.dAltitude - s.lastAltitude);
            s.descent += Math.max(0, s.lastAltitude - gps.dAltitude);
        }
        s.lastAltitude = gps.dAltitude;
        callBack(s, "altitudeCallBack", s.ascent, s.descent);

        if (turned) {
            callBack(s, "playInfo", "In " + Math.round(s.toNext) + " m, " + TURNS[turn].toLowerCase());
        }
        if (!s.arrived && distance(position, s.at(s.route.size() - 1)) <= s.tolerance) {
            s.arrived = true;
            callBack(s, "naviStatusCallBack", s.guideType, 2);
        }
    }

    /** The turn at route vertex i: 1 left, 2 right, 3 straight, 4 U-turn; straight on to the destination. */
    static int turn(State s, int i) {
        if (i + 1 >= s.route.size()) {
            return 3;
        }
        Point2D a = s.at(i - 1), b = s.at(i), c = s.at(i + 1);
        double change = Math.toDegrees(Math.atan2(c.getY() - b.getY(), c.getX() - b.getX())
                - Math.atan2(b.getY() - a.getY(), b.getX() - a.getX()));
        change = (change + 540) % 360 - 180;
        return Math.abs(change) > 150 ? 4 : change > 30 ? 1 : change < -30 ? 2 : 3;
    }

    /** The car's pixel on the map and the radius of its halo (none here). */
    public static void jni_GetCarPiexl(long handle, int[] xyRadius) {
        State s = state(handle);
        if (s.map != null && s.car != null) {
            com.torrerio.data.Point pixel = s.map.mapToPixel(s.car);
            xyRadius[0] = pixel.getX();
            xyRadius[1] = pixel.getY();
        }
    }

    public static double jni_GetCarAngle(long handle) {
        return state(handle).carAngle;
    }

    public static void jni_GetCarPosition(long handle, double[] xy) {
        State s = state(handle);
        if (s.car != null) {
            xy[0] = s.car.getX();
            xy[1] = s.car.getY();
        }
    }

    public static int jni_GetParhID(long handle) {
        return state(handle).leg;
    }

    public static double jni_GetToFinal(long handle) {
        return state(handle).toFinal;
    }

    public static double jni_GetToNextRoute(long handle) {
        return state(handle).toNext;
    }

    public static String jni_GetRouteName(long handle) {
        return "";
    }

    public static String jni_GetNextRouteName(long handle) {
        return "";
    }

    public static int jni_GetTurnInfo(long handle) {
        return state(handle).turn;
    }

    public static void jni_LocateMap(long handle) {
        State s = state(handle);
        if (s.map != null && s.car != null) {
            s.map.setCenter(s.car);
        }
    }

    public static void jni_RefreshMap(long handle) {
        State s = state(handle);
        if (s.map != null) {
            s.map.refresh();
        }
    }

    public static boolean jni_CleanPath(long handle) {
        State s = state(handle);
        s.start = s.destination = null;
        s.wayPoints.clear();
        s.route = null;
        return true;
    }

    public static boolean jni_SetCarUpFront(long handle, boolean carUpFront, long mapHandle) {
        State s = state(handle);
        s.map = (Map) Handles.get(mapHandle);
        s.settings.put("carUpFront", carUpFront);
        return true;
    }

    public static void jni_PauseGuide(long handle) {
        state(handle).paused = true;
    }

    public static void jni_ResumeGuide(long handle) {
        state(handle).paused = false;
    }

    public static void jni_SetDeviateTolerance(long handle, double tolerance) {
        state(handle).tolerance = tolerance;
    }

    public static void jni_EnablePanOnGuide(long handle, boolean pan) {
        state(handle).settings.put("panOnGuide", pan);
    }

    public static void jni_SetPathView(long handle, boolean visible) {
        state(handle).settings.put("pathView", visible);
    }

    public static void jni_SetRouteStyle(long handle, long style) {
        state(handle).settings.put("routeStyle", style);
    }

    public static boolean jni_SetSimulationSpeed(long handle, double speed) {
        state(handle).settings.put("simulationSpeed", speed);
        return true;
    }

    public static boolean jni_SetSimulationInterval(long handle, int interval) {
        state(handle).settings.put("simulationInterval", interval);
        return true;
    }
}
