/*
 * Small static helpers for inflating layouts and reaching resources from a context.
 */
package com.torrerio.mapping.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 视图工具
 */
class ViewHelper {

	/**
	 * 加载布局
	 */
	static View inflate(Context context, int layoutId, ViewGroup root) {
		// With a non-null root, the view is attached to it and root is returned.
		return LayoutInflater.from(context).inflate(layoutId, root);
	}

	/**
	 * 获取资源
	 */
	static Resources getResources(Context context) {
		return context.getResources();
	}
}
