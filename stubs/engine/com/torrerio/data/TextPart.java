// Stand-in for the native GIS engine's TextPart (stubs/engine): a plain value: one part of a text geometry.
package com.torrerio.data;

public class TextPart {
    private String text;
    private Point2D anchorPoint;
    private double rotation;

    public TextPart() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setAnchorPoint(Point2D anchorPoint) {
        this.anchorPoint = anchorPoint;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    Point2D getAnchorPoint() {
        return anchorPoint;
    }
}
