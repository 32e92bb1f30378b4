// Stand-in for the native GIS engine's point geometry (stubs/engine).
package com.torrerio.data;

public class GeoPoint extends Geometry {
    private final Point2D point;

    public GeoPoint(double x, double y) {
        point = new Point2D(x, y);
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds(point);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.GEOPOINT;
    }
}
