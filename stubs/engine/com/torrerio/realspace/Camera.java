// Stand-in for the native 3-D engine's camera (stubs/engine): a plain value of its six settings.
package com.torrerio.realspace;

import com.torrerio.data.AltitudeMode;

public class Camera {
    private final double longitude;
    private final double latitude;
    private final double altitude;
    private final AltitudeMode altitudeMode;
    private final double heading;
    private final double tilt;

    public Camera(double longitude, double latitude, double altitude, AltitudeMode altitudeMode,
            double heading, double tilt) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.altitudeMode = altitudeMode;
        this.heading = heading;
        this.tilt = tilt;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
