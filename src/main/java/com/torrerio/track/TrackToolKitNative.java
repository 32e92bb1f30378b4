/*
 * Track geometry in plain Java: a haversine distance on a sphere of mean Earth radius, and a
 * nearest-point search that projects onto each segment in a locally scaled plane and measures the
 * result with that distance.
 */
package com.torrerio.track;

import com.torrerio.data.GeoLine;
import com.torrerio.data.Handles;
import com.torrerio.data.Point2D;

/**
 * 轨迹工具：球面距离与线上最近点
 */
public class TrackToolKitNative {

    /** 地球平均半径（米） */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * 两个经纬度点之间的球面距离（米）
     */
    public static double jni_GetSpheroidDistance(double lon1, double lat1, double lon2, double lat2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double sinLat = Math.sin((phi2 - phi1) / 2);
        double sinLon = Math.sin(Math.toRadians(lon2 - lon1) / 2);
        double a = sinLat * sinLat + Math.cos(phi1) * Math.cos(phi2) * sinLon * sinLon;
        // The min guards asin against rounding just above 1; two points 0.001 degrees of latitude
        // apart give about 111.2 m.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * 线上离 (x, y) 最近的点：out[0]、out[1] 为其坐标，out[2] 为其到 (x, y) 的距离（米）
     * @return 句柄不是线对象时为 false
     */
    public static boolean jni_NearestPointToVertex(double x, double y, long lineHandle, double[] out) {
        Object line = Handles.get(lineHandle);
        if (!(line instanceof GeoLine)) {
            return false;
        }
        Point2D[] points = ((GeoLine) line).getPoints();
        // 经度方向按纬度缩放，使最近点在局部平面上求得
        double k = Math.cos(Math.toRadians(y));
        out[2] = Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            Point2D a = points[i];
            // The last index pairs with itself, a zero-length segment whose t is 0, so the last
            // vertex is tested too.
            Point2D b = points[Math.min(i + 1, points.length - 1)];
            double dx = (b.getX() - a.getX()) * k;
            double dy = b.getY() - a.getY();
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : ((x - a.getX()) * k * dx + (y - a.getY()) * dy) / len;
            // Clamping keeps the point on the segment: for (116.001, 40.001) on the line from
            // (116.000, 40.000) to (116.002, 40.000), t is 0.5, giving (116.001, 40.000) about 111
            // m away.
            t = Math.max(0, Math.min(1, t));
            double px = a.getX() + t * (b.getX() - a.getX());
            double py = a.getY() + t * dy;
            double distance = jni_GetSpheroidDistance(x, y, px, py);
            if (distance < out[2]) {
                out[0] = px;
                out[1] = py;
                out[2] = distance;
            }
        }
        // An empty line returns false with out[2] left at Double.MAX_VALUE.
        return points.length > 0;
    }
}
