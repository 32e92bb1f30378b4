// Stand-in for the native 3-D engine's scene (stubs/engine): its tracking layer and the first-person
// camera it was last given. No rendering.
package com.torrerio.realspace;

import com.torrerio.mapping.TrackingLayer;

public class Scene {
    private final TrackingLayer trackingLayer = new TrackingLayer();
    private Camera firstPersonCamera;
    private boolean cameraInertia;

    public TrackingLayer getTrackingLayer() {
        return trackingLayer;
    }

    public void stopCameraInteria() {
        cameraInertia = false;
    }

    public void setFirstPersonCamera(Camera camera) {
        firstPersonCamera = camera;
    }

    public Camera getFirstPersonCamera() {
        return firstPersonCamera;
    }
}
