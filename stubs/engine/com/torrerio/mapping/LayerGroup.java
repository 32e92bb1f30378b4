// Stand-in for the native GIS engine's layer group (stubs/engine): a layer that holds layers.
package com.torrerio.mapping;

public class LayerGroup extends Layer {
    private final Layers layers;

    LayerGroup(String name, Layers root) {
        super(name, null);
        layers = new Layers(root);
    }

    public Layers getLayers() {
        return layers;
    }

    @Override
    void stopEditingUnless(Layer editable) {
        for (int i = 0; i < layers.getCount(); i++) {
            layers.get(i).stopEditingUnless(editable);
        }
    }
}
