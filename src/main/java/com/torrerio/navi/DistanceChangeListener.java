/*
 * Single callback that receives the new remaining distance as a double.
 */
package com.torrerio.navi;

/**
 * 剩余距离变化监听器，由调用者实现
 */
public interface DistanceChangeListener {

	void distanceChange(double distance);
}
