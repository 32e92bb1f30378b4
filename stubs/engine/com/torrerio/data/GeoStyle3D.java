// Stand-in for the native GIS engine's GeoStyle3D (stubs/engine): a plain value: the 3-D style as set, nothing drawn.
package com.torrerio.data;

public class GeoStyle3D {
    private AltitudeMode altitudeMode;
    private double markerScale;
    private String markerFile;
    private Point2D markerAnchorPoint;
    private Color lineColor;
    private double lineWidth;

    public GeoStyle3D() {
    }

    public void setAltitudeMode(AltitudeMode altitudeMode) {
        this.altitudeMode = altitudeMode;
    }

    public void setMarkerScale(double markerScale) {
        this.markerScale = markerScale;
    }

    public void setMarkerFile(String markerFile) {
        this.markerFile = markerFile;
    }

    public void setMarkerAnchorPoint(Point2D markerAnchorPoint) {
        this.markerAnchorPoint = markerAnchorPoint;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }
}
