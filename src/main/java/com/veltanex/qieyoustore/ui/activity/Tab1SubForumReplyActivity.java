/*
 * Screen for writing a reply to a forum post with text and pictures. Pictures from the camera or
 * the gallery come back through onActivityResult, appear in the grid, and the newest one is
 * uploaded straight away; each server-returned path is collected in uploadImgPath. Sending posts
 * the text, the post id, the stored coordinates and the comma-joined paths in one request.
 * Location updates run between onResume and onPause, write coordinates into the shared user info,
 * and stop once an accepted fix arrives.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.MultipartRequest;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.PhotoGridAdapterForPublish;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollGridView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.MyLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * 回复贴子页面
 *
 */
public class Tab1SubForumReplyActivity extends BaseActivity implements BDLocationListener {

	/** 评论正文 */
	private MyEditText editContent;
	/** 图片容器 */
	private NoScrollGridView mGridView;
	/** 图片容器适配器 */
	private PhotoGridAdapterForPublish mPhotoGridAdapter;
	
	/** 上传图片的地址 */
	private List<String> uploadImgPath;
	
	/** 帖子id */
	private String forumId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_1_sub_forum_reply_activity);
		
		// The id is passed through unchanged as the "forum" parameter in submit, so a missing
		// extra is sent as null.
		forumId = getIntent().getStringExtra("forumId");
		
		TextView actionBarRightTextView = (TextView) getActionBarRightTextView("  发送  ");
		actionBarRightTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		
		initActionBar(getActionBarBackBtnView(), 
				getActionBarTitleTextView("回复帖子"), actionBarRightTextView);
		
		editContent = (MyEditText) findViewById(R.id.edit_content);
		editContent.setTitleVisibility(View.GONE);
		editContent.setHint("请输入回复内容");
		editContent.setMinHeight(150);
		
		mGridView = (NoScrollGridView) findViewById(R.id.grid_view);
		mPhotoGridAdapter = new PhotoGridAdapterForPublish(this);
		mPhotoGridAdapter.setCount(9);
		mGridView.setAdapter(mPhotoGridAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// 点击空位（添加按钮）时选择图片
				if (item == null) {
					showPhotoActionSheetDialog();
				}
			}
		});
		
		// Location is only initialised here; updates begin in onResume, which runs after onCreate.
		MyLocation.getInstance().initLocation(this);
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		DebugLog.systemOut("Tab1SubForumReplyActivity-->当前位置信息-->" + location.getAddrStr());
		// Only positive latitude and longitude are accepted, so a fix at 0,0 or anywhere south or
		// west is ignored and updates keep running.
		if (location.getLatitude() > 0 && location.getLongitude() > 0) {
			MyApplication.getInstance().getUserInfo().latitude = location.getLatitude();
			MyApplication.getInstance().getUserInfo().longitude = location.getLongitude();

			MyLocation.getInstance().stop();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyLocation.getInstance().start();
	};
	
	@Override
	public void onPause() {
		super.onPause();
		// Stopping on pause ends updates while the screen is hidden; onResume restarts them even
		// if a fix was already stored.
		MyLocation.getInstance().stop();
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 18) {// 通过照相机获取照片
				// cameraFile and listThumImgPath are held outside this class; the grid is
				// refreshed from the thumbnails before the upload of the newest image starts.
				if (cameraFile != null && cameraFile.exists()) {
					this.setPicture(cameraFile.getAbsolutePath());
					mPhotoGridAdapter.setImgPath(listThumImgPath);
					uploadImg();
				}
			} else if (requestCode == 19) {// 通过相册获取照片
				if (data != null) {
					Uri originalUri = data.getData();
					if (originalUri != null) {
						sendPicByUri(originalUri);
						mPhotoGridAdapter.setImgPath(listThumImgPath);
						uploadImg();
					}
				}
			}
		}
	}
	
	/** 提交到服务器 */
	private void submit() {
		String content = editContent.getText().toString();
		// Only empty text is rejected, so a reply made of spaces alone is still sent.
		if (content.length() < 1) {
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "评论内容输入有误");
		} else {
			showWaitingDialog("提交中...");
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("forum", forumId);
			params.put("note", content);
			// If no accepted fix arrived, whatever coordinates the user info already holds are
			// sent.
			params.put("lon", String.valueOf(MyApplication.getInstance().getUserInfo().longitude));
			params.put("lat", String.valueOf(MyApplication.getInstance().getUserInfo().latitude));
			params.put("city", "");
			if (uploadImgPath != null && uploadImgPath.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (String imgPath : uploadImgPath) {
					sb.append(imgPath).append(",");
				}
				
				// Drops the trailing comma: ["a.jpg", "b.jpg"] builds "a.jpg,b.jpg," and becomes
				// "a.jpg,b.jpg"; the size check above keeps the builder from being empty here.
				sb.delete(sb.length() - 1, sb.length());
				params.put("images", sb.toString());
			}
			RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_REPLY, 
					new Response.Listener<String>() {

				@Override
				public void onResponse(String returnStr) {
					DebugLog.systemOut("returnStr=" + returnStr);
					
					cancelWaitingDialog();
					// Success means the parsed return code is the string "1"; RESULT_OK then
					// reports the reply to the launching screen before this one closes, while any
					// other code keeps the screen open with the server message.
					if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
								getReturnMsg(JsonParser.asJSONObject(returnStr)));
						setResult(RESULT_OK);
						finish();
					} else {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
								getReturnMsg(JsonParser.asJSONObject(returnStr)));
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					cancelWaitingDialog();
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
							getVolleyErrorMsg(error));
				}
			}, params);
		}
	}

    public void uploadImg() {
    	showWaitingDialog("上传中...");
    	// The upload type and the user token travel in the query string, not in the multipart
    	// body.
    	String url = RequestURL.getInstance().ROOT_URL + "upload"
    			+ "?type=headimg&token=" + MyApplication.getInstance().getUserInfo().token;
    	MultipartEntity reqEntity = new MultipartEntity();
    	// Only the last entry of listHDImgPath is attached, so each call sends just the newest
    	// picture; with an empty list the request goes out with no file part.
    	if (listHDImgPath != null && listHDImgPath.size() > 0) {
    		FileBody fileBody = new FileBody(new File(listHDImgPath.get(listHDImgPath.size() - 1)));
    		reqEntity.addPart("imgFile", fileBody);
    	}
		MultipartRequest<BasicBean> multipartRequest = new MultipartRequest<BasicBean>(
				Method.POST, url, BasicBean.class, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						DebugLog.systemOut("上传图片失败");
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
					}
				}, new Response.Listener<BasicBean>() {

					@Override
					public void onResponse(BasicBean response) {
						cancelWaitingDialog();
						// A null response or any code other than "1" counts as a failed upload,
						// and nothing is added to uploadImgPath.
						if (response != null && "1".equals(response.code)) {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "上传图片成功");
							DebugLog.systemOut("img-->" 
									+ RequestURL.getInstance().IMG_ROOT_URL + response.msg);
							if (uploadImgPath == null) {
								uploadImgPath = new ArrayList<String>();
							}
							// response.msg carries the stored image path; a path already in the
							// list is skipped, so submit never sends it twice.
							if (!uploadImgPath.contains(response.msg)) {
								uploadImgPath.add(response.msg);
							}
							// The grid is handed the server paths after each successful upload.
							mPhotoGridAdapter.setData(uploadImgPath);
						} else {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
						}
					}

				}, reqEntity);
		// Adding to the shared queue only schedules the request; the dialog shown above is closed
		// by one of the two callbacks.
		RequestManager.getInstance().getRequestQueue().add(multipartRequest);
    }
}
