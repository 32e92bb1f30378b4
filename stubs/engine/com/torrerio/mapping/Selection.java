// Stand-in for the native GIS engine's selection of a layer (stubs/engine): the selected SmIDs.
package com.torrerio.mapping;

import java.util.ArrayList;
import java.util.List;

public class Selection {
    private final List<Integer> ids = new ArrayList<>();

    public void add(int smId) {
        ids.add(smId);
    }

    public int getCount() {
        return ids.size();
    }

    public void clear() {
        ids.clear();
    }
}
