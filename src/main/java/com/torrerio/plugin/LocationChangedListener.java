package com.torrerio.plugin;

/**
 * 定位变化监听器
 */
public interface LocationChangedListener {

    /**
     * 定位变化时回调
     * @param previous 上一次的定位数据
     * @param current 当前的定位数据
     */
    void locationChanged(LocationManagePlugin.GPSData previous, LocationManagePlugin.GPSData current);

    /**
     * 定位变化时回调
     * @param previous 上一次的定位数据
     * @param current 当前的定位数据
     * @param positionChanged 位置是否改变
     */
    void locationChanged(LocationManagePlugin.GPSData previous, LocationManagePlugin.GPSData current,
            boolean positionChanged);
}
