// Stand-in for the native GIS engine's layer collection of a map (stubs/engine), top layer first.
package com.torrerio.mapping;

import com.torrerio.data.Dataset;

import java.util.ArrayList;
import java.util.List;

public class Layers {
    private final List<Layer> layers = new ArrayList<>();

    Layers() {
    }

    public int getCount() {
        return layers.size();
    }

    public Layer get(int index) {
        return layers.get(index);
    }

    /** Adds a layer showing the dataset, on top or at the bottom. */
    public Layer add(Dataset dataset, boolean toTop) {
        Layer layer = new Layer(dataset.getName() + "@" + (layers.size() + 1), dataset);
        layers.add(toTop ? 0 : layers.size(), layer);
        return layer;
    }
}
