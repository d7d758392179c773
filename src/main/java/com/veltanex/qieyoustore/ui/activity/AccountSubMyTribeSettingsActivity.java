/*
 * Shows and edits one tribe group's settings. onCreate reads the group id and a serialized Msg
 * from the launching intent and fills the title, icon, note and three join-method check boxes from
 * it. Name and note edits go through AccountSubInputInfoActivity, and the intent type "0" or "2"
 * tells onActivityResult which field came back. A new icon is first sent as a multipart upload.
 * Every change ends in updateMyInfo, which posts one key/value pair plus the group id, and msg is
 * updated locally so later edits start from the newest values.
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
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * 部落设置
 */
public class AccountSubMyTribeSettingsActivity extends BaseActivity {
    /**
     * Request code for the text-input screen. It differs from 18 and 19, which onActivityResult
     * treats as the camera and gallery results.
     */
    public final int REQUEST_CODE_INPUT_INFO = 10;
    /**
     * Group id sent with every save; a null id is sent as an empty string.
     */
    private String groupId;
    /**
     * Local copy of the group's settings, changed in place as each edit is applied, before the
     * server replies.
     */
    private AccountSubMyTribeManageActivity.GroupAdminBean.Msg msg;
    /**
     * Join-method boxes kept mutually exclusive by hand: box 0 stands for "able", 1 for "verify",
     * 2 for "noable".
     */
    private CheckBox mCheckBox0, mCheckBox1, mCheckBox2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_sub_my_tribe_settings_activity);
        initActionBarTitle("部落设置");
        initActionBarBackBtn();
        groupId = getIntent().getStringExtra("groupId");
        msg = (AccountSubMyTribeManageActivity.GroupAdminBean.Msg) getIntent()
                .getSerializableExtra("msg");
        mCheckBox0 = (CheckBox) findViewById(R.id.check_box_join_setting_0);
        mCheckBox1 = (CheckBox) findViewById(R.id.check_box_join_setting_1);
        mCheckBox2 = (CheckBox) findViewById(R.id.check_box_join_setting_2);

        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(msg.group_name);
        CircleImageView imgIcon = (CircleImageView) findViewById(R.id.img_icon);
        ImageUtils.loadImg(imgIcon, msg.group_img, R.drawable.tab_3_head_icon);
        TextView textSubTitle = (TextView) findViewById(R.id.text_sub_title);
        textSubTitle.setText(msg.note);
        // Checks exactly one box for a known join_method; any other value, null included, leaves
        // the boxes as the layout set them.
        if ("able".equals(msg.join_method)) {
            mCheckBox0.setChecked(true);
            mCheckBox1.setChecked(false);
            mCheckBox2.setChecked(false);
        } else if ("verify".equals(msg.join_method)) {
            mCheckBox0.setChecked(false);
            mCheckBox1.setChecked(true);
            mCheckBox2.setChecked(false);
        } else if ("noable".equals(msg.join_method)) {
            mCheckBox0.setChecked(false);
            mCheckBox1.setChecked(false);
            mCheckBox2.setChecked(true);
        }
    }

    /**
     * Dispatches clicks by view id. In the join-method cases the boxes are set explicitly, so
     * tapping an already checked box, which would toggle it off, leaves it checked again.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_action_icon:
                showPhotoActionSheetDialog();
                break;
            case R.id.linear_action_title: {
                Intent mIntent = new Intent(this, AccountSubInputInfoActivity.class);
                mIntent.putExtra("fromActivity", "AccountSubMyTribeSettingsActivity");
                // The current value is passed so the input screen can show it; with msg null no
                // "value" extra is sent at all.
                if (msg != null) {
                    mIntent.putExtra("value", msg.group_name == null ? "" : msg.group_name);
                }
                // The intent type serves only as a field tag, read back in onActivityResult; "0"
                // marks the group name.
                mIntent.setType("0");
                startActivityForResult(mIntent, REQUEST_CODE_INPUT_INFO);
                break;
            }
            case R.id.linear_action_note: {
                Intent mIntent = new Intent(this, AccountSubInputInfoActivity.class);
                mIntent.putExtra("fromActivity", "AccountSubMyTribeSettingsActivity");
                if (msg != null) {
                    mIntent.putExtra("value", msg.note == null ? "" : msg.note);
                }
                // "2" marks the note field.
                mIntent.setType("2");
                startActivityForResult(mIntent, REQUEST_CODE_INPUT_INFO);
                break;
            }
            case R.id.check_box_join_setting_0: {
                mCheckBox0.setChecked(true);
                mCheckBox1.setChecked(false);
                mCheckBox2.setChecked(false);
                // The boxes change before the request is sent, so the screen shows the new choice
                // while the save is pending.
                updateMyInfo("joinmethod", "able");
                break;
            }
            case R.id.check_box_join_setting_1: {
                mCheckBox0.setChecked(false);
                mCheckBox1.setChecked(true);
                mCheckBox2.setChecked(false);
                updateMyInfo("joinmethod", "verify");
                break;
            }
            case R.id.check_box_join_setting_2: {
                mCheckBox0.setChecked(false);
                mCheckBox1.setChecked(false);
                mCheckBox2.setChecked(true);
                updateMyInfo("joinmethod", "noable");
                break;
            }
            default:
                break;
        }
    }

    /**
     * 拍照、从相册选图或编辑信息返回后调用
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled camera, gallery or input screen leaves everything
        // unchanged.
        if (RESULT_OK == resultCode) {
            // Camera result: the photo is taken from the inherited cameraFile rather than from
            // data, and only if that file exists.
            if (requestCode == 18) {
                if (cameraFile != null && cameraFile.exists()) {
                    clearBitmap();
                    setPicture(cameraFile.getAbsolutePath());
                    // Uploads whatever paths listThumImgPath holds once setPicture has run.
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
            } else if (requestCode == REQUEST_CODE_INPUT_INFO) {
                if (data != null) {
                    String value = data.getStringExtra("value");
                    if (value != null && msg != null) {
                        // Reads the field tag from the returned intent's type: 0 updates the name,
                        // 2 the note, and anything else is ignored.
                        int index = StringUtils.str2Int(data.getType());
                        switch (index) {
                            case 0: {
                                // The local copy and the title view change first, then the value
                                // is saved to the server.
                                msg.group_name = value;
                                TextView textTitle = (TextView) findViewById(R.id.text_title);
                                textTitle.setText(msg.group_name);
                                updateMyInfo("groupname", value);
                                break;
                            }
                            case 2: {
                                msg.note = value;
                                TextView textSubTitle = (TextView) findViewById(R.id.text_sub_title);
                                textSubTitle.setText(msg.note);
                                updateMyInfo("note", value);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds every path as an "imgFile" part of one multipart POST, with the user token in the query
     * string. On code "1", bean.msg is taken as the new image path: it is shown in the icon and
     * then saved to the group under "groupimg". An empty list still sends a request, with no
     * parts.
     */
    public void uploadImg(List<String> filePath) {
        showWaitingDialog("上传中...");
        String url = RequestURL.getInstance().ROOT_URL + "upload?type=headimg" + "&token="
                + MyApplication.getInstance().getUserInfo().token;
        MultipartEntity entity = new MultipartEntity();
        for (String imagePath : filePath) {
            FileBody body = new FileBody(new File(imagePath));
            entity.addPart("imgFile", body);
        }
        MultipartRequest<BasicBean> request = new MultipartRequest<BasicBean>(
                Request.Method.POST, url, BasicBean.class,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cancelWaitingDialog();
                        DebugLog.systemOut("上传图片失败");
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                "上传图片失败");
                    }
                }, new Response.Listener<BasicBean>() {
            @Override
            public void onResponse(BasicBean bean) {
                cancelWaitingDialog();
                // A null bean or any code other than "1" counts as failure, and group_img is left
                // as it was.
                if (bean != null && "1".equals(bean.code)) {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "上传图片成功");
                    DebugLog.systemOut("img-->" + RequestURL.getInstance().IMG_ROOT_URL + bean.msg);
                    if (msg != null) {
                        msg.group_img = bean.msg;
                        CircleImageView imgIcon = (CircleImageView) findViewById(R.id.img_icon);
                        ImageUtils.loadImg(imgIcon, msg.group_img, R.drawable.tab_3_head_icon);
                        updateMyInfo("groupimg", bean.msg);
                    }
                } else {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
                }
            }
        }, entity);
        RequestManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * 修改群信息
     */
    private void updateMyInfo(String key, String value) {
        showWaitingDialog("保存中...");
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        params.put("group", groupId == null ? "" : groupId);
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_SETTINGS_SUBMIT,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);
                        cancelWaitingDialog();
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            // Once set, RESULT_OK stays even if a later save fails, since nothing
                            // here resets it.
                            setResult(RESULT_OK);
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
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
