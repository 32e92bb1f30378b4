// Stand-in for the native GIS engine's line geometry (stubs/engine): one part, its points in order.
package com.torrerio.data;

public class GeoLine extends Geometry {
    private final Point2D[] points;

    public GeoLine(Point2D... points) {
        this.points = points.clone();
    }

    public Point2D[] getPoints() {
        return points.clone();
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds(points);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.GEOLINE;
    }
}
