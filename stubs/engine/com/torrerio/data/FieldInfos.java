// Stand-in for the native GIS engine's field list of a dataset (stubs/engine).
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

public class FieldInfos {
    private final List<FieldInfo> fields = new ArrayList<>();

    FieldInfos() {
    }

    /** Adds a copy of the field, as the engine does, so one FieldInfo can be filled and added again. */
    public void add(FieldInfo field) {
        fields.add(field.copy());
    }

    public int indexOf(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
