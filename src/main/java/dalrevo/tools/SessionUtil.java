/*
 * Reads and writes chat history in a local SQL database through MeDbReq. It builds Session objects
 * for the session list and SessionMessage objects for one-to-one ("IM") and group ("GIM")
 * conversations. Queries are built by string concatenation, and each caller-supplied text value
 * passes through escapeSql first. History pages are fetched newest first, with a row limit and an
 * optional upper time_stamp bound, then reversed into oldest-first lists. Each message body is
 * parsed by Tools.parseReciImageBody into a signed type code, and msg_report sets state 0 or 2.
 * Other helpers update report flags, delete history, make preview text and check attachment files
 * on disk.
 */
package dalrevo.tools;

import android.util.Log;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.im.EmpSession;
import com.dalritra.android.me.im.Session;
import com.dalritra.android.me.im.SessionManager;
import com.dalritra.android.me.im.SessionMessage;
import com.dalritra.android.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SessionUtil {
	/**
	 * Joins HISTORY_IMS to LATEST_HISTORY_IMS on msg_id, giving one row per latest-history entry.
	 * Only rows whose msg_type is exactly "IM" become sessions. Entries are keyed by getSipId(),
	 * so a later row for the same id replaces an earlier one in the map.
	 */
	public static void getSessionHistoryFromDb(Map<String, Session> sessionList, SessionManager sessionManager){
		ArrayList<String[]> strList = MeDbReq.getInstence(sessionManager.getApp().getContext()).QuerySQL(
				"select b.other_uri,b.time_stamp,b.msg_id,a.msg_type," +
				"a.msg_body,a.msg_body_type from HISTORY_IMS a,LATEST_HISTORY_IMS b " +
				"where a.msg_id = b.msg_id ");
		DebugUtil.e("getSessionHistoryFromDb the size is:"+strList.size());
		for (int i = 0; i < strList.size(); i++) {
			String[] strs = strList.get(i);
			Session session = null;
			String type = strs[3];
			// Column 3 is a.msg_type in the select order above; any other type leaves session null
			// and the row is skipped.
			if(type.equals("IM")){
				session = SessionUtil.createHistoryEmpSession(strs,sessionManager);
			}
			if(session != null)
				sessionList.put(session.getSipId(), session);
		}
	}
	
	/**
	 * Every commonsession row becomes an EmpSession whose setters follow the select column order
	 * (senderId, lastReceiveTime, conversationType, msgType, lastMsg). A repeated senderId
	 * overwrites the earlier map entry.
	 */
	public static void getSessionHistoryFromDb2(Map<String, Session> sessionList, SessionManager sessionManager){
		ArrayList<String[]> strList = MeDbReq.getInstence(sessionManager.getApp().getContext()).QuerySQL(
				"select senderId, lastReceiveTime, conversationType, msgType, lastMsg " +
				"from commonsession");
		DebugUtil.e("getCommonSessionHistoryFromDb the size is:"+strList.size());
		for (int i = 0; i < strList.size(); i++) {
			String[] strs = strList.get(i);
			EmpSession session = new EmpSession(sessionManager);
            session.setSipId(strs[0]);
            session.setLastReceiveTime(strs[1]);
            session.setConversationType(strs[2]);
            session.setMsgType(strs[3]);
            session.setLastMsg(strs[4]);
			sessionList.put(session.getSipId(), session);
		}
	}
	
	/**
	 * Builds an EmpSession for the peer in column 0 (other_uri) and passes null for the remaining
	 * constructor arguments.
	 */
	private static Session createHistoryEmpSession(String[] strs,SessionManager sessionManager){
		String other_uri = strs[0];
		String stamp = strs[1];
		String msgid = strs[2];
		String msgtype = strs[3];
		String lastMsg = strs[4];
		lastMsg = getLastMsgByBody(lastMsg);
		String msgbodytype = strs[5];
		Session session = new EmpSession(sessionManager, other_uri, null,null,null);
		return session;
	}
	
	// 转义单引号，避免拼接SQL时被注入
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Sets msg_report to 'YES', which the history readers map to state 0; the 'NO' written by
	 * setMessageFailed, like any value other than "YES", maps to state 2.
	 */
	public static void setMessageComplete(String msg_id, Session session){
		String sql = "update HISTORY_IMS set msg_report = 'YES' where msg_id = '"+escapeSql(msg_id)+"'";
		MeDbReq dbTools = MeDbReq.getInstence(session.getActivity());
		dbTools.ExecuteSQL(sql);
	}
	
	public static void setMessageFailed(String msg_id, Session session){
		String sql = "update HISTORY_IMS set msg_report = 'NO' where msg_id = '"+escapeSql(msg_id)+"'";
		MeDbReq dbTools = MeDbReq.getInstence(session.getActivity());
		dbTools.ExecuteSQL(sql);
	}
	
	/**
	 * Returns at most messageCount one-to-one text messages exchanged with communicatorSipId,
	 * oldest first. When startStamp is not blank, only rows strictly older than it are read, so
	 * the oldest stamp of one page can fetch the page before it.
	 */
	public static List<SessionMessage> getEmpMessageHistoryList(String communicatorSipId, int messageCount, String startStamp, Session session, UltraMeApplication mApp){
		String messageSQL = "SELECT from_uri, to_uri, time_stamp, msg_type, msg_body, msg_body_type, msg_id, msg_report FROM HISTORY_IMS WHERE ";
			messageSQL += "(from_uri = '" + escapeSql(communicatorSipId) + "' OR to_uri = '" + escapeSql(communicatorSipId) + "')";
			
			messageSQL += " and (msg_type='" + "IM" + "')";
		if(!StringUtils.isBlank(startStamp)){
			messageSQL += " and (time_stamp < '" + escapeSql(startStamp) + "') ";
		}
		messageSQL = messageSQL + " order by time_stamp desc";
		// messageCount is appended unchecked; in SQLite a negative LIMIT means no limit.
		messageSQL = messageSQL + " Limit " + messageCount ;

		MeDbReq dbTools = MeDbReq.getInstence(session.getActivity());
		ArrayList<String[]> items = dbTools.QuerySQL(messageSQL);

		
		List<SessionMessage> messageList = null;
		// A null or empty result gives an empty list, so callers never receive null.
		if(null != items && items.size() > 0){
			messageList = new ArrayList<SessionMessage>();
			for (int i = 0; i < items.size(); i++) {
				String[] obj = items.get(i);
				String from_uri = obj[0];
				String to_uri = obj[1];
				String time_stamp = obj[2];
				String msg_type = obj[3];
				String msg_body = obj[4];
				String msg_body_type= obj[5];
				String msg_id = obj[6];
				String msg_report = obj[7];
				
				// Rows whose body type is not "text" (any case) are skipped, so the list can hold
				// fewer than messageCount entries.
				if(msg_body_type.equalsIgnoreCase("text")){		
					
					String myFromName = null;	
					String toName = null;
					
					SessionMessage message = new SessionMessage(from_uri,to_uri,msg_id,time_stamp,msg_body,
							myFromName,toName,session);
					boolean isReceive=true;
					// A row counts as received when its sender equals the peer id, compared
					// case-insensitively; otherwise it was sent by this user.
					if(from_uri.equalsIgnoreCase(communicatorSipId)){
						isReceive =true;
					}else{
						isReceive =false;
					}
					// As used below, index 0 holds the file uri, index 1 the kind and index 2 the
					// extension.
					String[] str = Tools.parseReciImageBody(msg_body);
					
					// 消息类型：负数为接收，正数为发送；1 文本，2 图片，3 声音，4 视频
					if(str[1]==null){
						final String fileType=str[1];
						final String fileTypeExt=str[2];
						final String fileTypeUri=str[0];
							
							if(isReceive){
								message.setMsgType(-1);
								
							}else{
								message.setMsgType(1);
							}
							message.setFileType(fileType);
							message.setFileTypeExt(fileTypeExt);
							message.setFileTypeUri(fileTypeUri);
					}else if(str[1].equals("IMAGE")){
						Log.i("dz", "msg[1].equals(MeContants.IMAGE)");
						final String fileType=str[1];
						final String fileTypeExt=str[2];
						final String fileTypeUri=str[0];
						Log.i("dz", "fileTypeExt = "+fileTypeExt);
						Log.i("dz", "fileTypeUri = "+fileTypeUri);
							
							if(isReceive){
								Log.i("dz", "isReceive image");
								message.setMsgType(-2);
								
							}else{
								message.setMsgType(2);
							}
							message.setFileType(fileType);
							message.setFileTypeExt(fileTypeExt);
							message.setFileTypeUri(fileTypeUri);
					}else if(str[1].equals("AUDIO")){
						final String fileType=str[1];
						final String fileTypeExt=str[2];
						final String fileTypeUri=str[0];
							
							if(isReceive){
								message.setMsgType(-3);
								
							}else{
								message.setMsgType(3);
							}
							message.setFileType(fileType);
							message.setFileTypeExt(fileTypeExt);
							message.setFileTypeUri(fileTypeUri);
					}else if(str[1].equals("VIDEO")){
						final String fileType=str[1];
						final String fileTypeExt=str[2];
						final String fileTypeUri=str[0];
							
							if(isReceive){
								message.setMsgType(-4);
								
							}else{
								message.setMsgType(4);
							}
							message.setFileType(fileType);
							message.setFileTypeExt(fileTypeExt);
							message.setFileTypeUri(fileTypeUri);
					}
					// 消息状态：0 完成，2 发送或接收失败
					if(StringUtils.isNotBlank(msg_report) && "YES".equals(msg_report)){
						Log.i("dz", "setMsgState MSG_STATE_COMPLETE  "+msg_report);
						message.setMsgState(0);
					}else{
						Log.i("dz", "setMsgState MSG_STATE_SEAD_OR_RECEIVE_FAIL  "+msg_report);
						message.setMsgState(2);
					}
					// Called only after type, file fields and state are set on the message.
					message.reloadAttState();
					// Rows arrive newest first, and inserting each at index 0 reverses them:
					// stamps t5, t4, t3 become t3, t4, t5.
					messageList.add(0,message);
				}
			}
		}else{
			messageList = new ArrayList<SessionMessage>();
		}
		return messageList;		
	}
	/**
	 * 查询群聊的历史消息
	 */
	public static List<SessionMessage> getGroupMessageHistoryList(String communicatorSipId, int messageCount, String startStamp, Session session, UltraMeApplication mApp){
		String messageSQL = "SELECT from_uri, to_uri, time_stamp, msg_type, msg_body, msg_body_type, msg_id, msg_report FROM HISTORY_IMS WHERE ";

			messageSQL += "(from_uri = '" + escapeSql(communicatorSipId) + "' OR to_uri = '" + escapeSql(communicatorSipId) + "')";
			
			messageSQL += " and (msg_type='" + "GIM" + "') ";

		if(!StringUtils.isBlank(startStamp)){
			messageSQL += " and (time_stamp < '" + escapeSql(startStamp) + "') ";
		}
		messageSQL = messageSQL + " order by time_stamp desc";
		messageSQL = messageSQL + " Limit " + messageCount ;

		MeDbReq dbTools = MeDbReq.getInstence(session.getActivity());
		ArrayList<String[]> items = dbTools.QuerySQL(messageSQL);

		
		List<SessionMessage> messageList = null;
		if(null != items && items.size() > 0){
			// Fetched once per call, and only when there are rows to classify.
			String own_id = mApp.getConfig().getUserSipId("");
			messageList = new ArrayList<SessionMessage>();
			for (int i = 0; i < items.size(); i++) {
				String[] obj = items.get(i);
				String from_uri = obj[0];
				String to_uri = obj[1];
				String time_stamp = obj[2];
				String msg_type = obj[3];
				String msg_body = obj[4];
				String msg_body_type= obj[5];
				String msg_id = obj[6];
				String msg_report = obj[7];
				
				boolean isReceive=true;
				// In a group, a message is sent only when its sender is the current user; every
				// other member's message counts as received.
				if(from_uri.equalsIgnoreCase(own_id)){
					isReceive =false;
				}

				String myFromName = null;	
				String toName = null;
				SessionMessage message = null;
				if(msg_body_type.equalsIgnoreCase("text")){
					message = new SessionMessage(from_uri,to_uri,msg_id,time_stamp,msg_body,
							myFromName,toName,session);
					String[] str = Tools.parseReciImageBody(msg_body);
					// 消息类型：负数为接收，正数为发送；1 文本，2 图片，3 声音，4 视频
					if(str[1]==null){
						final String fileType=str[1];
						final String fileTypeExt=str[2];
						final String fileTypeUri=str[0];
							
							if(isReceive){
								message.setMsgType(-1);
								
							}else{
								message.setMsgType(1);
							}
							message.setFileType(fileType);
							message.setFileTypeExt(fileTypeExt);
							message.setFileTypeUri(fileTypeUri);
					}else if(str[1].equals("IMAGE")){
						final String fileType=str[1];
						final String fileTypeExt=str[2];
						final String fileTypeUri=str[0];
							
							if(isReceive){
								message.setMsgType(-2);
								
							}else{
								message.setMsgType(2);
							}
							message.setFileType(fileType);
							message.setFileTypeExt(fileTypeExt);
							message.setFileTypeUri(fileTypeUri);
					}else if(str[1].equals("AUDIO")){
						final String fileType=str[1];
						final String fileTypeExt=str[2];
						final String fileTypeUri=str[0];
							
							if(isReceive){
								message.setMsgType(-3);
								
							}else{
								message.setMsgType(3);
							}
							message.setFileType(fileType);
							message.setFileTypeExt(fileTypeExt);
							message.setFileTypeUri(fileTypeUri);
					}else if(str[1].equals("VIDEO")){
						final String fileType=str[1];
						final String fileTypeExt=str[2];
						final String fileTypeUri=str[0];
							
							if(isReceive){
								message.setMsgType(-4);
								
							}else{
								message.setMsgType(4);
							}
							message.setFileType(fileType);
							message.setFileTypeExt(fileTypeExt);
							message.setFileTypeUri(fileTypeUri);
					}
					// 消息状态：0 完成，2 发送或接收失败
					if(StringUtils.isNotBlank(msg_report) && "YES".equals(msg_report)){
						message.setMsgState(0);
					}else{
						message.setMsgState(2);
					}
					message.reloadAttState();
					messageList.add(0,message);
				}
			}
		}else{
			messageList = new ArrayList<SessionMessage>();
		}
		return messageList;		
	}
	
	/**
	 * 删除会话的历史消息
	 * @param isGroup:true 群组
	 */
	public static void delSessionHistory(String sipId,boolean isGroup){
		String messageSQL = "delete FROM HISTORY_IMS WHERE ";
		if(isGroup){
			messageSQL += "(from_uri = '" + escapeSql(sipId) + "' OR to_uri = '" + escapeSql(sipId) + "') and (msg_type='GIM')";
		}else{
			messageSQL += "(from_uri = '" + escapeSql(sipId) + "' OR to_uri = '" + escapeSql(sipId) + "') and (msg_type='IM')";
		}
		MeDbReq.getInstence(null).ExecuteSQL(messageSQL);
	}

	/**
	 * Deletes every latest-history row whose other_uri equals the given id.
	 */
	public static void deleteLatestHistorySession(String string) {
		MeDbReq.getInstence(null).ExecuteSQL("delete from LATEST_HISTORY_IMS where other_uri='"+escapeSql(string)+"'");
	}
	
	/**
	 * Turns a stored body into preview text. Example: a body that parses to kind "AUDIO" yields
	 * "[声音]". A null or unrecognized kind returns the body unchanged.
	 */
	public static String getLastMsgByBody(String message){
		String[] msg = Tools.parseReciImageBody(message);
		String m = message;
		if(msg[1]==null){
			m = message;
		}else if(msg[1].equals("IMAGE")){
			m = "[图片]";
		}else if(msg[1].equals("AUDIO")){
			m = "[声音]";
		}else if(msg[1].equals("VIDEO")){
			m = "[视频]";
		}
		return m;
	}
	
	/**
	 * Math.abs lets received and sent codes share a label: -3 and 3 both give "[声音]". Codes 1, -1,
	 * 0 and any other value return message unchanged.
	 */
	public static String getLastMsgByMsgType(int msgType,String message){
		switch (Math.abs(msgType)) {

        case 2:

                message = "[图片]";

                break;

        case 3:

                message = "[声音]";

                break;

        case 4:

                message = "[视频]";

                break;

        default:

                break;

        }
		return message;
	}
	
	/**
	 * Returns {time_stamp, msg_body} of the newest matching row. Session types other than 0 and 1,
	 * or no usable row, give null.
	 */
	public static String[] getLastTimeAndDesc(Session session){
		String[] lastTimeAndDesc = null;
		switch(session.getType()){
		case 0:{ // 单聊
			lastTimeAndDesc = getLastTimeAndDescForEmp(session);
			break;
		}
		case 1:{ // 群聊
			lastTimeAndDesc = getLastTimeAndDescForGroup(session);
			break;
		}
		}
		return lastTimeAndDesc;
	}
	
	private static String[] getLastTimeAndDescForEmp(Session session){
		String messageSQL = "SELECT time_stamp,msg_body FROM HISTORY_IMS WHERE ";
		messageSQL += "(from_uri = '" + escapeSql(session.getSipId()) + "' OR to_uri = '" + escapeSql(session.getSipId()) + "')";
		messageSQL += " and (msg_type='" + "IM" + "')"; 
		// Drops rows stamped later than the device's local clock. The comparison is textual, so it
		// orders by time only for stamps stored in this same 'YYYY-MM-DD HH:MM:SS' form.
		messageSQL += " and (time_stamp <= strftime('%Y-%m-%d %H:%M:%S','now','localtime'))";
		messageSQL += " order by time_stamp desc limit 1 ";
		List<String[]> items = MeDbReq.getInstence(null).QuerySQL(messageSQL);

		String[] s = null;
		// Null when there is no row or the row does not have exactly the two selected columns.
		if(items.size() <= 0){
			s = null;
		}else{
			s = items.get(0);
			if(s.length != 2)
				s = null;
		}
		return s;
	}
	
	/**
	 * Same as getLastTimeAndDescForEmp except that it matches group rows ("GIM").
	 */
	private static String[] getLastTimeAndDescForGroup(Session session){
		String messageSQL = "SELECT time_stamp,msg_body FROM HISTORY_IMS WHERE ";
		messageSQL += "(from_uri = '" + escapeSql(session.getSipId()) + "' OR to_uri = '" + escapeSql(session.getSipId()) + "')";
		messageSQL += " and (msg_type='" + "GIM" + "')"; 
		messageSQL += " and (time_stamp <= strftime('%Y-%m-%d %H:%M:%S','now','localtime'))";
		messageSQL += " order by time_stamp desc limit 1 ";
		List<String[]> items = MeDbReq.getInstence(null).QuerySQL(messageSQL);
		
		String[] s = null;
		if(items.size() <= 0){
			s = null;
		}else{
			s = items.get(0);
			if(s.length != 2)
				s = null;
		}
		return s;
	}
	
	/**
	 * Text messages (-1 or 1) are left unchanged; every other type is checked against recv_files.
	 * State becomes 2 when the uri is blank, no row matches or the file is absent on disk, and 0
	 * when the file exists.
	 */
	public static void checkAttachState(SessionMessage message){
		int msgType = message.getMsgType();
		if(msgType != -1 && msgType != 1){
			//可能有需要下载的附件文件
			//获取uri
			String fileUri = message.getFileTypeUri();
			if(StringUtils.isBlank(fileUri)){
				message.setMsgState(2);
				return;
			}
			// The file uri is compared directly against md5_code.
			String sql = "select md5_code,path from recv_files where md5_code = '" + escapeSql(fileUri) + "'";
			ArrayList<String[]> items = MeDbReq.getInstence(null).QuerySQL(sql);
			if(items.size() == 0){
				message.setMsgState(2);
			}else{
				String md5Code = items.get(0)[0];
				String path = items.get(0)[1];
				// The path is stored even when the file turns out to be missing below.
				message.setFilePath(path);
				File file = new File(path);
				if(!file.exists()){
					message.setMsgState(2);
				}else{
					message.setMsgState(0);
				}
					
			}
		}
	}
	
	/**
	 * 根据uri获得其对应的md5code
	 * @param uri
	 * @return
	 * 	uri为null时返回null
	 */
	public static String getMd5CodeByUri(String uri){
		// Removes every hyphen: "ab-cd-12" gives "abcd12".
		if(null == uri)
			return null;
		return uri.replace("-", "");
	}
}
