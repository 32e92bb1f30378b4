// Stand-in for the native GIS engine's dataset collection of a datasource (stubs/engine).
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

public class Datasets {
    private final List<Dataset> datasets = new ArrayList<>();

    Datasets() {
    }

    public int getCount() {
        return datasets.size();
    }

    public Dataset get(int index) {
        return datasets.get(index);
    }

    /** The dataset of that name, or null. */
    public Dataset get(String name) {
        for (Dataset dataset : datasets) {
            if (dataset.getName().equalsIgnoreCase(name)) {
                return dataset;
            }
        }
        return null;
    }

    /** Creates an empty vector dataset of the info's name and type; null if the name is taken. */
    public DatasetVector create(DatasetVectorInfo info) {
        if (get(info.getName()) != null) {
            return null;
        }
        DatasetVector dataset = new DatasetVector(info.getName(), info.getType());
        datasets.add(dataset);
        return dataset;
    }

    /** The name itself if no dataset has it, else the name with the first free number appended. */
    public String getAvailableDatasetName(String name) {
        String available = name;
        for (int i = 1; get(available) != null; i++) {
            available = name + "_" + i;
        }
        return available;
    }
}
