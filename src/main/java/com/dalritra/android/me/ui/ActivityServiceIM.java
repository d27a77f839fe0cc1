/*
 * Shows the message conversation of one light-app session, chosen by the "appKey" intent extra,
 * and lets the user reply through the session's input callback action or start actions from a menu
 * popup. proformCreate wires the views and calls init, which makes this activity the session's
 * listener, marks the session linked and delays footer setup and message loading until the first
 * layout pass. Listener callbacks such as onAppServiceChange and onLoadMoreSuccess reload the list
 * from the session. Action callbacks show or hide a progress bar and the home button through
 * shared runnables. The linked flag follows the lifecycle: it is set in init and onUltraResume and
 * cleared in onPause and onDestroy.
 */
package com.dalritra.android.me.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionController;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.AppMenu;
import com.dalritra.android.me.app.AppMessage;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.app.LightAppSession;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.adapter.AppMessageAdapter;
import com.dalritra.android.me.ui.layout.AppServiceInputFooter;
import com.dalritra.android.me.ui.layout.AppServiceMenuPopuWindow;
import com.dalritra.android.me.ui.layout.BottomMenuPopuWindow;
import com.dalritra.android.me.ui.layout.MenuSelectPopuWindow;
import com.dalritra.android.util.DialogUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.ListEmptyView;
import com.dalritra.android.widget.pulltorefresh.PullToRefreshBase;
import com.dalritra.android.widget.pulltorefresh.PullToRefreshListView;

import dalrevo.tools.Tools;

import java.util.Map;
import java.util.Vector;

import org.json.JSONException;

public class ActivityServiceIM extends BaseActivity implements LightAppSession.AppServiceListener, MenuSelectPopuWindow.OnMenuClickListener,AppActionController.AppActionListener, View.OnClickListener {
	private LightAppSession appService;
	private AppSessionManager appSessionManager;
	private ListEmptyView listEmptyView;
	private AppMessageAdapter adapter;
	private ListView listView;
	private PullToRefreshListView pullView;
	private View home;
	private TextView title;
	private EditText editText;
	private View btn1,btn2;
	private LinearLayout linearLayout;
	private AppServiceMenuPopuWindow menuFooter;
	private AppServiceInputFooter inputFooter;
	private Button callbackBtn;
	/**
	 * Backing list handed to the adapter; initData and loadHistoryData refill it from
	 * appService.getAppMessageList() and then call notifyDataSetChanged.
	 */
	private Vector<AppMessage> modelList = new Vector<AppMessage>();
	private boolean isFirst = true;//判断menuFooter第一次初始化调用show 和 dismiss
	
	/**
	 * True when the session has an app menu; initFooterView reads it on the first layout pass to
	 * choose between showing and dismissing the menu popup.
	 */
	private boolean showMenuFooter =false;
	private ProgressBar progressBar;
	/**
	 * Key of the session this activity showed before, restored from saved state or copied in
	 * onNewIntent; init uses it to detach that session's listener.
	 */
	private String oldAppKey;
	private String appKey;
	private Map<String,Object> appMenuMap;
	private Button clean_msg_close,clean_msg;
	private BottomMenuPopuWindow cleanMsgPoupWindow;
	private View cleanMsgView;
	
	/**
	 * Dialog id passed to showDialog from the clean-message popup; any other id is offered to the
	 * adapter's onCreateDialog first.
	 */
	private static final int CLRAN_MSG_DIALOG = 2; 
	
	/** 回调按钮时的状态值，记录关闭页面时可返回前页面的状态*/
	public int resultCode=0;
	/** 记录传递进来的intent*/
	public Intent intnet;

	protected void proformCreate(Bundle savedInstanceState){
		super.proformCreate(savedInstanceState);
		// Restored before init runs so that init can unlink the session kept under the saved key.
		if(savedInstanceState != null) oldAppKey = savedInstanceState.getString("oldAppKey");
		intnet = getIntent();
		setContentView(R.layout.activity_app_im);
		
		appSessionManager = getUltraApp().getAppSessionManager();
		
		listEmptyView = (ListEmptyView) findViewById(R.id.listview_empty);
		listEmptyView.setEmptyText(R.string.msg_empty_label);
		listEmptyView.setEmptyImage(R.drawable.pageicon_empty);
		listEmptyView.hide();
		title = (TextView) findViewById(R.id.titleBar_title);
		progressBar = (ProgressBar) findViewById(R.id.loading);
		progressBar.setVisibility(View.INVISIBLE);
		pullView =  (PullToRefreshListView) findViewById(R.id.contactsList);
		listView = pullView.getRefreshableView();
		pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The pull gesture only schedules loadRunnable one second later, and that runnable
				// asks the session for older messages.
				getUltraApp().runOnUiThreadDelay(loadRunnable,1000);
			}
		});
		
		home = findViewById(R.id.titleBar_home);	
		linearLayout = (LinearLayout) findViewById(R.id.frame);
		inputFooter = (AppServiceInputFooter) findViewById(R.id.app_im_footer);
		editText = (EditText) inputFooter.findViewById(R.id.et_input);
		callbackBtn = (Button) inputFooter.findViewById(R.id.btn_send);
		callbackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCallbackButtonClick(v);
			}
		});
		btn2 = inputFooter.findViewById(R.id.btn_menu);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				swtichShowFooter();
			}
		});
		
		// Built before init because init reads its content view for the switch button and gives it
		// the menu listener.
		menuFooter = new AppServiceMenuPopuWindow(this, linearLayout,true);
		init();
	}
	
	private void init() {
				appKey = getIntent().getStringExtra("appKey");
				
				// When the same key arrives again while appService is still set, the session is
				// only relinked and the rest of setup is skipped; for a different key, the old
				// session loses its listener and its linked flag, so it no longer calls back into
				// this activity.
				if(!StringUtils.isBlank(oldAppKey)){
					if(oldAppKey.equals(appKey) && appService != null){
						appService.setLinked(true);
						appService.setAppServiceListener(this,this);
						return;
					}
					else{
						LightAppSession as = appSessionManager.getAppSessionByAppKey(oldAppKey);
						if(as != null){
							as.setLinked(false);
							as.setAppServiceListener(null,null);
						}										
					}
				}
				
				appService = appSessionManager.getAppSessionByAppKey(appKey);
				if(appService == null){
					// With no session for the key there is nothing to show; finish also sets the
					// result and dismisses the menu popup.
					finish();
					return;
				}
				appService.setAppServiceListener(this,this);
				appService.setLinked(true);
				title.setText(appService.getDestName());
				
				// 内容栏
				adapter = new AppMessageAdapter(modelList, appService,appSessionManager,this, this);
				pullView.setAdapter(adapter);
				
				
				appMenuMap = appService.getAppMenuMap();
				if(appService.hasHomeAction()){
					home.setVisibility(View.VISIBLE);
					home.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onHomeClick();
						}
					});
				}
				else home.setVisibility(View.GONE);
				
				if(appService.hasAppMenu()){
					showMenuFooter = true;
					if(appService.hasInputCallback()){
						menuFooter.hasChangeBtn(true);
					}else{
						menuFooter.hasChangeBtn(false);	
					}
					menuFooter.setOnMenuClickListener(this);
				}else{
					showMenuFooter = false;
				}
				
				
				// Footer layout by capability: menu with input callback keeps the input INVISIBLE
				// behind the shown menu, input only makes it VISIBLE, menu only makes it
				// INVISIBLE, and neither makes it GONE.
				if(appService.hasInputCallback()){
					inputFooter.setVisibility(showMenuFooter ? View.INVISIBLE : View.VISIBLE);
					if(appService.hasAppMenu()){
						inputFooter.hasMenuChangeBtn(true);
					}else{
						inputFooter.hasMenuChangeBtn(false);	
					}
					
				}else if(!showMenuFooter){
					inputFooter.setVisibility(View.GONE);
				}else{
					inputFooter.setVisibility(View.INVISIBLE);
				}
				
				if(menuFooter != null){
					btn1 = menuFooter.getContentView().findViewById(R.id.btn_switch);
					btn1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							swtichShowFooter();
						}
					});
				}
				
				// The footer popup and the first data load wait for the list's first layout pass.
				// The listener removes itself first, so they run once for each init call, and
				// isFirst is reset here so initFooterView acts again.
				isFirst = true;
				pullView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						pullView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						initFooterView();
						initData();
					}
				});
				
				appService.cleanBackgroundMsgCount();
				
				setCleanMsgView();
	}
	
	private void setCleanMsgView(){
		// Inflated again on every init call, so onNewIntent replaces the popup and its button
		// listeners.
		cleanMsgView = LayoutInflater.from(this).inflate(R.layout.menu_clean_msg, null);
		cleanMsgPoupWindow = new BottomMenuPopuWindow(this,cleanMsgView);
		clean_msg = (Button) cleanMsgView.findViewById(R.id.clean_msg);
		clean_msg_close = (Button) cleanMsgView.findViewById(R.id.clean_msg_close);
		clean_msg.setOnClickListener(this);
		clean_msg_close.setOnClickListener(this);
	}
	
	@Override
	protected void onUltraResume() {
		// Linked is switched on while the screen is in front and switched off in onPause and
		// onDestroy.
		if(appService != null)appService.setLinked(true);
	}
	
	@Override
	protected void onPause() {
		if(appService != null)appService.setLinked(false);
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onHomeClick(){
		try {
			// "nativeAppWithMsg" sessions open their action in ActivityGetSubToken, while other
			// sessions open theirs in ActivityBrowser. A null intent from proformAction opens
			// nothing.
			if("nativeAppWithMsg".equals(appService.getAppType())){
				AppAction appAction = appService.getAppAction();
				
				if(appAction != null){
					Intent intent = getUltraApp().getAppSessionManager().proformAction(appService.getAppAction(), this);
					if(intent != null){
						intent.setClass(this, ActivityGetSubToken.class);
						startActivity(intent);
					}
				}
				Log.i("ServiceIM", "ActivityGetSubToken>>>>>>>>>>>>>>>>>>>>");
			}else{
				Intent intent = getUltraApp().getAppSessionManager().proformAction(appService.getAppAction(), this);
				if(intent != null){
					intent.setClass(this, ActivityBrowser.class);
					startActivity(intent);
					Log.i("ServiceIM", "ActivityBrowser>>>>>>>>>>>>>>>>>>>>");
				}
			}
		} catch (AppActionException e) {
			e.printStackTrace();
		}
	}
	
	private void initFooterView(){
		// Runs its body only once after each init, because it clears isFirst.
		if(isFirst){
			if(menuFooter != null){
				if(showMenuFooter){
					menuFooter.show();
					menuFooter.setAppMenuMap(appMenuMap);
				}
				else menuFooter.dismiss();
			}
			isFirst = false;
		}
	}
	
	public void swtichShowFooter(){
		// menuFooter is null only after finish. With an input callback and a menu, each call flips
		// between the menu popup and the input field and hides the soft keyboard when the menu
		// appears. Without an input callback, the menu is re-shown and the input stays GONE.
		if(menuFooter == null && !appService.hasInputCallback()){
			inputFooter.setVisibility(View.GONE);
		}else if(menuFooter == null && appService.hasInputCallback()){
			inputFooter.setVisibility(View.VISIBLE);
		}else if(menuFooter != null && !appService.hasInputCallback()){
			menuFooter.dismiss();
			menuFooter.show();	
			inputFooter.setVisibility(View.GONE);
		}else{
			if(menuFooter.isShowing()){
				//显示输入框、关闭选项菜单
				menuFooter.dismiss();
				inputFooter.setVisibility(View.VISIBLE);
			}else{
				//显示选项菜单、关闭输入框
				menuFooter.show();
				inputFooter.setVisibility(View.GONE);	 
				Tools.hide_softkey(this, editText);
			}
		}
	}
	
	private void initData() {
		modelList.clear();
		modelList.addAll(appService.getAppMessageList());
		adapter.notifyDataSetChanged();
		changeToBottom();
		// The empty view is chosen after the reload, so a session with no messages shows the
		// placeholder image and text.
		if(modelList.size()==0){
			listEmptyView.showEmpty();
		}else{
			listEmptyView.hide();
		}
	}
	
	private void changeToBottom(){
		listView.setSelection(listView.getCount() - 1);
		
	}
	
	
	/**
	 * 增加历史消息后下拉到上次的条目。
	 */
	private void loadHistoryData(){
		
		int oldSize = modelList.size();
		
		modelList.clear();
		modelList.addAll(appService.getAppMessageList());
		
		//新数据量
		int newSize = modelList.size();
		//下拉到上次条目，假设多一条
		int nowLocation = newSize-oldSize+1;
		adapter.notifyDataSetChanged();
		listView.setSelection(nowLocation);
	}


	/**
	 * Clean-message confirmation runs cleanAllMsg only on the positive button. Any other id goes
	 * to the adapter, and super handles it when the adapter returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case CLRAN_MSG_DIALOG:
			d = DialogUtil.createConformDialog(this,StringUtils.getResString(R.string.prompt),
					StringUtils.getResString(R.string.information_delete_sure),
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							cleanAllMsg();
						}
					},
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,	int which) {
						}
					}
			);
			break;

		default:
			d = adapter.onCreateDialog(id);
			if(d != null) break;
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}
	
	@Override
	protected void onDestroy() {
		// Detaching the listener keeps the session from calling into a destroyed activity.
		if(appService != null){
			appService.setAppServiceListener(null,null);
			appService.setLinked(false);
		}
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		// The result has to be set before super.finish so the calling screen receives it.
		// menuFooter is nulled after dismissing so later footer switches take the null branches.
		onActivityResult();
		if(menuFooter != null){
			menuFooter.dismiss();
			menuFooter = null;
		}
		super.finish();
	}
	
	/** 关闭页面传递消息 */
	protected void onActivityResult() {
		// resultCode stays 0 unless a reply was sent through the input callback, which sets it to
		// 1; the original intent is returned with it.
		setResult(resultCode, intnet);
	}
	
	@Override
	public void onAppServiceChange() {
		initData();
		// Removing any pending copy before posting ends the busy state now and drops the delayed
		// ten-second fallback scheduled in onMenuClick.
		getUltraApp().removeOnUiThread(changeTtitleRunnable);
		getUltraApp().runOnUiThread(changeTtitleRunnable);
		sendMessage(524290);
	}
	

	
	@Override
	public void onMenuClick(AppMenu am) {
		AppAction action = am.getAction();
		if(action != null){
			// Busy state: the progress bar shows and home hides until an action callback or the
			// delayed runnable restores them. A pending copy is removed first, so only one
			// fallback stays scheduled.
			progressBar.setVisibility(View.VISIBLE);
			home.setVisibility(View.GONE);
			getUltraApp().removeOnUiThread(changeTtitleRunnable);
			getUltraApp().runOnUiThreadDelay(changeTtitleRunnable, 10 * 1000); //10秒后仍获取不到回调就强制结束
			try {
				Intent intent = getUltraApp().getAppSessionManager().proformAction(action,this);
				if(intent != null){
					// "callapp" actions open in ActivityGetSubToken; every other action type that
					// returns an intent opens in ActivityBrowser.
					if("callapp".equals(action.getActionType())){
						intent.setClass(this, ActivityGetSubToken.class);
						startActivity(intent);
					}else{
						//网页
						intent.setClass(this, ActivityBrowser.class);  
						startActivity(intent);
					}
				}
				
			} catch (AppActionException e) {
				e.printStackTrace();
			}
		}
	}
	
	Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			// Older messages arrive through onLoadMoreSuccess, which reloads the list and also
			// ends the refresh indicator.
			appService.loadMoreMsgFromHistory();
			pullView.onRefreshComplete();
		}
	};
	
	Runnable changeTtitleRunnable = new Runnable() {		
		@Override
		public void run() {
			// Restores the idle title bar; home comes back only if the session still has a home
			// action, and a null session is tolerated.
			progressBar.setVisibility(View.INVISIBLE);
			if(appService != null && appService.hasHomeAction())
				home.setVisibility(View.VISIBLE);
		}
	};
	
	Runnable loadingRunnable = new Runnable() {		
		@Override
		public void run() {
			// Posted from onActionLocationStart to show the busy state while an action waits for a
			// location.
			progressBar.setVisibility(View.VISIBLE);
			home.setVisibility(View.GONE);
		}
	};

	@Override
	public void onLoadMoreSuccess() {
		loadHistoryData();
		pullView.onRefreshComplete();
	}
	
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key toggles the clean-message popup anchored on the list. Returning false means
		// no system options menu is displayed.
		if (cleanMsgPoupWindow.isShowing()) {
			cleanMsgPoupWindow.dismiss();
	    } else {
	    	Tools.hide_softkey(this, editText);
	    	cleanMsgPoupWindow.showPopupWindow(listView);
	    }
		return false;
    }
	
	   /**	 点击回复按钮时，处理方法		 发送结果	 */
    public void onCallbackButtonClick(View v) {
    	String s = editText.getText().toString();
    	// Blank input is ignored. Without a callback action the text is just cleared. With one,
    	// the text is added as a sent message and passed as the "inputCallbackValue" parameter
    	// before the action runs.
    	if (!StringUtils.isBlank(s)){
	    	try {
	    		AppAction callback = appService.getInputCallbackAction();
		    	if(callback == null){ 
		    		editText.setText("");
	    		}else{ 
		    		appService.addSendTextMessage(s);
		    		editText.setText("");
		    		//回调按钮时，状态值更新为1
		    		resultCode = 1;
		    		callback.addActionParam("inputCallbackValue", s);
		    		getUltraApp().getAppSessionManager().proformAction(callback,this);
		    	}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (AppActionException e) {
				e.printStackTrace();
			}
    	}
    }

	@Override
	public void onActionLocationStart() {
		getUltraApp().removeOnUiThread(loadingRunnable);
		getUltraApp().runOnUiThread(loadingRunnable);
	}

	@Override
	public void onActionSuccess(AppAction action) {
		DebugUtil.e("ActivityServiceIM   onActionSuccess");
		getUltraApp().removeOnUiThread(changeTtitleRunnable);
		getUltraApp().runOnUiThread(changeTtitleRunnable);
		
	}

	@Override
	public void onActionFail(AppAction action) {
		try {
			// Only "callbackurl" failures add a network-failure message to the conversation; every
			// failure restores the idle title bar.
			if("callbackurl".equals(action.getActionType())){
			    appService.addReceiveTextMessage(StringUtils.getResString(R.string.net_access_failed2));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getUltraApp().removeOnUiThread(changeTtitleRunnable);
		getUltraApp().runOnUiThread(changeTtitleRunnable);
	}

	@Override
	public void onActionLocationFail(AppAction action) {
		try {
			// A failed location lookup is reported as a received message in the conversation.
			appService.addReceiveTextMessage(StringUtils.getResString(R.string.get_location_failed));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getUltraApp().removeOnUiThread(changeTtitleRunnable);
		getUltraApp().runOnUiThread(changeTtitleRunnable);
	}

	@Override
	public void onActionConcel() {
		getUltraApp().removeOnUiThread(changeTtitleRunnable);
		getUltraApp().runOnUiThread(changeTtitleRunnable);
		
	}

	@Override
	public void onCaBootTokenAfterTime() {
		createOneButtonDialog(this, ActivityLogin.class);
	}
	
	/**	清空消息	 */
	private void cleanAllMsg() {
		if (appService != null) {
			appService.cleanMsg();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved as the previous key. After recreation appService is null, so init detaches the
		// session under this key and then binds the session for the intent's key again.
		outState.putString("oldAppKey", appKey);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Later getIntent() calls return the newest intent rather than the one that created the
		// activity; init runs again for its app key.
		setIntent(intent);
		super.onNewIntent(intent);
		// The current key becomes the old one, so init detaches it when the new intent names
		// another session.
		oldAppKey = appKey;
		init();
	}

	@Override
	public void onClick(View v) {
		// Handles the two buttons of the clean-message popup. Both dismiss it, and clean_msg also
		// opens the confirmation dialog.
		switch (v.getId()) {
		case R.id.clean_msg_close:
			cleanMsgPoupWindow.dismiss();
			break;
		case R.id.clean_msg:
			cleanMsgPoupWindow.dismiss();
			showDialog(CLRAN_MSG_DIALOG);
			break;
		}
	}
	
}
