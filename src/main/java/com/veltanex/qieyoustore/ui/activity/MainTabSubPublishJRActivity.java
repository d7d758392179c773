/*
 * Collects a trip-companion post (title, route, departure date, day count, tags, free text and
 * photos) and publishes it to the forum as type "jianren". Photos are uploaded one at a time as
 * soon as they are taken or picked. uploadImg posts the newest high-resolution file and stores the
 * server path it gets back in uploadImgPath, which both refreshes the grid and later fills the
 * "images" field of submit. onResume reloads the user's joined groups into mTribalBean, which
 * decides whether tapping the group row opens a picker or a prompt. Group and location choices
 * come back through onActivityResult under request codes 17 and 16.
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
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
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
import com.veltanex.qieyoustore.ui.widget.UIPickerView;
import com.veltanex.qieyoustore.utils.DateUtils;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.InputUtil;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * 类描述：结伴出行
 */
public class MainTabSubPublishJRActivity extends BaseActivity{

    private MyEditText editTitle;
    private MyEditText editPath;
    private TextView editDate;
    private MyEditText editCount;
    private MyEditText editTag;
    private EditText editContent;
    private NoScrollGridView mGridView;
    /**
     * Adapter for the photo grid; limited to 9 slots in onCreate, where a null item marks the
     * empty add-photo slot.
     */
    private PhotoGridAdapterForPublish mPhotoGridAdapter;
    private TextView textGroupTitle;
    private CircleImageView imgIcon;
    private PopupWindow timeWindow;//时间选择框
    /**选择的部落**/
    private String selectedGroupId;
    /**角色**/
    private MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean mTribalBean;
    /**上传图片返回的地址**/
    private List<String> uploadImgPath;
    /**经纬度**/
    private String longitude;
    private String latitude;
    /**
     * City name returned with the location pick; sent as "city", or as an empty string when no
     * location was chosen.
     */
    private String currentCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_sub_publish_jr_activity);

        // The only path to submit; the action bar's right text acts as the publish button.
        TextView rightView = (TextView) getActionBarRightTextView("  完成  ");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        TextView centerView = (TextView) getActionBarTitleTextView("发捡人");
        // setCompoundDrawables draws nothing without bounds, so the icon's intrinsic size is set
        // first.
        Drawable leftDrawable = getResources().getDrawable(R.drawable.tab_0_icon_findpersion);
        leftDrawable.setBounds(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
        centerView.setCompoundDrawables(leftDrawable, null, null, null);
        centerView.setCompoundDrawablePadding(5);

        initActionBar(getActionBarBackBtnView(), centerView, rightView);

        textGroupTitle = (TextView) findViewById(R.id.text_group_name);
        // Default label until a group comes back under request 17; the group icon stays invisible
        // until then.
        textGroupTitle.setText(Html.fromHtml("发布到<font color='#ff7373'>虚拟</font>部落"));
        imgIcon = (CircleImageView) findViewById(R.id.img_icon);
        imgIcon.setVisibility(View.INVISIBLE);

        editTitle = (MyEditText) findViewById(R.id.edit_title_0);
        editTitle.setTitleVisibility(View.GONE);
        editTitle.setHint("请填写捡人标题");
        editTitle.setTextSize(14f);

        editPath = (MyEditText) findViewById(R.id.edit_path);
        editPath.setTitleVisibility(View.GONE);
        editPath.setHint("多个请以空格隔开");
        editPath.setTextSize(14f);

        editDate = (TextView) findViewById(R.id.edit_date);
        // Prefilled with today's date, so the date check in submit passes even if the picker is
        // never opened.
        editDate.setText(DateUtils.getSystemTime("yyyy-MM-dd"));
        editDate.setTextSize(14f);
        editDate.setInputType(InputType.TYPE_CLASS_PHONE);
        editDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ten years, 2015 through 2024; rebuilt on every tap but used only when the window
                // is first created.
                String[] years = new String[10];
                int year = 2015;
                for(int i = 0; i < years.length; i++)
                {
                    years[i] = String.valueOf(year++);
                }
                // The picker window is built once and reused; its dismiss listener closes over
                // timeWindow, which is set by then.
                if (timeWindow == null) {
                    //创建popupWindow
                    timeWindow = UIPickerView.getInstance().createPickerWithYMD(getBaseContext(), years, new UIPickerView.OnUIPickerViewDismissListener() {
                        @Override
                        public void onPickerDismiss(int clickedBtnIndex, int[] selectIndexes, String[] values) {
                            timeWindow.dismiss();
                            // Only button index 1 writes the date; any other button just closes
                            // the picker. For example, values {"2016","5","3"} give "2016-5-3".
                            if (clickedBtnIndex == 1) {
                                editDate.setText(values[0] + "-" + values[1] + "-" + values[2]);
                            }
                        }
                    }, new int[]{-1});
                }
                if (!timeWindow.isShowing()) {
                    timeWindow.showAtLocation(editDate, Gravity.BOTTOM, 0, 0);
                    // Hides the soft keyboard so it does not cover the picker shown at the bottom.
                    InputUtil.hideInputKeyboard(MainTabSubPublishJRActivity.this);
                }
            }
        });

        editCount = (MyEditText) findViewById(R.id.edit_count);
        editCount.setTitleVisibility(View.GONE);
        // Default trip length of 3 days.
        editCount.setText("3");
        editCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        editCount.setOnTextChangedListener(editCount, new MyEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View view, Editable s) {
                int count=StringUtils.str2Int(s.toString());
                // Caps the day count: typing "400" replaces the text with "365" and moves the
                // cursor to the end. There is no lower bound here; an empty field is caught in
                // submit.
                if(count>365)
                {
                    editCount.setText("365");
                    editCount.setSelection(editCount.getText().length());
                }
            }
        });

        editTag = (MyEditText) findViewById(R.id.edit_tag);
        editTag.setTitleVisibility(View.GONE);
        editTag.setHint("多个请以空格隔开,最多设置3个标签");
        editTag.setTextSize(14f);
        editTag.setOnTextChangedListener(editTag, new MyEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(View view, Editable s) {
                String str = s.toString();
                if(str.length() > 0)
                {
                    // split drops trailing empty strings, so "a b c " still gives 3 tags, and
                    // typing "d" after it gives 4.
                    String[] tags = str.split(" ");
                    if(tags.length > 3)
                    {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "每个帖子只可以设置3个标签哦");
                        // Removes the last character, the one that pushed the count over 3, then
                        // puts the cursor back at the end.
                        editTag.setText(str.substring(0, str.length() - 1));
                        editTag.setSelection(editTag.getText().length());
                    }
                    else
                    {
                        for(String tag : tags)
                        {
                            // The first tag longer than 6 characters loses the text's last
                            // character; break stops after one trim per change.
                            if(tag.length()>6) {
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "每个标签只可以写6个字哦");
                                editTag.setText(str.substring(0, str.length() - 1));
                                editTag.setSelection(editTag.getText().length());
                                break;
                            }
                        }
                    }
                }
            }
        });

        editContent = (EditText) findViewById(R.id.edit_content);
        mGridView = (NoScrollGridView) findViewById(R.id.grid_view);
        mPhotoGridAdapter = new PhotoGridAdapterForPublish(this);
        // At most 9 photos per post.
        mPhotoGridAdapter.setCount(9);
        mGridView.setAdapter(mPhotoGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);
                // Only the empty slot (null item) opens the photo source chooser; tapping an
                // existing photo does nothing here.
                if (object == null) {
                    showPhotoActionSheetDialog();
                }
            }

        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //网络请求加入的部落(角色)
        getMyJoinedTribal(1);
    }

    public void onClick(View view) {

        Intent intent = null;
        switch (view.getId()) {
            case R.id.linear_select:
                // With no joined groups loaded yet (null bean, null list or empty list), the
                // prompt is shown instead of the group picker.
                if(mTribalBean == null || mTribalBean.msg == null || mTribalBean.msg.size() == 0) {
                    showAffirmDialog();
                }
                else {
                    intent = new Intent(this, MainTabSubPublishSelectTribalActivity.class);
                    startActivityForResult(intent, 17);
                }
                break;
            case R.id.linear_location:
                // The chosen location comes back in onActivityResult under request code 16.
                intent = new Intent(this,MainTabSubPublishShowMyLocation.class);
                startActivityForResult(intent, 16);
                break;
        }
    }

    /**
     * 显示加入部落的dialog
     */
    private void showAffirmDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您还没有关注的部落，帖子将发到虚拟部落！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("推荐部落", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Started without a result; the onResume reload picks up any group joined there.
                Intent intent = new Intent(MainTabSubPublishJRActivity.this, MainTabSubPublishRecommendTribalActivity.class);
                startActivity(intent);
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK is ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 18) {
                // Request 18 is the camera; the grid is switched to the thumbnail list and the new
                // photo is uploaded at once.
                if (cameraFile != null && cameraFile.exists()) {
                    setPicture(cameraFile.getAbsolutePath());
                    //上传图片
                    mPhotoGridAdapter.setImgPath(listThumImgPath);
                    uploadImg();
                }
            }
            //图库选择
            else if (requestCode == 19) {
                // Request 19 is the gallery; a result without a Uri adds and uploads nothing.
                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        sendPicByUri(uri);
                        //上传图片
                        mPhotoGridAdapter.setImgPath(listThumImgPath);
                        uploadImg();
                    }
                }
            }
            else if(requestCode == 17)
            {
                if(data != null)
                {
                    // Kept for the "group" field of submit; it stays null, sent as "", until a
                    // group is picked.
                    selectedGroupId = data.getStringExtra("selectedGroupId");
                    textGroupTitle.setText(Html.fromHtml("发布到<font color='#ff7373'>" + data.getStringExtra("selectedGroupName") + "</font>部落"));
                    imgIcon.setVisibility(View.VISIBLE);
                    ImageUtils.loadImg(imgIcon, data.getStringExtra("selectedGroupImg"), R.drawable.tab_3_head_icon);
                }
            }
            else if(requestCode == 16) {
                if (data != null) {
                    // Coordinates are kept as strings and passed to the server unchanged.
                    latitude = data.getStringExtra("latitude");
                    longitude = data.getStringExtra("longitude");
                    currentCity = data.getStringExtra("city");
                    ((TextView)findViewById(R.id.text_location)).setText(data.getStringExtra("name"));
                }
            }
        }
    }

    private void submit() {

        // validate
        String title = editTitle.getText().toString();
        // Checks run in form order and the first failure stops submit with a toast. The title
        // needs at least 2 characters.
        if (title.length() < 2) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "捡人标题输入有误");
            return;
        }

        // validate
        String path = editPath.getText().toString();
        // Route and date need at least 3 characters, one more than the title.
        if (path.length() <= 2) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "旅行路线输入有误");
            return;
        }

        String date = editDate.getText().toString();
        if (date.length() <= 2) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "出发日期输入有误");
            return;
        }

        String count = editCount.getText().toString();
        if (count.length() < 1) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "旅游天数输入有误");
            return;
        }

        // validate
        if (uploadImgPath == null || uploadImgPath.size() == 0 ) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "最低上传一张图片");
            return;
        }

        // Closed by either listener of the publish request below.
        showWaitingDialog("发布中...");

        Map<String, String> map = new HashMap<String, String>();
        // Absent optional values (group, lon, lat, city) are sent as empty strings rather than
        // left out.
        map.put("type", "jianren");
        map.put("group", selectedGroupId == null ? "" : selectedGroupId);
        // Spaces become commas, so "A B C" is sent as "A,B,C"; double spaces leave an empty entry,
        // as in "A,,B".
        map.put("line", path.replace(" ", ","));
        map.put("title", title);
        map.put("lon", longitude == null ? "" : longitude);
        map.put("lat", latitude == null ? "" : latitude);
        map.put("city", currentCity == null ? "" : currentCity);
        map.put("note", editContent.getText().toString());
        map.put("tags", editTag.getText().toString().replace(" ",","));

        StringBuilder sb = new StringBuilder();
        for(String imgPath : uploadImgPath)
        {
            sb.append(imgPath).append(",");
        }
        // Drops the trailing comma; the builder is never empty here because of the image check
        // above. ["a.jpg","b.jpg"] gives "a.jpg,b.jpg".
        sb.delete(sb.length() - 1, sb.length());
        map.put("images", sb.toString());
        map.put("day",count);
        map.put("start_time",date);

        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_PUBLISH, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                // Return code "1" means published: the caller gets RESULT_OK and the screen
                // closes. Otherwise the server message is shown and the form stays filled.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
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
                // On a network failure the form stays as it was, so the user can try again.
                cancelWaitingDialog();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
            }
        }, map);
    }

    /**
     * 上传图片
     */
    public void uploadImg(){
        showWaitingDialog("上传中...");
        // Upload URL with type "headimg" and the logged-in user's token as query parameters.
        String url = RequestURL.getInstance().ROOT_URL + "upload?type=headimg&token=" + MyApplication.getInstance().getUserInfo().token;
        MultipartEntity mpe = new MultipartEntity();
        // Sends only the last local path, the photo just added; with an empty list the request
        // still goes out with no file part.
        if(listHDImgPath != null && listHDImgPath.size() > 0){
            File file = new File(listHDImgPath.get(listHDImgPath.size() - 1));
            FileBody fb = new FileBody(file);
            mpe.addPart("imgFile", fb);
        }
        // Multipart body, so the request is built here and queued directly instead of going
        // through doPost.
        MultipartRequest<BasicBean> multipartRequest = new MultipartRequest<BasicBean>(Request.Method.POST, url, BasicBean.class, new Response.ErrorListener() {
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
                // On code "1", msg holds the stored image path; IMG_ROOT_URL is prefixed only for
                // the log line.
                if (response != null && "1".equals(response.code)) {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "上传图片成功");
                    DebugLog.systemOut("img-->" + RequestURL.getInstance().IMG_ROOT_URL + response.msg);
                    if(uploadImgPath == null)
                    {
                        uploadImgPath = new ArrayList<String>();
                    }

                    // The same returned path is never added twice.
                    if(!uploadImgPath.contains(response.msg))
                    {
                        uploadImgPath.add(response.msg);
                    }

                    // Replaces the grid's local thumbnails with the uploaded paths.
                    mPhotoGridAdapter.setData(uploadImgPath);
                } else {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "上传图片失败");
                }
            }
        }, mpe);
        RequestManager.getInstance().getRequestQueue().add(multipartRequest);
    }

    /**
     * 获取加入的部落和角色
     */
    private void getMyJoinedTribal(int page){

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_GROUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                // This request opens no waiting dialog, so it closes none: one shown now belongs
                // to an upload or the publish still running.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try{
                        // Lenient parsing accepts slightly malformed JSON; if parsing still fails,
                        // the earlier mTribalBean is kept.
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        reader.setLenient(true);
                        mTribalBean = new Gson().fromJson(reader, MainTabSubPublishSelectTribalActivity.MyJoninedTribalBean.class);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                } else {
                    // A non-"1" code leaves mTribalBean unchanged and shows the server's message.
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only shows a toast; the next resume tries again.
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        //panelWindow消失
        UIPickerView.getInstance().dismissPopupWindow();
        super.onDestroy();
    }
}
