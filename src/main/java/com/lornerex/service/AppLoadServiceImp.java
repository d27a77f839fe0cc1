/*
 * Implements ApkLoadService by turning a list of per-app attribute maps into an XML request,
 * sending it with a service code through HttpClientHelper and parsing the reply with XmlParse.
 * Both methods follow the same path. They build the document with TestXmlCreat, add one "app"
 * element per map, send it, then read the base info. The list is parsed only when both the
 * legality flag and the success flag are "1". Otherwise the methods return null.
 */
package com.lornerex.service;

import android.content.Context;

import com.lornerex.Interface.ApkLoadService;
import com.lornerex.domain.BaseInfo;
import com.lornerex.domain.HomeObject;
import com.lornerex.netutil.HttpClientHelper;
import com.lornerex.netutil.TestXmlCreat;
import com.lornerex.netutil.XmlParse;
import com.lornerex.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppLoadServiceImp implements ApkLoadService {

	@Override
	public ArrayList<HomeObject> getNeedUpDataData(Context mcontext,
			ArrayList<HashMap<String, String>> listmap) {
		// Stays null on an empty reply or when either flag is not "1", so callers must null-check
		// the result.
		ArrayList<HomeObject> appBaseInfoList = null;
		TestXmlCreat tc = new TestXmlCreat(mcontext);
		// Each map in listmap becomes one "app" element under recordInfo; an empty listmap still
		// sends a document, just with no app elements.
		for (int i = 0; i < listmap.size(); i++) {
			HashMap<String, String> map = listmap.get(i);
			tc.addElement(tc.recordInfo, "app", null, map);
		}
		Map<String, String> parmasInout = new HashMap<String, String>();

		parmasInout.put("serviceCode", "NAPP004");
		parmasInout.put("type", "xml");
		parmasInout.put("os", "android");
		parmasInout.put("inputXml", tc.doc.asXML());
		System.out.println("需要更新的apk" + "NAPP004" + "请求" + tc.doc.asXML());
		String x = HttpClientHelper.sent(parmasInout);
		System.out.println("NAPP004" + "返回" + x);
		if (StringUtil.isNotEmpty(x)) {
			XmlParse xmlParse = new XmlParse(x);
			BaseInfo baseInfo = xmlParse.parseBaseInfo();
			// Both flags must equal "1"; comparing from the literal side means a null flag counts
			// as failure instead of throwing.
			if ("1".equals(baseInfo.getIsLegal())
					&& "1".equals(baseInfo.getSuccess())) {// 1-合法请求0-不合法请求
				appBaseInfoList = xmlParse.getNeedUpdataApksList();
			}

		}

		return appBaseInfoList;
	}

	public List<HomeObject> getHadInstallList(Context mcontext,
			ArrayList<HashMap<String, String>> listmap, int currentPage,
			int pageSize) {
		List<HomeObject> appBaseInfoList = null;
		TestXmlCreat tc = new TestXmlCreat(mcontext);
		// currentPage and pageSize are sent as text elements of recordInfo next to the app
		// elements built below.
		tc.addElement(tc.recordInfo, "currentPage", String.valueOf(currentPage));
		tc.addElement(tc.recordInfo, "pageSize", String.valueOf(pageSize));
		for (int i = 0; i < listmap.size(); i++) {
			HashMap<String, String> map = listmap.get(i);
			tc.addElement(tc.recordInfo, "app", null, map);
		}
		Map<String, String> parmasInout = new HashMap<String, String>();

		parmasInout.put("serviceCode", "NAPP010");
		parmasInout.put("type", "xml");
		parmasInout.put("os", "android");
		parmasInout.put("inputXml", tc.doc.asXML());
		System.out.println("获取已经安装的列表" + "NAPP010" + tc.doc.asXML());
		String x = HttpClientHelper.sent(parmasInout);
		System.out.println("NAPP010" + "返回" + x);
		if (StringUtil.isNotEmpty(x)) {
			XmlParse xmlParse = new XmlParse(x);
			BaseInfo baseInfo = xmlParse.parseBaseInfo();
			if ("1".equals(baseInfo.getIsLegal())
					&& baseInfo.getSuccess().equals("1")) {// 1-合法请求0-不合法请求
				// This reply is read with getHomeList, not getNeedUpdataApksList as in the update
				// query.
				appBaseInfoList = xmlParse.getHomeList();
			}

		}

		return appBaseInfoList;
	}

}
