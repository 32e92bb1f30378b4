package com.torrerio.onlineservices;

/**
 * POI 的坐标类型
 */
public enum CoordinateType {
	/** 经纬度坐标 */
	NAVINFO_AMAP_LONGITUDE_LATITUDE
}
