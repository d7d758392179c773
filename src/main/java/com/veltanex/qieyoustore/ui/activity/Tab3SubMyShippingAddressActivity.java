/*
 * Lists the user's shipping addresses, handles deleting them and choosing the default one, and
 * opens Tab3SubMyShippingAddressAddActivity for a new or an existing address. getMyAddressList
 * fills myAddressBean, which MyShippingAddressListAdapter reads directly; its rows interleave an
 * add row, separator rows and address rows, so each adapter position maps back to list index
 * position / 2 - 1. Deleting and setting a default both post to URL_MODIFY_USER_DATA and share one
 * waiting dialog, which the last response in the chain closes. When fromActivity is
 * "Tab2SubSubmitOrderActivity", a successful default change returns that address as the result and
 * finishes.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab3SubMyShippingAddressActivity extends BaseActivity {

    private ListView mListView;
    /**
     * Last parsed server list, replaced only by a response whose msg is present; null until the
     * first load succeeds.
     */
    private MyAddressBean myAddressBean;
    private MyShippingAddressListAdapter myShippingAddressListAdapter;
    /**
     * Only the value "Tab2SubSubmitOrderActivity" changes behaviour, in setDefaultAddress(Msg);
     * any other value or null keeps the user on this screen.
     */
    private String fromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must contain the list_view and no_data_view ids used below.
        setContentView(R.layout.tab_3_sub_my_id_card_info_activity);

        fromActivity = getIntent().getStringExtra("fromActivity");
        
        initActionBarTitle("管理收货地址");
        initActionBarBackBtn();
        initListView();
        // Until this request succeeds the adapter has no rows at all, not even the add row.
        getMyAddressList();
    }

    private void initListView() {
        mListView = (ListView) findViewById(R.id.list_view);
        myShippingAddressListAdapter = new MyShippingAddressListAdapter();
        mListView.setAdapter(myShippingAddressListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent(Tab3SubMyShippingAddressActivity.this,
                        Tab3SubMyShippingAddressAddActivity.class);
                // id is the adapter position, since getItemId returns it. Row 0 is the add row and
                // odd rows are disabled, so any other id is an address row; for example, id 4
                // opens list index 4 / 2 - 1 = 1. The intent type is "0" for a new address and "1"
                // when an existing one is passed as "msg".
                if(id == 0){
                    mIntent.setType("0");
                }else{
                    mIntent.setType("1");
                    MyAddressBean.Msg msg = myAddressBean.msg.get(((int)id / 2) - 1);
                    mIntent.putExtra("msg", msg);
                }
                // Request code 10 is the one onActivityResult checks before reloading.
                startActivityForResult(mIntent, 10);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only for request 10 with RESULT_OK and a non-null Intent; a cancelled or empty
        // result leaves the list as it is.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                if(data != null){
                    getMyAddressList();
                }
            }
        }
    }
    
    /**
     * position is the adapter row. The entry is resolved before the request and, on success,
     * removed from the local list rather than reloaded.
     */
    private void deleteMyAddress(final int position){
        MyAddressBean.Msg msg = myAddressBean.msg.get((position / 2) - 1);
        
        showWaitingDialog("删除中...");
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "address");
        params.put("act", "del");
        // classid carries the address_id here and in the setdefault request.
        params.put("classid", msg.address_id);
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_MODIFY_USER_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);

                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));
                            // Same index as resolved above; for example, row 4 removes index 1.
                            MyAddressBean.Msg item = myAddressBean.msg.remove((position / 2) - 1);
                            if(item != null){
                                // Three outcomes. If addresses remain and the removed one was the
                                // default, control passes to setDefaultAddress. If addresses
                                // remain otherwise, the list just refreshes. If none remain, a
                                // notice is added.
                                if(myAddressBean.msg.size() > 0){
                                    if("1".equals(item.is_default)){// 如果删除的是默认收货地址,则自动设置下一个为默认收货地址
                                        // The list is told of the removal here; the waiting
                                        // dialog stays open until that request's response
                                        // closes it.
                                        myShippingAddressListAdapter.notifyDataSetChanged();
                                        // Index 0 of what remains becomes the default, whatever
                                        // row was deleted. With fromActivity
                                        // "Tab2SubSubmitOrderActivity", the success of that
                                        // request also finishes this screen, returning the new
                                        // default.
                                        setDefaultAddress(myAddressBean.msg.get(0));
                                        return;
                                    }
                                }else{
                                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
                                            "已无收货地址");
                                }
                                cancelWaitingDialog();
                            }else{
                                cancelWaitingDialog();
                            }
                            myShippingAddressListAdapter.notifyDataSetChanged();
                        } else {
                            cancelWaitingDialog();
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));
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
     * Called from a row's default checkbox with the adapter row. It converts the row to a list
     * index as deleteMyAddress does and opens the dialog that the Msg overload's response closes.
     */
    private void setDefaultAddress(final int position){
        MyAddressBean.Msg msg = myAddressBean.msg.get((position / 2) - 1);
        showWaitingDialog("设置中...");
        setDefaultAddress(msg);
    }

    private void setDefaultAddress(final MyAddressBean.Msg msg){
        // A null entry sends nothing and closes the dialog that whichever caller opened.
        if(msg == null){
            cancelWaitingDialog();
            return;
        }
           
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "address");
        params.put("act", "setdefault");
        params.put("classid", msg.address_id);
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_MODIFY_USER_DATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);
                        
                        // Closed first in every response branch; on the reload path
                        // getMyAddressList opens a new one.
                        cancelWaitingDialog();
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));

                            // From the order screen, the chosen Msg goes back under "value" in the
                            // launching Intent instead of refreshing this list.
                            if("Tab2SubSubmitOrderActivity".equals(fromActivity)){
                                Intent mIntent = getIntent();
                                mIntent.putExtra("value", msg);
                                setResult(RESULT_OK, mIntent);
                                finish();
                            }else{
                                // Reloading fetches the updated is_default flags, since this path
                                // does not change them locally.
                                getMyAddressList();
                            }
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));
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

    private void getMyAddressList() {
        // A null message; both listeners close it.
        showWaitingDialog(null);
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_ADDRESS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);

                        cancelWaitingDialog();
                        if (isRefresh) {

                        }

                        // The return code comes from a separate JSON parse. Only code "1" goes on
                        // to the Gson mapping; any other code shows the server's message.
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            try {
                                // Lenient mode lets the reader accept input that strict JSON
                                // parsing would reject. Any exception in the parse or in the view
                                // updates below ends in the parse-error toast.
                                JsonReader reader = new JsonReader(new StringReader(returnStr));
                                reader.setLenient(true);
                                MyAddressBean bean = new Gson().fromJson(reader, MyAddressBean.class);
                                // A response without msg leaves the old list and the no-data view
                                // untouched. An empty msg array replaces the list and shows the
                                // no-data view, leaving the add row as the only row.
                                if(bean.msg != null){
                                    myAddressBean = bean;
                                    if(myAddressBean.msg.size() > 0){
                                        findViewById(R.id.no_data_view).setVisibility(View.GONE);
                                    }else{
                                        findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                                    }
                                    myShippingAddressListAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                            }
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cancelWaitingDialog();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                    }
                }, null);
    }

    /**
     * Gson fills these fields by name, so they must keep the JSON key names.
     */
    public class MyAddressBean {

        public String code;

        public List<Msg> msg;

        /**
         * Serializable so an entry can travel in an Intent, under "msg" on item click and under
         * "value" in setDefaultAddress(Msg).
         */
        public class Msg implements Serializable {

            private static final long serialVersionUID = 1L;

            public String address_id;

            public String user_id;

            public String location_id;

            public String real_name;

            public String mobile;

            public String address;

            public String create_time;

            /**
             * "1" marks the default address. Every check here compares with "1", so any other
             * value, null included, counts as not default.
             */
            public String is_default;

            public String location;

            public LocalArr local_array;

            public class LocalArr implements Serializable {

                private static final long serialVersionUID = 1L;

                public Detail sheng;

                public Detail shi;

                public Detail city;

                public class Detail implements Serializable {

                    private static final long serialVersionUID = 1L;

                    public String area_id;

                    public String name;
                    
                    public String layer;

                }
            }

        }
    }
    
    /**
     * Reads myAddressBean directly, so whoever changes or replaces it must call
     * notifyDataSetChanged. Also serves as the click listener for each row's delete label.
     */
    class MyShippingAddressListAdapter extends BaseAdapter implements View.OnClickListener{

        private LayoutInflater mInflater;

        public MyShippingAddressListAdapter() {
            mInflater = LayoutInflater.from(Tab3SubMyShippingAddressActivity.this);
        }

        @Override
        public int getCount() {
            // One add row, then each address preceded by a separator. For example, 3 addresses
            // give 7 rows: 0 is the add row, 1, 3 and 5 are separators, and 2, 4 and 6 hold
            // indices 0, 1 and 2.
            if (myAddressBean != null && myAddressBean.msg != null) {
                return myAddressBean.msg.size() * 2 + 1;
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return myAddressBean.msg.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling the odd separator rows keeps them out of onItemClick.
            if (position % 2 == 1) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused; every call inflates a new view, so each row's tags and
            // listeners are set fresh.
            if (position == 0) {
                convertView = mInflater.inflate(R.layout.simple_group_list_item, null);
                ((ImageView) convertView.findViewById(R.id.img_icon))
                        .setBackgroundResource(R.drawable.my_id_card_icon_add);
                ((TextView) convertView.findViewById(R.id.text_title))
                        .setText("新增收货地址");
            } else {
                if (position % 2 == 1) {
                    convertView = mInflater.inflate(R.layout.simple_group_list_item_tag, null);
                } else {
                    convertView = mInflater.inflate(R.layout.tab_3_sub_my_shipping_address_list_item, null);
                    MyAddressBean.Msg msg = myAddressBean.msg.get(position / 2 - 1);
                    TextView textName = (TextView) convertView.findViewById(R.id.text_name);
                    // Name and mobile are joined by four spaces; location and address below are
                    // joined with no separator.
                    textName.setText(msg.real_name + "    " + msg.mobile);
                    TextView textAddress = (TextView) convertView.findViewById(R.id.text_address);
                    textAddress.setText(msg.location + msg.address);
                    
                    final CheckBox checkBoxSetDef = (CheckBox) convertView.findViewById(R.id.check_box_set_defalut);
                    // The tag holds the adapter row, not the list index; setDefaultAddress(int)
                    // converts it.
                    checkBoxSetDef.setTag(position);
                    if ("1".equals(msg.is_default)) {
                        checkBoxSetDef.setChecked(true);
                    } else {
                        checkBoxSetDef.setChecked(false);
                    }
                    
                    // Attached after setChecked, so the programmatic check above sends no request.
                    // Any later toggle, on or off, calls setDefaultAddress for this row; isChecked
                    // is not read.
                    checkBoxSetDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            setDefaultAddress((int)checkBoxSetDef.getTag());
                        }

                    });
                    
                    TextView textDelete = (TextView) convertView.findViewById(R.id.text_delete);
                    // Tagged with the adapter row for deleteMyAddress, which converts it to the
                    // list index.
                    textDelete.setTag(position);
                    textDelete.setOnClickListener(this);
                    
                }
            }

            return convertView;
        }

        @Override
        public void onClick(final View v) {
            // Only text_delete is handled. Its confirm dialog starts the delete on the positive
            // button and only dismisses on the negative one.
            switch(v.getId()){
                case R.id.text_delete:
                    new AlertDialog.Builder(Tab3SubMyShippingAddressActivity.this).setMessage("确定删除吗？")
                    .setPositiveButton("确定",
                     new DialogInterface.OnClickListener() {
                      
                      @Override
                      public void onClick(
                       DialogInterface dialogInterface, int which) {
                          deleteMyAddress((Integer) v.getTag());
                          dialogInterface.dismiss();
                      }
                     })
                    .setNegativeButton("取消",
                     new DialogInterface.OnClickListener() {
                      
                      @Override
                      public void onClick(
                       DialogInterface dialogInterface, int which) {
                          dialogInterface.dismiss();
                      }
                     }).show();
                    break;
            }
        }

    }
    
}
