/*
 * Shows toast messages through one shared instance that keeps one Toast and reuses it across
 * calls. createType records whether that Toast was built for text or for a custom view. Switching
 * kinds cancels it and builds a new one, while repeat calls of the same kind only update it. Each
 * public show method prepares the Toast through initToastWithText or initToastWithView, then sets
 * gravity or a view, then calls show.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;

/**
 *	自定义Toast
 */

@SuppressLint("ShowToast")
public class MyToast {
	/**
	 * Application context taken on the first getInstance call. Every toast, string lookup and
	 * inflate here uses it.
	 */
	private static Context context;
	private static MyToast mToast;
	private Toast toast;
	/**
	 * Holds "text" or "view" once a Toast has been built, and is empty before that.
	 */
	private String createType="";
	public static final int TOAST_SUCCESS_VIEW = 0x00;
	public static final int TOAST_FAILED_VIEW = 0x01;
	public static final int TOAST_WAITING_VIEW = 0x02;

	public static MyToast getInstance() {
		if (mToast == null) {
			mToast = new MyToast();
			context = MyApplication.getInstance().getContext();
		}
		return mToast;
	}

	/**
	 * 显示提示文字
	 */
	public void showText(int resId, int duration) {
		showText(context.getResources().getText(resId), duration);
	}

	/**
	 * 显示提示文字
	 */
	public void showText(CharSequence text, int duration) {
		initToastWithText(text, duration);
		show();
	}

	/**
	 * 显示提示文字
	 */
	public void showText(CharSequence text, int duration, int gravity,
	                     int xOffset, int yOffset) {
		initToastWithText(text, duration);
		// A reused text Toast keeps this gravity for later plain showText calls, because they do
		// not reset it.
		toast.setGravity(gravity, xOffset, yOffset);
		show();
	}

	public void showText(int resId, int duration, int gravity, int xOffset, int yOffset){
		showText(context.getString(resId), duration, gravity, xOffset, yOffset);
	}

	public void showTextInCenter(CharSequence text, int duration){
		showText(text, duration, Gravity.CENTER, 0, 0);
	}
	public void showTextInCenter(int resId, int duration){
		showText(resId, duration, Gravity.CENTER, 0, 0);
	}

	/**
	 * 显示提示视图
	 *
	 */
	public void showView(View view, int duration) {
		// The text is empty because the view set next replaces the default one. A reused view
		// Toast is not given the new duration, so it keeps the duration it was built with.
		initToastWithView("", duration);
		toast.setView(view);
		show();
	}
	/**
	 * 显示提示视图
	 *
	 */
	public void showViewInCenter(View view, int duration) {
		initToastWithView("", duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(view);
		show();
	}

	/***
	 * 显示提示视图
	 * @param showView  显示标志：TOAST_SUCCESS_VIEW 成功，TOAST_FAILED_VIEW 失败，TOAST_WAITING_VIEW 正在处理
	 */
	public void showFaceViewInCenter(int showView,String text) {
		initToastWithView("", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(toastShowView(context,showView,text));
		show();
	}


	/**
	 * 提示视图
	 * 提示内容说明：
	 *     成功  R.drawable.face_smile 失败  R.drawable.face_cry
	 *     正在处理 R.drawable.face_wait
	 */
	public View toastShowView(Context mContext,int showView,String text){

		View view= View.inflate(mContext, R.layout.toast_view,null);
		ImageView iv = (ImageView)view.findViewById(R.id.toast_view_img) ;
		// A showView value other than the three constants leaves the image with no background.
		if(showView==TOAST_SUCCESS_VIEW){
			iv.setBackgroundResource(R.drawable.face_smile);
		}else if (showView==TOAST_FAILED_VIEW){
			iv.setBackgroundResource(R.drawable.face_cry);
		}else if (showView==TOAST_WAITING_VIEW){
			iv.setBackgroundResource(R.drawable.face_wait);
		}

		TextView tv = (TextView) view.findViewById(R.id.toast_view_text) ;
		tv.setText(text);
		return view;
	}

	/**
	 * 初始化文字提示
	 */
	private void initToastWithText(CharSequence text, int duration) {
		// Rebuilds the Toast when there is none, or when the current one carries a custom view,
		// because setText works only on a Toast whose view came from makeText. Otherwise only the
		// text and duration change.
		if (toast == null || createType.equals("view")) {
			cancel();
			createType = "text";

			toast = Toast.makeText(context, text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
	}

	/**
	 * 初始化图片提示
	 *
	 */
	private void initToastWithView(CharSequence text, int duration) {
		if (toast == null || createType.equals("text")) {
			cancel();
			createType = "view";
			toast = Toast.makeText(context, text, duration);
		}
	}

	/**
	 * 取消提示
	 *
	 */
	public void cancel() {
		if (toast != null) {
			toast.cancel();
			// Clearing the field makes the next init call build a fresh Toast.
			toast = null;
		}
	}

	/**
	 * 显示提示
	 */
	public void show() {
		// Needs an init call first: toast is null before the first one and after cancel.
		toast.show();
	}
}
