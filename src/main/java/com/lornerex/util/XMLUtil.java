/*
 * Parses an XML string into a dom4j document when constructed and exposes the document and its
 * root element. getHomeList reads each app element under recordInfo/appList into a HomeObject,
 * taking id, name, logo URL, package path and download count from its attributes.
 */
package com.lornerex.util;

import com.lornerex.domain.HomeObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtil {
	public  Document doc;
	public  Element root;
	private Map<String,String> map;
	private Map<String,String> mapNum;
	public static String type;
	/**
	 * 构造方法，解析xml字符串
	 */
	public XMLUtil(String idata) {
		try {
			SAXReader reader = new SAXReader();
			// 不解析外部实体
			reader.setEntityResolver(new EntityResolver() {
				// Every external entity or DTD reference is answered with an in-memory reader, so
				// the parser never fetches the systemId.
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = reader.read(new StringReader(idata.toString()));
			root = doc.getRootElement();
		} catch (DocumentException e) {
			// On a parse error the trace is printed, and doc and root stay null.
			e.printStackTrace();
		}
	}
	
	
	private List<HomeObject> getHomeList() {
		List<HomeObject> holist =new ArrayList<HomeObject>();
		Element hoElement = root.element("recordInfo");
		// Without a recordInfo element the result is an empty list. With recordInfo but no
		// appList, element returns null and the chained elements call throws.
		if(hoElement!=null){
			Iterator<Element> hoIts = hoElement.element("appList")
					.elements("app").iterator();
			Element el;
			while (hoIts.hasNext()) {
				el = hoIts.next();
				HomeObject ho = new HomeObject();
				String appid = el.attributeValue("appId");
				String name = el.attributeValue("appName");
				String appLogoUrl = el.attributeValue("appLogoUrl");
				String appPackagePath = el.attributeValue("appPackagePath");
				el.attributeValue("appScore");
				el.attributeValue("appVersion");
				String downloadNum = el.attributeValue("downloadNum");

				ho.setAppId(appid);
				ho.setAppPackagePath(appPackagePath);
				ho.setName(name);
				ho.setImgPath(appLogoUrl);
				ho.setLoadnum(downloadNum);
				System.out.println("name:"+name);
				holist.add(ho);
			}
		}
		
		return holist;
	}
	

}
