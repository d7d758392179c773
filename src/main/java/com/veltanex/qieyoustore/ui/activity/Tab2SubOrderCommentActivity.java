/*
 * Lets the user rate an order with one to five stars, write a comment, attach photos and post it
 * all to the order-comment endpoint. onCreate reads the order id from the launching intent and
 * draws the star row. Touching a star stores its tag in score and posts a Message, whose handler
 * redraws the row and the label. Each photo from the camera (request 18) or the gallery (request
 * 19) is uploaded at once by uploadImg, and only paths the server accepts go into uploadImgPath.
 * submit then sends the text, the current score and those paths, and closes the screen when the
 * server answers code 1.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.veltanex.qieyoustore.ui.adapter.PhotoGridAdapterForPublish;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollGridView;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

/**
 * 订单评论
 *
 */
public class Tab2SubOrderCommentActivity extends BaseActivity {

    /**
     * Sent as the order parameter; getStringExtra leaves it null if the launching intent has no
     * orderId extra.
     */
    private String orderId;

    private LinearLayout linearStart;
    private NoScrollGridView mGridView;
    private TextView textComment;
    private PhotoGridAdapterForPublish mPhotoGridAdapter;
    private EditText editContent;

    /**
     * Server paths returned by successful uploads, in upload order and without duplicates; it is
     * created on the first success, so null means nothing has been accepted yet.
     */
    private List<String> uploadImgPath;// 上传成功的图片地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_2_sub_order_comment_activity);

        // The right-hand action-bar text works as the submit button.
        TextView rightView = (TextView) getActionBarRightTextView("  提交  ");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("订单评论"), rightView);

        orderId = getIntent().getStringExtra("orderId");

        linearStart = (LinearLayout) findViewById(R.id.linear_start);
        // Starts with five filled stars, matching the default value of score.
        linearStart.addView(initStar(5));

        mGridView = (NoScrollGridView) findViewById(R.id.grid_view);
        mPhotoGridAdapter = new PhotoGridAdapterForPublish(this);
        mGridView.setAdapter(mPhotoGridAdapter);
        // Only a null item, the empty slot, opens the photo picker; cells that already hold an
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

        textComment = (TextView) findViewById(R.id.text_comment);

        editContent = (EditText) findViewById(R.id.edit_content);
    }

    // 星星评分
    private int score = 5;
    /**
     * Created while the activity is constructed, so messages are handled in order on that thread;
     * arg1 carries the chosen score. initStar(arg1) runs before addView, so its removeAllViews
     * clears the old row first and linearStart keeps a single row. A value outside 1 to 5 redraws
     * the stars but leaves the label unchanged.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            linearStart.addView(initStar(msg.arg1));

            switch (msg.arg1) {
                case 1:
                    textComment.setText("非常不满意");
                    break;
                case 2:
                    textComment.setText("不满意 ");
                    break;
                case 3:
                    textComment.setText("一般");
                    break;
                case 4:
                    textComment.setText("满意");
                    break;
                case 5:
                    textComment.setText("非常满意");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Each star's tag is its position, so touching the third star sets score to 3 and posts arg1 =
     * 3: stars 1 to 3 are drawn filled and the label reads 一般. score changes on every event, but
     * only ACTION_UP and ACTION_MOVE post a redraw. Returning true consumes ACTION_DOWN, so the
     * rest of the gesture stays with the star first touched.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            score = (Integer) v.getTag();

            Message msg = mHandler.obtainMessage();
            msg.arg1 = score;

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mHandler.sendMessage(msg);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mHandler.sendMessage(msg);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * The parameter, not the score field, sets how many stars are filled: positions 1 to score.
     * The method empties linearStart but does not add the new row, so the caller must add the
     * returned view. A value of 0 or less leaves every star empty, and a value above 5 fills all
     * five.
     */
    View initStar(int score) {
        linearStart.removeAllViews();

        LinearLayout linearStar = new LinearLayout(this);
        linearStar.setOrientation(LinearLayout.HORIZONTAL);
        linearStar.setGravity(Gravity.CENTER_VERTICAL);

        for (int i = 1; i < 6; i++) {
            ImageView starView = new ImageView(this);
            starView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            if (i <= score) {
                starView.setImageResource(R.drawable.shop_detail_icon_like);
            } else {
                starView.setImageResource(R.drawable.shop_detail_icon_unlike);
            }
            // touchListener reads this tag back as the score.
            starView.setTag(i);

            starView.setOnTouchListener(touchListener);

            linearStar.addView(starView);
        }

        return linearStar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches show the new picture in the grid first and then upload it straight away; a
        // cancelled result or another request code changes nothing.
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
            // Only the last entry of listHDImgPath is attached to this request.
            FileBody img = new FileBody(new File(listHDImgPath.get(listHDImgPath.size() - 1)));
            entity.addPart("imgFile", img);
        }

        // A network error, or a server code other than "1", only shows a toast; that image then
        // stays out of uploadImgPath and is not sent with the comment.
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

                        // bean.msg holds the server path; the contains check keeps a path that
                        // comes back twice from being sent twice.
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
        // An empty comment stops here with a toast, before any dialog or request; only the length
        // is checked.
        if (content.length() < 1) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "评论内容输入有误");
            return;
        }

        showWaitingDialog("提交中...");

        // order=订单id + note=内容 + stars=星级
        Map<String, String> params = new HashMap<String, String>();
        params.put("order", orderId);
        params.put("note", content);
        // This is the value from the last touch, or 5 if no star was touched.
        params.put("stars", String.valueOf(score));

        if (uploadImgPath != null && uploadImgPath.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String imgPath : uploadImgPath) {
                sb.append(imgPath);
                sb.append(",");
            }
            // Drops the trailing comma, so paths a.jpg and b.jpg are sent as "a.jpg,b.jpg"; the
            // size check above means the builder is never empty here.
            sb.delete(sb.length() - 1, sb.length());
            params.put("images", sb.toString());
        }

        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_ORDER_COMMENT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);

                        cancelWaitingDialog();

                        // Code "1" counts as success. The server message is shown either way, but
                        // only success closes the screen, so after a failure the typed text stays
                        // for another try.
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
}
