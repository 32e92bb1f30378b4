package com.torrerio.track;

import com.torrerio.data.Geometry;
import com.torrerio.data.Handles;

/**
 * 持有几何对象句柄的基类
 */
public class GeometryHandleBase {

    /**
     * 获取几何对象的句柄
     * @param geometry 几何对象
     * @return 句柄，null 时为 0
     */
    public static long getHandle(Geometry geometry) {
        return Handles.of(geometry);
    }
}
