/*
 * Shows favourited messages with the parent's row views, but gives every long press a single
 * delete option. It passes no session or action listener up, so the parent's long-press listeners
 * would show nothing; both long-press getters here return one listener instead. That listener
 * records the pressed message and opens a one-entry menu. Choosing it opens a confirmation that
 * removes the message through MeDbReq, from the manager's favourites list and from this adapter's
 * list.
 */
package com.dalritra.android.me.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.dalritra.android.me.MeDbReq;
import com.dalritra.android.me.app.AppMessage;
import com.dalritra.android.me.app.AppSessionManager;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.util.DialogUtil;
import com.dalritra.android.util.StringUtils;

import java.util.Vector;

/**
 * Adapter界面显示和事件响应，基类{@link AppMessageAdapter}
 */
public class AppFavMessageAdapter extends AppMessageAdapter {
    /**
     * These hide the parent's constants of the same names; the onCreateDialog override below
     * handles only these two ids and returns null for any other.
     */
    public final static int DIALOG_ACTION_LONG_CLICK = 0;
    public final static int DIALOG_ACTION_DELETE_CONFIRM = 1;
    private AppMessage longClickAppMessage; // 长按的消息

    /**
     * @Title: AppFavMessageAdapter
     * @Description: 消息收藏
     * @param messageList
     * @param manager
     * @param context
     */
    public AppFavMessageAdapter(Vector<AppMessage> messageList, AppSessionManager manager, Activity context) {
        // With no session, the parent draws received text rows with a blank name and the default
        // icon.
        super(messageList, null, manager, context, null);
    }

    @Override
    public View.OnLongClickListener getActionLongClickListner() {
        return actionLongClickListener;
    }

    /** Text favourites get the same delete menu. */
    @Override
    public View.OnLongClickListener getTextLongClickListner() {
        return actionLongClickListener;
    }

    /**
     * 响应外部事件
     * 
     * @Title: onCreateDialog
     * @param id
     * @return
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog retDialog = null;
        switch (id) {
        case DIALOG_ACTION_LONG_CLICK:
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The menu has one entry, so any choice opens the delete confirmation.
                    getContext().showDialog(DIALOG_ACTION_DELETE_CONFIRM);
                }
            };
            retDialog = DialogUtil.createListDialog(getContext(), StringUtils.getResString(R.string.option),
                    new String[] { StringUtils.getResString(com.lornerex.R.string.delete), }, listener);
            break;
        case DIALOG_ACTION_DELETE_CONFIRM:
            DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The message is removed from the database, then from the manager's and the
                    // shared list, then the view is refreshed. This is done here because there is
                    // no session to delegate to.
                    AppMessage message = longClickAppMessage;
                    // Managed dialogs are built once per id and then reused, so the message is
                    // read from the field at click time, not when the dialog was created.
                    if (message != null) {
                        MeDbReq.getInstence(getContext()).removeFavAppMsg(message);
                        getManager().getFavMessageList().remove(message);
                        getModelList().remove(longClickAppMessage);
                        AppFavMessageAdapter.this.notifyDataSetChanged();
                    }
                }
            };
            DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            retDialog = DialogUtil.createConformDialog(getContext(), StringUtils.getResString(R.string.prompt),
                    StringUtils.getResString(R.string.deleteforAppear), listener1, listener2);
            break;
        default:
            break;
        }
        return retDialog;
    }

    // 事件处理Listener定义
    private View.OnLongClickListener actionLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            // The parent tags each card and text view with its AppMessage before attaching this
            // listener. Unlike the parent's listeners, this one opens the menu even without a
            // session.
            longClickAppMessage = (AppMessage) v.getTag();
            getContext().showDialog(DIALOG_ACTION_LONG_CLICK);
            return true;
        }
    };

}
