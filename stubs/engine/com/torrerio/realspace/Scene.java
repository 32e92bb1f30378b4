// Stand-in for the native 3-D engine's scene (stubs/engine): its tracking layer and the first-person
// camera it was last given. No rendering.
package com.torrerio.realspace;

import com.torrerio.mapping.TrackingLayer;

public class Scene {
    private final TrackingLayer trackingLayer = new TrackingLayer();
    private Camera firstPersonCamera;

    public TrackingLayer getTrackingLayer() {
        return trackingLayer;
    }

    /** Stops the camera's drift; this scene's camera never drifts. */
    public void stopCameraInteria() {
    }

    public void setFirstPersonCamera(Camera camera) {
        firstPersonCamera = camera;
    }

    public Camera getFirstPersonCamera() {
        return firstPersonCamera;
    }
}
