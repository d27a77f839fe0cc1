/*
 * Shows the image at the "url" extra full screen with no title bar. A tap on the image or the back
 * key closes it with a zoom animation.
 */
package com.lornerex.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.lornerex.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class FullViewActivity extends Activity {
    // 缓存
    private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title bar must be removed before setContentView, or requesting the feature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialogphoto);
        init();
        super.onCreate(savedInstanceState);
    }

    private void init() {
        ImageView largeImageView = (ImageView) findViewById(R.id.large_image);
        String  imgpath = getIntent().getStringExtra("url");
        // 缓存
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
                .showImageOnLoading(R.drawable.detail_default_logo)
                .showImageForEmptyUri(R.drawable.detail_default_logo)
                .showImageOnFail(R.drawable.detail_default_logo)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .displayer(new RoundedBitmapDisplayer(0)).build();
        // Options: RGB_565 decoding uses two bytes per pixel, images are cached in memory only,
        // and one placeholder covers loading, an empty URL and failure.
        imageLoader.displayImage(imgpath, largeImageView, options);

        // Tapping the image closes the screen with the same zoom transition as back.
        largeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes with the zoom transition, then still passes the key on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
