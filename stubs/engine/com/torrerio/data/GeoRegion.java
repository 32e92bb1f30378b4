// Stand-in for the native GIS engine's region geometry (stubs/engine): one ring, its points in order.
package com.torrerio.data;

public class GeoRegion extends Geometry {
    private final Point2D[] points;

    public GeoRegion(Point2D... points) {
        this.points = points.clone();
    }

    /** The ring as a closed line. */
    public GeoLine convertToLine() {
        Point2D[] ring = java.util.Arrays.copyOf(points, points.length + 1);
        ring[points.length] = points[0];
        return new GeoLine(ring);
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds(points);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.GEOREGION;
    }
}
