/*
 * Screen for adding a shipping address or editing an existing one, chosen by the launching
 * intent's type: "0" adds, and any other type edits the serialized address passed as "msg" and
 * prefills the form from it. The area is picked in a bottom popup of three wheels. Provinces and
 * cities come from the cityList.json asset, loaded once, and the districts of the selected city
 * are fetched from the server by getLocal. The wheels write the location field's text and the
 * shared locaId, which submitInfo posts with the checked name, phone and address. onTextChanged
 * enables the submit button only while all four fields have text, and a save the server accepts
 * returns RESULT_OK to the caller.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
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
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.wheel.ArrayWheelAdapter;
import com.veltanex.qieyoustore.ui.widget.wheel.OnWheelChangedListener;
import com.veltanex.qieyoustore.ui.widget.wheel.WheelView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to text changes of its own edit fields to refresh the submit button, and to their focus
 * to hide the area picker.
 */
public class Tab3SubMyShippingAddressAddActivity extends BaseActivity implements MyEditText.OnTextChangedListener, View.OnFocusChangeListener {
    
    private MyEditText editName;
    private MyEditText editPone;
    private TextView editLocation;
    private MyEditText editAddress;
    /**
     * The address being edited, or null when adding. Its address_id, location and location_id are
     * reused when submitting.
     */
    private Tab3SubMyShippingAddressActivity.MyAddressBean.Msg msg;

    /**
     * Area id sent as local_id. The wheels first set it to a city pid, then to a district area_id
     * once districts arrive. It stays null until the picker is first built.
     */
    private String locaId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_3_sub_my_shipping_address_add_activity);
        
        // A null type also fails this check, so any type other than "0" opens the screen in edit
        // mode.
        if ("0".equals(getIntent().getType())) {
            initActionBarTitle("新增收货地址");
        }else {
            initActionBarTitle("编辑收货地址");
            // If the extra is absent, msg stays null and the form submits as an add, though the
            // title says edit.
            msg = (Tab3SubMyShippingAddressActivity.MyAddressBean.Msg) getIntent().getSerializableExtra("msg");
        }
        initActionBarBackBtn();

        editName = (MyEditText) findViewById(R.id.edit_name);
        editName.setTitleVisibility(View.GONE);
        editName.setHint("请输入真实姓名");
        editName.setHintTextColor(Color.parseColor("#a9a9a9"));
        editName.setTextSize(14);
        // Lengths are capped at 10 for the name, 11 for the phone (number keyboard) and 25 for the
        // address. submitInfo applies the stricter checks.
        editName.setMaxLenth(10);
        // One listener serves all three edit fields, because onTextChanged rereads every field and
        // ignores its arguments.
        editName.setOnTextChangedListener(null, this);
        editName.setOnFocusChangeListener(this);
        
        editPone = (MyEditText) findViewById(R.id.edit_phone);
        editPone.setTitleVisibility(View.GONE);
        editPone.setHint("请输入11位手机号码");
        editPone.setHintTextColor(Color.parseColor("#a9a9a9"));
        editPone.setTextSize(14);
        editPone.setMaxLenth(11);
        editPone.setInputType(InputType.TYPE_CLASS_NUMBER);
        editPone.setOnTextChangedListener(null, this);
        editPone.setOnFocusChangeListener(this);

        editLocation = (TextView) findViewById(R.id.edit_location);
        editLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load the province/city list from assets on first use
                if (listCity == null) {
                    listCity = new ArrayList<Tab2SubOrderSubmitActivity.CityListBean>();
                    JSONArray jsonArr = JsonParser.asJSONArray(StringUtils
                            .getAssestFile2Str("cityList.json"));
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj;
                        try {
                            jsonObj = jsonArr.getJSONObject(i);
                            // CityListBean is an inner class, so an enclosing
                            // Tab2SubOrderSubmitActivity instance is needed to create it.
                            Tab2SubOrderSubmitActivity orderActivity = new Tab2SubOrderSubmitActivity();
                            Tab2SubOrderSubmitActivity.CityListBean mbean = orderActivity.new CityListBean();
                            mbean.n = JsonParser.getString("n", jsonObj);
                            mbean.nid = JsonParser.getString("nid", jsonObj);
                            // c holds this province's city names and pid their ids, matched by
                            // index.
                            JSONArray cArr = JsonParser.asJSONArray(JsonParser.getString("c", jsonObj));
                            mbean.c = new String[cArr.length()];
                            for (int j = 0; j < cArr.length(); j++) {
                                mbean.c[j] = cArr.getString(j);
                            }

                            JSONArray pidArr = JsonParser.asJSONArray(JsonParser.getString("pid", jsonObj));
                            // Sized by the city count so that pid[j] pairs with c[j], the index
                            // the city wheel reports.
                            mbean.pid = new String[cArr.length()];
                            for (int j = 0; j < pidArr.length(); j++) {
                                mbean.pid[j] = pidArr.getString(j);
                            }
                            listCity.add(mbean);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // Runs on every click. The list is built only the first time.
                showPickerView();
            }
        });

        editAddress = (MyEditText) findViewById(R.id.edit_address);
        editAddress.setTitleVisibility(View.GONE);
        editAddress.setHint("请输入详细地址");
        editAddress.setHintTextColor(Color.parseColor("#a9a9a9"));
        editAddress.setTextSize(14);
        editAddress.setMaxLenth(25);
        editAddress.setOnTextChangedListener(null, this);
        editAddress.setOnFocusChangeListener(this);

        if (msg != null) {
            editName.setText(msg.real_name);
            editPone.setText(msg.mobile);
            editAddress.setText(msg.address);
            // With an empty or null stored location, the field keeps the text and colour the
            // layout gives it.
            if (msg.location != null && msg.location.length() >0) {

                editLocation.setText(msg.location);
                editLocation.setTextColor(Color.BLACK);
            }
        }

        // Sets the submit button's state from the prefilled values once setup is done.
        onTextChanged(null, null);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus in any edit field hides the picker without discarding it, so reopening
        // shows the same wheel positions.
        if (hasFocus) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }

    }

    /**
     * Dispatches by view id. Only the submit button has an action.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                submitInfo();
                break;
            default:
                break;
        }
    }

    private void submitInfo() {
        String name = editName.getText().toString();
        String phone = editPone.getText().toString();
        String address = editAddress.getText().toString();

        // Checks run in order and only the first failure is reported. For example, "A" with a
        // valid phone fails on the name, and a 10-digit phone fails on the number.
        if (name.length() < 2) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "姓名输入有误");
        } else if (phone.length() != 11) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "号码输入有误");
        } else if (address.length() < 1) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "地址输入有误");
        }  else {
            showWaitingDialog("保存中...");
            // An add keeps act "add" and sends no classid.
            Map params = new HashMap<String, String>();
            params.put("type", "address");
            params.put("act", "add");
            // Edit mode overwrites act with "edit" and keeps the stored location_id unless an area
            // was chosen in the picker, that is unless the field no longer shows the stored one.
            if (msg != null) {
                params.put("act", "edit");
                params.put("classid", msg.address_id);
                // Example: the stored location is " X". The user opens the picker, which sets
                // locaId to a new district id, then taps a text field so the popup hides and the
                // field still reads " X". The stored location_id is then sent. Closing with the
                // cancel button rewrites the text, so the picked id is sent instead.
                locaId = locaId == null || editLocation.getText().toString().equals(msg.location) ? msg.location_id : locaId;
            }
            params.put("real_name", name);
            params.put("mobile", phone);
            params.put("address", address);
            // An empty local_id is sent when no area was ever picked.
            params.put("local_id", locaId==null? "": locaId);

            RequestManager.getInstance().doPost(RequestURL.getInstance().URL_MODIFY_USER_DATA,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String returnStr) {
                            DebugLog.systemOut("returnStr=" + returnStr);
                            cancelWaitingDialog();
                            // The server reports success as return code "1". Any other code shows
                            // the server's message and leaves the screen open.
                            if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "修改成功");
                                // Returns the launching intent unchanged, so the caller only
                                // learns that a save happened.
                                setResult(RESULT_OK, getIntent());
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
                    }, params);
        }
    }

    private PopupWindow mPopupWindow;
    /**
     * These wheels show provinces (yearWheelView), the cities of the selected province
     * (monthWheelView) and the districts fetched for the selected city (dayWheelView).
     */
    WheelView yearWheelView;
    WheelView monthWheelView;
    WheelView dayWheelView;
    /**
     * Index in listCity of the province the first wheel last selected.
     */
    private int currentShi;
    /**
     * Province, city and district names. Joined behind a leading space, they form the location
     * field's text.
     */
    private String[] value;
    /**
     * Latest district response. Each getLocal reply replaces it, and the district wheel indexes
     * into it.
     */
    private Tab2SubOrderSubmitActivity.LocalBean mLocalBean;
    /**
     * Built lazily from the asset on the first click of the location field. showPickerView relies
     * on it being filled.
     */
    private List<Tab2SubOrderSubmitActivity.CityListBean> listCity;

    public void showPickerView() {
        // The wheels are built once and reused while the popup exists. The cancel button nulls the
        // popup, so the next click rebuilds it starting from the first province.
        if (mPopupWindow == null) {
            View view = View.inflate(this, R.layout.wheel_with_ymd, null);

            Button cancel, ok;
            cancel = (Button) view.findViewById(R.id.cancel);
            ok = (Button) view.findViewById(R.id.ok);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This button is the only way to close the popup from inside it. It doubles as
                    // confirm and writes the current choice to the field.
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                    editLocation.setText(" " + value[0] + value[1] + value[2]);
                    editLocation.setTextColor(Color.BLACK);
                    onTextChanged(null, null);
                }
            });

            // Hidden because cancel already applies the choice.
            ok.setVisibility(View.GONE);

            // The array is allocated before any wheel listener can fire, since all three listeners
            // write into it.
            value = new String[3];
            yearWheelView = (WheelView) view.findViewById(R.id.year);
            monthWheelView = (WheelView) view.findViewById(R.id.month);
            dayWheelView = (WheelView) view.findViewById(R.id.day);

            String[] sheng = new String[listCity.size()];
            for (int i = 0; i < listCity.size(); i++) {
                Tab2SubOrderSubmitActivity.CityListBean mbean = listCity.get(i);
                sheng[i] = mbean.n;
            }
            yearWheelView.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Stored so the city and district listeners read cities of the selected
                    // province.
                    currentShi = newValue;
                    monthWheelView.setViewAdapter(new ArrayWheelAdapter(getBaseContext(),
                            listCity.get(newValue).c));
                    // Each new province starts at its first city, matching value[1] and locaId
                    // below.
                    monthWheelView.setCurrentItem(0);

                    value[0] = listCity.get(currentShi).n;
                    value[1] = listCity.get(currentShi).c[0];
                    // No district of the former city is kept: the city is the location until its
                    // districts arrive.
                    value[2] = "";
                    // The city's own id stands as the location until its districts load.
                    locaId = listCity.get(currentShi).pid[0];
                    editLocation.setText(" " + value[0] + value[1] + value[2]);
                    editLocation.setTextColor(Color.BLACK);

                    // The reply sets value[2] and locaId to the first district. Only the district
                    // wheel changes; the field text waits for the next wheel move or for cancel.
                    getLocal(listCity.get(currentShi).pid[0]);

                }
            });
            // Initial choice is the first province and its first city, with no district.
            value[0] = sheng[0];
            yearWheelView.setViewAdapter(new ArrayWheelAdapter(this, sheng));
            yearWheelView.setVisibleItems(5);


            monthWheelView.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Picking a city clears the district until the districts for that city are
                    // fetched.
                    value[1] = listCity.get(currentShi).c[newValue];
                    value[2] = "";
                    locaId = listCity.get(currentShi).pid[newValue];
                    editLocation.setText(" " + value[0] + value[1] + value[2]);
                    editLocation.setTextColor(Color.BLACK);

                    getLocal(listCity.get(currentShi).pid[newValue]);
                }
            });
            value[1] = listCity.get(0).c[0];
            // Until a district list arrives, the id of the first city is used as the location id.
            // Its districts are asked for at once, and getLocal replaces it with a district area_id.
            locaId = listCity.get(0).pid[0];
            getLocal(listCity.get(0).pid[0]);
            monthWheelView.setViewAdapter(new ArrayWheelAdapter(getBaseContext(), listCity.get(0).c));
            monthWheelView.setVisibleItems(5);


            dayWheelView.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Skips updates when no districts loaded, so the field keeps the city-level
                    // text.
                    if(mLocalBean != null && mLocalBean.msg != null && mLocalBean.msg.size() > 0) {
                        if (mLocalBean.msg.size() > newValue) {
                            locaId = mLocalBean.msg.get(newValue).area_id;
                            value[2] = mLocalBean.msg.get(newValue).name;
                        } else {
                            locaId = mLocalBean.msg.get(mLocalBean.msg.size()-1).area_id;
                            value[2] = mLocalBean.msg.get(mLocalBean.msg.size()-1).name;
                        }
                        editLocation.setText(" " + value[0] + value[1] + value[2]);
                        editLocation.setTextColor(Color.BLACK);
                    }
                }
            });
            value[2] = "";
            // A single blank item keeps the district wheel usable until the first reply arrives.
            dayWheelView.setViewAdapter(new ArrayWheelAdapter(this, new String[]{""}));
            dayWheelView.setVisibleItems(5);

            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Anchors at the bottom of the window that holds the location field, and skips the call if
        // the popup is already showing.
        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation((View) findViewById(R.id.edit_location), Gravity.BOTTOM, 0, 0);
        }


    }

    /**
     * Fetches the districts of city pid with a GET and fills the district wheel from the reply.
     * Overlapping requests each overwrite mLocalBean and the wheel, so the reply that arrives last
     * decides what is shown.
     */
    private void getLocal(String  pid) {
        Map params = new HashMap<String, String>();
        params.put("pid", pid);

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GET_LOCAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);
                        // Runs on every reply, whether or not a waiting dialog is open.
                        cancelWaitingDialog();
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {

                            try {
                                JsonReader reader = new JsonReader(new StringReader(returnStr));
                                // Lenient mode lets Gson's JsonReader accept loosely formed JSON
                                // instead of failing.
                                reader.setLenient(true);
                                Gson gson = new Gson();
                                // LocalBean.msg is the district list, each entry having a name and
                                // an area_id.
                                mLocalBean = gson.fromJson(reader, Tab2SubOrderSubmitActivity.LocalBean.class);
                                // With no districts, the wheel shows a single blank item, and
                                // value[2] and locaId keep the values the city wheel gave them.
                                if(mLocalBean.msg != null && mLocalBean.msg.size() >0) {
                                    String[] str = new String[mLocalBean.msg.size()];
                                    for(int i =0; i< mLocalBean.msg.size(); i++) {
                                        str[i] = mLocalBean.msg.get(i).name;
                                    }
                                    // Selects the first district by default, both for display and
                                    // for the id that gets submitted.
                                    value[2] = str[0];
                                    locaId = mLocalBean.msg.get(0).area_id;
                                    dayWheelView.setViewAdapter(new ArrayWheelAdapter(getBaseContext(), str));
                                    dayWheelView.setCurrentItem(0);
                                }
                                else {
                                    // With no districts, value[2] and locaId keep what the city
                                    // wheel set, so the city's id is submitted.
                                    dayWheelView.setViewAdapter(new ArrayWheelAdapter(getBaseContext(), new String[]{""}));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                        "数据解析错误");
                            }
                        } else {
                            // A non-"1" return code shows the server's message and leaves the
                            // wheel and locaId unchanged.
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
        }, params);
    }


    @Override
    public void onTextChanged(View v, Editable s) {
        String name = editName.getText().toString();
        String phone = editPone.getText().toString();
        String location = editLocation.getText().toString();
        String address = editAddress.getText().toString();

        // Only checks that each field is non-empty. Length and format rules are enforced in
        // submitInfo.
        if (name.length() > 0 && phone.length() > 0 && location.length() > 0 &&
                address.length() >0) {
            findViewById(R.id.btn_submit).setEnabled(true);
            findViewById(R.id.btn_submit).setBackgroundResource(R.drawable.corners_bg_red);
        } else {
            findViewById(R.id.btn_submit).setEnabled(false);
            findViewById(R.id.btn_submit).setBackgroundResource(R.drawable.corners_bg_gray);
        }

    }

}
