package com.torrerio.onlineservices;

/**
 * {@link POIQuery} 的查询参数类。
 * <p>
 * POIQueryParameter 定义了 {@link POIQuery} 进行查询时所必需的参数信息。
 * </p>
 */
public class POIQueryParameter {
	/** POI查询的授权码 */
	private String key;
	/** POI的搜索词关键词 */
	private String keywords;
	/** 检索POI的城市名 */
	private String city = "北京市";
	/** 每页返回结果数 */
	private int pageSize = 10;
	/** 返回页数 */
	private int pageNumber = 0;
	/** POI的坐标类型 */
	private CoordinateType coordinateType = CoordinateType.NAVINFO_AMAP_LONGITUDE_LATITUDE;

	/**
	 * 获取POI查询的授权码。
	 * 
	 * @return 获取POI查询的授权码
	 */
	String getKey() {
		return key;
	}

	/**
	 * 设置POI查询的授权码。
	 * 
	 * @param key
	 *            POI查询的授权码
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 获取POI的搜索词关键词。
	 * 
	 * @return 返回 POI 的搜索词关键词。
	 */
	public String getKeywords() {
		return keywords;
	}

	/**
	 * 设置 POI 的搜索词关键词。
	 * 
	 * @param keywords
	 *            POI 的搜索词关键词。
	 */
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	/**
	 * 获取城市名。
	 * 
	 * @return 返回城市名。
	 */
	public String getCity() {
		return city;
	}

	/**
	 * 设置城市名。
	 * 
	 * @param city
	 *            城市名。
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * 获取每页返回的结果数量。
	 * 
	 * @return 返回每页返回的结果数量。
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * 设置每页返回的结果数量。
	 * 
	 * @param pageSize
	 *            每页返回的结果数量。
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 获取返回页数。
	 * 
	 * @return 返回返回页数。
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * 设置返回页数。
	 * 
	 * @param pageNumber
	 *            返回页数。
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * 获取POI的坐标系类型。
	 * 
	 * @return POI的坐标系类型。
	 */
	public CoordinateType getCoordinateType() {
		return coordinateType;
	}

	/**
	 * 设置POI的坐标系类型。
	 * 
	 * @param coordinateType
	 *            POI的坐标系类型。
	 */
	public void setCoordinateType(CoordinateType coordinateType) {
		this.coordinateType = coordinateType;
	}
}
