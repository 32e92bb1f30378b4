// Stand-in for the native GIS engine's map view (stubs/engine): the ViewGroup that holds a map control
// and the overlay maps added to it.
package com.torrerio.mapping;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapControl mapControl;
    private final List<MapControl> overlayMaps = new ArrayList<>();

    public MapView(Context context) {
        super(context);
        mapControl = new MapControl(context, this);
        addView(mapControl);
    }

    public MapControl getMapControl() {
        return mapControl;
    }

    public void addOverlayMap(MapControl overlay) {
        overlayMaps.add(overlay);
    }

    public void removeOverlayMap(MapControl overlay) {
        overlayMaps.remove(overlay);
    }
}
