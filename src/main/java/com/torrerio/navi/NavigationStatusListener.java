/*
 * Three callbacks for guide start, stop and arrival, each with its guide type.
 */
package com.torrerio.navi;

/**
 * 导航状态监听器，由调用者实现
 */
public interface NavigationStatusListener {

	void startGuide(int guideType);

	void stopGuide(int guideType);

	void arrive(int guideType);
}
