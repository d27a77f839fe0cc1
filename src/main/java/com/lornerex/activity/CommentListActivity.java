/*
 * Shows user comments for the app passed in the "HomeObj" extra, five per page. initView shows a
 * progress dialog and starts the first-page fetch, and each tap on the footer fetches the next
 * page. Both runnables call getCommentData and parse the reply with XmlParse. They post a message
 * holding the page list in obj and the total count in arg1, or an error or empty code. The handler
 * dismisses the dialog, creates or extends the list, rewrites the count text, advances pageNumber
 * and resets the footer.
 */
package com.lornerex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornerex.R;
import com.lornerex.adapter.CommentAdapter;
import com.lornerex.domain.Comment;
import com.lornerex.domain.HomeObject;
import com.lornerex.netutil.XmlParse;
import com.lornerex.service.HListServiceImp;

import java.util.ArrayList;

/**
 * 用于展示评论列表
 */
public class CommentListActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * The first and next-page codes differ because the first replaces list and creates the
	 * adapter, while the next page appends.
	 */
	private static final int FINISH_DOWNLOAD_MESSAGE_FIRST = 1;
	private static final int FINISH_DOWNLOAD_MESSAGE_MUTI = 2;
	private static final int ERROR_DOWNLOAD_MESSAGE = 3;
	private static final int EMPTY_DOWNLOAD_MESSAGE = 4;

	private HomeObject homeObj;// 应用程序对象
	private ListView lv;// ListView控件
	private CommentAdapter adapter;// 适配器对象
	private ArrayList<Comment> list;// ListView的数据
	private HListServiceImp imp = new HListServiceImp();
	/**
	 * Next page to request; it is not advanced on an error or empty result, so a retry asks for
	 * the same page.
	 */
	private int pageNumber = 1;
	private ImageView back;
	private View moreView;// 底部加载更多View对象
	private ProgressBar pb_footview;// 底部加载更多的进度条
	private TextView msgnum;
	private TextView tv_footview;// 加载更多的文本信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_commentlist);
		initView();
		setListener();
	}

	/**
	 * 初始化所有的组件与数据
	 */
	private void initView() {
		// Must be present, because both runnables call getAppId on it.
		homeObj = (HomeObject) getIntent().getSerializableExtra("HomeObj");
		lv = (ListView) findViewById(R.id.listview);
		back = (ImageView) findViewById(R.id.back);
		msgnum = (TextView) findViewById(R.id.msgnum);
		moreView = getLayoutInflater().inflate(R.layout.listview_foot_view,
				null);
		tv_footview = (TextView) moreView.findViewById(R.id.footview_text);
		pb_footview = (ProgressBar) moreView
				.findViewById(R.id.footview_progressbar);
		// The footer is added here, before the handler later calls setAdapter.
		lv.addFooterView(moreView);
		initProgressDialog();
		// progress comes from initProgressDialog and is dismissed at the start of every handler
		// message.
		progress.show();
		new Thread(new CommentRunnableFirst()).start();// 第一次从网络获取数据时，要开个线程执行异步任务
	}

	/**
	 * 用于设置各种组件的事件监听
	 */
	private void setListener() {
		back.setOnClickListener(this);

		moreView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pb_footview.setVisibility(View.VISIBLE);
				tv_footview.setText(R.string.downloading);
				// The footer stays unclickable while a request runs, so repeated taps cannot fetch
				// the same pageNumber twice. It becomes clickable again when a page, an empty
				// result or a failure arrives.
				moreView.setClickable(false);
				new Thread(new CommentRunnableMuti()).start();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 第一次下载数据的Runnable对象
	 */
	private class CommentRunnableFirst implements Runnable {
		@Override
		public void run() {
			String result = imp.getCommentData(getApplicationContext(),
					homeObj.getAppId(), pageNumber,
					5, "NAPP009");
			if (result != null) {
				// An empty reply means there are no comments, so EMPTY is posted without parsing.
				if (result.equals(""))// 如果返回的字符串为空，则表示没有数据
					handler.sendEmptyMessage(EMPTY_DOWNLOAD_MESSAGE);
				else {
					XmlParse xmlParse = new XmlParse(result);
					if (xmlParse.isLegal()) {// 判断返回的报文格式是否正确
						ArrayList<Comment> list = xmlParse.getComment();// 解析当前页用户评论
						int countsum = 0;
						String count = xmlParse.getCommentCount();
						// The total stays 0 when the count is missing or empty; Integer.valueOf
						// throws on non-numeric text.
						if (count != null && !count.equals("")) {
							countsum = Integer.valueOf(count);
						}
						handler.sendMessage(handler.obtainMessage(
								FINISH_DOWNLOAD_MESSAGE_FIRST, countsum, 0,
								list));
					} else
						handler.sendEmptyMessage(ERROR_DOWNLOAD_MESSAGE);
				}
			}
		}
	}

	/**
	 * 下载多条数据的Runnable对象
	 */
	private class CommentRunnableMuti implements Runnable {
		@Override
		public void run() {
			String result = imp.getCommentData(getApplicationContext(),
					homeObj.getAppId(), pageNumber,
					5, "NAPP009");
			if (result != null) {
				XmlParse xmlParse = new XmlParse(result);
				if (xmlParse.isLegal()) {
					ArrayList<Comment> list = xmlParse.getComment();
					int countsum = 0;
					String count = xmlParse.getCommentCount();
					if (count != null && !count.equals("")) {
						countsum = Integer.valueOf(count);
					}
					// An empty page is reported as EMPTY, so pageNumber does not move past the
					// last page.
					if (list != null && list.isEmpty()) {
						handler.sendEmptyMessage(EMPTY_DOWNLOAD_MESSAGE);
					} else {
						handler.sendMessage(handler.obtainMessage(
								FINISH_DOWNLOAD_MESSAGE_MUTI, countsum, 0,
								list));
					}
				} else
					handler.sendEmptyMessage(ERROR_DOWNLOAD_MESSAGE);
			}
		}
	}

	/**
	 * 用于更新UI的Handler对象
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			progress.dismiss();
			switch (msg.what) {
			case FINISH_DOWNLOAD_MESSAGE_FIRST:// 表示第一次加载完成
				list = (ArrayList<Comment>) msg.obj;
				int sumCount = msg.arg1;
				// Example: 5 of 23 comments loaded gives userCommentCount1 + "5" +
				// userCommentCount2 + "23" + userCommentCount3.
				msgnum.setText(getResources().getString(R.string.userCommentCount1)
						+ String.valueOf(list.size())
						+ getResources().getString(R.string.userCommentCount2)
						+ sumCount
						+ getResources().getString(R.string.userCommentCount3));
				adapter = new CommentAdapter(getApplicationContext(), list);
				lv.setAdapter(adapter);
				// The first page was page 1, so the footer's first tap asks for page 2.
				pageNumber = 2;
				break;
			case FINISH_DOWNLOAD_MESSAGE_MUTI:// 表示第N次加载完成
				// Appends to the same list given to the adapter on first load, so
				// notifyDataSetChanged shows the new rows.
				list.addAll((ArrayList<Comment>) msg.obj);// 添加数据
				int sumCount2 = msg.arg1;
				msgnum.setText(getResources().getString(R.string.userCommentCount1)
						+ String.valueOf(list.size())
						+ getResources().getString(R.string.userCommentCount2)
						+ sumCount2
						+ getResources().getString(R.string.userCommentCount3));
				adapter.notifyDataSetChanged();
				// Example: after page 2 is appended, pageNumber becomes 3.
				pageNumber++;
				pb_footview.setVisibility(View.GONE);
				tv_footview.setText(R.string.clickForMore);
				moreView.setClickable(true);
				break;
			case ERROR_DOWNLOAD_MESSAGE:
				Log.i("CommentListActivity", "下载数据失败!");
				Toast.makeText(getApplicationContext(),
						R.string.downloadFail, Toast.LENGTH_SHORT).show();
				// Error and empty results reset the footer so the user can tap it again for the
				// same page.
				pb_footview.setVisibility(View.GONE);
				tv_footview.setText(R.string.clickForMore);
				moreView.setClickable(true);
				break;
			case EMPTY_DOWNLOAD_MESSAGE:
				Log.i("CommentListActivity", "没有数据!");
				Toast.makeText(getApplicationContext(), R.string.noData,
						Toast.LENGTH_SHORT).show();
				pb_footview.setVisibility(View.GONE);
				tv_footview.setText(R.string.clickForMore);
				moreView.setClickable(true);
				break;
			}
		}
	};
}
