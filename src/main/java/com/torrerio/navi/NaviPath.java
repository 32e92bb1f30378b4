/*
 * Holds a path's steps and a total length and driving time that are recomputed whenever the steps
 * are set. setLength and setTime overwrite these totals until the next setStep.
 */
package com.torrerio.navi;

import java.util.ArrayList;

/**
 * The class <tt>NaviPath</tt> represents a path.
 */
public class NaviPath {
	private double length = 0;
	private double time = 0;
	private ArrayList<NaviStep> steps = null;

	NaviPath(ArrayList<NaviStep> stepList) {
		setStep(stepList);
	}

	// 累加各路段的长度与行驶时间
	private void computeTotals() {
		// Totals restart at zero, so a null list leaves both at 0, and null steps are skipped.
		length = 0;
		time = 0;
		if (steps == null) {
			return;
		}

		for (int i = 0; i < steps.size(); i++) {
			NaviStep step = steps.get(i);
			if (step != null) {
				length = length + step.getLength();
				// A step with positive speed adds length / speed, e.g. length 100 at speed 20 adds
				// 5; otherwise its own time is added.
				if (step.getSpeed() <= 0) {
					time = time + step.getTime();
				} else {
					time = time + step.getLength() / step.getSpeed();
				}
			}
		}
	}

	/**
	 * 获取当前路径的所有路段对象
	 */
	public ArrayList<NaviStep> getStep() {
		return steps;
	}

	/**
	 * 设置当前路径所包含的有关路段对象（相对路段前导路段，路段转向对象的属性设置要正确）
	 */
	public void setStep(ArrayList<NaviStep> path) {
		this.steps = path;
		computeTotals();
	}

	/**
	 * 设置当前路径长度
	 */
	public void setLength(double length) {
		this.length = length;
	}

	/**
	 * 获取当前路径长度
	 */
	public double getLength() {
		return length;
	}

	/**
	 * 获取当前路径需要的行驶时间
	 */
	public double getTime() {
		return time;
	}

	/**
	 * 设置当前路径需要的行驶时间
	 */
	public void setTime(double time) {
		this.time = time;
	}
}
