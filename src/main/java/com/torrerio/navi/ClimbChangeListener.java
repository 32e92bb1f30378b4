/*
 * Single callback that receives climb altitude and climb distance together.
 */
package com.torrerio.navi;

/**
 * 爬升变化监听器，由调用者实现
 */
public interface ClimbChangeListener {

	void climbChange(double climbAltitude, double climbDistance);
}
