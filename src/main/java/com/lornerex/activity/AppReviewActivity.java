/*
 * Lets the user rate the app passed as "HomeObj" and write a comment on it. The star widget starts
 * at the app's current rating, and its listener keeps currentScore in step with the user's choice.
 * Submitting non-empty text shows the progress dialog and runs SubmitCommentRunnable on the thread
 * pool, which sends the comment and score and parses the response. MyHandler hides the dialog. On
 * success it returns result code 1 with "isSuccess" and "averageScore" and finishes; on failure it
 * shows a toast and keeps the screen open.
 */
package com.lornerex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lornerex.R;
import com.lornerex.domain.HomeObject;
import com.lornerex.netutil.ThreadPoolUtils;
import com.lornerex.netutil.XmlParse;
import com.lornerex.service.HListServiceImp;
import com.lornerex.view.StarLinearLayout;

public class AppReviewActivity extends BaseActivity implements View.OnClickListener {
	private HomeObject homeObj;

	/**
	 * Set on the UI thread in onClick before the runnable starts, then read by the runnable.
	 */
	private String comment;

	private EditText content;

	private Button update_btn;

	private ImageView back;

	private MyHandler myHandler;

	private final static int FINISH_SUBMIT_COMMENT = 1;
	private final static int ERROR_SUBMIT_COMMENT = 2;
	/**
	 * Starts at the app's rating, is replaced by each star selection, and is sent to the server as
	 * a string.
	 */
	private int currentScore;
	private HListServiceImp imp = new HListServiceImp();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_review);
		initView();
		setListener();
		super.onCreate(savedInstanceState);
	}

	private void initView() {
		myHandler = new MyHandler();
		homeObj = (HomeObject) getIntent().getSerializableExtra("HomeObj");
		back = (ImageView) findViewById(R.id.back);
		content = (EditText) findViewById(R.id.editText);
		update_btn = (Button) findViewById(R.id.update_btn);

		StarLinearLayout scorell = (StarLinearLayout) findViewById(R.id.starll);
		currentScore = homeObj.getRating();
		scorell.setScore(currentScore);
		scorell.initListener();
		scorell.setOnSetScoreListener(new StarLinearLayout.SetScoreListener() {

			@Override
			public void onScoreSet(int score) {
				currentScore = score;
			}

		});
		initProgressDialog(false);
	}

	private void setListener() {
		back.setOnClickListener(this);
		update_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.update_btn:
			comment = content.getText().toString();
			System.out.println(getResources().getString(
					R.string.inputComment)
					+ comment);
			// Only an exactly empty string is rejected; text made only of spaces is still
			// submitted.
			if ("".equals(comment)) {
				Toast.makeText(getApplicationContext(),
						R.string.hintNoneComment, Toast.LENGTH_SHORT).show();
			} else {  // 发送评论内容
				// progress is the dialog set up by initProgressDialog; MyHandler dismisses it for
				// every message it receives.
				progress.show();
				ThreadPoolUtils.execute(new SubmitCommentRunnable());
			}
			break;
		}
	}

	public class SubmitCommentRunnable implements Runnable {

		@Override
		public void run() {
			String commentRes = imp.submitCommentData(
					getApplicationContext(), homeObj.getAppId(), comment,
					String.valueOf(currentScore), "NAPP008");
			// An empty response counts as a failure, the same as an XML body that fails the
			// isLegal check.
			if(!commentRes.equals("")){
			XmlParse xmlParse = new XmlParse(commentRes);
			if(xmlParse.isLegal()) {
				String aveScore = xmlParse.getAveScore();
				myHandler.sendMessage(myHandler.obtainMessage(
						FINISH_SUBMIT_COMMENT, aveScore));
			}
			
			else{
				myHandler.sendEmptyMessage(ERROR_SUBMIT_COMMENT);
			}} else {
				myHandler.sendEmptyMessage(ERROR_SUBMIT_COMMENT);
			}
		}

	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			progress.dismiss();
			switch (msg.what) {
			case FINISH_SUBMIT_COMMENT:
				Toast.makeText(getApplicationContext(),
						R.string.commitSuccess, Toast.LENGTH_SHORT).show();
				String averageScore = (String) msg.obj;
				// An empty average becomes "0", so the caller receives a non-empty value that it
				// can parse and forward.
				if("".equals(averageScore)) {
					averageScore = "0";
				}
				Intent resultIntent = new Intent();
				resultIntent.putExtra("isSuccess", true);
				resultIntent.putExtra("averageScore", averageScore);
				// Result code 1 matches the case that AppDetailActivity.onActivityResult handles.
				setResult(1, resultIntent);
				finish();
				break;
			case ERROR_SUBMIT_COMMENT:
				Toast.makeText(getApplicationContext(), R.string.commitFail, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			super.handleMessage(msg);
		}
	}
}
