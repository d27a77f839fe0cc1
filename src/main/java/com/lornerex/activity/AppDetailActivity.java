/*
 * Shows the detail screen for one app: a header built from the "theApp" bundle, a list of
 * comments, and a footer with "more comments" and "write comment" buttons. onCreate runs init and
 * then starts CommentRunnable on the thread pool. CommentRunnable fetches and parses the comment
 * XML and posts the outcome to MyHandler. MyHandler runs on the UI thread, refills the list that
 * CommentAdapter shares, and updates the footer and the count label. Writing a comment opens
 * AppReviewActivity for a result. A result code of 1 updates the header score, passes the score
 * back to this screen's own caller, and reloads the comments when the submit succeeded.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lornerex.R;
import com.lornerex.adapter.CommentAdapter;
import com.lornerex.domain.Comment;
import com.lornerex.domain.HomeObject;
import com.lornerex.netutil.ThreadPoolUtils;
import com.lornerex.netutil.XmlParse;
import com.lornerex.service.HListServiceImp;
import com.lornerex.util.DownLoadManger;
import com.lornerex.util.FollowLightAppManager;
import com.lornerex.view.DetailHearderLinearLayout;
import com.lornerex.view.HomeStarLinearLayout;

import java.util.ArrayList;

public class AppDetailActivity extends Activity implements View.OnClickListener {

	private LinearLayout bottom_bg_ll;

	private DetailHearderLinearLayout headerView;

	private ImageView back;

	private TextView tv_msgnum;

	private TextView loadmore;

	private Button commentbtn;

	private ListView listView;

	private CommentAdapter commentAdapter;

	private ArrayList<Comment> commentlist;

	/**
	 * Message codes that CommentRunnable posts and MyHandler switches on; they only need to differ
	 * from each other.
	 */
	private final static int FINISH_DOWNLOAD_MESSAGE = 1;

	private final static int ERROR_DOWNLOAD_MESSAGE = 2;

	private final static int EMPTY_DOWNLOAD_MESSAGE = 3;

	private HomeObject homeObj;

	/**
	 * Created in init, which runs from onCreate on the main thread, so the no-argument Handler
	 * binds to the main Looper and handleMessage may touch views.
	 */
	private MyHandler myHandler;

	private HListServiceImp imp = new HListServiceImp();

	private RelativeLayout submitrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		init();

		ThreadPoolUtils.execute(new CommentRunnable());
	}

	private void init() {
		myHandler = new MyHandler();
		// The intent must carry a bundle "theApp" holding a serializable "app"; without the
		// bundle, the next line throws a NullPointerException.
		Bundle bundle = getIntent().getBundleExtra("theApp");
		homeObj = (HomeObject) bundle.getSerializable("app");
		FollowLightAppManager followLightAppManager = DownLoadManger
				.getInstance(AppDetailActivity.this).getFollowLightAppManager();

		headerView = new DetailHearderLinearLayout(this, bundle, followLightAppManager);
		final View footView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.commentbtn, null);
		bottom_bg_ll = (LinearLayout) footView.findViewById(R.id.bottom_bg_ll);
		TextView appName = (TextView) findViewById(R.id.appName);
		appName.setText(homeObj.getName());
		back = (ImageView) findViewById(R.id.back);

		listView = (ListView) findViewById(R.id.listview);
		// The header and footer are added before setAdapter, which older ListView versions
		// require.
		listView.addHeaderView(headerView);
		listView.setDivider(null);
		listView.addFooterView(footView);
		commentlist = new ArrayList<Comment>();
		// The adapter keeps this same list object, and MyHandler clears and refills it in place,
		// so the field must never be reassigned.
		commentAdapter = new CommentAdapter(AppDetailActivity.this, commentlist);
		listView.setAdapter(commentAdapter);

		loadmore = (TextView) footView.findViewById(R.id.loadmore);
		// The footer shows the loading text until MyHandler replaces it with a result, failure or
		// empty message.
		loadmore.setText(R.string.downloadCommentIng);
		commentbtn = (Button) footView.findViewById(R.id.bt_comment);

		submitrl = (RelativeLayout) footView.findViewById(R.id.submit_rl);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// toggles the comment list; the footer is only shown while comments are visible
		DetailHearderLinearLayout.Clickinterface asf = new DetailHearderLinearLayout.Clickinterface() {

			@Override
			public void click() {
				// The state is read before it is flipped. For example, when isHide is false the
				// comments are visible, so the footer is removed and setHide(true) then hides
				// them.
				boolean ishide = commentAdapter.isHide();
				if(!commentAdapter.isHide()){
				
					listView.removeFooterView(footView);
				}
				else {

					listView.addFooterView(footView);
				}
				
				commentAdapter.setHide(!ishide);
			}
		};
		headerView.setClick(asf);

		back.setOnClickListener(this);
		loadmore.setOnClickListener(this);
		commentbtn.setOnClickListener(this);
		// The count label lives in the header view, not in the activity layout, so it is looked up
		// through headerView.
		tv_msgnum = (TextView) headerView.findViewById(R.id.msgnum);
	}

	@Override
	protected void onDestroy() {
		headerView.onDestory();
		super.onDestroy();
	}

	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.bt_comment:
			intent = new Intent(AppDetailActivity.this, AppReviewActivity.class);
			intent.putExtra("HomeObj", homeObj);
			// The request code is not checked later; onActivityResult switches on the result code
			// only.
			startActivityForResult(intent, 1);
			break;

		case R.id.submit_btn:
			break;

		case R.id.loadmore: // 更多评论
			// Only opens the full list once at least one comment has loaded; while loading, or
			// when the load failed or was empty, the tap does nothing.
			if(commentlist!=null && !commentlist.isEmpty()){
			intent = new Intent(AppDetailActivity.this,
					CommentListActivity.class);
			intent.putExtra("HomeObj", homeObj);
			startActivity(intent);}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {

		case 1: // 提交成功后更新数据
			// AppReviewActivity returns result code 1 with "isSuccess" and "averageScore" extras.
			boolean isSuccess = data.getBooleanExtra("isSuccess", false);
			String averageScore = data.getStringExtra("averageScore");
			HomeStarLinearLayout scorell = (HomeStarLinearLayout) headerView
					.findViewById(R.id.appScore);
			scorell.setScore(Integer.valueOf(averageScore));
			// A non-empty score is handed back, together with the app id, to whichever activity
			// started this one, using result code 1.
			if (averageScore != null && !averageScore.equals("")) {
				Intent intent = new Intent();
				intent.putExtra("averageScore", averageScore);
				intent.putExtra("id", homeObj.getAppId());
				setResult(1, intent);
			}

			if (isSuccess) { // 提交评论成功刷新界面显示
				// Reloads from the first page, and MyHandler replaces the current list with the
				// new result.
				ThreadPoolUtils.execute(new CommentRunnable());
			} else {
				Toast.makeText(getApplicationContext(), R.string.noRefresh, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}

	public class CommentRunnable implements Runnable {
		/**
		 * Stays 0 when the response has no count, because each reload creates a new runnable.
		 */
		private int countsum;

		public void run() {
			// Passes the app id, 1, 5 and a fixed code. A null result posts no message, so the
			// footer keeps its loading text.
			String result = imp.getCommentData(getApplicationContext(),
					homeObj.getAppId(), 1, 5, "NAPP009");
			if (result != null) {
				if (result.equals("")) {
					myHandler.sendEmptyMessage(EMPTY_DOWNLOAD_MESSAGE);
				} else {
					XmlParse xmlParse = new XmlParse(result);
					if (xmlParse.isLegal()) {
						ArrayList<Comment> list = xmlParse.getComment();
						String count = xmlParse.getCommentCount();
						if (count != null && !count.equals("")) {
							countsum = Integer.valueOf(count);
						}

						// arg1 carries the total comment count reported by the server, and obj
						// carries the parsed list.
						myHandler
								.sendMessage(myHandler.obtainMessage(
										FINISH_DOWNLOAD_MESSAGE, countsum, 0,
										list));
					} else {
						myHandler.sendEmptyMessage(ERROR_DOWNLOAD_MESSAGE);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH_DOWNLOAD_MESSAGE:
				Log.i("AppDetailActivity_comment",
						"下载评论数据成功!");
				int sumCount = msg.arg1;
				loadmore.setText(R.string.moreComment);
				loadmore.setClickable(true);
				ArrayList<Comment> newlist = (ArrayList) msg.obj;
				commentlist.clear();
				if (newlist != null) {
					commentlist.addAll(newlist);
					commentAdapter.notifyDataSetChanged();
				}
				// Example: with 7 loaded the label reads count1 + total + count2; with 3 loaded it
				// reads count3 + 3 + count4 + total + count2; with 0 loaded the text is left
				// unchanged and the footer background becomes transparent.
				if (commentlist.size() > 5) {
					tv_msgnum.setText(getResources().getString(
							R.string.currentCommentCount1)
							+ sumCount
							+ getResources().getString(
									R.string.currentCommentCount2));
					bottom_bg_ll.setBackgroundResource(R.drawable.comment_body);
				} else if (commentlist.size() > 0) {
					tv_msgnum
							.setText(String.valueOf(getResources().getString(
									R.string.currentCommentCount3)
									+ commentlist.size())
									+ getResources().getString(
											R.string.currentCommentCount4)
									+ sumCount
									+ getResources().getString(
											R.string.currentCommentCount2));
					bottom_bg_ll.setBackgroundResource(R.drawable.comment_body);
				}else{
					bottom_bg_ll.setBackgroundColor(Color.TRANSPARENT);
				}
				
				break;

			case ERROR_DOWNLOAD_MESSAGE:
				// Failure and empty results both make "more comments" unclickable, so only a
				// successful load enables it.
				loadmore.setText(R.string.downloadCommentFail);
				loadmore.setClickable(false);
				break;
			case EMPTY_DOWNLOAD_MESSAGE:
				loadmore.setText(R.string.noneComment);
				loadmore.setClickable(false);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
}
