// Stand-in for the native GIS engine's 3-D line geometry (stubs/engine): its points in order.
package com.torrerio.data;

public class GeoLine3D extends Geometry {
    private final GeoPoint3D[] points;
    private GeoStyle3D style3D;

    public GeoLine3D(GeoPoint3D... points) {
        this.points = points.clone();
    }

    public void setStyle3D(GeoStyle3D style3D) {
        this.style3D = style3D;
    }

    @Override
    public Rectangle2D getBounds() {
        Point2D[] corners = new Point2D[points.length];
        for (int i = 0; i < points.length; i++) {
            corners[i] = points[i].getBounds().getCenter();
        }
        return bounds(corners);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.GEOLINE3D;
    }
}
