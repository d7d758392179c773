/*
 * Shows a server, web or local image in an ImageView through the shared ImageLoader.
 * Server-relative paths get a prefix, and one resource id covers the loading, empty and failed
 * states, with memory and disk caching on.
 */
package com.veltanex.qieyoustore.utils;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltanex.qieyoustore.request.RequestURL;

/**
 * 图片加载（Universal Image Loader，在MyApplication中初始化）
 */
public class ImageUtils {

	public static void loadImg(ImageView imageView, String url) {
		loadImg(imageView, url, 0);
	}

	/**
	 * A path relative to the image server gets IMG_ROOT_URL in front; "http…" and "file:///…" urls
	 * are used as they are. A null or "" url shows defaultResId (0 = no image).
	 */
	public static void loadImg(ImageView imageView, String url, int defaultResId) {
		// Example: "upload/a.png" becomes IMG_ROOT_URL + "upload/a.png". Anything starting with
		// "http", which includes "https", is left unchanged.
		if (url != null && !"".equals(url) && !url.startsWith("http") && !url.startsWith("file://")) {
			url = RequestURL.getInstance().IMG_ROOT_URL + url;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
