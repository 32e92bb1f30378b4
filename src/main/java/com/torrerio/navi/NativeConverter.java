/*
 * Passes any object to Handles.of and returns the handle unchanged.
 */
package com.torrerio.navi;

import com.torrerio.data.Handles;

/**
 * Java 对象到引擎句柄的转换
 */
class NativeConverter {

	/**
	 * 获取对象的引擎句柄，null 时为 0
	 */
	static long getHandle(Object object) {
		return Handles.of(object);
	}
}
