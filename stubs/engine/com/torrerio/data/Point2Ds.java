// Stand-in for the native GIS engine's point collection (stubs/engine): a plain list.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Point2Ds {
    private final List<Point2D> points = new ArrayList<>();

    public Point2Ds() {
    }

    public void clear() {
        points.clear();
    }

    public void addRange(Point2D[] range) {
        points.addAll(Arrays.asList(range));
    }

    public Point2D[] toArray() {
        return points.toArray(new Point2D[0]);
    }

    public int getCount() {
        return points.size();
    }

    public Point2D getItem(int index) {
        return points.get(index);
    }

    @Override
    public Point2Ds clone() {
        Point2Ds copy = new Point2Ds();
        copy.points.addAll(points);
        return copy;
    }
}
