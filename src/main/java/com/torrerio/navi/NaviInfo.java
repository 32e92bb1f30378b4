package com.torrerio.navi;

/**
 * 导航过程中的引导信息
 */
public class NaviInfo {
	/** 到终点的剩余距离（米） */
	public int RouteRemainDis;
	/** 到下一路口的剩余距离（米） */
	public int SegRemainDis;
	/** 当前道路名称 */
	public String CurRoadName;
	/** 下一道路名称 */
	public String NextRoadName;
	/** 转向图标类型 */
	public int IconType;
	/** 车头方向 */
	public double Direction;
	/** 剩余时间 */
	public double RouteRemainTime;
}
