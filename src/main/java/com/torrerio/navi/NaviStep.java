/*
 * Value object for one route step: a fixed length and time, plus a speed that starts at 0 and that
 * callers may change.
 */
package com.torrerio.navi;

/**
 * 导航路段
 */
public class NaviStep {
	private final double length;
	private final double time;
	private double speed = 0;

	/**
	 * Package-private, so only navi code creates steps.
	 */
	NaviStep(double length, double time) {
		this.length = length;
		this.time = time;
	}

	/** 获取路段长度 */
	public double getLength() {
		return length;
	}

	/** 获取路段行驶时间 */
	public double getTime() {
		return time;
	}

	/** 获取路段速度，不大于 0 时使用路段自身的时间 */
	public double getSpeed() {
		return speed;
	}

	/** 设置路段速度 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}
}
