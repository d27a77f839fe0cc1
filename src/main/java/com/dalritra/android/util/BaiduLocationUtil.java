/*
 * Wraps a LocationClient so that a worker thread can ask for one location fix and block until it
 * arrives. It also offers static helpers that turn a BDLocation into a map or a JSON object and
 * compute great-circle distances. getLastLocation clears cache, starts a request and submits a
 * LocationCallable to a single-thread executor. That task waits on this object's monitor until
 * onReceiveLocation stores a result in cache and calls notifyAll. The service lock keeps requests
 * and stop one at a time, and the object monitor guards cache between the listener callback, the
 * worker and the caller. An instance must be constructed before the static getLocTypeStr or
 * getLocationByMap is used, since both read the static mContext.
 */
package com.dalritra.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalritra.android.me.core.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度地图帮助类
 */
public class BaiduLocationUtil implements BDLocationListener {

	private LocationClient mLocationClient = null;
	/**
	 * Latest accepted result from onReceiveLocation, or null. It is written and read under this
	 * object's monitor by the listener, the worker task and getLastLocation.
	 */
	private BDLocation cache = null;

	/**
	 * Static, so each new instance replaces the context used by every instance and by the static
	 * getLocTypeStr.
	 */
	private static Context mContext;
	private final ExecutorService service = Executors.newSingleThreadExecutor();
	/**
	 * Hands back futures in completion order, which lets getLastLocation wait on them with a
	 * timeout; with a single thread, only one LocationCallable runs at a time.
	 */
	private final CompletionService<BDLocation> completion = new ExecutorCompletionService<BDLocation>(service);

	public BaiduLocationUtil(Context cont) {
		mContext = cont;
		mLocationClient = createLocationClient();
	}

	/** 创建LocationClient并且注册监听器 */
	private LocationClient createLocationClient() {
		// The listener is registered and the options are set before start, so the first results
		// already reach onReceiveLocation with address and POI data enabled.
		LocationClient cli = new LocationClient(mContext);
		cli.registerLocationListener(this);
		cli.setLocOption(createOption());
		cli.start();
		return cli;
	}

	/** 获得百度定位 */
	public LocationClient getLocationClient() {
		return mLocationClient;
	}

	
	/** 创建LocationClientOption对象 */
	private LocationClientOption createOption() {
		LocationClientOption option = new LocationClientOption();
		option.setAddrType("all");              //设置地址信息，仅设置为“all”时有地址信息，默认无地址信息
		option.setCoorType("bd09ll");           //设置定位结果类型，默认gcj02,bd09ll 百度经纬度格式
		option.disableCache(true);              //设置是否使用cache
		option.setPoiNumber(5);                 //最多的poi个数
		option.setPoiDistance(1000.0F);         //设置poi查询距离
		option.setPoiExtraInfo(true);           //是否需要返回poi的电话和地址等详细信息
		return option;
	}

	
	/**
	 * <p>
	 * 请求定位
	 * <p>
	 * 
	 * @throws BaiduLocationException
	 */
	private void requestLocation() throws BaiduLocationException {
		// Recreates the client if it is absent and restarts it after stop, so the request below
		// can be issued. Any non-zero return code becomes a BaiduLocationException carrying the
		// code; for example, 3 gives "定位失败 3".
		if (mLocationClient == null) {
			mLocationClient = createLocationClient();
		}
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}

		final int result = mLocationClient.requestLocation();
		switch (result) {
		case 0:
			break;
		case 1:
			throw new BaiduLocationException("1：服务没有启动");
		case 2:
			throw new BaiduLocationException("2：没有监听函数。");
		case 6:
			throw new BaiduLocationException("6：请求间隔过短。 前后两次请求定位时间间隔不能小于1000ms");
		default:
			throw new BaiduLocationException("定位失败 " + result);
		}
	}

	/**
	 * 获得地理坐标名称
	 * 
	 * @return
	 * @throws BaiduLocationException
	 */
	public Map<String, String> getLastLocation() throws BaiduLocationException {

		Map<String, String> loc = null;
		// Holding the service lock makes concurrent callers, and stop, wait until this request
		// finishes, so only one request uses cache at a time.
		synchronized (service) {

			// The call can block for 50 seconds per poll, so it is refused on the main looper
			// thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new BaiduLocationException("无法在主线程中执行该方法.");
			}

			if (service == null || service.isShutdown()) {
				throw new BaiduLocationException("服务已经关闭.");
			}

			// Clearing cache before the request keeps an earlier result from being taken as the
			// answer to this one.
			cache = null;
			requestLocation();

			try {
				// Submitted after requestLocation; if the callback has already filled cache, the
				// task returns it without waiting.
				final Future<BDLocation> submitted = completion.submit(new LocationCallable());
				// 等待定位回调，最多50秒
				Future<BDLocation> f = completion.poll(50, TimeUnit.SECONDS);
				// A future left by an earlier call whose wait timed out can sit in the completion
				// queue ahead of this one. The loop skips such leftovers until this call's future
				// appears or a poll returns null after 50 seconds.
				while (f != null && f != submitted) {
					f = completion.poll(50, TimeUnit.SECONDS);
				}

				// A timeout surfaces as an exception rather than as a null map.
				if (f == null) {
					throw new BaiduLocationException("未获取任何地理位置信息.");
				}

				if (f != null) {
					f.get();
				}
				final BDLocation location = f.get();
				// The task returns null when onReceiveLocation got no location or a type it does
				// not store, or when stop woke it.
				if (location == null) {
					throw new BaiduLocationException("未获取任何地理位置信息.");
				}

				HashMap<String, String> hashmapBD = (HashMap<String, String>) BaiduLocationUtil
						.getLocationByMap(location);
				loc = BaiduLocationUtil.getLocationByMap(location);
			} catch (InterruptedException e) {
				e.printStackTrace();
				throw new BaiduLocationException(e);
			} catch (ExecutionException e) {
				e.printStackTrace();
				throw new BaiduLocationException(e);
			} finally {
				// Wakes a task that is still waiting after a timeout or exception, which frees the
				// single worker thread for the next request.
				synchronized (this) {
					cache = null;
					this.notifyAll();
				}
			}
		}

		return loc;
	}

	/**
	 * 获取定位信息
	 */
	private class LocationCallable implements Callable<BDLocation> {
		/**
		 * Unless a result has already arrived, parks the worker thread until onReceiveLocation,
		 * getLastLocation's finally block or stop() calls notifyAll, then returns whatever cache
		 * holds at that moment.
		 */
		@Override
		public BDLocation call() throws Exception {
			synchronized (BaiduLocationUtil.this) {
				// Checking first lets a result that arrived before this task started be returned
				// without waiting.
				if (cache == null) {
					BaiduLocationUtil.this.wait();
				}
			}
			return cache;
		}
	}

	/** 创建对话框 */
	public void createDialog() {
		// Not cancelable, so the back key does not close it; both buttons have empty handlers and
		// only dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(mContext)
				.setTitle(mContext.getResources().getString(R.string.remind))
				.setMessage(mContext.getResources().getString(R.string.check_location))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		dialog.show();
	}

	/** 停止定位 */
	public void stop() {
		// Takes the service lock, so it waits for a running getLastLocation to return; after the
		// shutdown, every later getLastLocation throws.
		synchronized (service) {
			synchronized (this) {
				// Wakes any waiting task with a null result before the client and the executor are
				// stopped.
				cache = null;
				this.notifyAll();
			}

			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
			}

			if (!service.isShutdown()) {
				service.shutdown();
			}
		}
	}

	/** 获取定位方式string */
	public static String getLocTypeStr(BDLocation location) {
		// Maps the location type to a localized label read through the static mContext. The codes
		// 67 and 68 have their own labels, and any other unlisted code gets the unknown label.
		int type = location.getLocType();
		String locTypeStr;
		switch (type) {
		case BDLocation.TypeCacheLocation:
			locTypeStr = mContext.getResources().getString(R.string.position_buffer); /* 缓存定位 */
			break;
		case BDLocation.TypeGpsLocation:
			locTypeStr = mContext.getResources().getString(R.string.gps_positioning); /* GPS定位结果 */
			break;
		case BDLocation.TypeNetWorkLocation:
			locTypeStr = mContext.getResources().getString(R.string.network_location); /* 网络定位结果 */
			break;
		case BDLocation.TypeOffLineLocation:
			locTypeStr = mContext.getResources().getString(R.string.offline_positioning); /* 离线定位结果 */
			break;
		case 67:
			locTypeStr = mContext.getResources().getString(R.string.offline_positioning_failure); /* 离线定位失败 */
			break;
		case 68:
			locTypeStr = mContext.getResources().getString(R.string.net_fail_check_location); /* 网络连接失败 */
			break;
		default:
			locTypeStr = mContext.getResources().getString(R.string.unknown_location_method); /* 未知定位方式 */
			break;
		}
		return locTypeStr;
	}

	/** 实现BDLocationListener接口 */
	@Override
	public void onReceiveLocation(BDLocation location) {
		synchronized (this) {
			// A null location still notifies, so a waiting task wakes and returns null instead of
			// blocking until the timeout.
			if (location == null) {
				cache = null;
				this.notifyAll();
			} else {
				int locType = location.getLocType();
				// Only these six types are stored as a result, 67 and 68 among them; any other
				// type clears cache, and both branches end in notifyAll.
				switch (locType) {
				case BDLocation.TypeGpsLocation: /* GPS定位结果 */
				case BDLocation.TypeNetWorkLocation: /* 网络定位结果 */
				case BDLocation.TypeCacheLocation: /* 缓存定位 */
				case BDLocation.TypeOffLineLocation: /* 离线定位结果 */
				case 67: /* 离线定位失败 */
				case 68: /* 网络连接失败 */
					cache = location;
					break;
				default:
					cache = null;
					break;
				}

				this.notifyAll();

			}
		}
	}

	/** 实现BDLocationListener接口 */
	@Override
	public void onReceivePoi(BDLocation poiLocation) {
	}

	/* 百度地图返回字段串常量 */
	public static final String key_altitude = "altitude";
	public static final String key_longitude = "longitude";
	public static final String key_latitude = "latitude";
	public static final String key_radius = "radius";
	public static final String key_poi = "poi";
	public static final String key_satelliteNumber = "satelliteNumber";
	public static final String key_streetNumber = "streetNumber";
	public static final String key_addrStr = "addrStr";
	public static final String key_province = "province";
	public static final String key_district = "district";
	public static final String key_city = "city";
	public static final String key_citycode = "citycode";
	public static final String key_locType = "locType";

	/** 获取定位结果resultMap */
	public static Map<String, String> getLocationByMap(BDLocation location) {
		// Returns null for null input. Otherwise it returns 13 entries whose values are
		// String.valueOf of each getter, so a null getter result becomes the text "null"; locType
		// holds the label from getLocTypeStr.
		if (location == null) {
			Map<String, String> result = null;
			return result;
		} else {
			Map<String, String> result = new HashMap<String, String>();
			result.put(key_altitude, new StringBuilder(String.valueOf(location.getAltitude())).toString());
			result.put(key_longitude, new StringBuilder(String.valueOf(location.getLongitude())).toString());
			result.put(key_latitude, new StringBuilder(String.valueOf(location.getLatitude())).toString());
			result.put(key_radius, new StringBuilder(String.valueOf(location.getRadius())).toString());
			result.put(key_poi, new StringBuilder(String.valueOf(location.getPoi())).toString());
			result.put(key_satelliteNumber, new StringBuilder(String.valueOf(location.getSatelliteNumber())).toString());
			result.put(key_streetNumber, new StringBuilder(String.valueOf(location.getStreetNumber())).toString());
			result.put(key_addrStr, new StringBuilder(String.valueOf(location.getAddrStr())).toString()); 
			result.put(key_province, new StringBuilder(String.valueOf(location.getProvince())).toString());
			result.put(key_district, new StringBuilder(String.valueOf(location.getDistrict())).toString());
			result.put(key_city, new StringBuilder(String.valueOf(location.getCity())).toString());
			result.put(key_citycode, new StringBuilder(String.valueOf(location.getCityCode())).toString());
			result.put(key_locType, new StringBuilder(String.valueOf(getLocTypeStr(location))).toString());
			return result;
		}
	}

	/** 获取定位结果resultJson */
	public static JSONObject getLocationByJson(BDLocation location) {
		// Unlike getLocationByMap, it casts altitude and coordinates to float, which keeps fewer
		// digits. It writes only nine keys, leaving out province, district, citycode and locType,
		// and does not read mContext; a JSONException yields null.
		if (location == null) {
			JSONObject result = null;
			return result;
		} else {
			JSONObject result = new JSONObject();
			try {
				result.put(key_altitude, new StringBuilder(String.valueOf((float) location.getAltitude())).toString());
				result.put(key_longitude, new StringBuilder(String.valueOf((float) location.getLongitude())).toString());
				result.put(key_latitude, new StringBuilder(String.valueOf((float) location.getLatitude())).toString());
				result.put(key_radius, new StringBuilder(String.valueOf(location.getRadius())).toString());
				result.put(key_poi, new StringBuilder(String.valueOf(location.getPoi())).toString());
				result.put(key_satelliteNumber, new StringBuilder(String.valueOf(location.getSatelliteNumber())).toString());
				result.put(key_streetNumber, new StringBuilder(String.valueOf(location.getStreetNumber())).toString());
				result.put(key_addrStr, new StringBuilder(String.valueOf(location.getAddrStr())).toString()); // 地址信息
				result.put(key_city, new StringBuilder(String.valueOf(location.getCity())).toString()); // 地址信息 城市
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}
	}

	/** 计算此位置与指定位置之间的直线距离 */
	public double getDistanceBetweenCom(double longtitus, double latitude) {
		// Distance in metres from the given point to a fixed point at longitude 116.423651,
		// latitude 40.037824.
		double distance = getDistance(longtitus, latitude, 116.423651, 40.037824);
		return distance;
	}

	/** 计算此位置与指定位置之间的直线距离 */
	public double getDistanceBetweenCom(String gpsLongtitus, String gpsLatitude) {
		// Double.parseDouble throws NumberFormatException for text that is not a number and
		// NullPointerException for null.
		double longtitus = Double.parseDouble(gpsLongtitus);
		double latitude = Double.parseDouble(gpsLatitude);
		double distance = getDistance(longtitus, latitude, 116.423651, 40.037824);
		return distance;
	}

	/**
	 * Used by getDistance as the sphere radius in kilometres; the product is multiplied by 1000 to
	 * give metres.
	 */
	public static final double R_2 = 6371.004;

	/**
	 * 以米为单位计算两点之间的直线距离，经度和纬度以角度传入，longA latA为A点的经纬度，longB latB为B点的经纬度
	 */
	public static double getDistance(double longA, double latA, double longB, double latB) {
		// Applies the spherical law of cosines to get the central angle. For example, 40 and 41
		// degrees north on the same meridian reduce to cos of one degree, so r is 0.0174533 rad
		// and the result is about 111195 metres; identical points give acos(1) = 0.
		longA = changeToRad(longA);
		latA = changeToRad(latA);
		longB = changeToRad(longB);
		latB = changeToRad(latB);
		double r = Math.acos(Math.cos(latA) * Math.cos(latB) * Math.cos(longA - longB) + Math.sin(latA) * Math.sin(latB));
		if (r > Math.PI) {
			r = 2 * Math.PI - r;
		}
		return r * R_2 * 1000;
	}

	/**
	 * 将经度和纬度转换弧度
	 */
	public static double changeToRad(double jorw) {
		// Degrees to radians: 180 gives PI and 90 gives PI/2.
		return jorw / 180 * Math.PI;
	}

	
	/** 定位异常 */
	public static final class BaiduLocationException extends Exception {
		/**
		 * Thrown by requestLocation and getLastLocation for refused calls, request error codes and
		 * timeouts, and to wrap interruption or execution failures.
		 */
		public BaiduLocationException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public BaiduLocationException(String detailMessage) {
			super(detailMessage);
		}

		public BaiduLocationException(Throwable throwable) {
			super(throwable);
		}
	}
}
