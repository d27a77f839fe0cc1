/*
 * Shows a swipeable welcome sequence of four images followed by a transparent page. Each page view
 * is built once in proformCreate and kept in viewList. The pager adapter attaches and detaches
 * those same views rather than inflating new ones. Selecting the transparent fifth page closes the
 * activity, so swiping past the last image dismisses the welcome screen.
 */
package com.dalritra.android.me.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.dalritra.android.debug.DebugUtil;
import com.dalritra.android.me.base.BaseActivity;
import com.dalritra.android.me.ry.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动欢迎画面
 */
public class ActivityWelcome extends BaseActivity {

    private ViewPager viewPager;
    private List<View> viewList = new ArrayList<View>(4);
    protected int currPage;

    private ViewPager.OnPageChangeListener onPangeChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            DebugUtil.e("onPageSelected " + arg0);
            // Index 4 is the fifth, transparent page, so reaching it ends the activity.
            if (arg0 == 4) {
                ActivityWelcome.this.finish();
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            currPage = arg0;
        }
    };

    private PagerAdapter adapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are identified by the view itself, because instantiateItem returns the view as
            // its key object.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view, which stays in viewList so it can be re-added when the page
            // scrolls back into range.
            container.removeView(viewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }
    };

    @Override
    protected void proformCreate(Bundle savedInstanceState) {
        super.proformCreate(savedInstanceState);
        // 没有title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        // Inflated with the pager as parent so layout parameters resolve, but not attached,
        // because the adapter adds each view itself.
        ImageView image1 = (ImageView) LayoutInflater.from(this).inflate(R.layout.welcome_item, viewPager, false);
        image1.setImageResource(R.drawable.welcome_1);
        viewList.add(image1);

        ImageView image2 = (ImageView) LayoutInflater.from(this).inflate(R.layout.welcome_item, viewPager, false);
        image2.setImageResource(R.drawable.welcome_2);
        viewList.add(image2);

        ImageView image3 = (ImageView) LayoutInflater.from(this).inflate(R.layout.welcome_item, viewPager, false);
        image3.setImageResource(R.drawable.welcome_3);
        viewList.add(image3);

        ImageView image4 = (ImageView) LayoutInflater.from(this).inflate(R.layout.welcome_item, viewPager, false);
        image4.setImageResource(R.drawable.welcome_4);
        viewList.add(image4);

        ImageView image5 = (ImageView) LayoutInflater.from(this).inflate(R.layout.welcome_item, viewPager, false);
        // The transparent page gives a blank target to swipe onto, which triggers finish in
        // onPageSelected.
        image5.setImageResource(R.drawable.transparent);
        viewList.add(image5);

        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(onPangeChangeListener);
    }

    @Override
    public void onCaBootTokenAfterTime() {
        this.createOneButtonDialog(this, ActivityLogin.class);
    }
}
