// Stand-in for the native GIS engine's map control (stubs/engine): the View that shows a map. It
// keeps its map and touch flags; it renders no map.
package com.torrerio.mapping;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.torrerio.navi.Navigation2;
import com.torrerio.navi.Navigation3;
import com.torrerio.navi.Navigation3Native;
import com.torrerio.navi.NavigationExNative;

public class MapControl extends View {
    private final Map map;
    private boolean mapOverlay;
    private boolean rotateTouch;
    private boolean slantTouch;
    private Navigation2 navigation2;
    private Navigation3 navigation3;

    MapControl(Context context, MapView mapView) {
        super(context);
        map = new Map(mapView, this);
    }

    public Map getMap() {
        return map;
    }

    /** The map's outdoor navigation, made once through the navigation engine. */
    public Navigation2 getNavigation2() {
        if (navigation2 == null) {
            navigation2 = NavigationExNative.newNavigation2(getContext(), map);
        }
        return navigation2;
    }

    /** The map's indoor navigation, made once through the navigation engine. */
    public Navigation3 getNavigation3() {
        if (navigation3 == null) {
            navigation3 = Navigation3Native.newNavigation3(getContext(), map);
        }
        return navigation3;
    }

    /** Draws the navigations on the map; the map itself is not rendered. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (navigation2 != null) {
            NavigationExNative.draw(navigation2, canvas, map.getAngle());
        }
        if (navigation3 != null) {
            Navigation3Native.draw(navigation3, canvas, map.getAngle());
        }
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
