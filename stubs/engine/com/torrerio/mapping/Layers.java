// Stand-in for the native GIS engine's layer collection (stubs/engine): the layers of a map, top
// layer first, or the layers of a layer group.
package com.torrerio.mapping;

import com.torrerio.data.Dataset;

import java.util.ArrayList;
import java.util.List;

public class Layers {
    private final List<Layer> layers = new ArrayList<>();
    private final Layers root;

    Layers(Layers root) {
        this.root = root == null ? this : root;
    }

    public int getCount() {
        return layers.size();
    }

    public Layer get(int index) {
        return layers.get(index);
    }

    public int indexOf(Layer layer) {
        return layers.indexOf(layer);
    }

    /** Adds a layer showing the dataset, on top or at the bottom. */
    public Layer add(Dataset dataset, boolean toTop) {
        Layer layer = new Layer(dataset.getName() + "@" + (layers.size() + 1), dataset);
        insert(toTop ? 0 : layers.size(), layer);
        return layer;
    }

    /** Adds an empty layer group at the index. */
    public LayerGroup insertGroup(int index, String name) {
        LayerGroup group = new LayerGroup(name, root);
        insert(index, group);
        return group;
    }

    /** Puts the layer, taken from where it was, at the index of this collection. */
    public void insert(int index, Layer layer) {
        if (layer.getOwner() != null) {
            layer.getOwner().layers.remove(layer);
        }
        layers.add(index, layer);
        layer.setOwner(this);
    }

    /** Removes the layer from this collection. */
    public void remove(Layer layer) {
        layers.remove(layer);
        layer.setOwner(null);
    }

    /** Lets only the given layer of the map be editable, as the engine edits one layer at a time. */
    void editOnly(Layer editable) {
        for (Layer layer : root.layers) {
            layer.stopEditingUnless(editable);
        }
    }
}
