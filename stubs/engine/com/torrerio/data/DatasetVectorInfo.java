// Stand-in for the native GIS engine's description of a vector dataset to create (stubs/engine).
package com.torrerio.data;

public class DatasetVectorInfo {
    private String name;
    private DatasetType type;

    public DatasetVectorInfo() {
    }

    public DatasetVectorInfo(String name, DatasetType type) {
        this.name = name;
        this.type = type;
    }

    public void setType(DatasetType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    DatasetType getType() {
        return type;
    }
}
