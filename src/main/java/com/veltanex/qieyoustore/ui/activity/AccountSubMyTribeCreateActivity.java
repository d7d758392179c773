/*
 * Builds the create-tribe form, uploads a chosen picture, and posts the new tribe to the server.
 * onCreate wires the form and defaults the join policy. onClick keeps the three join-policy boxes
 * and jionMethod in step. onActivityResult hands a camera or gallery picture to uploadImg, which
 * stores the server's image path in groupImg. submit then sends the name, description, groupImg
 * and jionMethod in one POST and closes the screen on success. The image upload and the submit run
 * independently, so submit sends whatever groupImg holds at that moment.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.MultipartRequest;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class AccountSubMyTribeCreateActivity extends BaseActivity{
	
    public final int REQUEST_CODE_INPUT_INFO = 10;
    
    /**
     * Server-side image path taken from bean.msg of the last successful upload; it stays null
     * until an upload succeeds, and a failed upload leaves the previous value in place.
     */
    private String groupImg;
    /**
     * Join policy sent as "joinmethod": "able", "verify" or "noable", one per check box; onCreate
     * and onClick always set it together with the matching box.
     */
    private String jionMethod;
    private CheckBox mCheckBox0;
    private CheckBox mCheckBox1;
    private CheckBox mCheckBox2;
    private CircleImageView imgIcon;
    private MyEditText textTitle;
    private MyEditText textSubTitle;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_sub_my_tribe_create_activity);
		// The right-hand action-bar text is the only trigger for submit.
		TextView rightView = (TextView) getActionBarRightTextView("  完成  ");
		rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
		initActionBar(getActionBarBackBtnView(),getActionBarTitleTextView("创建部落"),rightView);
		
		mCheckBox0 = (CheckBox) findViewById(R.id.check_box_join_setting_0);
        mCheckBox1 = (CheckBox) findViewById(R.id.check_box_join_setting_1);
        mCheckBox2 = (CheckBox) findViewById(R.id.check_box_join_setting_2);
        
        textTitle = (MyEditText) findViewById(R.id.text_title);
        textTitle.setTitleVisibility(View.GONE);
        textTitle.setHint("请输入部落名称");
        textSubTitle = (MyEditText) findViewById(R.id.text_sub_title);
        textSubTitle.setTitleVisibility(View.GONE);
        textSubTitle.setHint("请输入部落描述");
        
        imgIcon = (CircleImageView) findViewById(R.id.img_icon);
        
        // The default "able" pairs with box 0 being checked, so a form submitted without touching
        // the boxes matches what the screen shows.
        jionMethod = "able";
        mCheckBox0.setChecked(true);
        mCheckBox1.setChecked(false);
        mCheckBox2.setChecked(false);
	}
	
	/**
	 * Handles taps routed here by view id. The icon row opens the photo chooser; each check-box
	 * case checks exactly one box and clears the other two, making them act as a radio group.
	 * Because state is set explicitly rather than toggled, tapping the already-checked box leaves
	 * it checked.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.linear_action_icon:
            showPhotoActionSheetDialog();
            break;
        case R.id.check_box_join_setting_0:
            mCheckBox0.setChecked(true);
            mCheckBox1.setChecked(false);
            mCheckBox2.setChecked(false);
            jionMethod = "able";
            break;
        case R.id.check_box_join_setting_1:
            mCheckBox0.setChecked(false);
            mCheckBox1.setChecked(true);
            mCheckBox2.setChecked(false);
            jionMethod = "verify";
            break;
        case R.id.check_box_join_setting_2:
            mCheckBox0.setChecked(false);
            mCheckBox1.setChecked(false);
            mCheckBox2.setChecked(true);
            jionMethod = "noable";
            break;
        default:
        	break;
        }
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled camera or gallery pick leaves the current
        // picture and groupImg untouched.
        if (resultCode == RESULT_OK) {
            // 18: camera capture, 19: gallery pick
            if (requestCode == 18) {
                if (cameraFile != null && cameraFile.exists()) {
                    // In both branches the old bitmap is cleared and the new picture loaded before
                    // uploadImg runs; the upload sends whatever listThumImgPath holds after that
                    // loading.
                    clearBitmap();
                    setPicture(cameraFile.getAbsolutePath());
                    uploadImg(listThumImgPath);
                }
            } else if (requestCode == 19) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {
                        clearBitmap();
                        sendPicByUri(selectedImage);
                        uploadImg(listThumImgPath);
                    }
                }
            }
        }
    }
	
    /**
     * Shows a waiting dialog, builds one multipart body from every path in the list, and POSTs it
     * to the upload endpoint with type=headimg and the current user's token. Each response path
     * closes the dialog. A response with code "1" stores bean.msg in groupImg; any other outcome
     * only shows a failure toast.
     */
    public void uploadImg(List<String> list) {
        showWaitingDialog("上传中...");
        String uploadUrl = RequestURL.getInstance().ROOT_URL + "upload?type=headimg&token="
                + MyApplication.getInstance().getUserInfo().token;
        MultipartEntity multiparEntity = new MultipartEntity();
        for (String path : list) {
            // Each path is previewed in the icon view as it is added, so with several paths the
            // last one stays on screen.
            ImageUtils.loadImg(imgIcon, "file:///" + path, R.drawable.tab_3_head_icon);
            FileBody fileBody = new FileBody(new File(path));
            // Every file goes under the same part name "imgFile"; an empty list posts a body with
            // no parts.
            multiparEntity.addPart("imgFile", fileBody);
        }
        MultipartRequest<BasicBean> multipartRequest = new MultipartRequest<BasicBean>(
                Request.Method.POST, uploadUrl, BasicBean.class, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cancelWaitingDialog();
                        DebugLog.systemOut("上传图片失败");
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
                    }
                }, new Response.Listener<BasicBean>() {
                    @Override
                    public void onResponse(BasicBean bean) {
                        cancelWaitingDialog();
                        // A null bean counts as failure just like a code other than "1", and in
                        // both cases groupImg keeps its earlier value.
                        if (bean != null && "1".equals(bean.code)) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "上传图片成功");
                            DebugLog.systemOut("img-->" + RequestURL.getInstance().IMG_ROOT_URL + bean.msg);
                            // Only the relative path is kept; the IMG_ROOT_URL prefix appears only
                            // in the log line above.
                            groupImg = bean.msg;
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
                        }
                    }
                }, multiparEntity);
        RequestManager.getInstance().getRequestQueue().add(multipartRequest);
    }
    
    /**
     * Checks the name, then POSTs the four form fields to the create URL. On code "1" the screen
     * closes; on any other code or a network error it stays open with the message shown, so the
     * user can retry.
     */
    private void submit() {
        String groupName = textTitle.getText().toString();
        // The empty-name check runs before showWaitingDialog, so rejecting input never leaves a
        // dialog open.
        if (groupName.length() < 1) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "部落名称输入有误");
            return;
        }
        showWaitingDialog("创建中...");
        Map<String, String> map = new HashMap<String, String>();
        map.put("groupname", groupName);
        // A null groupImg is sent as an empty string, so every map value is non-null.
        map.put("groupimg", groupImg == null ? "" : groupImg);
        map.put("note",textSubTitle.getText().toString());
        map.put("joinmethod", jionMethod);
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_CREATE_SUBIMT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);
                        cancelWaitingDialog();
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "创建成功");
                            // Only when launched with fromActivity set to
                            // "AccountSubMyInfoActivity" does it open the tribe list before
                            // finishing; any other caller simply gets the screen closed.
                            if ("AccountSubMyInfoActivity".equals(getIntent().getStringExtra("fromActivity"))) {
                                Intent intent = new Intent(AccountSubMyTribeCreateActivity.this, AccountSubMyTribeActivity.class);
                                startActivity(intent);
                            }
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
                }, map);
    }
	
}
