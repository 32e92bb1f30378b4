// Stand-in for the native GIS engine's map (stubs/engine): its layers, tracking layer, centre, scale
// (pixels per map unit), angles and flags, with pixel transforms from the centre, the scale and the
// map control's size. No rendering: refresh only invalidates the map control.
package com.torrerio.mapping;

import com.torrerio.data.Point;
import com.torrerio.data.Point2D;
import com.torrerio.data.Rectangle2D;
import com.torrerio.data.Size2D;

public class Map {
    private final MapView mapView;
    private final MapControl mapControl;
    private final Layers layers = new Layers(null);
    private final TrackingLayer trackingLayer = new TrackingLayer();
    private Point2D center = new Point2D();
    private double scale = 100000;
    private double angle;
    private double slantAngle;
    private boolean isArmap;
    private boolean alphaOverlay;

    Map(MapView mapView, MapControl mapControl) {
        this.mapView = mapView;
        this.mapControl = mapControl;
    }

    public Layers getLayers() {
        return layers;
    }

    public TrackingLayer getTrackingLayer() {
        return trackingLayer;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void refresh() {
        mapControl.postInvalidate();
    }

    public boolean IsArmap() {
        return isArmap;
    }

    public void setIsArmap(boolean isArmap) {
        this.isArmap = isArmap;
    }

    public void setAlphaOverlay(boolean alphaOverlay) {
        this.alphaOverlay = alphaOverlay;
    }

    public Point2D getCenter() {
        return new Point2D(center);
    }

    public void setCenter(Point2D center) {
        this.center = new Point2D(center);
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public double getSlantAngle() {
        return slantAngle;
    }

    public void SetSlantAngle(double slantAngle) {
        this.slantAngle = slantAngle;
    }

    /** The map area that the map control shows. */
    public Rectangle2D getBounds() {
        return new Rectangle2D(center, new Size2D(mapControl.getWidth() / scale, mapControl.getHeight() / scale));
    }

    public Point mapToPixel(Point2D point) {
        return new Point((int) Math.round((point.getX() - center.getX()) * scale + mapControl.getWidth() / 2.0),
                (int) Math.round((center.getY() - point.getY()) * scale + mapControl.getHeight() / 2.0));
    }

    public Point2D pixelToMap(Point point) {
        return new Point2D(center.getX() + (point.getX() - mapControl.getWidth() / 2.0) / scale,
                center.getY() - (point.getY() - mapControl.getHeight() / 2.0) / scale);
    }
}
