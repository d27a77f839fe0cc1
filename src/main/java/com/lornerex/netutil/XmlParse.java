/*
 * Wraps one XML reply string: the constructor parses it with dom4j and keeps the root, and each
 * getter reads one section of that tree into domain objects. Status fields sit under baseInfo
 * (isLegal, success, errorMessage, aveScore, hitNum), and payload sits under recordInfo (appList,
 * imagesInfo, categoryList, commentList, appNum, appId, focusStatus, commentCount). No getter
 * changes the tree, so getters can be called in any order and more than once, and getAveScore and
 * getHitHum each run isLegal first. Failures are printed and turned into return values: the list
 * getters return null, and the scalar getters return null, "" or an empty object, depending on the
 * method.
 */
package com.lornerex.netutil;

import com.lornerex.domain.BaseInfo;
import com.lornerex.domain.CategoryInfo;
import com.lornerex.domain.Comment;
import com.lornerex.domain.HomeObject;
import com.lornerex.domain.Image;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 解析功能接口
 */
public class XmlParse {

	/**
	 * The parsed reply of this instance; root stays null if parsing fails.
	 */
	private Document doc = null;

	/**
	 * Root element of the parsed reply; it stays null when parsing threw, which the scalar getters
	 * check before reading.
	 */
	private Element root = null;

	/**
	 * 初始化构造方法
	 * 
	 * @param idata
	 *            输入需要解析的数据
	 */
	public XmlParse(String idata) {
		try {
			// Only DocumentException is caught here, so a null idata throws NullPointerException
			// out of the constructor.
			doc = parseDocument(idata.toString());
			root = doc.getRootElement();
		} catch (DocumentException e) {
			// On malformed XML the trace is printed and both fields stay null, yet the object is
			// still built, so callers learn of the failure only through the getters' fallback
			// values.
			e.printStackTrace();
		}
	}

	private static Document parseDocument(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		// Every DOCTYPE or external entity reference resolves to empty content, so the parser
		// never loads anything from a system id while reading the reply.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// The text is fed as characters through a StringReader, so it is never decoded from bytes
		// by the parser.
		return reader.read(new InputSource(new StringReader(text)));
	}

	/**
	 * 判断是否解析成功，是否为合法用户
	 * 
	 * @return 成功则为true,否则为false
	 */
	public boolean isLegal() {
		boolean legal = false;
		BaseInfo baseInfo = parseBaseInfo();
		String isLegal = baseInfo.getIsLegal();
		String isSuccess = baseInfo.getSuccess();
		// The literal sits on the left so a null flag cannot throw; only the exact string "1"
		// counts, e.g. isLegal "1" with success "0" gives false and prints errorMessage.
		if ("1".equals(isLegal) && "1".equals(isSuccess)) {
			legal = true;
		} else {
			System.out.println(baseInfo.getErrorMessage());
		}
		return legal;
	}

	/**
	 * 用来解析同一的baseInfo类(isLegal,success,errorMessage)的接口
	 * 
	 * @return BaseInfo
	 */
	public BaseInfo parseBaseInfo() {
		// A fresh BaseInfo is always returned, even without a root or a baseInfo element, so
		// callers never receive null.
		BaseInfo baseInfo = new BaseInfo();
		if (root != null) {
			try {
				Element eleBaseInfo = root.element("baseInfo");
				// All three children are required: if one is absent, element() returns null,
				// getText throws, and the catch keeps whatever was set before it (a missing
				// errorMessage still leaves isLegal and success filled).
				if (eleBaseInfo != null) {
					// 判断客户端是否合法
					String isLegal = eleBaseInfo.element("isLegal").getText();
					baseInfo.setIsLegal(isLegal);
					// 判断服务器是否响应
					String success = eleBaseInfo.element("success").getText();
					baseInfo.setSuccess(success);
					// 错误信息
					String errorMessage = eleBaseInfo.element("errorMessage")
							.getText();
					baseInfo.setErrorMessage(errorMessage);
					System.out.println("baseInfo--------" + baseInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return baseInfo;
	}

	/**
	 * 用来解析需要同步处理的apk信息列表
	 * 
	 * @return ArrayList<HomeObject>
	 */
	public ArrayList<HomeObject> getNeedUpdataApksList() {
		try {
			// A missing recordInfo or appList, or a missing required child in any single app,
			// aborts the whole method to null rather than skipping that entry.
			ArrayList<HomeObject> apksList = new ArrayList<HomeObject>();
			Element recordInfo = root.element("recordInfo");
			Element appListEle = recordInfo.element("appList");
			for (Iterator hoIts = appListEle.elements("app").iterator(); hoIts
					.hasNext();) {
				HomeObject appBaseInfo = new HomeObject();
				Element el = (Element) hoIts.next();
				// 每一条记录中相关数据
				String appId = el.element("appId").getText();
				appBaseInfo.setAppId(appId);
				String appName = el.element("appName").getText();
				appBaseInfo.setName(appName);
				String appLogoUrl = el.element("appLogoUrl").getText();
				appBaseInfo.setImgPath(appLogoUrl);
				String appPackagePath = el.element("appPackagePath").getText();
				appBaseInfo.setAppPackagePath(appPackagePath);

				String appPackageName = el.element("appPackageName").getText();
				appBaseInfo.setAppPackageName(appPackageName);
				String appScore = el.element("appScore").getText();
				// An empty score becomes "0" before parsing; a non-integer such as "4.5" throws
				// NumberFormatException and the whole list comes back null.
				if (appScore.equals("")) {
					appScore = "0";
				}
				appBaseInfo.setRating(Integer.parseInt(appScore));
				/**
				 * 版本versionCode和versionName
				 */
				String appVersion = el.element("appVersion").getText();
				appBaseInfo.setVersion(appVersion);

				// The version name falls back to appVersion, and the inner try absorbs only this
				// optional field's absence, e.g. appVersion "12" with no appVersionName gives
				// versionName "12".
				String appVersionName = appVersion;
				try {
					appVersionName = el.element("appVersionName").getText();
				} catch (Exception e) {
					e.printStackTrace();
				}
				appBaseInfo.setVersionName(appVersionName);

				String appHitsNum = el.element("appHitsNum").getText();
				appBaseInfo.setLoadnum(appHitsNum);
				String appSize = el.element("appSize").getText();
				appBaseInfo.setAppsize(appSize);
				String appDescription = el.element("appDescription").getText();
				appBaseInfo.setAppDescription(appDescription);

				String appImgPath;
				appImgPath = el.element("appImgPath").getText();
				appBaseInfo.setAppImgPath(appImgPath);
				// These values are fixed for every entry, because this reply carries no appType
				// that is read here.
				appBaseInfo.setIsWhat(2);
				appBaseInfo.setAppType("nativeApp");
				apksList.add(appBaseInfo);
			}
			return apksList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 用来解析轮循图片
	 * 
	 * @return List<Image>
	 */
	public List<Image> parseImage() {
		try {
			// The same all-or-nothing rule holds: one image lacking imageName, imagePath or
			// description makes the method return null.
			List<Image> list = new ArrayList<Image>();
			Element recordInfo = root.element("recordInfo");
			Element imagesInfoEle = recordInfo.element("imagesInfo");
			for (Iterator hoIts = imagesInfoEle.elements("image").iterator(); hoIts
					.hasNext();) {
				Image image = new Image();

				Element el = (Element) hoIts.next();
				String imageName = el.element("imageName").getText();
				image.setImageName(imageName);
				String imagePath = el.element("imagePath").getText();
				image.setImagePath(imagePath);
				String description = el.element("description").getText();
				image.setDescription(description);
				list.add(image);
				System.out.println(image.getImageName() + "::"
						+ image.getImagePath() + "::" + image.getDescription());
			}
			System.out.println("imagesInfo-----" + list);
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 用来解析普通软件列表信息
	 * 
	 * @return List<HomeObject>
	 */
	public List<HomeObject> getHomeList() {
		List<HomeObject> holist = new ArrayList<HomeObject>();
		Element hoElement = root.element("recordInfo");
		// A missing recordInfo or appList yields an empty list instead of null, but a missing
		// field inside any app still turns the result into null.
		Element _applist = hoElement != null ? hoElement.element("appList")
				: null;
		try {
			if (hoElement != null && _applist != null) {
				for (Iterator hoIts = _applist.elements("app").iterator(); hoIts
						.hasNext();) {
					Element el = (Element) hoIts.next();
					HomeObject ho = new HomeObject();
					String appid = el.element("appId").getText();
					String name = el.element("appName").getText();
					String appType = el.element("appType").getText();
					String imgPath = el.element("appLogoUrl").getText();

					String appPackagePath = el.element("appPackagePath")
							.getText();
					String rating = el.element("appScore").getText();
					String appsize = el.element("appSize").getText();

					String appVersion = el.element("appVersion").getText();
					String appVersionName = appVersion;
					try {
						appVersionName = el.element("appVersionName").getText();
					} catch (Exception e) {
						e.printStackTrace();
					}

					String downloadNum = el.element("appHitsNum").getText();
					String appDescription = el.element("appDescription")
							.getText();
					String focus = el.element("focusFlag").getText();
					String appImgPath = el.element("appImgPath").getText();

					String apkPackageName = el.element("appPackageName")
							.getText();
					ho.setAppPackageName(apkPackageName);
					ho.setAppId(appid);
					ho.setAppPackagePath(appPackagePath);
					ho.setName(name);
					ho.setAppType(appType);
					ho.setImgPath(imgPath);
					// Empty counts and sizes are stored as "0" so later display or arithmetic code
					// always gets a digit string.
					if (downloadNum == null || "".equals(downloadNum)) {
						downloadNum = "0";
					}
					ho.setLoadnum(downloadNum);
					if (rating == null || rating.equals("")) {
						rating = "0";
					}
					// An empty score has already been replaced by "0" above; a non-integer text
					// still throws and the list becomes null.
					int mrating = Integer.parseInt(rating);
					ho.setRating(mrating);
					if (appsize == null || "".equals(appsize)) {
						appsize = "0";
					}
					ho.setAppsize(appsize);
					ho.setAppDescription(appDescription);
					/**
					 * 版本versionCode和versionName
					 */
					ho.setVersion(appVersion);
					ho.setVersionName(appVersionName);
					// 焦点图片
					ho.setFocusflag(focus);
					ho.setAppImgPath(appImgPath);
					// Only lightApp entries get isWhat: 16 when focusFlag is exactly "0", and 17
					// for any other value, including "1" and ""; other types keep the HomeObject
					// default.
					if ("lightApp".equals(appType)) {
						ho.setIsWhat("0".equals(focus) ? 16 : 17);
					}
					holist.add(ho);
				}
			}
			return holist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 用来解析广录的应用列表信息
	 * 
	 * @return List<HomeObject>
	 */
	public List<HomeObject> getHomeGl() {
		// 设置所有信息。
		List<HomeObject> holist = new ArrayList<HomeObject>();
		Element hoElement = root.element("recordInfo");
		try {
			if (hoElement != null) {
				// This reads appBaseInfo children instead of app, and unlike getHomeList, a
				// recordInfo without appList throws and returns null rather than an empty list.
				for (Iterator hoIts = hoElement.element("appList").elements(
						"appBaseInfo").iterator(); hoIts.hasNext();) {
					Element el = (Element) hoIts.next();
					HomeObject ho = new HomeObject();
					String appid = el.element("appId").getText();
					String name = el.element("appName").getText();
					String appType = el.element("appType").getText();
					String appLogoUrl = el.element("appLogoUrl").getText();
					String appPackagePath = el.element("appPackagePath")
							.getText();
					String rating = el.element("appScore").getText();
					String appsize = el.element("appSize").getText();
					String appVersion = el.element("appVersion").getText();

					String appVersionName = appVersion;
					try {
						appVersionName = el.element("appVersionName").getText();
					} catch (Exception e) {
						e.printStackTrace();
					}

					String downloadNum = el.element("appHitsNum").getText();
					String appDescription = el.element("appDescription")
							.getText();
					String focus = el.element("focusFlag").getText();
					String appImgPath = el.element("appImgPath").getText();
					// 焦点图片
					String recommendImgPath = el
							.element("recommendImgPath").getText();
					String recommendTitle = el.element("recommendTitle")
							.getText();

					String apkPackageName = el.element("appPackageName")
							.getText();
					ho.setAppPackageName(apkPackageName);
					ho.setAppId(appid);
					ho.setAppPackagePath(appPackagePath);
					ho.setName(name);
					ho.setAppType(appType);
					ho.setImgPath(appLogoUrl);
					if (downloadNum == null || "".equals(downloadNum)) {
						downloadNum = "0";
					}
					ho.setLoadnum(downloadNum);
					// Only the score is defaulted here; an empty appSize passes through as ""
					// instead of "0".
					if (rating.equals("")) {
						rating = "0";
					}
					int mrating = Integer.parseInt(rating);
					ho.setRating(mrating);
					ho.setAppsize(appsize);
					ho.setAppDescription(appDescription);
					/**
					 * 版本versionCode和versionName
					 */
					ho.setVersion(appVersion);
					ho.setVersionName(appVersionName);

					// 焦点图片
					ho.setFocusflag(focus);
					ho.setAppImgPath(appImgPath);
					if ("lightApp".equals(appType)) {
						ho.setIsWhat("0".equals(focus) ? 16 : 17);
					}
					ho.setRecommendImgPath(recommendImgPath);
					ho.setRecommendTitle(recommendTitle);
					holist.add(ho);
				}
			}
			return holist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 用来解析需要更新的应用个数
	 */
	public String getUpdataNum() {
		// The result is null when root, recordInfo or appNum is absent (the last through the
		// catch), and otherwise the raw text, which is not checked to be numeric.
		String appNum = null;
		if (root != null) {
			try {
				Element hoElement = root.element("recordInfo");
				if (hoElement != null) {
					appNum = hoElement.element("appNum").getText();
					System.out.println("需要更新的appnum:" + appNum);
				}
			} catch (Exception e) {
				appNum = null;
				e.printStackTrace();
			}
		}
		return appNum;
	}

	/**
	 * 返回要喜欢的应用HomeObject
	 * 
	 * @return HomeObject
	 */
	public HomeObject getHo() {
		// An empty HomeObject comes back when root or recordInfo is absent, but null when
		// recordInfo lacks appId or focusStatus.
		HomeObject ho = new HomeObject();
		if (root != null) {
			try {
				Element hoElement = root.element("recordInfo");
				if (hoElement != null) {
					ho.setAppId(hoElement.element("appId").getText());
					ho.setFocusflag(hoElement.element("focusStatus").getText());
					System.out.println("focus:" + ho.getAppId());
				}
			} catch (Exception e) {
				ho = null;
				e.printStackTrace();
			}
		}
		return ho;
	}

	/**
	 * 解析分类列表
	 * 
	 * @return List<CategoryInfo>
	 */
	public List<CategoryInfo> getCat() {
		List<CategoryInfo> holist = new ArrayList<CategoryInfo>();
		Element hoElement = root.element("recordInfo");
		try {
			if (hoElement != null) {
				// Each category gives one value and name pair; a recordInfo without categoryList
				// throws, so the method returns null.
				for (Iterator hoIts = hoElement.element("categoryList")
						.elements("category").iterator(); hoIts.hasNext();) {
					Element el = (Element) hoIts.next();
					CategoryInfo ho = new CategoryInfo();
					String appid = el.element("categoryValue").getText();
					String name = el.element("categoryName").getText();
					ho.setCategoryName(name);
					ho.setCategoryValue(appid);
					holist.add(ho);
				}
			}
			return holist;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解析评论总数
	 * 
	 * @return 评论总数，解析出错时为null
	 */
	public String getCommentCount() {
		// Three outcomes: "" when root, recordInfo or commentCount is missing, the element text
		// when present, and null only if reading throws.
		String commentCount = "";
		if (root != null) {
			try {
				Element eleBaseInfo = root.element("recordInfo");
				if (eleBaseInfo != null) {
					Element eleCommentCount = eleBaseInfo
							.element("commentCount");
					if (eleCommentCount != null) {
						commentCount = eleCommentCount.getText();
					}
				}
			} catch (Exception e) {
				commentCount = null;
				e.printStackTrace();
			}
		}
		return commentCount;
	}

	/**
	 * 用来解析评论列表
	 * 
	 * @return List<Comment>
	 */
	public ArrayList<Comment> getComment() {
		try {
			ArrayList<Comment> commentList = new ArrayList<Comment>();
			Element recordInfo = root.element("recordInfo");
			Element commentInfoEle = recordInfo.element("commentList");
			// Each comment element also has a child named comment; element("comment") on el looks
			// only at direct children, so it reads that inner text rather than matching el itself.
			for (Iterator hoIts = commentInfoEle.elements("comment").iterator(); hoIts
					.hasNext();) {
				Comment comment = new Comment();
				Element el = (Element) hoIts.next();
				String userName = el.element("userName").getText();
				comment.setName(userName);
				String content = el.element("comment").getText();
				comment.setContent(content);
				String time = el.element("commentTime").getText();
				comment.setTime(time);
				commentList.add(comment);
				System.out.println(comment.getName() + "::"
						+ comment.getContent() + "::" + comment.getTime());
			}
			System.out.println("commentList-----" + commentList);
			return commentList;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 解析平均评分
	 * 
	 * @return 字符串
	 */
	public String getAveScore() {
		String aveScore = "";
		// isLegal parses baseInfo again and prints errorMessage on failure, so "" is returned
		// unless both flags are "1"; the score is read from baseInfo, not recordInfo.
		if (isLegal() && root != null) {
			try {
				Element eleBaseInfo = root.element("baseInfo");
				if (eleBaseInfo != null) {
					// A missing aveScore makes getText throw, and the catch turns that into "" as
					// well.
					aveScore = eleBaseInfo.element("aveScore").getText();
				}
			} catch (Exception e) {
				aveScore = "";
				e.printStackTrace();
			}
		}
		return aveScore;
	}

	/**
	 * Follows getAveScore step for step: "" unless isLegal passes and baseInfo has a hitNum child,
	 * otherwise that child's raw text.
	 */
	public String getHitHum() {
		String hitNum = "";
		if (isLegal() && root != null) {
			try {
				Element eleBaseInfo = root.element("baseInfo");
				if (eleBaseInfo != null) {
					hitNum = eleBaseInfo.element("hitNum").getText();
				}
			} catch (Exception e) {
				hitNum = "";
				e.printStackTrace();
			}
		}
		return hitNum;
	}
}
