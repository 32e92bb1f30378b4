// Stand-in for the native GIS engine's circle geometry (stubs/engine).
package com.torrerio.data;

public class GeoCircle extends Geometry {
    private Point2D center = new Point2D();
    private double radius;

    public GeoCircle() {
    }

    public void setCenter(Point2D center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    @Override
    public Rectangle2D getBounds() {
        return new Rectangle2D(center, new Size2D(2 * radius, 2 * radius));
    }

    @Override
    public GeometryType getType() {
        return GeometryType.GEOCIRCLE;
    }
}
