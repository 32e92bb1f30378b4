// Stand-in for the native GIS engine's map control (stubs/engine): the View that shows a map. It
// keeps its map and touch flags; it renders no map.
package com.torrerio.mapping;

import android.content.Context;
import android.view.View;

public class MapControl extends View {
    private final Map map;
    private boolean mapOverlay;
    private boolean rotateTouch;
    private boolean slantTouch;

    MapControl(Context context, MapView mapView) {
        super(context);
        map = new Map(mapView, this);
    }

    public Map getMap() {
        return map;
    }

    /** Ends the current edit or select action; the stand-in has none running. */
    public void cancel() {
    }

    public void setMapOverlay(boolean mapOverlay) {
        this.mapOverlay = mapOverlay;
    }

    public void enableRotateTouch(boolean enable) {
        rotateTouch = enable;
    }

    public void enableSlantTouch(boolean enable) {
        slantTouch = enable;
    }
}
