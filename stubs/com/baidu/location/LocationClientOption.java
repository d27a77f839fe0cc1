package com.baidu.location;

/**
 * Stands for the Baidu location SDK's com.baidu.location.LocationClientOption, which cannot be had
 * here (see LocationClient, the replacement on Android's LocationManager). Of the options only the
 * address type is used: "all" adds the address (Android's Geocoder). The coordinate type, cache
 * and POI options are kept but have no effect: coordinates stay as the LocationManager gives them
 * (WGS84) and no POIs are found.
 */
public class LocationClientOption {

	String addrType = "";
	String coorType = "gcj02";
	boolean disableCache;
	int poiNumber;
	float poiDistance;
	boolean poiExtraInfo;

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void disableCache(boolean disableCache) {
		this.disableCache = disableCache;
	}

	public void setPoiNumber(int poiNumber) {
		this.poiNumber = poiNumber;
	}

	public void setPoiDistance(float poiDistance) {
		this.poiDistance = poiDistance;
	}

	public void setPoiExtraInfo(boolean poiExtraInfo) {
		this.poiExtraInfo = poiExtraInfo;
	}
}
