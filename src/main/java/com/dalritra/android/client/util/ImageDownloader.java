package com.dalritra.android.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalritra.android.util.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads images from URLs into ImageViews through Universal Image Loader (memory and disk cache):
 * the placeholder shows while loading or for a blank URL, the fail bitmap when loading fails.
 */
public class ImageDownloader {
	private Context context;
	private Bitmap failBitmap;

	public ImageDownloader(Context context, Bitmap failBitmap) {
		this.context = context;
		this.failBitmap = failBitmap;
	}

	public void download(String url, ImageView imageView, Bitmap placeholder) {
		ImageLoader loader = ImageLoader.getInstance();
		if (StringUtils.isBlank(url) || !loader.isInited()) {
			imageView.setImageBitmap(placeholder);
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(new BitmapDrawable(context.getResources(), placeholder))
				.showImageForEmptyUri(new BitmapDrawable(context.getResources(), placeholder))
				.showImageOnFail(new BitmapDrawable(context.getResources(), failBitmap))
				.cacheInMemory(true).cacheOnDisk(true).build();
		loader.displayImage(url, imageView, options);
	}
}
