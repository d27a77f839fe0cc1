package com.baidu.location;

/**
 * Stands for the Baidu location SDK's com.baidu.location.BDLocationListener, which cannot be had
 * here (see LocationClient, the replacement on Android's LocationManager): receives the results of
 * LocationClient.requestLocation().
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
