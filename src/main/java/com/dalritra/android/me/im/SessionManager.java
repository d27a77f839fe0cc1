package com.dalritra.android.me.im;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalritra.android.Closeable;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.core.R;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.MeContactsUri;
import com.dalritra.android.util.DateUtil;
import com.dalritra.android.util.StringUtils;

import dalrevo.tools.SessionUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the in-memory sessions keyed by sipId and mirrors them to MeDbReq. Watchers are notified
 * on the UI thread, with debouncing.
 */
public class SessionManager implements Closeable{
	private static final int MSG_UNKONW=0;
	private static final int MSG_SINGLE=1;
	private static final int MSG_MULTI=2;
	private static final int MSG_GROUP=3;
	private Vector<SessionWatcher> sessionWatchers = new Vector<SessionManager.SessionWatcher>();
	private UltraMeApplication mApp;
	/**
	 * A concurrent map lets worker-thread loaders and UI readers share it. It also lets
	 * cleanAllSession remove entries while iterating the key set.
	 */
	private Map<String,Session> sessionList=new ConcurrentHashMap<String, Session>();
	private boolean isSessionLoadFromHistory=false;
	private Uri uri = MeContactsUri.QUERY_CONTACTS_URI;
	private String selection = ContactsColumnModel.userAccount;
	
	public interface SessionWatcher{
		public void onSessionChange();
	}
	
	public interface CommonSessionChangeListener{
		public void commonSessionChangeSuccess();
	}
	
	public List<CommonSessionChangeListener> commonSessionChangeListeners=new ArrayList<CommonSessionChangeListener>();
	
	public SessionManager(UltraMeApplication app) {
		mApp = app;
	}
	
	/**
	 * Debounce: any pending notification is cancelled before a new one is posted 200 ms later. Ten
	 * changes within 200 ms give one onSessionChange, 200 ms after the last change.
	 */
	public void notifySessionChange(){
		mApp.removeOnUiThread(notifySessionChangeRunnable);
		mApp.runOnUiThreadDelay(notifySessionChangeRunnable, 200);
	}
	
	public void addSessionWatcher(SessionWatcher sessionWatcher){
		synchronized (sessionWatchers) {
			if(sessionWatchers.contains(sessionWatcher))
			{
				return;
			}
			sessionWatchers.add(sessionWatcher);
		}
	}

	public void removeSessionWatcher(SessionWatcher sessionWatcher){
		synchronized (sessionWatchers) {
			if(sessionWatchers.contains(sessionWatcher))
			{
				sessionWatchers.remove(sessionWatcher);
			}
		}
	}
	/**
	 * The size is cached and the lock held during callbacks, so a watcher must not remove itself
	 * while being notified.
	 */
	private Runnable notifySessionChangeRunnable =new Runnable() {
		
		@Override
		public void run() {
			synchronized (sessionWatchers) {
				int len = sessionWatchers.size();
				for(int i = 0;i<len;i++){
					sessionWatchers.get(i).onSessionChange();
				}
			}
		}
	};
	
	/**
	 * Expects at least 10 elements, all Strings. The layout is listed below. Call pages, unknown
	 * page types and blank senders create no session.
	 */
	private void onPageEnsureOpenOfPrivate(Object[] params){	
		for (int i = 0; i < params.length; i++) {
			DebugUtil.e("OnPageEnsureOpenOfPrivate() " + i + "  :" + (String) params[i]);
		}
		String strPageId =(String)params[2];//会话类型
		String sender = (String)params[3];
		String time =(String)params[4];//消息接收的时间
		String senderSipId = "";//发送人的sipId,或者是群ID
		String content = "";
		int sessionType ;
		String subject="";
		if(strPageId.equals("CALL::"))
		{
			subject = (String)params[5];
			senderSipId =(String)params[7];
			return;
		}
		else
		{
			//0 sipId
			//1 sipNumber
			//2 pageId
			//3 ownerSipId
			//4 fromTime
			//5 mime_type
			//6 content
			//7 from
			//8 from_label
			//9 which_sipid
			//10 which_sipnumber
			subject = (String)params[5];
			content = (String)params[6];
			String from = (String)params[7];
			senderSipId =(String)params[9];
			
			sessionType = getMsgType(strPageId);
			if(sessionType==MSG_UNKONW||StringUtils.isBlank(senderSipId))
			{
				return;
			}
			
			// These two reserved sender ids go to other managers and never enter the session list.
			if(!StringUtils.isBlank(senderSipId)&&senderSipId.equals("sip:dalritra")){
				mApp.getAppSessionManager().onAppServiceMessageReceive(params);
				return;
			}else if(!StringUtils.isBlank(senderSipId)&&senderSipId.equals("sip:ultrapoweroa")){
				mApp.getCalendarManager().onAppServiceMessageReceive(params);
				return;
			}
		}
		Session session = null;
		if(hasSession(senderSipId))
		{
			session = sessionList.get(senderSipId);
		}
		else
		{
			session = createNewEmpSession(senderSipId);
		}
		
		
		addSession(session);
	}
	
	

	/**
	 * Layout: 0 sipId, 1 receive time, 2 conversation type, 4 message type, 5 last message. Index
	 * 3 is not read, and at least 6 elements are needed. Reserved ids are routed away only when
	 * statu is true. Otherwise they become ordinary sessions.
	 */
	public void onPageEnsureOpenOfPrivate2(String[] params,boolean statu){
		String senderSipId = params[0];
		if(StringUtils.isBlank(senderSipId))
		{
			return;
		}
		if(statu){
			
			if(!StringUtils.isBlank(senderSipId)&&senderSipId.equals("sip:dalritra")){
				Log.e("lpc", "params"+params[5]);
				mApp.getAppSessionManager().onAppServiceMessageReceive(params);
				return;
			}else if(!StringUtils.isBlank(senderSipId)&&senderSipId.equals("sip:ultrapoweroa")){
				mApp.getCalendarManager().onAppServiceMessageReceive(params);
				return;
			}
			
		}
		Session session = null;
		// An existing session is updated in place and its row updated. A new session gets a new
		// row.
		if(hasSession(senderSipId))
		{
			session = sessionList.get((params[0]));
			session.setLastReceiveTime(params[1]);
			session.setConversationType(params[2]);
			session.setMsgType(params[4]);
			session.setLastMsg(params[5]);
			
			MeDbReq.getInstence(mApp.getContext()).updateCommonSession(session);
		}
		else
		{
			session=new EmpSession(null);
			session.setSipId(params[0]);
			session.setLastReceiveTime(params[1]);
			session.setConversationType(params[2]);
			session.setMsgType(params[4]);
			session.setLastMsg(params[5]);
			
			MeDbReq.getInstence(mApp.getContext()).saveCommonSession(session);
		}
		
		addSession(session);
		
		this.notifySessionChange();	
	}
	
	public void addGroupMemberMessage(String strPageId,String fullDesc){
		
	}
	public void addGroupMemberQuitMessage(String strPageId,String idList){
		
	}
	
	public void addSession(Session session){
		// Observers are re-registered before insertion. The remove-then-put replaces any earlier
		// entry with the same id.
		session.reRegistObserver();
		if(hasSession(session.getSipId())){
			sessionList.remove(session.getSipId());
		}
		sessionList.put(session.getSipId(), session);
	}
	/**
	 * Only a text last message creates or refreshes a session, with message type "0". An empty
	 * history or any other content type leaves the list unchanged.
	 */
	public void addSession(String sipId){
		RongIMClient mRongIMClient=RongIM.getInstance().getRongIMClient();
		RongIMClient.Message message = getLastMessage(mRongIMClient,sipId);
		
		if(message!=null){
			long receivedTime=message.getReceivedTime();
			RongIMClient.MessageContent content =message.getContent();
			Session session=null;
				if(content instanceof TextMessage){
					TextMessage textMessage=(TextMessage)content;
					session=new EmpSession(null);
					session.setSipId(sipId);
					session.setLastReceiveTime(DateUtil.NOW_TIME.format(new Date(receivedTime)));
					session.setMsgType("0");
					session.setLastMsg(textMessage.getContent());
					if(hasSession(sipId)){
						sessionList.remove(sipId);
						MeDbReq.getInstence(mApp.getContext()).updateCommonSession(session);
						sessionList.put(sipId,session);
					}else{
						MeDbReq.getInstence(mApp.getContext()).saveCommonSession(session);
						sessionList.put(sipId,session);
					}
				}
			
		}
	}
	
	/**
	 * Returns the existing session, or a new EmpSession that is not yet added to the list.
	 */
	public Session createNewEmpSession(String senderSipId)
	{
		Session session ;
		if(sessionList.containsKey(senderSipId))
		{
			session = sessionList.get(senderSipId);
		}
		else
		{
			session = new EmpSession(this, senderSipId, null, null, null);
		}
		return session;
	}
	
	

	/**
	 * Clears, reloads and sets the flag on a worker thread. The clear also notifies, but the
	 * debounce usually merges that with the reload notification.
	 */
	public void loadSessionFromHistoryDb() {
		getApp().runOnOtherThread(new Runnable() {
			
			@Override
			public void run() {
				DebugUtil.e("loadSessionFromHistoryDb");
				cleanAllSession();
				SessionUtil.getSessionHistoryFromDb(sessionList, SessionManager.this);
				setSessionLoadFromHistory(true);
				notifySessionChange();
				
			}
		});
	}
	public void loadAllSessionData() {
		getApp().runOnOtherThread(new Runnable() {
			
			@Override
			public void run() {
				notifySessionChange();
			}
		});
	}
	
	public void loadSessionFromHistoryDb2() {
		getApp().runOnOtherThread(new Runnable() {
			
			@Override
			public void run() {
				DebugUtil.e("loadSessionFromHistoryDb2");
				cleanAllSession();
				SessionUtil.getSessionHistoryFromDb2(sessionList, SessionManager.this);
				setSessionLoadFromHistory(true);
				notifySessionChange();
				
			}
		});
	}
	
	/**
	 * With shouldNeverNull false, a missing session is created and added before the map is read
	 * again.
	 */
	public Session getSessionBySipId(String sipId,boolean shouldNeverNull){
		Session session ;
		session =sessionList.get(sipId);
		if(session==null){
			if(!shouldNeverNull){
				session = createNewEmpSession(sipId);
			}
			
			addSession(session);
		}
		return sessionList.get(sipId);
	}
	
	/**
	 * Classifies by the prefix before the second colon. For "CUIAnchorMainWnd:CEDIM:x" the prefix
	 * is "CUIAnchorMainWnd:CEDIM", which gives MSG_SINGLE. Fewer than two colons gives MSG_UNKONW.
	 */
	private int getMsgType(String strPageId)
	{
		int sessionType = MSG_UNKONW;
		String strLeft;
		int len = strPageId.length();
		int count = 0;
		int i=0;
		for(i=0;i<len;i++)
		{
			if(strPageId.charAt(i)==':')
			{
				count++;
			}
			if(count==2){
				break;
			}
		}
		if(i<len)
		{
			strLeft=strPageId.substring(0, i);
			if(strLeft.equals("CUIAnchorMainWnd:CEDIM")){
				sessionType = MSG_SINGLE;
			}else if(strLeft.equals("CUIAnchorMainWnd:CEDIM_MUL")){
				sessionType = MSG_MULTI;
			}else if(strLeft.equals("CWorkGroupMessage"))
			{
				sessionType = MSG_GROUP;
			}else{
				
				DebugUtil.e("invalid shower id:"+strPageId);
			}
		}
		return sessionType;
	}
	
	public Map<String,Session> getSessionList(){
		return sessionList;
	}
	
	public boolean hasSession(String sipId){
		return sessionList.containsKey(sipId);
	}
	
	public void removeSession(String sessionID){
		Session session=sessionList.remove(sessionID);
		session.remove();
		notifySessionChange();
	}
	
	public UltraMeApplication getApp() {
		return mApp;
	}
	
	public void cleanAllSession(){
		// Each removal posts a notification, and the debounce collapses them into one.
		Iterator<String> ite =sessionList.keySet().iterator();
		while(ite.hasNext()){
			String sipId=ite.next();
			removeSession(sipId);
		}
		setSessionLoadFromHistory(false);
		notifySessionChange();
	}
	
	public int getAllUnReadMessageCount()
	{
		int sum = MeDbReq.getInstence(getApp().getContext()).getSessionUnReadCount();
		// The returned count never exceeds 999.
		if(sum>999)
		{
			sum = 999;
		}
		return (int)sum;
	}
	




	@Override
	public void close() {
		sessionWatchers.removeAllElements();
		cleanAllSession();
	}
	
	public void cleanWatcher(){
		sessionWatchers.clear();
	}

	public boolean isSessionLoadFromHistory() {
		return isSessionLoadFromHistory;
	}

	public void setSessionLoadFromHistory(boolean isSessionLoadFromHistory) {
		this.isSessionLoadFromHistory = isSessionLoadFromHistory;
	}

	public void checkAndAddLastHistory(String sessionID, String fromSipId,String fromTime) {
		MeDbReq.getInstence(getApp().getContext()).checkAndAddLastHistory(sessionID, fromSipId, fromTime);
		
	}
	/**
	 * Snapshots the keys before clearing, then rebuilds each session from its newest message. Type
	 * codes are 0 text, 1 image and 2 voice. Other content leaves the last message unset. Rows are
	 * always updated, never inserted.
	 */
	public void updateSessionList(){
		
		RongIMClient mRongIMClient=RongIM.getInstance().getRongIMClient();
		
		Set<String> sipIds=new HashSet<String>();
		sipIds.addAll(sessionList.keySet());
		sessionList.clear();
		Date date=new Date();
		for(Iterator<String> it=sipIds.iterator();it.hasNext();){
			String sipId=it.next();
			RongIMClient.Message message = getLastMessage(mRongIMClient,sipId);
			long receivedTime=message.getReceivedTime();
			RongIMClient.MessageContent content =message.getContent();
			EmpSession session=null;
				session=new EmpSession(null);
				session.setSipId(sipId);
				session.setLastReceiveTime(DateUtil.NOW_TIME.format(new Date(receivedTime)));
				if(content instanceof TextMessage){
					TextMessage textMessage=(TextMessage)content;
					session.setLastMsg(textMessage.getContent());
					session.setMsgType("0");
				}else if(content instanceof ImageMessage){
					session.setLastMsg(mApp.getContext().getResources().getString(R.string.picture));
					session.setMsgType("1");
				}else if(content instanceof VoiceMessage){
					session.setLastMsg(mApp.getContext().getResources().getString(R.string.voice));
					session.setMsgType("2");
				}
				MeDbReq.getInstence(mApp.getContext()).updateCommonSession(session);
				
				sessionList.put(sipId,session);
					
		}
		notifySessionChange();
	}
	
	public void updateSessionList2(){
		notifySessionChange();
	}
	
	public RongIMClient.Message getLastMessage(RongIMClient mRongIMClient,String sipId){
		// Only the newest message of the private conversation is fetched. The method returns null
		// when there is none.
		List<RongIMClient.Message> lst =mRongIMClient.getLatestMessages(RongIMClient.ConversationType.PRIVATE, sipId, 1);
		//判断集合是否为空
		if(lst!=null&&lst.size()!=0){
			RongIMClient.Message message = lst.get(0);
			return message;
		}else{
			return null;
		}
	}
	
	/**
	 * Uses the first matching contact row. A blank name, no row or an exception all fall back to
	 * the sipId.
	 */
	public String getName(String sipId){
		String userName = "";
		Cursor cursor = mApp.getContext().getContentResolver().query(uri, null, selection + " = ?", new String[] { sipId }, null);
		try {
			while (cursor.moveToNext()) {
				userName = cursor.getString(cursor
						.getColumnIndex("userName"));
				if(userName==null||"".equals(userName)){
					userName = sipId;
				}
				return userName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
			return sipId;
	}
	//私聊大厅删除选中会话
	public void deleteSessionBySipId(String sipId){
		// Removes the row and the map entry without calling session.remove(), unlike
		// removeSession.
		MeDbReq.getInstence(mApp.getContext()).deleteCommonSession(sipId);
		sessionList.remove(sipId);
		notifySessionChange();
	}
}
