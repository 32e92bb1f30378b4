/*
 * Five callbacks: navigation start, stop, arrival, guidance info updates, and message text.
 */
package com.torrerio.navi;

/**
 * 导航信息监听器，由调用者实现
 */
public interface NaviListener {

	void onStartNavi();

	void onStopNavi();

	void onAarrivedDestination();

	void onNaviInfoUpdate(NaviInfo naviInfo);

	void onPlayNaviMessage(String message);
}
