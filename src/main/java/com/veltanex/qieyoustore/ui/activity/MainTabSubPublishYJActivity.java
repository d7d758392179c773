/*
 * Lets the user write a travel-note post and publish it to a chosen tribe. Each image is uploaded
 * as soon as it is picked: onActivityResult records the picture, and uploadImg posts it and stores
 * the server's returned path in uploadImgPath. Tribe and location come back from other screens
 * under request codes 17 and 16 and are kept in fields. submit checks the title and that at least
 * one image has been uploaded, then posts every field with the image paths joined by commas. Each
 * onResume refetches the user's joined tribes into mTribalBean, which decides whether tapping the
 * tribe row opens the selector.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.Activity;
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

public class MainTabSubPublishYJActivity extends BaseActivity {
    private TextView textGroupTitle;
    private CircleImageView imgIcon;
    private MyEditText editTitle;
    private MyEditText editTag;
    private EditText editContent;
    private NoScrollGridView mGridView;
    private PhotoGridAdapterForPublish mPhotoGridAdapter;

    /**
     * Holds the last parsed joined-tribes response. It stays null until the first fetch parses,
     * and a failed parse keeps the earlier value.
     */
    private MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean mTribalBean;
    private String selectedGroupId;
    /**
     * Server-side paths of the images uploaded so far, in upload order and without duplicates. The
     * list is created on the first successful upload, so null means no image has been uploaded
     * yet.
     */
    private List<String> uploadImgPath;
    /**
     * Strings as returned by the location screen; each one is sent as an empty string while it is
     * still null.
     */
    private String latitude, longitude, currentCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.main_tab_sub_publish_yj_activity);

        TextView rightTextView = (TextView) this.getActionBarRightTextView("  完成  ");
        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        TextView titleTextView = (TextView) this.getActionBarTitleTextView("发游记");
        Drawable drawableLeft = this.getResources().getDrawable(R.drawable.tab_0_icon_traval);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set first or
        // the icon would have zero size.
        drawableLeft.setBounds(0, 0, drawableLeft.getIntrinsicWidth(), drawableLeft.getIntrinsicHeight());
        titleTextView.setCompoundDrawables(drawableLeft, null, null, null);
        titleTextView.setCompoundDrawablePadding(5);
        this.initActionBar(this.getActionBarBackBtnView(), titleTextView, rightTextView);

        textGroupTitle = (TextView) this.findViewById(R.id.text_group_name);
        // This is the default label until a tribe is picked; until then selectedGroupId stays null
        // and submit sends an empty group.
        textGroupTitle.setText(Html.fromHtml("发布到<font color='#ff7373'>虚拟</font>部落"));

        imgIcon = (CircleImageView) this.findViewById(R.id.img_icon);
        // INVISIBLE keeps the icon's layout space while no tribe image is loaded; picking a tribe
        // makes it visible.
        imgIcon.setVisibility(View.INVISIBLE);

        editTitle = (MyEditText) this.findViewById(R.id.edit_path);
        editTitle.setTitleVisibility(View.GONE);
        editTitle.setHint("填写游记标题");
        editTitle.setTextSize(14);

        editTag = (MyEditText) this.findViewById(R.id.edit_tag);
        editTag.setTitleVisibility(View.GONE);
        editTag.setHint("多个请以空格隔开");
        editTag.setTextSize(14);
        // Limits tags to three, each at most six characters, by removing the last character
        // whenever the new text breaks a limit. Example: "a b c " splits into three tags, because
        // split drops trailing empty strings; typing "d" makes four, so the text goes back to "a b
        // c ". A seven-character tag is likewise cut back to six.
        editTag.setOnTextChangedListener(editTag, new MyEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View v, Editable s) {
                String text = s.toString();
                if (text.length() > 0) {
                    String[] array = text.split(" ");
                    if (array.length > 3) {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "每个帖子只可以设置3个标签哦");
                        editTag.setText(text.substring(0, text.length() - 1));
                        // Moves the cursor back to the end after the text is replaced.
                        editTag.setSelection(editTag.getText().length());
                    } else {
                        for (String tag : array) {
                            if (tag.length() > 6) {
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "每个标签只可以输6个字哦");
                                editTag.setText(text.substring(0, text.length() - 1));
                                editTag.setSelection(editTag.getText().length());
                                break;
                            }
                        }
                    }
                }
            }
        });

        editContent = (EditText) this.findViewById(R.id.edit_content);

        mGridView = (NoScrollGridView) this.findViewById(R.id.grid_view);
        mPhotoGridAdapter = new PhotoGridAdapterForPublish(this);
        mPhotoGridAdapter.setCount(9);
        mGridView.setAdapter(mPhotoGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is the slot that opens the photo action sheet; clicking a slot that
                // holds a photo does nothing.
                Object object = parent.getItemAtPosition(position);
                if (object == null) {
                    showPhotoActionSheetDialog();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including the return from the tribe selector or the recommend
        // screen, so a tribe joined there counts on the next tap.
        this.getMyJoinedTribal(1);
    }

    /**
     * If no joined tribes are known, which includes the time before the first fetch returns, the
     * tribe row shows a dialog instead of the selector.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_select:
                if (mTribalBean == null || mTribalBean.msg == null || mTribalBean.msg.size() == 0) {
                    this.showAffirmDialog();
                } else {
                    // Request code 17 is matched in onActivityResult, which reads the chosen
                    // group's id, name and image.
                    this.startActivityForResult(new Intent(this, MainTabSubPublishSelectTribalActivity.class), 17);
                }
                break;
            case R.id.linear_location:
                // Request code 16 is matched in onActivityResult, which reads latitude, longitude,
                // city and a display name.
                this.startActivityForResult(new Intent(this, MainTabSubPublishShowMyLocation.class), 16);
                break;
        }
    }

    private void showAffirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您还没有关注的部落，帖子将发到虚拟部落！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The negative button serves as a second action that opens the recommended tribes. This
        // activity stays underneath, so onResume refetches the tribes when the user comes back.
        builder.setNegativeButton("推荐部落", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(MainTabSubPublishYJActivity.this, MainTabSubPublishRecommendTribalActivity.class));
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            // Code 18 reads the picture from cameraFile, and code 19 takes the content Uri from
            // the returned Intent. In both cases the thumbnail list is pushed to the grid and the
            // new image is uploaded straight away.
            if (requestCode == 18) {
                if (cameraFile != null && cameraFile.exists()) {
                    this.setPicture(cameraFile.getAbsolutePath());
                    mPhotoGridAdapter.setImgPath(listThumImgPath);
                    this.uploadImg();
                }
            } else if (requestCode == 19) {
                if (data != null) {
                    Uri selectedImg = data.getData();
                    if (selectedImg != null) {
                        this.sendPicByUri(selectedImg);
                        mPhotoGridAdapter.setImgPath(listThumImgPath);
                        this.uploadImg();
                    }
                }
            } else if (requestCode == 17) {
                if (data != null) {
                    selectedGroupId = data.getStringExtra("selectedGroupId");
                    // The returned tribe name is placed inside the HTML font tag, so it is shown
                    // in the highlight colour.
                    textGroupTitle.setText(Html.fromHtml("发布到<font color='#ff7373'>" + data.getStringExtra("selectedGroupName") + "</font>部落"));
                    imgIcon.setVisibility(View.VISIBLE);
                    ImageUtils.loadImg(imgIcon, data.getStringExtra("selectedGroupImg"), R.drawable.tab_3_head_icon);
                }
            } else if (requestCode == 16) {
                if (data != null) {
                    latitude = data.getStringExtra("latitude");
                    longitude = data.getStringExtra("longitude");
                    currentCity = data.getStringExtra("city");
                    TextView textView = (TextView) this.findViewById(R.id.text_location);
                    textView.setText(data.getStringExtra("name"));
                }
            }
        }
    }

    private void submit() {
        String text = editTitle.getText().toString();
        // Validation order matters: an empty title is reported first, and a missing image only
        // once a title is present.
        if (text.length() < 1) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "游记标题输入有误");
        } else if (uploadImgPath == null || uploadImgPath.size() == 0) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "最低上传一张图片");
        } else {
            this.showWaitingDialog("发布中...");

            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "tour");
            // Missing group, location and city are sent as empty strings rather than left out.
            params.put("group", selectedGroupId == null ? "" : selectedGroupId);
            params.put("title", text);
            params.put("lon", longitude == null ? "" : longitude);
            params.put("lat", latitude == null ? "" : latitude);
            params.put("city", currentCity == null ? "" : currentCity);
            params.put("note", editContent.getText().toString());
            // Spaces become commas, so "a b c" is sent as "a,b,c".
            params.put("tags", editTag.getText().toString().replace(" ", ","));

            StringBuilder builder = new StringBuilder();
            for (String value : uploadImgPath) {
                builder.append(value);
                builder.append(",");
            }
            // Drops the trailing comma. The size check above guarantees at least one path, so the
            // builder is never empty here. Example: ["x.jpg","y.jpg"] gives "x.jpg,y.jpg".
            builder.delete(builder.length() - 1, builder.length());
            params.put("images", builder.toString());

            RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_PUBLISH, new Response.Listener<String>() {
                public void onResponse(String returnStr) {
                    DebugLog.systemOut("returnStr=" + returnStr);
                    cancelWaitingDialog();

                    // A return code of "1" means success; any other code shows the server's
                    // message and leaves the form as it is.
                    if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "发表成功");
                        // RESULT_OK tells the caller that a post was published before this screen
                        // closes.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                    }
                }
            }, new Response.ErrorListener() {
                public void onErrorResponse(VolleyError error) {
                    cancelWaitingDialog();
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                }
            }, params);
        }
    }

    /**
     * Uploads only the last path in listHDImgPath; onActivityResult calls this right after adding
     * a picture. If the list is empty, the request is still sent, just without a file part. The
     * waiting dialog stays up until one of the callbacks closes it.
     */
    public void uploadImg() {
        this.showWaitingDialog("上传中...");

        String url = RequestURL.getInstance().ROOT_URL + "upload?type=headimg&token=" + MyApplication.getInstance().getUserInfo().token;
        MultipartEntity entity = new MultipartEntity();
        if (listHDImgPath != null && listHDImgPath.size() > 0) {
            String path = listHDImgPath.get(listHDImgPath.size() - 1);
            FileBody fileBody = new FileBody(new File(path));
            entity.addPart("imgFile", fileBody);
        }

        MultipartRequest<BasicBean> multipartRequest = new MultipartRequest<BasicBean>(Request.Method.POST, url, BasicBean.class, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                cancelWaitingDialog();
                DebugLog.systemOut("上传图片失败");
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
            }
        }, new Response.Listener<BasicBean>() {
            public void onResponse(BasicBean result) {
                cancelWaitingDialog();
                if (result != null && "1".equals(result.code)) {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "上传图片成功");
                    // Only the relative path in result.msg is stored and later sent with the post;
                    // the full URL built with IMG_ROOT_URL is just logged.
                    DebugLog.systemOut("img-->" + RequestURL.getInstance().IMG_ROOT_URL + result.msg);
                    if (uploadImgPath == null) {
                        uploadImgPath = new ArrayList<String>();
                    }
                    // If the same path is returned twice it is stored once, so the images
                    // parameter never repeats it.
                    if (!uploadImgPath.contains(result.msg)) {
                        uploadImgPath.add(result.msg);
                    }
                    mPhotoGridAdapter.setData(uploadImgPath);
                } else {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
                }
            }
        }, entity);
        RequestManager.getInstance().getRequestQueue().add(multipartRequest);
    }

    private void getMyJoinedTribal(int page) {
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_GROUP, new Response.Listener<String>() {
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                // This request opens no waiting dialog, so it closes none: one shown now belongs
                // to an upload or the publish still running.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        // The whole response is reparsed with Gson in lenient mode, which accepts
                        // slightly malformed JSON. If it throws, mTribalBean keeps its earlier
                        // value.
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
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
            public void onErrorResponse(VolleyError error) {
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
            }
        }, null);
    }
}
