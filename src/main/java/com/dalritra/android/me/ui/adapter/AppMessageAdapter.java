/*
 * Builds rows for a ListView of app messages held in a shared Vector, and handles taps and long
 * presses on them. getView maps each message's view type to one of three builders: received text,
 * sent text, or a card assembled from the message's lines, whose views are cached on the lines and
 * moved between recycled rows. Clicks on cards or select rows resolve an AppAction, run it through
 * the session manager and start the returned intent. Long presses record the message in a field
 * and ask the activity for a dialog; onCreateDialog builds menus that read that field when
 * clicked.
 */
package com.dalritra.android.me.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalritra.android.client.util.ImageDownloader;
import com.dalritra.android.client.util.MHtml;
import com.dalritra.android.client.util.MeActionTag;
import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.app.AppAction;
import com.dalritra.android.me.app.AppActionController;
import com.dalritra.android.me.app.AppActionException;
import com.dalritra.android.me.app.AppMessage;
import com.dalritra.android.me.app.AppSession;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.app.LightAppSession;
import com.dalritra.android.me.browser.ActivityBrowser;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityGetSubToken;
import com.dalritra.android.util.DialogUtil;
import com.dalritra.android.util.StringUtils;
import com.dalritra.android.widget.MLinkMovementMethod;

import java.util.List;
import java.util.Vector;

/**
 * Adapter界面显示和事件响应
 */
public class AppMessageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity mContext;
    /**
     * May be null. Then received text rows show a blank name and the default icon, text lines get
     * a null app key, and neither long-press listener opens a dialog.
     */
    private LightAppSession session;  //对话上下文
    /**
     * The parent uses large ids so they stay apart from the subclass's 0 and 1, and from
     * BaseActivity's progress ids 0x80001/0x80002 (an incoming message hides the progress dialog).
     * They are passed to Activity.showDialog and come back through onCreateDialog.
     */
    public final static int DIALOG_ACTION_LONG_CLICK = 0x90001;
    public final static int DIALOG_ACTION_DELETE_CONFIRM = 0x90002;
    public final static int DIALOG_ACTION_TEXT_LONG_CLICK = 0x90003;
    private AppActionController.AppActionListener mAppActionListener;  //处理外部事件点击操作
    /**
     * Kept by reference, not copied: getCount, getItem and getView read it live, so changes made
     * to the list elsewhere show once notifyDataSetChanged is called.
     */
    private Vector<AppMessage> modelList;  //当前session 所有消息
    /**
     * The last message whose card or text was long-pressed; the dialog handlers read it only when
     * a button is clicked.
     */
    private AppMessage longClickAppMessage;
    private AppSessionManager manager;
    /**
     * Both are decoded once in the constructor. defaultIcon is the portrait when there is no
     * session and is passed along with icon downloads; defaultBg is passed along with image-line
     * downloads.
     */
    private Bitmap defaultIcon;
    private Bitmap defaultBg;
    private ImageDownloader imageDownloader;

    /**
     * @param messageList
     * @param session
     * @param manager
     * @param context
     * @param aListener
     */
    public AppMessageAdapter(Vector<AppMessage> messageList, LightAppSession session, 
    		AppSessionManager manager, Activity context, AppActionController.AppActionListener aListener) {
        modelList = messageList;
        mContext = context;
        this.session = session;
        this.manager = manager;
        this.mAppActionListener = aListener;
        inflater = LayoutInflater.from(mContext);
        defaultBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.picture);
        defaultIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.def_icon);
        imageDownloader = new ImageDownloader(mContext, BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.picture_fail));
    }

    /** (non-Javadoc)
     * @Title: getCount
     * @return
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return modelList.size();
    }

    
    /** (non-Javadoc)
     * @Title: getItem
     * @param position
     * @return
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return modelList.get(position);
    }

    
    /** (non-Javadoc)
     * @Title: getItemId
     * @param position
     * @return
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever messages are inserted or removed ahead
        // of a row.
        return position;
    }

    /** (non-Javadoc)
     * @Title: getViewTypeCount
     * @return
     * @see android.widget.BaseAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // Must stay above every value getItemViewType returns; the switch in getView names types 0
        // to 9.
        return 10;
    }

    /** (non-Javadoc)
     * @Title: getItemViewType
     * @param position
     * @return
     * @see android.widget.BaseAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        AppMessage item = modelList.get(position);
        int type = item.getViewType();
        // A negative view type is treated as received text (type 0), keeping the value inside the
        // range getViewTypeCount declares.
        if (type < 0)
            type = 0;
        return type;
    }

    /** (non-Javadoc)
     * @Title: getView
     * @param position
     * @param convertView
     * @param parent
     * @return
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        AppMessage item = modelList.get(position);
        // The same view type drives both recycling and the choice of builder, so a convertView
        // passed in was built by the same builder.
        return getView(position, convertView, parent, inflater, this.getItemViewType(position), item);
    }

    /**
     * @Title: getView
     * @Description: 响应getView事件
     * @param position
     * @param convertView
     * @param parent
     * @param inflater
     * @param viewType
     * @param item
     * @return View
     */
    private View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, int viewType,
            AppMessage item) {
        View res = null;
        // Type 0 is received text and 5 is sent text. Every other value, including 1–4, 6–9 and
        // anything unexpected, becomes a card built from lines.
        switch (viewType) {
        case 0:
            // 接收字符串
            res = getReceiveTextView(position, convertView, parent, inflater, item);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
            res = getAppMessageView(position, convertView, parent, inflater, item);
            break;
        case 5:
            res = getSendTextView(position, convertView, parent, inflater, item);
            break;
        case 6:
        case 7:
        case 8:
        case 9:
            res = getAppMessageView(position, convertView, parent, inflater, item);
            break;
        default:
            res = getAppMessageView(position, convertView, parent, inflater, item);
            break;
        }
        return res;
    }

    /**
     * @Title: getReceiveTextView
     * @Description: 接收的字符串消息
     * @param position
     * @param convertView
     * @param parent
     * @param inflater
     * @param item
     * @return View
     */
    private View getReceiveTextView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
            AppMessage item) {
        View view = null;
        if (convertView == null) {
            // A recycled convertView is reused as is, so every widget below is reset to keep
            // nothing from the message it showed before.
            convertView = inflater.inflate(R.layout.list_message_text_dst, null);
        }
        view = convertView;

        TextView tv_title = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
        TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        ImageView iv_portrait = (ImageView) view.findViewById(R.id.iv_portrait);
        View ims_fail_tips = (View) convertView.findViewById(R.id.ims_fail_tips);
        ProgressBar tv_progress = (ProgressBar) convertView.findViewById(R.id.tv_progress);
        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.rl_contant);

        // Received messages show neither send progress nor a failure mark.
        ims_fail_tips.setVisibility(View.GONE);
        tv_progress.setVisibility(View.GONE);
        
        if(session != null) {
            setAppPhoto(iv_portrait);
            tv_title.setText(session.getDestName());
        } else {
            tv_title.setText("");
            iv_portrait.setImageBitmap(defaultIcon);
        }

        String timeStr = item.getReceiveTimeStr();
        tv_time.setText(timeStr);
        tv_msg.setText(item.getTitle());
        // The long-press listener reads the message back from this tag.
        tv_msg.setTag(item);
        tv_msg.setOnLongClickListener(getTextLongClickListner());
        return view;
    }

    /**
     * @Title: setAppPhoto
     * @Description: 设置消息发送图片
     * @param iv_portrait
     */
    private void setAppPhoto(ImageView iv_portrait) {
        if(session != null) {
            // Fetches the session's icon path into the portrait, handing defaultIcon to the
            // downloader with it.
            imageDownloader.download(session.getIconPath(), iv_portrait, defaultIcon);
        }
    }

    /**
     * @Title: getSendTextView
     * @Description: 发送的字符串消息
     * @param position
     * @param convertView
     * @param parent
     * @param inflater
     * @param item
     * @return View
     */
    public View getSendTextView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
            AppMessage item) {
        View view = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_message_text_own, null);
        }
        view = convertView;

        TextView tv_title = (TextView) view.findViewById(R.id.tv_name);
        TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
        TextView tv_msg = (TextView) view.findViewById(R.id.tv_msg);

        ImageView iv_portrait = (ImageView) view.findViewById(R.id.iv_portrait);
        View ims_fail_tips = (View) convertView.findViewById(R.id.ims_fail_tips);
        ProgressBar tv_progress = (ProgressBar) convertView.findViewById(R.id.tv_progress);

        // State -1 shows the progress bar, 2 and 3 show the failure tip, and any other state hides
        // both.
        int msgState = item.getMsgState();
        switch (msgState) {
        case -1:
            // 发送中
            if (tv_progress != null) {
                tv_progress.setVisibility(View.VISIBLE);
            }
            ims_fail_tips.setVisibility(View.GONE);
            break;
        case 2:
        case 3:
            // 失败，显示失败提示
            if (tv_progress != null) {
                tv_progress.setVisibility(View.GONE);
            }
            ims_fail_tips.setVisibility(View.VISIBLE);
            break;
        default:
            if (tv_progress != null) {
                tv_progress.setVisibility(View.GONE);
            }
            ims_fail_tips.setVisibility(View.GONE);
            break;
        }

        tv_title.setText("");
        String timeStr = item.getReceiveTimeStr();
        tv_time.setText(timeStr);
        tv_msg.setText(item.getTitle());
        setSelfPhoto(iv_portrait);
        tv_progress.setVisibility(View.GONE);
        tv_msg.setTag(item);
        tv_msg.setOnLongClickListener(getTextLongClickListner());
        return view;
    }

    private void setSelfPhoto(ImageView icon) {
    }

    /**
     * @Title: getAppMessageView
     * @Description: 所有类型View显示响应
     * @param position
     * @param convertView
     * @param parent
     * @param inflater
     * @param item
     * @return View
     */
    public View getAppMessageView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
            AppMessage item) {
        ViewGroup vg = (ViewGroup) (convertView == null ? inflater.inflate(R.layout.list_appmessage, null) : convertView);
        TextView tv = (TextView) vg.findViewById(R.id.appmessage_time);
        String timeStr = item.getReceiveTimeStr();
        tv.setText(timeStr);
        LinearLayout itemLayout = (LinearLayout) vg.findViewById(R.id.appmessage_item);
        if (itemLayout != null) {
            // Cleared first so a recycled row keeps none of the lines of its previous message.
            itemLayout.removeAllViews();
            List<AppMessage.AppMessageLine> lineList = item.getLineList();
            int size = lineList.size();
            for (int i = 0; i < size; i++) {
                AppMessage.AppMessageLine aml = lineList.get(i);
                // Each line builds its view once and caches it; on later binds the cached view is
                // moved into this row instead of being rebuilt.
                View view = aml.getViewCache();
                if (view != null) {
                    // A view can have only one parent, and addView throws if it still has one. A
                    // cached view still attached to an older row is therefore detached first.
                    ViewGroup pv = (ViewGroup) view.getParent();
                    if (pv != null) {
                        pv.removeView(view);
                    }
                    itemLayout.addView(view, i);
                } else {
                    // An unknown line type yields null; such a line is neither cached nor shown.
                    view = getViewByLineType(aml, inflater, itemLayout);
                    if (view != null) {
                        aml.setViewCache(view);
                        itemLayout.addView(view, i);
                    }
                }
            }
            // The row carries its message for both listeners. The click listener is attached only
            // when the message has an action.
            itemLayout.setTag(item);
            itemLayout.setOnLongClickListener(getActionLongClickListner());
            AppAction ac = item.getAction();
            if (ac != null) {
                itemLayout.setOnClickListener(getActionClickListner());
            }
        }
        return vg;
    }

    /**
     * @Title: getViewByLineType
     * @Description: 返回不同view
     * @param aml
     * @param inflater
     * @param parent
     * @return View
     */
    private View getViewByLineType(AppMessage.AppMessageLine aml, LayoutInflater inflater, ViewGroup parent) {
        // Line types are matched by name: title, subtitle, image, text and selectrow. Any other
        // name returns null.
        ViewGroup views = null;

        if (aml.getType().equals("title")) {
            views = (ViewGroup) inflater.inflate(R.layout.list_appmessage_title, parent, false);
            TextView textView = ((TextView) views.findViewById(R.id.appmessage_text));
            textView.setText(aml.getParam("text"));

        } else if (aml.getType().equals("subtitle")) {
            views = (ViewGroup) inflater.inflate(R.layout.list_appmessage_subtitle, parent, false);
            TextView textView = ((TextView) views.findViewById(R.id.appmessage_text));
            textView.setText(aml.getParam("text"));

        } else if (aml.getType().equals("image")) {
            views = (ViewGroup) inflater.inflate(R.layout.list_appmessage_image, parent, false);
            ImageView iv = ((ImageView) views.findViewById(R.id.appmessage_image));
            // The url may be relative. serverBase names a parameter of the app's server action,
            // and a non-blank value of that parameter is put in front. Example: url "/a.png",
            // serverBase "img" and a server action whose "img" parameter is "B" give "B/a.png".
            String url = aml.getParam("url");
            String serverBase = aml.getParam("serverBase");
            AppMessage am = aml.getAppMessage();
            if (am != null && !StringUtils.isBlank(serverBase)) {
                // The app session is looked up through the manager by the message's own app key,
                // not taken from this adapter's session, so this also runs when session is null.
                AppSession as = manager.getAppSessionByAppKey(am.getAppKey());
                DebugUtil.e("getViewByLineType TYPE_image " + am.getAppKey() + as);
                if (as != null) {
                    AppAction sa = as.getServerAction();
                    if (sa != null) {
                        String bu = sa.getActionParam(serverBase);
                        if (!StringUtils.isBlank(bu)) {
                            url = bu + url;
                        }
                    }
                }
            }
            // With a blank url no download starts and the image view stays as inflated.
            if (!StringUtils.isBlank(url)) {
                imageDownloader.download(url, iv, defaultBg);
            }

        } else if (aml.getType().equals("text")) {
            views = (ViewGroup) inflater.inflate(R.layout.list_appmessage_text, parent, false);
            TextView textView = ((TextView) views.findViewById(R.id.appmessage_text));
            String text = aml.getParam("text");
            if (!StringUtils.isBlank(text)) {
                MeActionTag tag;
                // MHtml parses the text with a MeActionTag built from the app key (null without a
                // session), the manager's AppActionController and mAppActionListener.
                textView.setText(MHtml.fromHtml(text, null, tag = new MeActionTag(session == null ? null : session
                        .getAppKey(), manager.getAppActionController(), mAppActionListener)));
                // The link movement method lets spans in the text respond to touches. The view is
                // made non-focusable so it does not take focus from the list row.
                textView.setMovementMethod(MLinkMovementMethod.getInstance());
                textView.setFocusable(false);
            }
        } else if (aml.getType().equals("selectrow")) {
            views = (ViewGroup) inflater.inflate(R.layout.list_appmessage_selectrow, parent, false);
            TextView textView = ((TextView) views.findViewById(R.id.appmessage_text));
            textView.setText(aml.getParam("text"));
            // Only lines with an action become clickable. The body is tagged with the line, not
            // the message, so the click listener can fetch the line's own action.
            if (aml.getAction() != null) {
                View btn0 = views.findViewById(R.id.appmessage_body);
                btn0.setTag(aml);
                btn0.setOnClickListener(getActionClickListner());
            }
        }
        return views;
    }

    /*
     * 事件响应
     * @Title: getActionClickListner
     * @Description: 处理事件点击事件
     * @return
     */
    public View.OnClickListener getActionClickListner() {
        return actionClickListener;
    }

    public View.OnLongClickListener getActionLongClickListner() {
        return actionLongClickListener;
    }

    public View.OnLongClickListener getTextLongClickListner() {
        return actionTextLongClickListener;
    }

    // 事件绑定
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Tags come from two places: a card layout carries an AppMessage and a select-row body
            // carries an AppMessageLine. A line is swapped for its action here, so the next check
            // takes the AppAction path.
            Object tag = v.getTag();
            AppMessage msg = null;
            if (tag instanceof AppMessage) {
                msg = (AppMessage) tag;
            } else if (tag instanceof AppMessage.AppMessageLine) {
                AppMessage.AppMessageLine acline = (AppMessage.AppMessageLine) tag;
                msg = acline.getAppMessage();
                tag = acline.getAction();
            }

            if (tag instanceof AppAction) {
                AppAction act = (AppAction) tag;
                if (act != null) {
                    try {
                        // A callapp intent goes to ActivityGetSubToken, any other to ActivityBrowser;
                        // a null intent (callback URL) starts nothing. A failure is only printed.
                        startActionIntent(mContext, act, manager.proformAction(act, mAppActionListener));
                    } catch (AppActionException e) {
                        e.printStackTrace();
                    }
                }
            } else if (tag instanceof AppMessage) {
                // A whole-card click runs the message's own action; this listener is attached to a
                // card only when that action exists.
                AppAction act = ((AppMessage) tag).getAction();
                if (act != null) {
                    try {
                        startActionIntent(mContext, act, manager.proformAction(act, mAppActionListener));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /** Starts the intent that the action returned: callapp through ActivityGetSubToken, a page in ActivityBrowser. */
    public static void startActionIntent(Activity context, AppAction act, Intent intent) {
        if (intent != null) {
            // setClass replaces whatever component the intent held, so the action type alone picks
            // the target activity.
            intent.setClass(context, "callapp".equals(act.getActionType()) ? ActivityGetSubToken.class : ActivityBrowser.class);
            context.startActivity(intent);
        }
    }

    // 长按事件
    private View.OnLongClickListener actionTextLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            // Records the pressed message before the dialog opens, because the dialog handlers run
            // later and read it from the field. Without a session the press is still consumed, but
            // nothing is shown.
            longClickAppMessage = (AppMessage) v.getTag();
            if (session != null) {
                mContext.showDialog(DIALOG_ACTION_TEXT_LONG_CLICK);
            }
            return true;
        }
    };

    private View.OnLongClickListener actionLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            // Used for cards. Like the text listener, but it opens the three-entry menu that adds
            // "add to favourites".
            longClickAppMessage = (AppMessage) v.getTag();
            if (session != null) {
                mContext.showDialog(DIALOG_ACTION_LONG_CLICK);
            }
            return true;
        }
    };

    /**
     * 外部调用
     * @Title: getManager
     * @return
     */
    public AppSessionManager getManager() {
        return manager;
    }

    /**
     * Listener
     * @Title: getAppActionListener
     * @Description: 外部获取AppActionListener
     * @return
     */
    public AppActionController.AppActionListener getAppActionListener() {
        return mAppActionListener;
    }

    /** 
     * 外部获取context
     * @Title: getContext
     * @return
     */
    public Activity getContext() {
        return mContext;
    }

    /** 
     * 外部获取消息列表
     * @Title: getModelList
     * @return
     */
    public Vector<AppMessage> getModelList() {
        return modelList;
    }

    /**
     * 弹出窗口
     * @Title: onCreateDialog
     * @param id
     * @return
     */
    public Dialog onCreateDialog(int id) {
        // Receives the ids passed to showDialog. A managed dialog is built once per id and reused,
        // so each handler reads longClickAppMessage when clicked instead of capturing it now.
        DialogInterface.OnClickListener listener;
        Dialog retDialog = null;
        switch (id) {
        case DIALOG_ACTION_TEXT_LONG_CLICK:
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(longClickAppMessage != null) {
                        // Indexes follow the item array below: 0 is delete, 1 is copy.
                        switch (which) {
                        case 0:
                            //删除
                            mContext.showDialog(DIALOG_ACTION_DELETE_CONFIRM);
                            break;
                        case 1:
                            ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            String s = longClickAppMessage.getCopyStr();
                            // A blank copy string shows the nothing-to-copy toast and leaves the
                            // clipboard unchanged.
                            if(StringUtils.isBlank(s)) {
                                DialogUtil.showToast(mContext, StringUtils.getResString(R.string.notCopyAnything));
                            } else {
                                cm.setText(longClickAppMessage.getCopyStr());
                                DialogUtil.showToast(mContext, StringUtils.getResString(R.string.copySuccess));
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            };
            retDialog = DialogUtil.createListDialog(mContext, StringUtils.getResString(R.string.option), new String[] {
                    StringUtils.getResString(com.lornerex.R.string.delete),
                    StringUtils.getResString(R.string.copyText) }, listener);
            break;
        case DIALOG_ACTION_LONG_CLICK:
            listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(longClickAppMessage != null) {
                        AppMessage f = longClickAppMessage;
                        String time = f.getReceiveTime();
                        String timeStr = f.getReceiveTimeStr();
                        // Indexes follow the item array below: 0 adds to favourites, 1 deletes, 2
                        // copies.
                        switch (which) {
                        case 0:
                            //添加收藏
                            MeDbReq.getInstence(mContext).addFavAppMsg(f);
                            DialogUtil.showToast(mContext, StringUtils.getResString(R.string.collectionSuccess));
                            break;
                        case 1:
                            //删除
                            mContext.showDialog(DIALOG_ACTION_DELETE_CONFIRM);
                            break;
                        case 2:
                            ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                            String s = longClickAppMessage.getCopyStr();
                            if(StringUtils.isBlank(s)) {
                                DialogUtil.showToast(mContext, StringUtils.getResString(R.string.notCopyAnything));
                            } else {
                                cm.setText(longClickAppMessage.getCopyStr());
                                DialogUtil.showToast(mContext, StringUtils.getResString(R.string.copySuccess));
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            };
            retDialog = DialogUtil.createListDialog(mContext, StringUtils.getResString(R.string.option), new String[] {
                    StringUtils.getResString(R.string.addCollection),
                    StringUtils.getResString(com.lornerex.R.string.delete),  
                    StringUtils.getResString(R.string.copyText)}, listener);
            break;
        case DIALOG_ACTION_DELETE_CONFIRM:
            DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppMessage f = longClickAppMessage;
                    // Removal is handed to the session; this handler neither edits modelList nor
                    // calls notifyDataSetChanged. Here the confirmation is reached only through
                    // the long-press menus, which open only when session is set.
                    session.removeAppMessage(f);
                }
            };
            DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
                // The negative button runs no code of its own.
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            retDialog = DialogUtil.createConformDialog(mContext, StringUtils.getResString(R.string.prompt),
                    StringUtils.getResString(R.string.deleteforAppear_message), listener1, listener2);
            break;
        default:
            break;
        }
        return retDialog;
    }

}
