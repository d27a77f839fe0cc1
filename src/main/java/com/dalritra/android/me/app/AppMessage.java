/*
 * Holds one app message parsed from JSON, together with the ordered list of lines used to display
 * it. loadFromJson fills the fields and rebuilds lineList in a fixed order: a title line, then a
 * subtitle line, then one line per body entry. Each AppMessageLine parses its own type, key/value
 * params and optional action, and binds the action to the owning message's appKey. The two text
 * factories build a minimal JSON object with createTextMsgJson and pass it through loadFromJson.
 * getViewType, getCopyStr, getFirstImageUrl and getFormatMessage then derive display values from
 * the parsed fields and lines.
 */
package com.dalritra.android.me.app;

import android.view.View;

import com.dalritra.android.util.DateUtil;
import com.dalritra.android.util.MD5;
import com.dalritra.android.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMessage {
	public static final String Key_appKey = "appKey";
	public static final String Key_msgId = "msgId";
	public static final String Key_msgType = "msgType";
	public static final String Key_title = "title";
	public static final String Key_action = "action";

	public static final String Key_subTitle = "subTitle";
	public static final String Key_body = "body";
	public static final String Key_bodyType = "type";
	public static final String Key_bodyParams = "params";
	public static final String Key_bodyParamKey = "key";
	public static final String Key_bodyParamValue = "value";

	public static final int MSG_STATE_DEF = -1;
	public static final int MSG_STATE_COMPLETE = 0;
	public static final int MSG_STATE_RECEIVING = 1;
	public static final int MSG_STATE_SEADING = 2;
	public static final int MSG_STATE_FAIL = 4;

	public static final String MsgForword_receive = "receive";
	public static final String MsgForword_send = "send";

	public static final String MsgType_appmessage = "appmessage";
	public static final String MsgType_text = "apptext";
	public static final String MsgType_image = "appimage";
	public static final String MsgType_audio = "appaudio";
	public static final String MsgType_video = "appvideo";

	public static final int MSG_TYPE_RECEIVE_TEXT = 0;
	public static final int MSG_TYPE_RECEIVE_IMAGE = 1;
	public static final int MSG_TYPE_RECEIVE_AUDIO = 2;
	public static final int MSG_TYPE_RECEIVE_VIDEO = 3;
	public static final int MSG_TYPE_RECEIVE_MESSAGE = 4;
	public static final int MSG_TYPE_SEND_TEXT = 5;
	public static final int MSG_TYPE_SEND_IMAGE = 6;
	public static final int MSG_TYPE_SEND_AUDIO = 7;
	public static final int MSG_TYPE_SEND_VIDEO = 8;
	public static final int MSG_TYPE_SEND_MESSAGE = 9;

	private String url;
	private String appKey;
	private String msgId;
	private String msgType;
	private AppAction action;
	private String title;
	private String subTitle;
	private String json;
	private String receiveTime;
	private String insertTime;
	private String msgForward = MsgForword_receive;
	private int msgState = MSG_STATE_DEF;
	private List<AppMessageLine> lineList = new ArrayList<AppMessageLine>();
	private AppSessionManager manager;

	public AppMessage(AppSessionManager manager) {
		super();
		this.manager = manager;
	}

	/**
	 * Throws JSONException when a non-meeting message lacks appKey or msgId. Lines are rebuilt on
	 * every call. In the meeting branch, msgType becomes "appmessage"; title and action keep their
	 * earlier values.
	 */
	public void loadFromJson(String logTime, String insertTime, JSONObject o) throws JSONException {

		lineList.clear();
		// isNull is true both when the key is missing and when it holds JSON null. So a non-null
		// roomid or pid alone selects the meeting branch, and the rest of the object is ignored
		// apart from the times and the stored json.
		if (!o.isNull("roomid") || !o.isNull("pid")) {
			setAppKey("MEETING");
			setMsgId("m1");
			setMsgType(MsgType_appmessage);
		} else {

			if (o.isNull(Key_appKey))
				throw new JSONException("appKey can't be null!!!");
			setAppKey(o.getString(Key_appKey));

			if (o.isNull(Key_msgId))
				throw new JSONException("msgId can't be null!!!");
			setMsgId(o.getString(Key_msgId));
			// 初始化消息类型
			if (!o.isNull(Key_msgType)) {
				// Only "apptext" is kept as given. Every other value, including a blank one,
				// "appimage", "appaudio" and "appvideo", is stored as "appmessage".
				String msgType = o.getString(Key_msgType);
				if (StringUtils.isBlank(msgType)) {
					setMsgType(MsgType_appmessage);
				}
				if (MsgType_appmessage.equals(msgType)) {
					setMsgType(MsgType_appmessage);
				} else if (MsgType_text.equals(msgType)) {
					setMsgType(msgType);
				} else {
					setMsgType(MsgType_appmessage);
				}
			} else {
				setMsgType(MsgType_appmessage);
			}

			if (!o.isNull(Key_title)) {
				setTitle(o.getString(Key_title));
				AppMessageLine line = new AppMessageLine(this);
				line.loadForTitle(getTitle());
				addMessageLine(line);
			}

			if (!o.isNull(Key_subTitle)) {
				setSubTitle(o.getString(Key_subTitle));
				AppMessageLine line = new AppMessageLine(this);
				line.loadForSubTitle(getSubTitle());
				addMessageLine(line);
			}

			if (!o.isNull(Key_action))
				setAction(AppAction.createAppActionFromJson(o.getJSONObject(Key_action), getAppKey()));

			// appKey is set before the body is parsed because each line's action is built with
			// appMessage.getAppKey(). If an entry is not an object, getJSONObject throws partway
			// through the loop. In that case the earlier lines stay in lineList, and receiveTime,
			// insertTime and json are not updated.
			if (!o.isNull(Key_body)) {
				JSONArray body = o.getJSONArray(Key_body);
				int size = body.length();
				for (int i = 0; i < size; i++) {
					JSONObject bo = body.getJSONObject(i);
					if (bo != null) {
						AppMessageLine line = new AppMessageLine(this);
						line.loadFromJson(bo);
						addMessageLine(line);
					}
				}
			}
		}

		setReceiveTime(logTime);
		setInsertTime(insertTime);
		// Stores the whole input object in serialized form. In the meeting branch this is the only
		// copy of the input that is kept.
		setJson(o.toString());
	}

	public void addMessageLine(AppMessageLine line) {
		lineList.add(line);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public AppAction getAction() {
		return action;
	}

	public void setAction(AppAction action) {
		this.action = action;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public String getReceiveTime() {
		return receiveTime;
	}

	public String getReceiveTimeStr() {
		return DateUtil.getImageDateStr(receiveTime, DateUtil.NOW_TIME);
	}

	public void setReceiveTime(String receiveTime) {
		this.receiveTime = receiveTime;
	}

	public String getInsertTime() {
		return insertTime;
	}

	/**
	 * insertTime must be a decimal millisecond count, as the factories supply. Long.parseLong
	 * throws NumberFormatException on null or on any other format.
	 */
	public String getInsertTimeStr() {
		Date d = new Date();
		d.setTime(Long.parseLong(getInsertTime()));
		return DateUtil.getImageDateStr(d, "");
	}

	public void setInsertTime(String insertTime) {
		this.insertTime = insertTime;
	}

	public String getMsgForward() {
		return msgForward;
	}

	public void setMsgForward(String msgForward) {
		this.msgForward = msgForward;
	}

	public int getMsgState() {
		return msgState;
	}

	public void setMsgState(int msgState) {
		this.msgState = msgState;
	}

	/**
	 * msgType and msgForward must be non-null, since equals is called on both. The result matches
	 * the MSG_TYPE_* constants. For example, a received "apptext" gives 1 - 1 = 0 (RECEIVE_TEXT),
	 * and a sent "appimage" gives 2 + 5 - 1 = 6 (SEND_IMAGE). Unknown types count as "appmessage":
	 * 4 when received, 9 when sent.
	 */
	public int getViewType() {
		int viewType = 0;
		if (msgType.equals(MsgType_text)) {
			viewType = viewType + 1;
		} else if (msgType.equals(MsgType_image)) {
			viewType = viewType + 2;
		} else if (msgType.equals(MsgType_audio)) {
			viewType = viewType + 3;
		} else if (msgType.equals(MsgType_video)) {
			viewType = viewType + 4;
		} else if (msgType.equals(MsgType_appmessage)) {
			viewType = viewType + 5;
		} else {
			// 默认
			viewType = viewType + 5;
		}

		if (msgForward.equals(MsgForword_send)) {
			viewType += 5;
		}
		viewType = viewType - 1;
		return viewType;
	}

	public static JSONObject createTextMsgJson(String msgId, String appKey, String msgType, String title)
			throws JSONException {
		JSONObject o = new JSONObject();
		o.put(Key_msgId, msgId);
		o.put(Key_appKey, appKey);
		o.put(Key_msgType, msgType);
		o.put(Key_title, title);

		return o;
	}

	/**
	 * The text is passed as the title, so it becomes a single title line. The msgId is the MD5 of
	 * the current millisecond. loadFromJson never touches msgForward, so the direction set just
	 * before it survives.
	 */
	public static AppMessage createSendTextMessage(String appKey, String text, AppSessionManager manager)
			throws JSONException {
		AppMessage message = new AppMessage(manager);
		message.setMsgForward(MsgForword_send);
		message.loadFromJson(DateUtil.getDateString(DateUtil.NOW_TIME), System.currentTimeMillis() + "",
				createTextMsgJson(MD5.getMD5(System.currentTimeMillis() + ""), appKey, MsgType_text, text));
		return message;
	}

	public static AppMessage createReceiveTextMessage(String appKey, String text, AppSessionManager manager)
			throws JSONException {
		AppMessage message = new AppMessage(manager);
		message.setMsgForward(MsgForword_receive);
		message.loadFromJson(DateUtil.getDateString(DateUtil.NOW_TIME), System.currentTimeMillis() + "",
				createTextMsgJson(MD5.getMD5(System.currentTimeMillis() + ""), appKey, MsgType_text, text));
		return message;
	}

	public List<AppMessageLine> getLineList() {
		return lineList;
	}

	/**
	 * One display row of a message. type selects how the row is shown, and params holds its
	 * values. Rows made from the title or subtitle store their text under "text".
	 */
	public static class AppMessageLine {
		public static final String TYPE_title = "title";
		public static final String TYPE_subtitle = "subtitle";
		public static final String TYPE_image = "image";
		public static final String TYPE_text = "text";
		public static final String TYPE_selectrow = "selectrow";
		/**
		 * This is a weak reference, so a cached view can be garbage-collected. getViewCache then
		 * returns null and the caller must build the view again.
		 */
		private WeakReference<View> viewChache;
		private String type;
		private AppAction action;
		private Map<String, String> params = new HashMap<String, String>();
		private AppMessage appMessage;

		public AppMessageLine(AppMessage appMessage) {
			super();
			this.appMessage = appMessage;
		}

		public AppMessage getAppMessage() {
			return appMessage;
		}

		public String getParam(String key) {
			return params.get(key);
		}

		// 解析标题
		public void loadForTitle(String title) {
			setType(TYPE_title);
			params.put("text", title);
		}

		// 解析子标题
		public void loadForSubTitle(String subtitle) {
			setType(TYPE_subtitle);
			params.put("text", subtitle);
		}

		/**
		 * params are cleared, but type and action are not. An entry without "type" therefore keeps
		 * any earlier type and ends up with no params. A param pair is taken only when both key
		 * and value are non-null. For duplicate keys, the later value wins.
		 */
		public void loadFromJson(JSONObject o) throws JSONException {
			params.clear();

			if (!o.isNull(Key_bodyType)) {
				setType(o.getString(Key_bodyType));
				if (!o.isNull(Key_bodyParams)) {
					JSONArray jp = o.getJSONArray(Key_bodyParams);
					int size = jp.length();
					for (int i = 0; i < size; i++) {
						JSONObject jpo = jp.getJSONObject(i);
						if (jpo != null) {
							if (!jpo.isNull(Key_bodyParamKey) && !jpo.isNull(Key_bodyParamValue)) {
								params.put(jpo.getString(Key_bodyParamKey), jpo.getString(Key_bodyParamValue));
							}
						}
					}
				}
			}
			if (!o.isNull(Key_action)) {
				JSONObject jpo = o.getJSONObject(Key_action);
				setAction(AppAction.createAppActionFromJson(jpo, appMessage.getAppKey()));
			}
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public AppAction getAction() {
			return action;
		}

		public void setAction(AppAction action) {
			this.action = action;
		}

		public View getViewCache() {
			return viewChache == null ? null : viewChache.get();
		}

		public void setViewCache(View v) {
			viewChache = new WeakReference<View>(v);
		}

	}

	// 格式化消息提示语句
	public String getFormatMessage() {
		if (StringUtils.isBlank(getTitle())) {
			return "您在 " + getInsertTimeStr() + "收到最新消息";
		}
		return getTitle();
	}

	// 获取图像消息的路径
	public String getFirstImageUrl() {
		String url = null;
		for (int i = 0; i < lineList.size(); i++) {
			AppMessageLine line = lineList.get(i);
			if ("image".equals(line.getType())) {
				if (!StringUtils.isBlank(line.getParam("url"))) {
					url = line.getParam("url");
					break;
				}
			}
		}
		return url;
	}

	// 获取应用消息的拷贝字符串
	public String getCopyStr() {
		StringBuffer buffer = new StringBuffer();
		for (ListIterator<AppMessageLine> ite = getLineList().listIterator(); ite.hasNext();) {
			AppMessageLine line = ite.next();
			String type = line.getType();
			if ("text".equals(type)) {// 文本消息
				String s = line.getParam("text");
				// 去除html标签
				String regEx = "<.+?>";
				Pattern p = Pattern.compile(regEx);
				s = s == null ? "" : p.matcher(s).replaceAll("");
				buffer.append(s);
				if (ite.hasNext()) {
					buffer.append("\n");
				}
			} else if ("selectrow".equals(type)) {// 选择性消息
				// Here the text is not stripped of tags. A missing "text" param is appended as the
				// string "null".
				buffer.append(line.getParam("text"));
				if (ite.hasNext()) {
					buffer.append("\n");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Returns the title if one is present. Otherwise it returns the subtitle, but only when
	 * msgType is "appmessage". It returns null in every other case and also when the JSON cannot
	 * be parsed, after printing the stack trace.
	 */
	public static String getLastDesc(String json) {
		String res = null;

		try {
			JSONObject o = new JSONObject(json);
			if (!o.isNull(Key_title)) {
				res = o.getString(Key_title);
			} else if (!o.isNull(Key_msgType)) {
				String msgType = o.getString(Key_msgType);
				if (MsgType_text.equals(msgType)) {
					if (!o.isNull(Key_title)) {
						res = o.getString(Key_title);
					}
				} else if (MsgType_appmessage.equals(msgType)) {
					if (!o.isNull(Key_title)) {
						res = o.getString(Key_title);
					} else if (!o.isNull(Key_subTitle)) {
						res = o.getString(Key_subTitle);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

}
