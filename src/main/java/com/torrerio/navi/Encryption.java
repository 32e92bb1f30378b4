/*
 * Single method that maps a GPS point to an encrypted point.
 */
package com.torrerio.navi;

import com.torrerio.data.Point2D;

/**
 * GPS 坐标加密，由调用者实现
 */
public interface Encryption {

	Point2D encryptGPS(Point2D point);
}
