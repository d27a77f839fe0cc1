/*
 * Wraps one tab view inflated from a given layout: a radio button showing the model's icon and
 * label, plus a badge driven by the model's notice count. Instances sort by their models'
 * ordering.
 */
package com.dalritra.android.me.ui.layout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalritra.android.me.TabFaceModel;
import com.dalritra.android.me.ry.R;
import com.dalritra.android.me.ui.ActivityMain2;

public class TabFaceLayout implements Comparable<TabFaceLayout>{
	private TabFaceModel model;
	private View container;
	private RadioButton radioButton;
	private TextView newnotice;
	private ActivityMain2 activity;
	
	public TabFaceLayout(TabFaceModel model,ViewGroup container,ActivityMain2 activity,int tabLayoutId) {
		this.model = model;
		this.activity = activity;
		this.container = LayoutInflater.from(activity).inflate(tabLayoutId, container, false);
		this.radioButton = (RadioButton) this.container.findViewById(R.id.radio_button);
		this.radioButton.setCompoundDrawablesWithIntrinsicBounds(null, model.getIcon(), null, null);
		this.radioButton.setText(model.getLabel());
		// The button's id is replaced by the model's layoutId, so later lookups must use that id.
		this.radioButton.setId(model.getLayoutId());
		
		this.newnotice = (TextView) this.container.findViewById(R.id.newnotice);
		// The badge stays hidden until a count is set.
		this.newnotice.setVisibility(View.GONE);
	}
	public void setNoticeCount(int count){
		model.setNoticeCount(count);
		checkNotice();
	}
	/**
	 * Badge rules: -2 shows the badge with whatever text it already has; above 99 shows "99+"; 1
	 * to 99 show the number, so 7 shows "7"; 0 and other negatives hide it.
	 */
	private void checkNotice(){
		if(model.getNoticeCount() == -2){
			//新NEW
			newnotice.setVisibility(View.VISIBLE);
		}else if((model.getNoticeCount() > 99)){
			//大于99
			newnotice.setText("99+");
			newnotice.setVisibility(View.VISIBLE);
		}else if(model.getNoticeCount() > 0 && model.getNoticeCount() <= 99){
			//1-99
			newnotice.setText(String.valueOf(model.getNoticeCount()));
			newnotice.setVisibility(View.VISIBLE);
		}else{
			newnotice.setVisibility(View.GONE);
		}
	}
	/**
	 * Has the same effect as setNoticeCount.
	 */
	public void changeNoticeCount(int count){
		model.setNoticeCount(count);
		checkNotice();
	}
	public View getContainer(){
		return this.container;
	}
	@Override
	public int compareTo(TabFaceLayout another) {
		return model.compareTo(another.getModel());
	}
	public TabFaceModel getModel() {
		return model;
	}
}
