// Stand-in for the native GIS engine's geometry (stubs/engine): plain in-memory geometry with bounds
// and, once stored in a dataset, its SmID.
package com.torrerio.data;

public abstract class Geometry {
    private GeoStyle style;
    private int id;

    public abstract Rectangle2D getBounds();

    public abstract GeometryType getType();

    public void setStyle(GeoStyle style) {
        this.style = style;
    }

    /** The SmID of the record that holds this geometry. */
    public int getID() {
        return id;
    }

    void setID(int id) {
        this.id = id;
    }

    static Rectangle2D bounds(Point2D... points) {
        double left = Double.MAX_VALUE, bottom = Double.MAX_VALUE;
        double right = -Double.MAX_VALUE, top = -Double.MAX_VALUE;
        for (Point2D p : points) {
            left = Math.min(left, p.getX());
            right = Math.max(right, p.getX());
            bottom = Math.min(bottom, p.getY());
            top = Math.max(top, p.getY());
        }
        return new Rectangle2D(left, bottom, right, top);
    }
}
