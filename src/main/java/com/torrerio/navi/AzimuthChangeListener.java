/*
 * Single callback that receives the new heading as a double.
 */
package com.torrerio.navi;

/**
 * 车头方向变化监听器，由调用者实现
 */
public interface AzimuthChangeListener {

	void azimuthChange(double azimuth);
}
