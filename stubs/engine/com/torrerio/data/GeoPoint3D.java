// Stand-in for the native GIS engine's 3-D point geometry (stubs/engine).
package com.torrerio.data;

public class GeoPoint3D extends Geometry {
    private final double x;
    private final double y;
    private final double z;
    private GeoStyle3D style3D;

    public GeoPoint3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setStyle3D(GeoStyle3D style3D) {
        this.style3D = style3D;
    }

    @Override
    public Rectangle2D getBounds() {
        return bounds(new Point2D(x, y));
    }

    @Override
    public GeometryType getType() {
        return GeometryType.GEOPOINT3D;
    }
}
