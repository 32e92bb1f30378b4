// Stand-in for the native GIS engine's text geometry (stubs/engine): its parts, placed at their anchors.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

public class GeoText extends Geometry {
    private final List<TextPart> parts = new ArrayList<>();
    private TextStyle textStyle;

    public GeoText() {
    }

    public void addPart(TextPart part) {
        parts.add(part);
    }

    public void setTextStyle(TextStyle textStyle) {
        this.textStyle = textStyle;
    }

    @Override
    public Rectangle2D getBounds() {
        Point2D[] anchors = new Point2D[parts.size()];
        for (int i = 0; i < anchors.length; i++) {
            anchors[i] = parts.get(i).getAnchorPoint();
        }
        return bounds(anchors);
    }

    @Override
    public GeometryType getType() {
        return GeometryType.GEOTEXT;
    }
}
