package com.torrerio.navi;

import com.torrerio.data.Handles;

/**
 * 引擎句柄到 Java 对象的转换
 */
class NativeRefs {

	/**
	 * 获取句柄对应的对象，没有时为 null
	 */
	static Object fromHandle(long handle) {
		return Handles.get(handle);
	}
}
