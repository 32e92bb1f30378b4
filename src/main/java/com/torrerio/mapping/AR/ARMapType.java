package com.torrerio.mapping.AR;

/**
 * AR 地图模式
 */
public enum ARMapType {
	/** 临近模式 */
	AR_NEARING,
	/** 跟随模式 */
	AR_FOLLOWING,
	/** 普通模式 */
	AR_NORMAL,
	/** 无限模式 */
	AR_INFINITE,
	/** 匹配模式 */
	AR_MATCHING
}
