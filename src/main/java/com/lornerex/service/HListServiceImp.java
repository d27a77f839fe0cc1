/*
 * Client calls to the server. Each method fills a TestXmlCreat document with request fields, puts
 * it as inputXml next to a serviceCode, sends it through HttpClientHelper.sent and, for most
 * calls, reads the reply with XmlParse. A reply whose base-info success flag is "1" is parsed into
 * the wanted result; an empty reply or another flag gives null or a map with empty values. Paged
 * list calls return a map with success, message and list keys so the caller can show error text.
 * The comment and download-count calls return the raw reply string unparsed.
 */
package com.lornerex.service;

import android.content.Context;
import android.util.Log;

import com.lornerex.domain.CategoryInfo;
import com.lornerex.domain.HomeObject;
import com.lornerex.netutil.HttpClientHelper;
import com.lornerex.netutil.TestXmlCreat;
import com.lornerex.netutil.XmlParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HListServiceImp {

	public Map<String, Object> getList(Context mcontext, int pageNum,
			int pageSize) {
		Map<String, String> parmas = new HashMap<String, String>();
		TestXmlCreat tc = new TestXmlCreat(mcontext);
		tc.addElement(tc.recordInfo, "currentPage", String.valueOf(pageNum));
		tc.addElement(tc.recordInfo, "pageSize", String.valueOf(pageSize));
		parmas.put("serviceCode", "NAPP001");
		parmas.put("inputXml", tc.doc.asXML());
		System.out.println("获取NAPP001列表请求的xml" + tc.doc.asXML());
		String x = HttpClientHelper.sent(parmas);
		System.out.println("列表NAPP001返回的数据" + x);
		List<HomeObject> homeList = new ArrayList<HomeObject>();
		XmlParse xp = new XmlParse(x);
		String success = null;
		String errorMsg = null;
		// An empty reply is reported with a fixed network-failure message, with success and list
		// left null.
		if (x.equals("") || x == null) {
			homeList = null;
			errorMsg = "网络异常，加载数据失败！";
		} else {
			// success goes into the result map as parsed, so callers see "1", some other flag, or
			// null when the reply was empty.
			success = xp.parseBaseInfo().getSuccess();
			if ("1".equals(success)) {
				homeList = xp.getHomeList();
			} else {
				homeList = null;
				// parseBaseInfo is run again to read the error text; if that text is empty or
				// null, a fixed "empty response" message is used instead.
				errorMsg = xp.parseBaseInfo().getErrorMessage();
				if ("".equals(errorMsg) || errorMsg == null) {
					errorMsg = "返回信息为空";
				}
			}

		}

		// All three keys are always present; for example an empty reply gives success=null,
		// message=the network-failure text, list=null.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("success", success);
		map.put("message", errorMsg);
		map.put("list", homeList);
		return map;
	}

	/**
	 * Sends NAPP003 with only the base document TestXmlCreat builds, and returns the gallery list
	 * or null on an empty reply or a flag other than "1".
	 */
	public List<HomeObject> getGalleryList(Context mcontext) {
		TestXmlCreat tc = new TestXmlCreat(mcontext);
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("serviceCode", "NAPP003");
		parmas.put("inputXml", tc.doc.asXML());
		System.out.println("获取Gallery请求NAPP003的xml" + tc.doc.asXML());
		String x = HttpClientHelper.sent(parmas);
		System.out.println("GalleryNAPP003返回的数据" + x);
		List<HomeObject> homeGl = new ArrayList<HomeObject>();
		XmlParse xp = new XmlParse(x);
		String success = null;
		if ("".equals(x) || x == null) {
			homeGl = null;
		} else {
			success = xp.parseBaseInfo().getSuccess();
			if ("1".equals(success)) {
				homeGl = xp.getHomeGl();
			} else {
				homeGl = null;
				// The error message is read but not kept; the caller only sees null.
				xp.parseBaseInfo().getErrorMessage();
			}

		}
		return homeGl;
	}

	/**
	 * Sends one "app" element per map under NAPP005 and returns the count string read by
	 * XmlParse.getUpdataNum.
	 */
	public String getUpdataNum(Context mcontext,
			List<HashMap<String, String>> listmap) {
		String updataNum = null;
		TestXmlCreat tc = new TestXmlCreat(mcontext);
		for (int i = 0; i < listmap.size(); i++) {
			HashMap<String, String> map = listmap.get(i);
			tc.addElement(tc.recordInfo, "app", null, map);
		}
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("serviceCode", "NAPP005");
		parmas.put("inputXml", tc.doc.asXML());
		System.out.println("获取列表请求5的xml" + tc.doc.asXML());
		String x = HttpClientHelper.sent(parmas);
		System.out.println("列表5返回的数据" + x);
		XmlParse xp = new XmlParse(x);
		// Nothing is done on an empty reply, so updataNum stays null.
		if ("".equals(x) || x == null) {

		} else {
			String success = xp.parseBaseInfo().getSuccess();
			if ("1".equals(success)) {
				updataNum = xp.getUpdataNum();
				// A count of "0" becomes null, so null covers both "nothing to update" and a
				// failed request; a reply count of "3" is returned as "3".
				if ("0".equals(updataNum)) {
					updataNum = null;
				}

			}

		}

		return updataNum;
	}

	/**
	 * Returns a map with isSuccess as a Boolean, appId and focusStatus; on success the last two
	 * come from the parsed HomeObject.
	 */
	public Map<String, Object> getIsFocused(Context mcontext, String appId,
			String isFocus) {
		boolean isSuccess = false;
		HomeObject ho = null;
		TestXmlCreat tc = new TestXmlCreat(mcontext);
		Log.i("dz", "getIsFocused   start");
		// String.valueOf turns a null appId or isFocus into the text "null" rather than leaving
		// the element empty.
		tc.addElement(tc.recordInfo, "appId", String.valueOf(appId));
		tc.addElement(tc.recordInfo, "isFocus", String.valueOf(isFocus));
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("serviceCode", "NAPP006");
		parmas.put("inputXml", tc.doc.asXML());
		System.out.println("获取列表请求6的xml" + tc.doc.asXML());
		String x = HttpClientHelper.sent(parmas);
		System.out.println("列表6返回的数据" + x);
		XmlParse xp = new XmlParse(x);
		Map<String, Object> map = new HashMap<String, Object>();
		if ("".equals(x) || x == null) {
			isSuccess = false;
			map.put("isSuccess", isSuccess);
			map.put("appId", "");
			map.put("focusStatus", "");
		} else {
			String success = xp.parseBaseInfo().getSuccess();
			if ("1".equals(success)) {
				isSuccess = true;
				ho = xp.getHo();
				map.put("isSuccess", isSuccess);
				map.put("appId", ho.getAppId());
				map.put("focusStatus", ho.getFocusflag());
			} else {
				isSuccess = false;
				map.put("isSuccess", isSuccess);
				map.put("appId", "");
				map.put("focusStatus", "");
			}

		}

		// On any failure the empty appId is replaced with the caller's appId, so a failed result
		// still names the requested app while focusStatus stays empty.
		if (!isSuccess) {
			map.put("appId", appId);
		}
		return map;
	}

	/**
	 * Sends NAPP007 with no inputXml and returns the category list, or null on an empty reply or a
	 * flag other than "1".
	 */
	public List<CategoryInfo> getCate(Context mcontext) {
		List<CategoryInfo> clist = null;
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("serviceCode", "NAPP007");
		String x = HttpClientHelper.sent(parmas);
		System.out.println("列表7返回的数据" + x);
		XmlParse xp = new XmlParse(x);
		if ("".equals(x) || x == null) {
			clist = null;
		} else {
			String success = xp.parseBaseInfo().getSuccess();
			Log.i("gwy", "success=" + success);
			if ("1".equals(success)) {
				clist = xp.getCat();
			} else {
				clist = null;
				xp.parseBaseInfo().getErrorMessage();
			}

		}
		return clist;
	}

	/**
	 * Same NAPP001 list request as getList, with an extra categoryValue element to filter by
	 * category.
	 */
	public Map<String, Object> getCatList(Context mcontext, int pageNum,
			int pageSize, String catvalue) {

		String success = null;
		String errorMsg = null;
		TestXmlCreat tc = new TestXmlCreat(mcontext);
		tc.addElement(tc.recordInfo, "currentPage", String.valueOf(pageNum));
		tc.addElement(tc.recordInfo, "pageSize", String.valueOf(pageSize));
		tc.addElement(tc.recordInfo, "categoryValue", String.valueOf(catvalue));
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("serviceCode", "NAPP001");
		parmas.put("inputXml", tc.doc.asXML());
		System.out.println("分类获取列表请求的xml" + tc.doc.asXML());
		String x = HttpClientHelper.sent(parmas);
		System.out.println("分类列表返回的数据" + x);
		List<HomeObject> homeList = new ArrayList<HomeObject>();
		XmlParse xp = new XmlParse(x);

		if (x.equals("") || x == null) {
			homeList = null;
			errorMsg = "网络异常，加载数据失败！";
		} else {
			success = xp.parseBaseInfo().getSuccess();
			if ("1".equals(success)) {
				homeList = xp.getHomeList();
			} else if ("0".equals(success)) {
				homeList = null;
				errorMsg = xp.parseBaseInfo().getErrorMessage();
				if ("".equals(errorMsg) || errorMsg == null) {
					errorMsg = "返回信息为空";
				}
			}

		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("success", success);
		map.put("message", errorMsg);
		map.put("list", homeList);
		return map;
	}

	/**
	 * Sends appId and paging fields under the service code the caller passes and returns the reply
	 * string without parsing it.
	 */
	public String getCommentData(Context mcontext, String appId,
			int currentPage, int pageSize, String servcieCode) {

		String returnData = null;
		// TestXmlCreat gets the application context, not the context that was passed in.
		TestXmlCreat tc = new TestXmlCreat(mcontext.getApplicationContext());
		tc.addElement(tc.recordInfo, "appId", appId);
		tc.addElement(tc.recordInfo, "currentPage", String.valueOf(currentPage));
		tc.addElement(tc.recordInfo, "pageSize", String.valueOf(pageSize));
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("serviceCode", servcieCode);
		parmas.put("inputXml", tc.doc.asXML());
		returnData = HttpClientHelper.sent(parmas);
		System.out.println("请求评论NAPP009====" + tc.doc.asXML());
		System.out.println("返回评论====" + returnData);

		return returnData;
	}

	/**
	 * Posts appId, comment and score under the given service code; the unparsed reply is returned
	 * for the caller to check.
	 */
	public String submitCommentData(Context mcontext, String appId,
			String comment, String score, String servcieCode) {

		String returnData = null;
		TestXmlCreat tc = new TestXmlCreat(mcontext.getApplicationContext());
		tc.addElement(tc.recordInfo, "appId", appId);
		tc.addElement(tc.recordInfo, "comment", comment);
		tc.addElement(tc.recordInfo, "score", score);
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("serviceCode", servcieCode);
		parmas.put("inputXml", tc.doc.asXML());
		returnData = HttpClientHelper.sent(parmas);
		System.out.println("提交评论NAPP008====" + tc.doc.asXML());
		System.out.println("返回是否成功====" + returnData);

		return returnData;
	}

	/**
	 * 下载信息，给服务器网络增加下载次数
	 */
	public String downApkUpdateNum(Context mcontext, String appId,
			String servcieCode) {

		// Only appId is sent, and the reply is returned as the raw string.
		String returnData = null;
		TestXmlCreat tc = new TestXmlCreat(mcontext.getApplicationContext());
		tc.addElement(tc.recordInfo, "appId", appId);
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("serviceCode", servcieCode);
		parmas.put("inputXml", tc.doc.asXML());
		returnData = HttpClientHelper.sent(parmas);
		System.out.println("下载apk更新个数NAPP011====" + tc.doc.asXML());
		System.out.println("返回====" + returnData);

		return returnData;
	}

}
