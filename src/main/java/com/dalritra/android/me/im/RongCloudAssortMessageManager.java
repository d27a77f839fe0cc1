/*
 * Connects the app to the RongCloud IM service and mirrors its messages into the app's own session
 * list. connect() runs connectionRong on a worker thread, which fetches a sub-token and posts it
 * to the app server's getIMConfig endpoint for a RongCloud token; the SDK connect is then posted
 * to the UI thread. On success, initAfterConnected registers this singleton as the SDK's send,
 * receive, status and group-info callback, loads contact names, and fetches the group list, after
 * which registered listeners are notified. Every sent or received message is reduced by
 * handleMessage to a string array that SessionManager consumes. The groups and privates maps and
 * the static isRingNewmsg and isRefreshGroupsBackground flags are the state these paths share.
 */
package com.dalritra.android.me.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalritra.android.asyncTask.BaseNetWorkTask;
import com.dalritra.android.asyncTask.NetWorkTask;
import com.dalritra.android.ca2.Des3;
import com.dalritra.android.me.MeContants;
import com.dalritra.android.me.UltraMeApplication;
import com.dalritra.android.me.bean.RongTokenResultModle;
import com.dalritra.android.me.core.R;
import com.dalritra.android.me.provider.ContactsColumnModel;
import com.dalritra.android.me.provider.MeContactsUri;
import com.dalritra.android.util.DateUtil;
import com.dalritra.android.util.HttpUtil;
import com.dalritra.android.util.Json;
import com.dalritra.android.util.JsonUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Single object that serves as the SDK's callback for four interfaces; the SDK reaches it only
 * after initAfterConnected has registered it.
 */
public class RongCloudAssortMessageManager implements RongIM.OnReceiveMessageListener, RongIM.OnSendMessageListener, RongIM.ConnectionStatusListener, RongIM.GetGroupInfoProvider {

    private static final String TAG = "RongCloudAssortMessageManager";
    public static boolean rongConnectionStatus = false;
    /**
     * Counts connection attempts that end in the SDK's onError. Starting at 1, a failure at 1 or 2
     * refetches the token and increments; a failure at 3 reports and resets to 1, so three failed
     * attempts are reported once.
     */
    private int getRongTokenCount = 1;

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static RongCloudAssortMessageManager rongCloudAssortMessageManager;

    private SessionManager sessionManager;

    private UltraMeApplication mApp;

    private RongConnectionSuccessListener onRongConnectionSuccessListener;

    /**
     * Maps group id to group name. Filled by parseGroupList, read by getGroupInfo, and handed to
     * both listeners.
     */
    private Map<String, String> groups;
    /**
     * Maps a contact's sipId to a user name, filled from the contacts provider by initPrivates.
     */
    private Map<String, String> privates;
    /**
     * Group ids from the latest successful group-list parse. Null until then, and reset to null
     * after getAndSynchronousNativeGroups, so each fetched list is applied once.
     */
    private List<String> groupsForSynchronous;
    private List<RongConnectionSuccessListener> lists;

    /**
     * Replaces the map reference, so later parses write into the caller's map.
     */
    public void setGroups(Map<String, String> groups) {
        this.groups = groups;
    }

    public Map<String, String> getGroups() {
        return groups;
    }

    public Map<String, String> getPrivates() {
        return privates;
    }

    public void setPrivates(Map<String, String> privates) {
        this.privates = privates;
    }



    /**
     * Captures the session manager once, so the application must already provide one. A single
     * NetWorkTask is built here and reused by every initGroup call.
     */
    private RongCloudAssortMessageManager(UltraMeApplication mApp) {
        this.groups = new HashMap<String, String>();
        this.privates = new HashMap<String, String>();
        this.lists = new ArrayList<RongConnectionSuccessListener>();
        this.sessionManager = mApp.getSessionManager();
        this.mApp = mApp;
        this.mNetWorkTask = new NetWorkTask(mApp.getContext());
    }

    public   RongConnectionSuccessListener getOnRongConnectionSuccessListener() {
        return onRongConnectionSuccessListener;
    }

    /**
     * Only one connection listener is held; setting a new one replaces the previous one.
     */
    public void setOnRongConnectionSuccessListener(RongConnectionSuccessListener onRongConnectionSuccessListener) {
        this.onRongConnectionSuccessListener = onRongConnectionSuccessListener;
    }

    public RongRunBackgroundListener getRongRunBackgroundListener() {
        return rongRunBackgroundListener;
    }
    public void setRongRunBackgroundListener(RongRunBackgroundListener rongRunBackgroundListener) {
        this.rongRunBackgroundListener = rongRunBackgroundListener;
    }

    private RongRunBackgroundListener rongRunBackgroundListener;



    /**
     * 单例获取 RongCloudAssortMessageManager 对象
     */
    public static synchronized RongCloudAssortMessageManager getInstance(UltraMeApplication mApp) {
        if (rongCloudAssortMessageManager == null) {
            rongCloudAssortMessageManager = new RongCloudAssortMessageManager(mApp);
        }
        return rongCloudAssortMessageManager;
    }

    /**
     * 判断 RongCloudAssortMessageManager 对象有没有初始化
     */
    public static boolean isInit() {
        // Lets callers check for the instance without creating it as a side effect.
        return !(rongCloudAssortMessageManager == null);
    }


    private NetWorkTask mNetWorkTask;

    /**
     * 连接
     */
    public void connect() {
        // Runs on another thread because the token request is a blocking HTTP call. The empty type
        // marks a first attempt; retries from onError pass "R".
        mApp.runOnOtherThread(new ConnectionRun(""));
        Log.d(TAG, "连接融云");
    }


    private void connectionRong(String type){
        String token = null;
        try {
            // If getSubToken throws, token stays null and getRongToken still runs with it.
            token = mApp.getAppSessionManager().getSubToken("", "", "");
            Log.d(TAG, "子票据"+token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        getRongToken(type,token);
    }



    /**
     * Blocking, so it must not run on the UI thread. Posts the type and sub-token to getIMConfig
     * and parses the reply; if the call throws, the default-constructed model is checked instead.
     */
    public void getRongToken(String type,String token){

        RongTokenResultModle modle = new RongTokenResultModle();
        HashMap<String,String> data = new HashMap<String, String>();
        data.put("type", type);
        data.put("token", token);
        try {
            String dataStr = HttpUtil.getData(data);
            String str = HttpUtil.postMsg(dataStr, "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort +"/MeOpen/mobile/getIMConfig");
            modle = (RongTokenResultModle) JsonUtil.getObject(str, RongTokenResultModle.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null parse result, a result code of "0" or a missing body counts as failure. The fail
        // callback is posted to the UI thread, and no retry happens on this path.
        if(modle == null || "0".equals(modle.getResult()) || modle.getBody() == null){
            Log.d(TAG, "子票据不正确");
            if(onRongConnectionSuccessListener!=null){
                mApp.runOnUiThread(new RongConnectionFailRun(onRongConnectionSuccessListener));
            }
            return;
        }
        if(modle.getBody()!=null){
            String rongToken = modle.getBody().getRongToken();
            Log.d("RongCloudAssortMessageManager", "token" + rongToken);
            // RongIM.connect is invoked from the UI thread via ConnectionRongCloudRun.
            mApp.runOnUiThread(new ConnectionRongCloudRun(rongToken));
        }

    }

    /**
     * 连接融云
     *
     */
    private class ConnectionRongCloudRun implements Runnable{
        /**
         * 融云的token
         */
        private String rongToken;

        private ConnectionRongCloudRun(String rongToken) {
            this.rongToken = rongToken;
        }

        @Override
        public void run() {
            // Success and failure both arrive through the callback. The catch only covers
            // exceptions thrown synchronously by connect itself.
            try {
                RongIM.connect(rongToken,new RongIMClient.ConnectCallback() {
                    @Override
                    public void onSuccess(String userId) {
                        Log.d(TAG, "---------onSuccess userId----------:" + userId);
                        // The ring flag is cleared on success and set on error; onChanged toggles
                        // it the same way for later status changes.
                        UltraMeApplication.isRingNewmsg = false;
                        initAfterConnected();
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        Log.d(TAG,"---------onFail----------:" + errorCode);
                        UltraMeApplication.isRingNewmsg = true;
                        // Each retry goes through ConnectionRun again, fetching a fresh sub-token
                        // and RongCloud token rather than reusing the failed one.
                        if(getRongTokenCount<3){
                            //重新获取token再连接一次
                            mApp.runOnOtherThread(new ConnectionRun("R"));
                            Log.d(TAG, "重新获取token连接融云 第" + getRongTokenCount + "次");
                            getRongTokenCount ++;
                        }else{
                            Log.d(TAG, "链接融云第3次失败,停止链接");
                            if(onRongConnectionSuccessListener!=null){
                                // Called directly on the SDK's callback thread and with
                                // link_server_fail, unlike RongConnectionFailRun, which is posted
                                // to the UI thread with link_server_fail_log.
                                onRongConnectionSuccessListener.onRongConnectionFail(mApp.getContext().getResources().getString(R.string.link_server_fail));
                            }
                            // Resetting lets a later connect() start with a full retry budget.
                            getRongTokenCount = 1;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 初始化登陆之后
     */
    private void initAfterConnected(){
        // Also reached from onChanged on status 0, so every reconnect re-registers the callbacks,
        // rereads contacts and refetches groups. Listeners are told about the connection only when
        // the group fetch ends.
        RongIM.getInstance().setReceiveMessageListener(this);

        RongIM.getInstance().setSendMessageListener(this);

        RongIM.getInstance().setConnectionStatusListener(this);

        RongIM.setGetGroupInfoProvider(this);

        //获取个人的名称
        initPrivates();

        initGroup();
    }

    /**
     * 通知列表刷新数据
     */
    private void refreshMessageList(Map<String, String> groups){
        if(onRongConnectionSuccessListener!=null){
            onRongConnectionSuccessListener.onRongConnectionSuccess();
        }
        if(rongRunBackgroundListener!=null&&isRefreshGroupsBackground){
            rongRunBackgroundListener.refreshGroupsBackground(groups);
        }
    }

    /**
     * Carries the attempt type from connect or a retry through to connectionRong on the worker
     * thread.
     */
    private class ConnectionRun implements Runnable{

        private String type = "";

        public ConnectionRun(String type){
            this.type = type;
        }

        @Override
        public void run() {
            connectionRong(type);
        }
    }

    /**
     * Keeps the listener passed at construction, so a later setOnRongConnectionSuccessListener
     * does not change who receives this failure.
     */
    private class RongConnectionFailRun implements Runnable{
        private RongConnectionSuccessListener onRongConnectionSuccessListener;

        public RongConnectionFailRun(RongConnectionSuccessListener onRongConnectionSuccessListener){
            this.onRongConnectionSuccessListener = onRongConnectionSuccessListener;
        }
        @Override
        public void run() {
            onRongConnectionSuccessListener.onRongConnectionFail(mApp.getContext().getResources().getString(R.string.link_server_fail_log));
        }
    }


    /**
     * 获取群组信息
     */
    public void initGroup(){
        // Each call installs a new listener on the shared task before posting. Results are always
        // handled by the listener set most recently.
        mNetWorkTask.setOnNetWorkTaskListener(new BaseNetWorkTask.NetWorkTaskListener() {
            @Override
            public void showLoadingDialog() {

            }

            @Override
            public void loadSuccess(byte[] resultData, String loadTag, String requestTag) {
                // The response body is Des3-encoded text. Decode or parse errors are only printed,
                // and listeners are still notified with whatever groups already holds.
                String str = new String(resultData);
                try {
                    String parseStr = Des3.decode(str);
                    parseGroupList(parseStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshMessageList(groups);
            }

            @Override
            public void loadFaild(String failData) {
                // Clearing the flag first means the background listener is skipped by
                // refreshMessageList on this failure, and on later successes until other code sets
                // the flag again.
                isRefreshGroupsBackground = false;
                refreshMessageList(null);
            }

            @Override
            public boolean isSig() {
                return true;
            }

            @Override
            public String getUrl() {
                String urlString = "http://" + MeContants.meServerIp + ":" + MeContants.httpServerPort + "/MeOpen/mobile/getGroupList";
                Log.e(TAG, "urlString = " + urlString);
                return urlString;
            }

            @Override
            public HashMap<String, Object> getLoadParams() {
                HashMap<String, Object> params = new HashMap<String, Object>();
                try {
                    // The uid parameter is the user's sipId encoded with Des3. If encoding throws,
                    // the request goes out without uid.
                    String  account= Des3.encode(mApp.getConfig().getUserSipId(""));
                    params.put("uid", account);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }

            @Override
            public HashMap<String, Object> getLoadMoreParms() {
                return null;
            }

            @Override
            public HashMap<String, String> getHeaders() {
                return null;
            }

            @Override
            public void disMissLoadingDialog() {

            }
        });


        mNetWorkTask.post();
    }



    /**
     * Deletes local sessions whose conversation type is "3" and whose key is absent from the last
     * fetched group-id list. Does nothing before a successful parse.
     */
    public void getAndSynchronousNativeGroups(){
        if(groupsForSynchronous == null) return;
        Map<String,Session> sessionList =  mApp.getSessionManager().getSessionList();
        Iterator<Map.Entry<String, Session>>  iterator = sessionList.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Session>  item = iterator.next();
            if("3".equals(item.getValue().getConversationType())){
                //判断groupForSynchronous 中有没有此sipId
                if(!groupsForSynchronous.contains(item.getKey())){
                    mApp.getSessionManager().deleteSessionBySipId(item.getKey());
                }
            }
        }
        // Cleared so the same list is not applied twice; another successful fetch must happen
        // first.
        groupsForSynchronous = null;
    }

    /**
     * 解析群
     */
    private void parseGroupList(String result){
        Json json;
        Json[] groupList;
        Json item;

        String retCode;
        String gid;
        String name;
        ContentValues values;
        if(!TextUtils.isEmpty(result)){
            json = new Json(result);
            retCode = json.getString("result"); //请求返回码

            if(!retCode.equals("0")){
                groupsForSynchronous = new ArrayList<String>();
                values = new ContentValues();
                groupList = json.getJsonArray("glist");
                for (int i = 0; i < groupList.length; i++) {
                    item = groupList[i];
                    gid = item.getString("gid");
                    name = item.getString("gname");
                    groupsForSynchronous.add(gid);
                    groups.put(gid,name);
                }
            }
        }
    }

    /**
     * 收消息
     */
    public void receiveMessage(RongIMClient.Message message) {
        // The sender becomes the session id. Content types that handleMessage does not recognise
        // return early, so no listener is called and no ringing happens.
        String senderUserId = message.getSenderUserId();
        Log.e("lpc", "senderUserId" + senderUserId );
        String[] params = handleMessage(message, senderUserId, false);
        if (params == null) {
            return;
        }
        // For conversation type "3", the session key becomes the message's target id instead of
        // the sender.
        if("3".equals(params[2])){
            params[0] = message.getTargetId();
            Log.e("lpc", "message.getTargetId()" + message.getTargetId() );
        }

        // The background listener is notified before SessionManager sees the message.
        if (rongRunBackgroundListener != null) {
            rongRunBackgroundListener.onRongRunBackground(params, groups);
        }

        if (params != null && params[0] != null && !"".equals(params[0])) {
            // The true flag marks the message as received; sendMessage passes false.
            sessionManager.onPageEnsureOpenOfPrivate2(params, true);
        }

        //播放震动/铃声
        mApp.ringNewmsg(params[0]);
    }

    /**
     * Keys the session by target id and passes false. There is no ringing and no background
     * notification on this path.
     */
    public void sendMessage(RongIMClient.Message message){
        String targetId = message.getTargetId();
        String[] param = handleMessage(message, targetId, true);
        if (param != null && param[0] != null && !"".equals(param[0])) {
            sessionManager.onPageEnsureOpenOfPrivate2(param, false);
        }

    }

    /**
     * Returns six entries: [0] the given id, [1] the current local time formatted by
     * DateUtil.NOW_TIME (not the message's own time), [2] the conversation type value as a string,
     * [3] left null, [4] a kind code ("0" text, "1" image, "2" voice, "3" location) and [5]
     * preview text. Any other content type returns null.
     */
    public String[] handleMessage(RongIMClient.Message message, String sipId, boolean flag){
        RongIMClient.MessageContent content;
        content = message.getContent();
        String[] param = new String[6];
        param[0] = sipId;
        param[1] = DateUtil.NOW_TIME.format(new Date());
        param[2] = String.valueOf(message.getConversationType().getValue());
        if (content instanceof TextMessage) {
            TextMessage message1 = (TextMessage) content;
            Log.d(TAG, "onReceived-ImageMessage:" + message1.getExtra() + "+" + message1.getContent());
            param[4] = "0";
            // Text messages use their body as the preview; the other kinds below use a localized
            // label instead.
            param[5] = message1.getContent();

        } else if (content instanceof ImageMessage) {
            ImageMessage message1 = (ImageMessage) content;
            Log.d(TAG, "onReceived-ImageMessage:" + message1.getRemoteUri());
            param[4] = "1";
            param[5] = mApp.getContext().getResources().getString(R.string.picture);

        } else if (content instanceof VoiceMessage) {
            VoiceMessage message1 = (VoiceMessage) content;
            Log.d(TAG, "onReceived-voiceMessage:" + message1.getUri().toString());
            param[4] = "2";
            param[5] = mApp.getContext().getResources().getString(R.string.voice);
        } else if (content instanceof LocationMessage) {
            LocationMessage message1 = (LocationMessage) content;
            Log.d(TAG, "onReceived-locationMessage");

            param[4] = "3";
            param[5] = mApp.getContext().getResources().getString(R.string.location);
        }else{
            param = null;
        }
        return param;
    }


    @Override
    public void onChanged(ConnectionStatus connectionStatus) {
        Log.d(TAG, "---链接状态---" + connectionStatus.getMessage() + "+" + connectionStatus.getValue());
        if (connectionStatus.getValue() == 0) {
            UltraMeApplication.isRingNewmsg = false;
            //1. 初始化群组
            //2. 初始化联系人
            initAfterConnected();
        }else if(connectionStatus.getValue() == 1){
            UltraMeApplication.isRingNewmsg = true;
        }else if(connectionStatus.getValue() == 6){
            //同一用户多点登录
            UltraMeApplication.isRingNewmsg = true;
            if(onRongConnectionSuccessListener!=null){
               onRongConnectionSuccessListener.onRongConnectionMore();
            }
        }

    }

    @Override
    public RongIMClient.Message onSent(RongIMClient.Message message) {
        Log.d(TAG, "---发送消息 onSuccess---");
        //处理消息
        sendMessage(message);

        return message;
    }

    @Override
    public void onReceived(RongIMClient.Message message, int left) {
        Log.d(TAG, "---接受消息 onSuccess---");
        receiveMessage(message);
    }




    @Override
    public RongIMClient.Group getGroupInfo(String groupId) {
        return new RongIMClient.Group(groupId, groups.get(groupId), null);
    }

    /**
     * 设置收到通知的时间
     */
    public void setNotificationFree(){
        // Sets quiet hours starting at 00:00:00 with a span of 1439, one less than the 1440
        // minutes in a day. Both callbacks are empty, so the outcome is neither reported nor
        // retried.
        RongIM.getInstance().getRongIMClient().setConversationNotificationQuietHours("00:00:00",1439,new RongIMClient.SetConversationNotificationQuietHoursCallback(){
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(RongIMClient.SetConversationNotificationQuietHoursCallback.ErrorCode errorCode) {
            }
        });
    }

    /**
     * Implemented by the connection listener: success after the group fetch, failure with a
     * localized message, and status 6 from onChanged.
     */
    public interface RongConnectionSuccessListener{
        void onRongConnectionSuccess();
        void onRongConnectionFail(String failMsg);
        void onRongConnectionMore();

    }


    /**
     * 后台运行更新组群
     */
    public static boolean isRefreshGroupsBackground = false;

    /**
     * onRongRunBackground receives each incoming message's array together with groups;
     * refreshGroupsBackground receives the group map after a fetch, or null after a failed one.
     */
    public interface RongRunBackgroundListener{
        void onRongRunBackground(String[] param, Map<String, String> groups);
        void refreshGroupsBackground(Map<String, String> groups);
    }

    /**
     * 初始化个人信息
     */
    public void initPrivates(){
        // Synchronous query on the calling thread. Names are added or overwritten but never
        // cleared, and any exception ends the scan while keeping entries already read.
        Cursor cursor = mApp.getContext().getContentResolver().query(MeContactsUri.QUERY_CONTACTS_URI, null, null, null, null);
        try {
            while (cursor.moveToNext()){
                String sipId = cursor.getString(cursor.getColumnIndex(ContactsColumnModel.userAccount)); //用户的sipId
                String name = cursor.getString(cursor.getColumnIndex("userName"));
                privates.put(sipId,name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // The cursor is closed whether or not the scan failed.
            if(cursor != null){
                cursor.close();
            }
        }
    }


}
