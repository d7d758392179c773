/*
 * Collects feedback text and optional photos, and posts them with the client name, app version and
 * device model to the user-feedback endpoint. A photo from the camera (request 18) or the gallery
 * (request 19) triggers uploadImg at once, and only paths the server accepts are kept in
 * uploadImgPath. Tapping the view with id btn_register runs submit, which checks the text, joins
 * the kept paths with commas and closes the screen when the server answers code 1.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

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
import com.veltanex.qieyoustore.ui.adapter.PhotoGridAdapterForPublish;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * 意见反馈
 *
 */
public class Tab3SubFeedbackActivity extends BaseActivity {

    private GridView mGridView;
    private PhotoGridAdapterForPublish mPhotoGridAdapter;
    private EditText editContent;

    /**
     * Server paths from successful uploads, without duplicates; it stays null until the first
     * success, and while null no imgs parameter is sent.
     */
    private List<String> uploadImgPath;// 上传成功的图片地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_3_sub_feedback_activity);
        DebugLog.systemOut("Tab3SubFeedbackActivity-->onCreate");
        initActionBarTitle("意见反馈");
        initActionBarBackBtn();

        editContent = (EditText) findViewById(R.id.edit_content);
        mGridView = (GridView) findViewById(R.id.grid_view);
        mPhotoGridAdapter = new PhotoGridAdapterForPublish(this);
        mGridView.setAdapter(mPhotoGridAdapter);
        // A null item marks the empty slot and opens the photo picker; cells that already hold an
        // item ignore clicks.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 点击空位时选择图片
                Object item = parent.getItemAtPosition(position);
                if (item == null) {
                    showPhotoActionSheetDialog();
                }
            }
        });
    }

    /**
     * Dispatches on view id; only btn_register does anything, and every other id is ignored.
     */
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_register:
                submit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each new picture is shown in the grid first and then uploaded on its own; cancelled
        // results and other request codes are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 18) {// 拍摄图片
                if (cameraFile != null && cameraFile.exists()) {
                    setPicture(cameraFile.getAbsolutePath());

                    mPhotoGridAdapter.setImgPath(listThumImgPath);

                    uploadImg();
                    // 先上传图片，上传成功后再提交
                }
            } else if (requestCode == 19) {// 从相册选择本地图片
                // 需要先上传图片，并记住上传成功的图片路径，没有上传成功的则先不提交
                if (data != null) {
                    // 获取图片的uri
                    Uri selectedImage = data.getData();
                    if (selectedImage != null) {

                        sendPicByUri(selectedImage);

                        mPhotoGridAdapter.setImgPath(listThumImgPath);
                        uploadImg();
                    }
                }
            }
        }
    }

    public void uploadImg() {
        showWaitingDialog("上传中...");

        String url = RequestURL.getInstance().ROOT_URL + "upload?type=headimg" + "&token="
                + MyApplication.getInstance().getUserInfo().token;

        MultipartEntity entity = new MultipartEntity();

        if (listHDImgPath != null && listHDImgPath.size() > 0) {
            // Only the last entry of listHDImgPath is attached; if that list is empty, the request
            // is sent without an imgFile part.
            FileBody img = new FileBody(new File(listHDImgPath.get(listHDImgPath.size() - 1)));
            entity.addPart("imgFile", img);
        }

        // Both listeners close the waiting dialog. A network error, or a code other than "1", only
        // shows a toast and leaves uploadImgPath unchanged, so that image is not sent with the
        // feedback.
        MultipartRequest<BasicBean> upRequest = new MultipartRequest<BasicBean>(Request.Method.POST,
                url, BasicBean.class,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cancelWaitingDialog();
                        DebugLog.systemOut("上传图片失败");
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
                    }
                },
                new Response.Listener<BasicBean>() {
                    @Override
                    public void onResponse(BasicBean bean) {
                        cancelWaitingDialog();

                        if (bean == null || !"1".equals(bean.code)) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
                            return;
                        }

                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "上传图片成功");

                        DebugLog.systemOut("img-->" + RequestURL.getInstance().IMG_ROOT_URL + bean.msg);

                        if (uploadImgPath == null) {
                            uploadImgPath = new ArrayList<String>();
                        }

                        // bean.msg is the server path; the contains check keeps a repeated path
                        // from appearing twice in the joined imgs value.
                        if (!uploadImgPath.contains(bean.msg)) {
                            uploadImgPath.add(bean.msg);
                        }

                        mPhotoGridAdapter.setData(uploadImgPath);
                    }
                }, entity);

        RequestManager.getInstance().getRequestQueue().add(upRequest);
    }

    /**
     * 检查并提交
     */
    private void submit() {
        String content = editContent.getText().toString();
        // Empty text is rejected before any dialog or request is shown; only the length is
        // checked, so text made only of spaces passes.
        if (content.length() < 1) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "反馈内容输入有误");
            return;
        }

        showWaitingDialog("提交中...");

        Map<String, String> params = new HashMap<String, String>();
        params.put("note", content);
        params.put("client", "Android");
        // getVersionName never returns null, so this parameter is at worst an empty string.
        params.put("version", getVersionName(this));
        // Build.MODEL is the device model name as reported by the system.
        params.put("device", android.os.Build.MODEL);

        if (uploadImgPath != null && uploadImgPath.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String imgPath : uploadImgPath) {
                sb.append(imgPath);
                sb.append(",");
            }
            // Removes the trailing comma: paths a and b first build "a,b," and are then sent as
            // "a,b" under the key imgs, not images as on the order-comment screen.
            sb.delete(sb.length() - 1, sb.length());
            params.put("imgs", sb.toString());
        }

        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_USER_FEEDBACK,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);

                        cancelWaitingDialog();

                        // Code "1" means success: show the server message and close. Any other
                        // code shows the message and keeps the form filled in.
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            MyToast.getInstance().showFaceViewInCenter(
                                    MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));

                            finish();
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(
                                    MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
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

    // 返回软件版本号
    public String getVersionName(Context context) {
        // The empty string is the fallback both when the lookup fails and when versionName is null
        // or empty.
        String result = "";

        try {
            PackageManager pm = context.getPackageManager();
            // Flags of 0 request no extra package details; only versionName is read from the
            // result.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);

            result = info.versionName;
            if (result == null || result.length() <= 0) {
                result = "";
            }
        } catch (Exception e) {
            DebugLog.exceptionOut(e);
        }

        return result;
    }
}
