/*
 * Shows a fixed tribe-management menu and, once the server confirms admin data for the tribe, lets
 * the user open its settings, topic or member screens. onCreate builds the four-row list locally
 * and calls getGroupAdmin. That call fetches and parses the admin record into mGroupAdminBean, and
 * only then attaches the row click listener. The settings row is started for a result; returning
 * with RESULT_OK triggers getGroupAdmin again, which refreshes the data the settings screen
 * receives next time.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.SimpleGroupAdapter;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSubMyTribeManageActivity extends BaseActivity{

    /**
     * Request code for the settings screen; onActivityResult matches on it.
     */
    private final int REQUEST_CODE_TRIBE_SETTINGS = 20;
    
    /**
     * Holds the parsed admin response; each reload replaces it, and the settings row sends its
     * msg.
     */
    private ListView mListView;
    /**
     * Tribe id read from the launching intent; it is sent as the "group" parameter and passed to
     * every sub-screen.
     */
    private String groupId;
    private GroupAdminBean mGroupAdminBean;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_3_sub_my_id_card_info_activity);
        
        initActionBarTitle("部落管理");
        initActionBarBackBtn();
        
        groupId = getIntent().getStringExtra("groupId");
        
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setDivider(new ColorDrawable(Color.parseColor("#e5e5e5")));
        mListView.setDividerHeight(1);
        
        // The no-data view is hidden because the menu rows are always built locally, whatever the
        // server returns.
        findViewById(R.id.no_data_view).setVisibility(View.GONE);
        
        // Row order is fixed: the header row at index 0, then settings, topics and members at 1, 2
        // and 3.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        List<Map<String, String>> listGroupTitle = new ArrayList<Map<String, String>>();
        // The same map object is put in both lists, so the header row and its entry in
        // listGroupTitle are one shared reference.
        Map<String, String> mapGroup = new HashMap<String, String>();
        mapGroup.put("title", "0");
        listGroupTitle.add(mapGroup);
        list.add(mapGroup);
        
        Map<String, String> mapSetting = new HashMap<String, String>();
        // The drawable id is stored as a string because the row maps only hold strings.
        mapSetting.put("imgResId", String.valueOf(R.drawable.account_sub_my_tribe_manage_list_icon_0));
        mapSetting.put("title", "部落设置");
        list.add(mapSetting);
        Map<String, String> mapTopic = new HashMap<String, String>();
        mapTopic.put("imgResId", String.valueOf(R.drawable.account_sub_my_tribe_manage_list_icon_1));
        mapTopic.put("title", "帖子管理");
        list.add(mapTopic);
        Map<String, String> mapMember = new HashMap<String, String>();
        mapMember.put("imgResId", String.valueOf(R.drawable.account_sub_my_tribe_manage_list_icon_2));
        mapMember.put("title", "成员管理");
        list.add(mapMember);

        SimpleGroupAdapter adapter = new SimpleGroupAdapter(this, list, listGroupTitle);
        mListView.setAdapter(adapter);
        
        // The adapter is already set, so the rows are visible while the request is in flight, but
        // they ignore taps until the listener is attached.
        getGroupAdmin();
    }
    
    /**
     * GETs the admin record for groupId. On code "1" it parses the whole response into
     * mGroupAdminBean and attaches the row click listener. A non-"1" code toasts the server
     * message, a network error toasts the Volley message, and a parse exception toasts a
     * parse-error message.
     */
    private void getGroupAdmin() {
        showWaitingDialog(null);
        Map<String, String> params = new HashMap<String, String>();
        params.put("group", groupId);
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP_ADMIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        // The full response string is parsed, not just its msg part, because
                        // GroupAdminBean mirrors the top-level code and msg keys; leniency makes
                        // Gson accept slightly malformed JSON.
                        JsonReader reader = new JsonReader(new StringReader(
                                returnStr));
                        reader.setLenient(true);
                        mGroupAdminBean = new Gson().fromJson(reader, GroupAdminBean.class);
                        // A null result returns before the listener is attached, so on a first
                        // load the rows stay inert.
                        if(mGroupAdminBean == null){
                            return;
                        }
                        
                        // Each reload attaches a fresh listener, replacing the previous one.
                        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                Intent mIntent;
                                // Cases 1 to 3 match the row indices of settings, topics and
                                // members; the header at 0 and any other id fall to default and do
                                // nothing.
                                switch((int)id){
                                case 1:
                                    mIntent = new Intent(AccountSubMyTribeManageActivity.this, AccountSubMyTribeSettingsActivity.class);
                                    // msg can travel as an extra because Msg implements
                                    // Serializable.
                                    mIntent.putExtra("msg", mGroupAdminBean.msg);
                                    mIntent.putExtra("groupId", groupId);
                                    startActivityForResult(mIntent, REQUEST_CODE_TRIBE_SETTINGS);
                                    break;
                                case 2:
                                    mIntent = new Intent(AccountSubMyTribeManageActivity.this, AccountSubMyTribeManageTopicActivity.class);
                                    mIntent.putExtra("groupId", groupId);
                                    startActivity(mIntent);
                                    break;
                                case 3:
                                    mIntent = new Intent(AccountSubMyTribeManageActivity.this, AccountSubMyTribeManageMemberActivity.class);
                                    mIntent.putExtra("groupId", groupId);
                                    startActivity(mIntent);
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(
                                MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                } else {
                    MyToast.getInstance().showFaceViewInCenter(
                            MyToast.TOAST_FAILED_VIEW,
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Only a RESULT_OK return from the settings screen reloads the data; other request
            // codes and cancellations are ignored.
            if (requestCode == REQUEST_CODE_TRIBE_SETTINGS) {
                getGroupAdmin();
            }
        }
    }

    
    /**
     * Gson target for the admin response: code holds the status string, and msg holds the tribe
     * record, whose field names match the JSON keys.
     */
    class GroupAdminBean{
        String code;
        Msg msg;
        public class Msg implements Serializable{
            private static final long serialVersionUID = 1L;
            public String group_id;
            public String group_name;
            public String group_img;
            public String create_time;
            public String create_by;
            public String join_method;
            public String is_del;
            public String note;
            public String admins;
            public String members;
            public String waiting_verify;
            public String today_topics;
            public String group_topics;
        }
    }
}
