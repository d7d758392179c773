/*
 * Builds the screen for composing and publishing a question post with a title, tags, a
 * description, photos, and an optional tribe and location. Each photo is uploaded as soon as it is
 * picked, through a multipart request, and the name the server returns is kept in uploadImgPath.
 * submit later sends only those names, joined by commas, together with the text fields in a form
 * post. The tribe and location come back from other activities through onActivityResult and are
 * stored in fields that submit reads. onResume fetches the user's joined tribes again, and that
 * result decides whether tapping the tribe row opens the picker or a prompt.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.MultipartRequest;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.PhotoGridAdapterForPublish;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollGridView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class MainTabSubPublishWDActivity extends BaseActivity {
	
	private TextView textGroupTitle;
	private CircleImageView imgIcon;
	private MyEditText editTitle,editTag;
	private EditText editContent;
	private NoScrollGridView mGridView;
	
	private PhotoGridAdapterForPublish mPhotoGridAdapter;
	
	/**
	 * These are set only from the location screen's result, and submit sends each one as an empty
	 * string while it is still null.
	 */
	private String longitude,latitude,currentCity;
	
	/**
	 * Holds the file names returned by successful uploads, not local paths. It stays null until
	 * the first upload succeeds, and submit refuses to publish while it is null or empty.
	 */
	private List<String> uploadImgPath; 
	
	/**
	 * Filled by getMyJoinedTribal; onClick treats null, a null msg or an empty msg as "no tribes
	 * joined".
	 */
	private MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean mTribalBean;
	/**
	 * Set only when a tribe is picked; while it is null, the post is sent with an empty group
	 * value.
	 */
	private String selectedGroupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_sub_publish_yj_activity);
		
		TextView rightView = (TextView) getActionBarRightTextView("  完成  ");
		rightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		TextView centerView = (TextView) getActionBarTitleTextView("发问答");
		Drawable leftDrawable =  getResources().getDrawable(R.drawable.tab_0_icon_question);
		leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
		centerView.setCompoundDrawables(leftDrawable, null, null, null);
		centerView.setCompoundDrawablePadding(5);
		initActionBar(getActionBarBackBtnView(), centerView, rightView);
		
		textGroupTitle = (TextView) findViewById(R.id.text_group_name);
		textGroupTitle.setText(Html.fromHtml("发布到<font color='#ff7373'>虚拟</font>部落"));
		imgIcon = (CircleImageView) findViewById(R.id.img_icon);
		imgIcon.setVisibility(View.INVISIBLE);
		editTitle();
		editTag();
		TextView textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setText("问答标题：");
		Drawable mDrawable = getResources().getDrawable(R.drawable.main_tab_sub_publish_wd_icon_0);
		mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
		textTitle.setCompoundDrawables(mDrawable, null, null, null);
		
		editContent = (EditText) findViewById(R.id.edit_content);
		editContent.setHint("请详细描述您的问题");
		
		mGridView = (NoScrollGridView) findViewById(R.id.grid_view);
		mPhotoGridAdapter = new PhotoGridAdapterForPublish(this);
		// Passes 9 as the slot count for the photo grid.
		mPhotoGridAdapter.setCount(9);
		mGridView.setAdapter(mPhotoGridAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				// A null item marks a slot that has no photo yet, so tapping it opens the photo
				// source dialog; tapping a filled slot does nothing here.
				if(obj == null){
					showPhotoActionSheetDialog();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This runs on every return to the foreground, not only on creation, so a tribe joined on
		// the recommend screen counts the next time the tribe row is tapped.
		getMyJoinedTribal(1);
	}
	
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.linear_select:
			// Until the tribe request has answered, mTribalBean is null, so an early tap shows the
			// prompt even if the user has joined tribes.
			if(mTribalBean == null || mTribalBean.msg == null || mTribalBean.msg.size() == 0){
				showAffirmDialog();
			} else {
				startActivityForResult(new Intent(MainTabSubPublishWDActivity.this, MainTabSubPublishSelectTribalActivity.class), 17);
			}
			break;
		case R.id.linear_location:
			startActivityForResult(new Intent(MainTabSubPublishWDActivity.this, MainTabSubPublishShowMyLocation.class), 16);
			break;
		}
	}
	
	private void showAffirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您还没有关注的部落，帖子将发到虚拟部落！");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null) dialog.dismiss();
			}
		});
		builder.setNegativeButton("推荐部落",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(dialog != null) dialog.dismiss();
				startActivity(new Intent(MainTabSubPublishWDActivity.this, MainTabSubPublishRecommendTribalActivity.class));
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code, which leaves the earlier
		// tribe, location and photos unchanged.
		if(resultCode == RESULT_OK){
			if(requestCode == 18){
				// The captured image is used only if cameraFile exists on disk; the grid is
				// refreshed from listThumImgPath and the upload runs before the file name comes
				// back.
				if(cameraFile != null && cameraFile.exists()){
					setPicture(cameraFile.getAbsolutePath());
					mPhotoGridAdapter.setImgPath(listThumImgPath);
					uploadImg();
				}
			} else if(requestCode == 19){
				if(null != data){
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						sendPicByUri(selectedImage);
						mPhotoGridAdapter.setImgPath(listThumImgPath);
						uploadImg();
					}
				}
			} else if(requestCode == 17){
				if(data != null){
					selectedGroupId = data.getStringExtra("selectedGroupId");
					// The tribe name is placed inside the HTML string as it is, so any markup in
					// the name is rendered by Html.fromHtml.
					textGroupTitle.setText(Html.fromHtml("发布到<font color='#ff7373'>"+data.getStringExtra("selectedGroupName")+"</font>部落"));
					imgIcon.setVisibility(View.VISIBLE);
					ImageUtils.loadImg(imgIcon, data.getStringExtra("selectedGroupImg"), R.drawable.tab_3_head_icon);
				}
			} else if(requestCode == 16){
				if(data != null){
					latitude = data.getStringExtra("latitude");
					longitude = data.getStringExtra("longitude");
					currentCity = data.getStringExtra("city");
					TextView textLocation = (TextView) findViewById(R.id.text_location);
					textLocation.setText(data.getStringExtra("name"));
				}
            }
		}
	}
	
	private void editTitle(){
		editTitle = (MyEditText) findViewById(R.id.edit_path);
		editTitle.setTitleVisibility(View.GONE);
		editTitle.setHint("请填写问答标题");
		editTitle.setTextSize(14);
	}
	
	private void editTag(){
		editTag = (MyEditText) findViewById(R.id.edit_tag);
		editTag.setTitleVisibility(View.GONE);
		editTag.setHint("多个请以空格隔开");
		editTag.setTextSize(14);
		editTag.setOnTextChangedListener(editTag, new MyEditText.OnTextChangedListener() {
			@Override
			public void onTextChanged(View v, Editable s) {
				String content = s.toString();
				if(content.length() > 0){
					// Splitting on a single space drops trailing empty pieces, so "a b c " gives
					// three tags and typing "d" after it gives four, which triggers the trim. Two
					// spaces in a row create an empty piece that still counts toward the limit.
					String[] arrayTag = content.split(" ");
					if(arrayTag.length > 3){
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "每个帖子只可以设置3个标签哦");
						// Only the last character is removed, which undoes a single typed
						// character and no more.
						editTag.setText(content.substring(0, content.length() - 1));
						editTag.setSelection(editTag.getText().length());
						return;
					}
					for(String item : arrayTag){
						// For example, typing a seventh character into one tag makes that piece
						// length 7, and the text is cut back by one character; the loop stops at
						// the first tag that is too long.
						if(item.length() > 6){
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "每个标签只可以输6个字哦");
							editTag.setText(content.substring(0, content.length() - 1));
							editTag.setSelection(editTag.getText().length());
							break;
						}
					}
				}
			}
		});
	}
	
	private void submit(){
		String title = editTitle.getText().toString();
		if(title.length() < 1){
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "问答标题输入有误");
			return;
		}
		// This check also guarantees the list is not empty, which the comma trimming below relies
		// on.
		if(uploadImgPath == null || uploadImgPath.size() == 0){
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "最低上传一张图片");
			return;
		}
		showWaitingDialog("发布中...");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "wenda");
		params.put("group", selectedGroupId==null?"":selectedGroupId);
		params.put("title", title);
		params.put("lon", longitude==null?"":longitude);
		params.put("lat", latitude==null?"":latitude);
		params.put("city", currentCity==null?"":currentCity);
		params.put("note", editContent.getText().toString());
		// Tags are sent comma-separated, for example "a b" becomes "a,b", and consecutive spaces
		// become empty entries.
		params.put("tags", editTag.getText().toString().replace(" ", ","));
		
		StringBuilder photo = new StringBuilder();
		for(String item : uploadImgPath){
			photo.append(item).append(",");
		}
		// This drops the trailing separator, so ["x.jpg","y.jpg"] becomes "x.jpg,y.jpg"; it would
		// throw on an empty builder, which the earlier size check rules out.
		photo.delete(photo.length() - 1, photo.length());
		params.put("images", photo.toString());
		
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_PUBLISH, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						// Only a return code of "1" counts as success, and then RESULT_OK is set
						// before the screen closes; any other code shows the server's message and
						// keeps the form.
						if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))){
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "发表成功");
							setResult(RESULT_OK);
							finish();
						} else {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}
	
	/**
	 * Sends one image per call, the newest entry of listHDImgPath, and adds the returned name to
	 * uploadImgPath on success. It is called after each camera or gallery pick.
	 */
	public void uploadImg(){
		showWaitingDialog("上传中...");
		String url = RequestURL.getInstance().ROOT_URL + "upload?type=headimg&token=" + MyApplication.getInstance().getUserInfo().token;
		
		//将上传文件数据封装到Entity中，在MultipartRequest中进行数据上传  
        MultipartEntity entity = new MultipartEntity();
        
        // When there is no HD path, no file part is added, and the request is still sent.
        if(null != listHDImgPath && listHDImgPath.size()>0){
        	//取高清图片上传  
        	FileBody imgFile = new FileBody(new File(listHDImgPath.get(listHDImgPath.size()-1)));
            entity.addPart("imgFile", imgFile); //key应与服务器端的相同  
        }
        
        MultipartRequest<BasicBean> multipartRequest = new MultipartRequest<BasicBean>(Request.Method.POST, url,BasicBean.class, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				cancelWaitingDialog();
				DebugLog.systemOut("上传图片失败");
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
			}
		}, new Response.Listener<BasicBean>() {
			@Override
			public void onResponse(BasicBean basicBean) {
				cancelWaitingDialog();
				// A null body or a code other than "1" is treated as failure, and nothing is added
				// to uploadImgPath.
				if(basicBean != null && "1".equals(basicBean.code)){
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "上传图片成功");
					DebugLog.systemOut("img-->"+RequestURL.getInstance().IMG_ROOT_URL+basicBean.msg);
					
					if(uploadImgPath == null){
						uploadImgPath = new ArrayList<String>();
					}
					// A name the server has already returned is not added twice, so the list keeps
					// one entry per distinct name.
					if(!uploadImgPath.contains(basicBean.msg)){
						uploadImgPath.add(basicBean.msg);
					}
					// The grid's data is replaced with the server names, while the thumbnails were
					// set from the local paths before the upload.
					mPhotoGridAdapter.setData(uploadImgPath);
				} else {
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
				}
			}
		}, entity);
        // The request is queued directly on the shared Volley queue, and the callbacks above close
        // the waiting dialog opened at the start.
        RequestManager.getInstance().getRequestQueue().add(multipartRequest);
	}
	
	private void getMyJoinedTribal(int page){
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_GROUP, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						// This request opens no waiting dialog, so it closes none: one shown now
						// belongs to an upload or the publish still running.
						if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))){
							try {
								JsonReader reader = new JsonReader(new StringReader(returnStr));
								// Lenient parsing accepts slightly malformed JSON. If parsing
								// throws, mTribalBean keeps its previous value and a parse error
								// toast is shown.
								reader.setLenient(true);
								mTribalBean = new Gson().fromJson(reader, MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean.class);
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						} else {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, null);
	}
	
}
