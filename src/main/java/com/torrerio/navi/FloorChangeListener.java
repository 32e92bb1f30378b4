/*
 * Single callback that receives a floor object together with its string id.
 */
package com.torrerio.navi;

/**
 * 楼层变化监听器，由调用者实现
 */
public interface FloorChangeListener {

	void floorChange(Object floor, String floorId);
}
