package com.xiaomi.adc.imgLoader;

import android.widget.ImageView;

import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;

import java.lang.ref.WeakReference;

/**
 * 图像加载的请求数据结构
 *
 */
public class ImageRequest {
	public static ChangeQuickRedirect changeQuickRedirect;

	public String url; //url图片路径

	/**
	 * Held weakly, so the caller must keep its own reference or the callback may be gone when the
	 * result arrives.
	 */
	public WeakReference<ImageCallback> callback; //callback结果回调

	/**
	 * Stays -1 until an id is assigned.
	 */
	public int requestId = -1;

	public final int requestCode; //请求码

	public ImageView imageView;

	public boolean useCache = true;

	public ImageTransformation transformation;

	/**
	 * The drawable set as the view's background when loading fails; -1 for none.
	 */
	public int errorResId = -1;
	
	public ImageRequest(int code, String url, ImageCallback callback) {
		this.url = url;
		this.callback = new WeakReference<ImageCallback>(callback);
		requestCode = code;
	}
}
