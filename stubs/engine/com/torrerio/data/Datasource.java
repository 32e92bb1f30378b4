// Stand-in for the native GIS engine's datasource (stubs/engine): an in-memory datasource.
package com.torrerio.data;

public class Datasource {
    private final Datasets datasets = new Datasets();

    public Datasource() {
    }

    public Datasets getDatasets() {
        return datasets;
    }
}
