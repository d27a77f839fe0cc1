package com.baidu.location;

/**
 * Stands for the Baidu location SDK's com.baidu.location.BDLocation, which cannot be had here (see
 * LocationClient, the replacement on Android's LocationManager): one location result. The type
 * codes are the SDK's.
 */
public class BDLocation {

	public static final int TypeGpsLocation = 61;
	/** No fix could be had. */
	public static final int TypeCriteriaException = 62;
	public static final int TypeCacheLocation = 65;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;

	int locType = TypeCriteriaException;
	double altitude;
	double longitude;
	double latitude;
	float radius;
	String poi;
	int satelliteNumber;
	String streetNumber;
	String addrStr;
	String province;
	String district;
	String city;
	String cityCode;

	public int getLocType() {
		return locType;
	}

	public double getAltitude() {
		return altitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getPoi() {
		return poi;
	}

	public int getSatelliteNumber() {
		return satelliteNumber;
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getDistrict() {
		return district;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}
}
