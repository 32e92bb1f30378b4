// Stand-in for the native GIS engine's map layer (stubs/engine): a dataset shown in a map, with its
// flags, selection and theme. No rendering.
package com.torrerio.mapping;

import com.torrerio.data.Dataset;

public class Layer {
    private final String name;
    private final Dataset dataset;
    private final Selection selection = new Selection();
    private Theme theme;
    private boolean visible = true;
    private boolean selectable = true;
    private boolean editable;
    private Layers owner;

    Layer(String name, Dataset dataset) {
        this.name = name;
        this.dataset = dataset;
    }

    public String getName() {
        return name;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isEditable() {
        return editable;
    }

    /** Makes the layer editable, and so every other layer of the map not, or not editable. */
    public void setEditable(boolean editable) {
        this.editable = editable;
        if (editable && owner != null) {
            owner.editOnly(this);
        }
    }

    /** The collection that holds the layer: its map's layers or a group's. */
    public Layers getOwner() {
        return owner;
    }

    void setOwner(Layers owner) {
        this.owner = owner;
    }

    void stopEditingUnless(Layer editable) {
        if (this != editable) {
            this.editable = false;
        }
    }

    public Selection getSelection() {
        return selection;
    }

    /** The layer's theme, or null for a plain layer. */
    public Theme getTheme() {
        return theme;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }
}
