/*
 * Turns GPS fixes from the system location service into GPSData and passes each fix, with the one
 * before it, to every registered listener. openGpsDevice and closeGpsDevice bracket the
 * registration, and previous carries the last fix between callbacks.
 */
package com.torrerio.plugin;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位管理：打开或关闭设备的 GPS，把每次定位转给监听器
 */
public class LocationManagePlugin {

    /**
     * 定位数据
     */
    public static class GPSData {
        public double dLongitude;
        public double dLatitude;
        public double dAltitude;
        public double dBearing;
        public double dSpeed;
        public long lTime;
    }

    private final List<LocationChangedListener> listeners = new ArrayList<LocationChangedListener>();

    private LocationManager locationManager = null;

    /**
     * Starts at all zeros, so the first fix counts as moved unless it is exactly at longitude 0,
     * latitude 0.
     */
    private GPSData previous = new GPSData();

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            GPSData current = new GPSData();
            current.dLongitude = location.getLongitude();
            current.dLatitude = location.getLatitude();
            current.dAltitude = location.getAltitude();
            current.dBearing = location.getBearing();
            current.dSpeed = location.getSpeed();
            current.lTime = location.getTime();
            // Exact equality: any change in longitude or latitude, however small, counts, while a
            // change in altitude or speed alone does not.
            boolean positionChanged = current.dLongitude != previous.dLongitude
                    || current.dLatitude != previous.dLatitude;
            GPSData last = previous;
            previous = current;
            // Iterates over a copy so a listener may register another during the callback; each
            // listener gets both overloads, the two-argument one first.
            for (LocationChangedListener listener : new ArrayList<LocationChangedListener>(listeners)) {
                listener.locationChanged(last, current);
                listener.locationChanged(last, current, positionChanged);
            }
        }
    };

    public void addLocationChangedListener(LocationChangedListener listener) {
        listeners.add(listener);
    }

    /**
     * 打开 GPS 设备，开始接收定位
     * @param locationManager 系统定位服务
     */
    public void openGpsDevice(LocationManager locationManager) {
        // Closing first unregisters from any earlier manager before the new one is stored.
        closeGpsDevice();
        this.locationManager = locationManager;
        // Asks for updates every 1000 ms with a minimum distance of 0 metres.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    /**
     * 关闭 GPS 设备
     */
    public void closeGpsDevice() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
    }
}
