// Stand-in for the native GIS engine's rectangle (stubs/engine): a plain value.
package com.torrerio.data;

public class Rectangle2D {
    private final double left;
    private final double bottom;
    private final double right;
    private final double top;

    Rectangle2D(double left, double bottom, double right, double top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    /** The rectangle of the given size centred on the point. */
    public Rectangle2D(Point2D center, Size2D size) {
        this(center.getX() - size.getWidth() / 2, center.getY() - size.getHeight() / 2,
                center.getX() + size.getWidth() / 2, center.getY() + size.getHeight() / 2);
    }

    public double getLeft() {
        return left;
    }

    public double getBottom() {
        return bottom;
    }

    public double getRight() {
        return right;
    }

    public double getTop() {
        return top;
    }

    public double getWidth() {
        return right - left;
    }

    public double getHeight() {
        return top - bottom;
    }

    public Point2D getCenter() {
        return new Point2D((left + right) / 2, (bottom + top) / 2);
    }

    boolean intersects(Rectangle2D other) {
        return left <= other.right && other.left <= right && bottom <= other.top && other.bottom <= top;
    }
}
