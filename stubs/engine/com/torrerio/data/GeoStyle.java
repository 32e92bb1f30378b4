// Stand-in for the native GIS engine's GeoStyle (stubs/engine): a plain value: the style as set, nothing drawn.
package com.torrerio.data;

public class GeoStyle implements Cloneable {
    private Color lineColor;
    private double lineWidth;
    private Color fillBackColor;
    private Color fillForeColor;
    private int fillOpaqueRate;
    private Size2D markerSize;
    private Color pointColor;
    private double markerAngle;
    private int markerSymbolID;

    public GeoStyle() {
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFillBackColor(Color fillBackColor) {
        this.fillBackColor = fillBackColor;
    }

    public void setFillForeColor(Color fillForeColor) {
        this.fillForeColor = fillForeColor;
    }

    public void setFillOpaqueRate(int fillOpaqueRate) {
        this.fillOpaqueRate = fillOpaqueRate;
    }

    public void setMarkerSize(Size2D markerSize) {
        this.markerSize = markerSize;
    }

    public void setPointColor(Color pointColor) {
        this.pointColor = pointColor;
    }

    public void setMarkerAngle(double markerAngle) {
        this.markerAngle = markerAngle;
    }

    public void setMarkerSymbolID(int markerSymbolID) {
        this.markerSymbolID = markerSymbolID;
    }

    @Override
    public GeoStyle clone() {
        try {
            return (GeoStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Frees the native style; nothing to free here. */
    public void dispose() {
    }
}
