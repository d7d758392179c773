/*
 * Lets the user pick one of the groups they have joined and hands that choice back to the calling
 * screen. onCreate builds the list and requests the joined groups once, and a successful response
 * appends them to listTribal and toggles the no-data view. The inner adapter draws a summary row
 * at position 0 and one row per group after it, so list position p maps to listTribal index p - 1.
 * Checking a row's checkbox writes the group's id, name and image into the activity's intent,
 * returns RESULT_OK and finishes.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class MainTabSubPublishSelectTribalActivity extends BaseActivity {

    private ListView mListView;

    private SelectTribalListAdapter mAdapter;
    private List<MyJoninedTribalBean.Msg> listTribal;
    /**
     * getView draws the row whose group_id equals this value as checked; every other row is drawn
     * unchecked.
     */
    private String selectedGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide both list_view and no_data_view, since both are looked up by id
        // here.
        setContentView(R.layout.tab_3_sub_my_id_card_info_activity);

        initActionBarTitle("选择部落");
        initActionBarBackBtn();

        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setDividerHeight(0);

        initListView();

        // Loads once on creation. There is no pull-to-refresh or paging trigger on this screen.
        getMyJoinedTribal(1);
    }

    private void initListView() {
        listTribal = new ArrayList<MyJoninedTribalBean.Msg>();
        mAdapter = new SelectTribalListAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * The page argument is only stored in currentPage. The GET carries null params, so each
     * successful response is appended to listTribal as a whole.
     */
    private void getMyJoinedTribal(final int page) {
        showWaitingDialog(null);
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_GROUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        reader.setLenient(true);
                        MyJoninedTribalBean mTribalBean = new Gson().fromJson(reader, MyJoninedTribalBean.class);
                        if (mTribalBean.msg != null && mTribalBean.msg.size() > 0) {
                            currentPage = page;
                            listTribal.addAll(mTribalBean.msg);
                        }
                        // Shows the no-data view only when, after appending, listTribal has no
                        // groups.
                        if (listTribal != null && listTribal.size() > 0) {
                            findViewById(R.id.no_data_view).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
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
            public void onErrorResponse(VolleyError volleyError) {
                cancelWaitingDialog();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(volleyError));
            }
        }, null);
    }

    /**
     * Gson model for the joined-groups response. All fields are strings, and msg holds one entry
     * per group.
     */
    public class MyJoninedTribalBean {
        public String code;
        public List<Msg> msg;

        public class Msg {
            public String group_id;
            public String member_id;
            public String group_name;
            public String group_img;
            public String group_topics;
            public String members;
            public String topics;
            public String today_topics;
            public String last_visited;
            public String is_admin;
            public String waiting;
        }
    }

    /**
     * Reads listTribal and selectedGroupId directly from the activity. It also serves as the click
     * listener for every row's checkbox.
     */
    class SelectTribalListAdapter extends BaseAdapter implements View.OnClickListener{

        @Override
        public int getCount() {
            // Adds one summary row before the groups, so 3 joined groups give 4 rows.
            return listTribal == null ? 0 : listTribal.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows themselves cannot be clicked, so a choice is made only through the checkbox.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View contentView = null;
            // Position 0 is the summary row. Its subtitle is getCount() - 1, which is the number
            // of groups, e.g. "3".
            if (position == 0) {
                contentView = View.inflate(MainTabSubPublishSelectTribalActivity.this, R.layout.simple_group_list_item, null);
                ImageView imgIcon = (ImageView) contentView.findViewById(R.id.img_icon);
                imgIcon.setBackgroundResource(R.drawable.account_sub_myinfo_list_icon_0);
                TextView textTitle = (TextView) contentView.findViewById(R.id.text_title);
                textTitle.setText("我关注的部落");
                TextView textSubTitle = (TextView) contentView.findViewById(R.id.text_sub_title);
                textSubTitle.setText(String.valueOf(getCount() - 1));
                contentView.findViewById(R.id.img_arrow).setVisibility(View.GONE);
            } else {
                // Views are inflated fresh on every call and convertView is ignored, so each row's
                // checked state is rebuilt from selectedGroupId each time.
                contentView = View.inflate(MainTabSubPublishSelectTribalActivity.this, R.layout.main_tab_sub_publish_select_tribal_list_item, null);
                MyJoninedTribalBean.Msg msg = listTribal.get(position - 1);
                TextView textTitle = (TextView) contentView.findViewById(R.id.text_title);
                textTitle.setText(msg.group_name);
                TextView textSubTitle = (TextView) contentView.findViewById(R.id.text_subtitle);
                textSubTitle.setText(String.format("帖子%s     关注%s", msg.group_topics, msg.members));
                CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.check_box);
                // Stores the adapter position; onClick subtracts 1 from it to reach the matching
                // listTribal entry.
                checkBox.setTag(position);
                if(StringUtils.getStr(selectedGroupId).equals(msg.group_id)){
                    checkBox.setChecked(true);
                }else{
                    checkBox.setChecked(false);
                }
                checkBox.setOnClickListener(this);
                CircleImageView imgIcon = (CircleImageView) contentView.findViewById(R.id.img_icon);
                ImageUtils.loadImg(imgIcon, msg.group_img, R.drawable.tab_3_head_icon);
            }

            return contentView;
        }

        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox)v;
            // Only a click that leaves the box checked acts; unchecking does nothing. The result
            // is the activity's own starting intent with the three selected values added to it.
            if(checkBox.isChecked()){
                Intent mIntent  = getIntent();
                mIntent.putExtra("selectedGroupId", listTribal.get((Integer)checkBox.getTag() - 1).group_id);
                mIntent.putExtra("selectedGroupName", listTribal.get((Integer)checkBox.getTag() - 1).group_name);
                mIntent.putExtra("selectedGroupImg", listTribal.get((Integer)checkBox.getTag() - 1).group_img);
                setResult(Activity.RESULT_OK, mIntent);
                finish();
            }
        }
    }

}
