/*
 * Shows the stored user's points history. A GET to the points list endpoint is parsed by Gson into
 * MyIntegralDetailBean, its entries are sorted by create_time, and initListView then builds the
 * screen. That screen is a header with avatar, nickname and point total, above a flat row list in
 * which a date row precedes each run of entries sharing a date. Date-row maps are placed in both
 * listData and listTitle, and MyIntegralDetailAdapter tells the two row kinds apart by membership
 * in listTitle. The header total comes from the intent's "point" extra, not from the response.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab3SubMyIntegralDetailActivity extends BaseActivity {
    private ListView mListView;
    /**
     * Display-order rows for the adapter, with date rows and entry rows interleaved; rebuilt from
     * scratch in initListView.
     */
    private List<Map<String,String>> listData;
    /**
     * Total points passed in as the "point" intent extra; when it is null the header keeps showing
     * "0".
     */
    private String point;
    //----------------------------------------------------------------------------------------------
    private View headView;
    //----------------------------------------------------------------------------------------------
    private MyIntegralDetailBean myIntegralDetailBean;
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_3_sub_my_id_card_info_activity);
        initActionBarTitle("积分明细");
        initActionBarBackBtn();
        //------------------------------------------------------------------------------------------
        mListView = (ListView)findViewById(R.id.list_view);
        //------------------------------------------------------------------------------------------
        point = getIntent().getStringExtra("point");
        //------------------------------------------------------------------------------------------
        getMyIntegralDetailList();
    }
    //----------------------------------------------------------------------------------------------
    private void initListView(){
        //------------------------------------------------------------------------------------------
        headView = View.inflate(this,R.layout.tab_3_sub_my_tntegral_detail_list_item,null);
        // The header reuses the list item layout and is added before setAdapter, the order older
        // ListView versions require for header views. Its subtitle starts at "0" and only gets the
        // real total once the entries have been turned into rows.
        CircleImageView imgIcon = (CircleImageView)headView.findViewById(R.id.img_icon);
        // Avatar URL and nickname are read from locally stored user data, with
        // R.drawable.tab_3_head_icon passed as the default image.
        ImageUtils.loadImg(imgIcon, UserData.getString(this, UserData.KEY_USER_HEAD_IMG_URL, ""), R.drawable.tab_3_head_icon);
        //------------------------------------------------------------------------------------------
        TextView textTitle = (TextView)headView.findViewById(R.id.text_title);
        textTitle.setText(UserData.getString(Tab3SubMyIntegralDetailActivity.this, UserData.KEY_USER_NICK_NAME, ""));
        //------------------------------------------------------------------------------------------
        TextView textSubTitle = (TextView)headView.findViewById(R.id.text_sub_title);
        textSubTitle.setText("0");
        //------------------------------------------------------------------------------------------
        mListView.addHeaderView(headView);
        //------------------------------------------------------------------------------------------
        if (myIntegralDetailBean != null && myIntegralDetailBean.msg != null){
            // listTitle receives the very same map instances that go into listData for date rows.
            // Date maps hold only "title", while entry maps hold three keys, so HashMap equality
            // in contains never mistakes an entry for a date row.
            listData = new ArrayList<Map<String, String>>();
            List<Map<String,String>> listTitle = new ArrayList<Map<String,String>>();
            Map<String,String> mapTitle = new HashMap<String, String>();
            Map<String,String> mapData;
            // Date of the previous row, so a date row is added only when consecutive entries
            // differ in date; grouping therefore depends on msg having been sorted first.
            String lastCreateDate = "";
            String currentCreateDate;
            String createTime;
            //--------------------------------------------------------------------------------------
            for (int i=0;i<myIntegralDetailBean.msg.size();i++){
                MyIntegralDetailBean.Msg msg = myIntegralDetailBean.msg.get(i);
                createTime = StringUtils.timestamp2DateTime(msg.create_time);
                // The grouping key is the text before the first space of the formatted time. If
                // that text had no space, indexOf would give -1 and substring would throw, and the
                // try block around the initListView call in onResponse would show the parse-error
                // toast.
                currentCreateDate = createTime.substring(0, createTime.indexOf(" "));
                // a date header row is inserted whenever the date changes
                if (!lastCreateDate.equals(currentCreateDate)){
                    // For entries dated X, X, Y, the rows become [date X, entry, entry, date Y,
                    // entry]: five maps in listData and two in listTitle.
                    mapTitle = new HashMap<String, String>();
                    mapTitle.put("title", currentCreateDate);
                    listTitle.add(mapTitle);
                    listData.add(mapTitle);
                    lastCreateDate = currentCreateDate;
                }
                mapData = new HashMap<String, String>();
                mapData.put("imgResId","0");
                mapData.put("title", msg.content);
                // The point value stays a string here; the adapter parses it and adds the sign and
                // the 积分 suffix.
                mapData.put("subTitle", msg.point);
                listData.add(mapData);
            }
            //--------------------------------------------------------------------------------------
            textSubTitle.setText(point == null ? "0" : point);
            mListView.setAdapter(new MyIntegralDetailAdapter(this, listData, listTitle));
        }
        //------------------------------------------------------------------------------------------
    }
    //----------------------------------------------------------------------------------------------
    class MyIntegralDetailAdapter extends BaseAdapter {
        /**
         * Positions passed to this adapter exclude the header view, because ListView wraps the
         * adapter once a header is added. The row kind is decided per position by checking whether
         * that row's map is in listTitle.
         */
        private LayoutInflater mInflater;
        private List<Map<String,String>> listData;
        private List<Map<String,String>> listTitle;
        private int subTitleTextColor;
        //------------------------------------------------------------------------------------------
        public MyIntegralDetailAdapter(Context context,List<Map<String,String>> listData,List<Map<String,String>> listTitle) {
            mInflater = LayoutInflater.from(context);
            this.listData = listData;
            this.listTitle = listTitle;
        }

        public MyIntegralDetailAdapter(Context context,List<Map<String,String>> listData,List<Map<String,String>> listTitle,int subTitleTextColor) {
            mInflater = LayoutInflater.from(context);
            this.listData = listData;
            this.listTitle = listTitle;
            this.subTitleTextColor = subTitleTextColor;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public boolean isEnabled(int position) {
            // Date rows report disabled, so they cannot be clicked or selected like entry rows.
            if ( listTitle.contains(listData.get(position)) ){
                return false;
            }
            return super.isEnabled(position);
        }
        //------------------------------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            //--------------------------------------------------------------------------------------
            if ( listTitle.contains(listData.get(position)) ){
                // A new view is inflated on every call and convertView is ignored, so a date-row
                // view is never handed back for an entry row or the reverse.
                view = mInflater.inflate(R.layout.simple_group_list_item_tag, null);
                TextView textTitle = (TextView)view.findViewById(R.id.text_title);
                textTitle.setText(listData.get(position).get("title"));
                // Full-width title with a 10 px margin on each side; setMargins takes pixels.
                LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                textLP.setMargins(10,10,10,10);
                textTitle.setLayoutParams(textLP);
            }else {
                view = mInflater.inflate(R.layout.simple_group_list_item, null);
                //----------------------------------------------------------------------------------
                view.findViewById(R.id.img_icon).setVisibility(View.GONE);
                view.findViewById(R.id.img_arrow).setVisibility(View.GONE);
                //----------------------------------------------------------------------------------
                TextView textTitle = (TextView)view.findViewById(R.id.text_title);
                textTitle.setText(listData.get(position).get("title"));
                textTitle.setTextSize(17);
                //----------------------------------------------------------------------------------
                if (listData.get(position).get("subTitle") != null){
                    // If an entry has no point value, the sub-title view keeps whatever its layout
                    // defines.
                    TextView textSubTitle = (TextView)view.findViewById(R.id.text_sub_title);
                    // The sign picks both prefix and colour: "5" shows "+5积分" in #ff8d8d, while
                    // "-3" and "0" show "-3积分" and "0积分" in #61bb31.
                    int integral = StringUtils.str2Int(listData.get(position).get("subTitle"));
                    if (integral > 0){
                        textSubTitle.setText(String.format("+%d积分",integral));
                        textSubTitle.setTextColor(Color.parseColor("#ff8d8d"));
                    }else {
                        textSubTitle.setText(String.format("%d积分",integral));
                        textSubTitle.setTextColor(Color.parseColor("#61bb31"));
                    }
                    textSubTitle.setTextSize(14);
                }
                //----------------------------------------------------------------------------------
            }
            //--------------------------------------------------------------------------------------
            return view;
        }
    }
    //----------------------------------------------------------------------------------------------
    private void getMyIntegralDetailList(){
        //------------------------------------------------------------------------------------------
        showWaitingDialog(null);
        //------------------------------------------------------------------------------------------
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_INTEGRAL_LIST,
            new Response.Listener<String>() {
                // Handles the response to the GET on URL_MY_INTEGRAL_LIST, started after the
                // waiting dialog was shown. The dialog is dismissed before any branch, so it
                // closes on success, on parse failure and on a code other than "1". A code other
                // than "1" puts the server message in a failure toast.
                @Override
                public void onResponse(String returnStr) {
                    //----------------------------------------------------------------------------------
                    DebugLog.systemOut("returnStr="+returnStr);
                    //----------------------------------------------------------------------------------
                    cancelWaitingDialog();
                    //------------------------------------------------------------------------------
                    if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                        //--------------------------------------------------------------------------
                        try {
                            JsonReader reader = new JsonReader(new StringReader(returnStr));
                            // Lenient mode lets Gson accept relaxed JSON syntax instead of
                            // throwing; anything it still rejects reaches the catch below.
                            reader.setLenient(true);
                            myIntegralDetailBean = new Gson().fromJson(reader, MyIntegralDetailBean.class);
                            //--------------------------------------------------------------------------
                            if (myIntegralDetailBean.msg != null) {
                                //--------------------------------------------------------------------------
                                Collections.sort(myIntegralDetailBean.msg, new Comparator<MyIntegralDetailBean.Msg>() {
                                    // Orders entries by comparing the create_time strings as text,
                                    // so for timestamps of equal length the oldest comes first.
                                    // The date grouping in initListView relies on this order.
                                    @Override
                                    public int compare(MyIntegralDetailBean.Msg o1, MyIntegralDetailBean.Msg o2) {
                                        return (o1.create_time).compareTo(o2.create_time);
                                    }
                                });
                                //--------------------------------------------------------------------------
                                if (myIntegralDetailBean.msg.size() > 0) {
                                    // An empty msg list still reaches initListView, so the header
                                    // with the total appears above the visible no-data view.
                                    findViewById(R.id.no_data_view).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                                }
                                //--------------------------------------------------------------------------
                                initListView();
                                //--------------------------------------------------------------------------
                            }
                        }catch (Exception e){
                            //----------------------------------------------------------------------
                            e.printStackTrace();
                            // Catches Gson failures and anything thrown while building the rows,
                            // and reports both as a data parse error.
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                            //----------------------------------------------------------------------
                        }
                        //--------------------------------------------------------------------------
                    } else {
                        //--------------------------------------------------------------------------
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        //--------------------------------------------------------------------------
                    }
                    //------------------------------------------------------------------------------
                }
            }, new Response.ErrorListener() {
                // On a network or HTTP failure, the error is shown via getVolleyErrorMsg and
                // initListView never runs, so neither header nor rows appear.
                @Override
                public void onErrorResponse(VolleyError error) {
                    //--------------------------------------------------------------------------
                    cancelWaitingDialog();
                    //--------------------------------------------------------------------------
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                    //--------------------------------------------------------------------------
                }
            },null);
    }
    //----------------------------------------------------------------------------------------------
    class MyIntegralDetailBean{
        /**
         * Gson target: code and msg map to JSON fields of the same names, and every Msg field is
         * kept as a string. A response without msg leaves it null, and then the list is not built.
         */
        public String code;
        public List<Msg> msg;

        class Msg{
            String id;//主键id
            String user_id;//用户id
            String content;//内容
            String action;//动作
            String point;//积分值
            /**
             * Raw timestamp text: timestamp2DateTime formats it for the date rows, and the sort
             * compares it as a string.
             */
            String create_time;//积分发放时间
        }
    }
    //----------------------------------------------------------------------------------------------
}
