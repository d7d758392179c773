/*
 * Base activity that every screen extends. It registers with MyApplication on create and removes
 * itself on destroy, and reports resume and pause to MobclickAgent. It owns a single waiting
 * dialog, which onDestroy cancels, and fills the three title-bar containers that the content
 * layout must provide. It turns JSON code and msg fields and Volley errors into text. For photos,
 * showPhotoActionSheetDialog starts the camera or the gallery, the result returns to
 * onActivityResult with requestCode 18 or 19, and setPicture or sendPicByUri then add the chosen
 * path to both photo lists; currentPage and isRefresh are shared paging state for subclasses.
 */
package com.veltanex.qieyoustore;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.ui.widget.WaitingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 所有界面的基类：等待框、返回码解析、标题栏和选取照片
 */
public class BaseActivity extends FragmentActivity {

	/** 上传接口的返回：code为"1"时msg是图片的相对路径 */
	public static class BasicBean {
		public String code;
		public String msg;
	}

	/** 分页列表的当前页，下拉刷新时置为1 */
	protected int currentPage = 1;
	/** 下拉刷新为true，上拉加载为false，返回数据时据此清空列表 */
	protected boolean isRefresh;
	/** 拍照的输出文件，由showPhotoActionSheetDialog创建 */
	protected File cameraFile;
	/** 已选照片的本地路径，用于显示 */
	protected List<String> listThumImgPath = new ArrayList<String>();
	/** 已选照片的本地路径，最后一张为刚选的，用于上传 */
	protected List<String> listHDImgPath = new ArrayList<String>();

	/**
	 * Only one dialog is tracked; showWaitingDialog replaces it only when it is null or no longer
	 * showing.
	 */
	private WaitingDialog waitingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Balanced by removeActivity in onDestroy, so the application's record holds only
		// activities that have not been destroyed.
		MyApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so each visible period is reported as one session.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is cancelled before the activity is unregistered and torn down, so it does
		// not outlive its window.
		cancelWaitingDialog();
		MyApplication.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/**
	 * 子类在setContentView之后自行调用
	 */
	public void findViews() {
	}

	/**
	 * 显示等待框，已显示时保持不变
	 */
	public void showWaitingDialog(String msg) {
		// A second call while the dialog is showing keeps the first dialog, and the new msg is
		// ignored.
		if (waitingDialog != null && waitingDialog.isShowing()) {
			return;
		}
		waitingDialog = new WaitingDialog(this, msg, true);
		waitingDialog.show();
	}

	public void cancelWaitingDialog() {
		if (waitingDialog != null) {
			// Nulling the field lets the next showWaitingDialog build a fresh dialog, and a second
			// cancel call is skipped by the null check.
			waitingDialog.cancel();
			waitingDialog = null;
		}
	}

	/**
	 * Reads the "code" field through JsonParser; the handlers in this code treat "1" as success.
	 */
	public String getReturnCode(JSONObject jsonObj) {
		return JsonParser.getString("code", jsonObj);
	}

	public String getReturnMsg(JSONObject jsonObj) {
		return JsonParser.getString("msg", jsonObj);
	}

	/**
	 * Only timeouts and missing connections get their own text; every other VolleyError, server
	 * and parse errors included, gets the generic busy message.
	 */
	public String getVolleyErrorMsg(VolleyError error) {
		if (error instanceof TimeoutError) {
			return "网络连接超时，请稍后重试";
		} else if (error instanceof NoConnectionError) {
			return "网络连接失败，请检查网络";
		}
		return "服务器繁忙，请稍后重试";
	}

	/**
	 * 设置标题栏的左、中、右三部分，null表示该部分为空
	 */
	public void initActionBar(View left, View center, View right) {
		setActionBarView(R.id.action_bar_left_view, left);
		setActionBarView(R.id.action_bar_center_view, center);
		setActionBarView(R.id.action_bar_right_view, right);
	}

	private void setActionBarView(int containerId, View view) {
		// The cast and the following calls need the container to exist in the current content
		// view, so setContentView must come first.
		ViewGroup container = (ViewGroup) findViewById(containerId);
		// Old content is always removed first, so null clears the slot and repeated calls replace
		// the view instead of stacking views.
		container.removeAllViews();
		if (view != null) {
			container.addView(view);
		}
	}

	public void initActionBarTitle(String title) {
		// Replaces only the centre slot; the left and right slots keep what they hold.
		setActionBarView(R.id.action_bar_center_view, getActionBarTitleTextView(title));
	}

	public void initActionBarTitle(int resId) {
		initActionBarTitle(getString(resId));
	}

	public void initActionBarBackBtn() {
		setActionBarView(R.id.action_bar_left_view, getActionBarBackBtnView());
	}

	/**
	 * 返回按钮，点击关闭当前界面
	 */
	public View getActionBarBackBtnView() {
		TextView backView = getActionBarTextView("返回", 16);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return backView;
	}

	public View getActionBarTitleTextView(String title) {
		return getActionBarTextView(title, 18);
	}

	public View getActionBarRightTextView(String text) {
		return getActionBarTextView(text, 16);
	}

	/**
	 * setTextSize without a unit takes sp, while the padding of 24 is in raw pixels.
	 */
	private TextView getActionBarTextView(String text, int textSize) {
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextSize(textSize);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(24, 0, 24, 0);
		// Matches the container's height so the whole bar height is the tap target.
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return textView;
	}

	/**
	 * 选取照片：拍照返回requestCode 18（照片在cameraFile），相册返回19（data.getData()）
	 */
	public void showPhotoActionSheetDialog() {
		final Dialog mDialog = new Dialog(this, R.style.ActionSheet);
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_action_sheet, null);
		TextView btnCamera = (TextView) layout.findViewById(R.id.btn_0);
		btnCamera.setText("拍照");
		btnCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// A new time-based file name in the app cache for each shot; the field is read
				// back when the result with requestCode 18 arrives.
				cameraFile = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full image to cameraFile instead of
				// returning it in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
				startActivityForResult(intent, 18);
			}
		});
		TextView btnAlbum = (TextView) layout.findViewById(R.id.btn_1);
		btnAlbum.setText("从相册选择");
		btnAlbum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// The picked image returns as a content Uri in the result data, which sendPicByUri
				// copies to a file.
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 19);
			}
		});
		layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		// Anchored to the bottom and given full width, with a height that wraps the buttons.
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setContentView(layout);
		mDialog.getWindow().setGravity(Gravity.BOTTOM);
		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mDialog.show();
	}

	/**
	 * 加入一张本地照片
	 */
	public void setPicture(String path) {
		// Both lists always get the same path, so they stay the same length and index-aligned;
		// clearBitmap empties both together.
		listThumImgPath.add(path);
		listHDImgPath.add(path);
	}

	/**
	 * 把相册返回的照片复制到缓存目录后加入
	 */
	public void sendPicByUri(Uri uri) {
		// Copying turns the content Uri into a plain file path in the cache, which is the form
		// both lists hold.
		File file = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			// Reached only after the whole copy; if opening, reading or writing throws, no path is
			// added and the error is only printed.
			setPicture(file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空已选照片（单张头像的界面在选新照片前调用）
	 */
	public void clearBitmap() {
		listThumImgPath.clear();
		listHDImgPath.clear();
	}

	public void sendLoginChangeBroadcast() {
		// Same action string that LoginService sends after an automatic login, so both senders
		// reach the same receivers.
		sendBroadcast(new Intent("user.login.change"));
	}
}
