// Stand-in for the native GIS engine's dataset (stubs/engine).
package com.torrerio.data;

public abstract class Dataset {
    private final String name;
    private final DatasetType type;

    Dataset(String name, DatasetType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DatasetType getType() {
        return type;
    }
}
