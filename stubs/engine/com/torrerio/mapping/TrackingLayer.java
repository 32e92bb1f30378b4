// Stand-in for the native GIS engine's tracking layer (stubs/engine): temporary geometries with tags,
// over a map or a 3-D scene. No rendering.
package com.torrerio.mapping;

import com.torrerio.data.Geometry;

import java.util.ArrayList;
import java.util.List;

public class TrackingLayer {
    private final List<Geometry> geometries = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();

    /** Adds the geometry with its tag and returns its index. */
    public int add(Geometry geometry, String tag) {
        geometries.add(geometry);
        tags.add(tag);
        return geometries.size() - 1;
    }

    public void set(int index, Geometry geometry) {
        geometries.set(index, geometry);
    }

    public void remove(int index) {
        geometries.remove(index);
        tags.remove(index);
    }

    public void clear() {
        geometries.clear();
        tags.clear();
    }

    public int getCount() {
        return geometries.size();
    }

    public Geometry get(int index) {
        return geometries.get(index);
    }

    public String getTag(int index) {
        return tags.get(index);
    }

    /** The index of the first geometry with the tag, or -1. */
    public int indexOf(String tag) {
        return tags.indexOf(tag);
    }
}
