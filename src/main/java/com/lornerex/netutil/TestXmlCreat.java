package com.lornerex.netutil;

import android.content.Context;

import com.dalritra.android.appstore.openapi.client.MeOpenApiManager;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.Map;

/**
 * Builds the request XML of a store call:
 * {@code <root><baseInfo><account/><os/><packageName/></baseInfo><recordInfo>...</recordInfo></root>}.
 * The account is the one the open API handed over (empty before a connection); callers add their
 * fields to recordInfo in order, a map's entries become attributes (e.g. {@code <app appId=".." appVersion=".."/>}).
 */
public class TestXmlCreat {

	public Document doc;

	public Element recordInfo;

	/** context may be null; it only gives the package name. */
	public TestXmlCreat(Context context) {
		doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("UTF-8");
		Element root = doc.addElement("root");
		Element baseInfo = root.addElement("baseInfo");
		String account = MeOpenApiManager.getAccount();
		addElement(baseInfo, "account", account == null ? "" : account);
		addElement(baseInfo, "os", "android");
		addElement(baseInfo, "packageName", context == null ? "" : context.getPackageName());
		recordInfo = root.addElement("recordInfo");
	}

	public Element addElement(Element parent, String name, String text) {
		Element e = parent.addElement(name);
		if (text != null) {
			e.setText(text);
		}
		return e;
	}

	public Element addElement(Element parent, String name, String text, Map<String, String> map) {
		Element e = addElement(parent, name, text);
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if (entry.getValue() != null) {
					e.addAttribute(entry.getKey(), entry.getValue());
				}
			}
		}
		return e;
	}
}
