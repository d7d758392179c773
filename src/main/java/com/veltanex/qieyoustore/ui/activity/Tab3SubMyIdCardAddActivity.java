/*
 * Form for adding or editing the user's ID card details. An intent type of "0" opens an empty add
 * form. Any other type opens edit mode and reads the Serializable "msg" extra, whose name and
 * number prefill the fields. Text changes toggle the submit button, and submitting posts the
 * fields to the user-data endpoint. On success the activity returns RESULT_OK with its own intent
 * and closes.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class Tab3SubMyIdCardAddActivity extends BaseActivity implements MyEditText.OnTextChangedListener{
	private MyEditText editName,editIdCard;
	/**
	 * Set only in edit mode, from the extra; while it is null a submit sends act "add".
	 */
	private Tab3SubMyIdCardInfoActivity.MyIdCardBean.Msg msg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_3_sub_my_id_card_add_activity);
		
		if("0".equals(getIntent().getType())){//Add
			initActionBarTitle("新增身份证信息");
		}else{//Edit
			initActionBarTitle("编辑身份证信息");
			msg = (Tab3SubMyIdCardInfoActivity.MyIdCardBean.Msg) getIntent().getSerializableExtra("msg");
		}
		
		initActionBarBackBtn();
		
		editName = (MyEditText) findViewById(R.id.edit_name);
		editName.setTitleVisibility(View.GONE);
		editName.setHint("请输入真实姓名");
		editName.setMaxLenth(10);
		editName.setOnTextChangedListener(null, this);
		
		editIdCard = (MyEditText) findViewById(R.id.edit_id_card);
		editIdCard.setTitleVisibility(View.GONE);
		editIdCard.setHint("请输入18位身份证号码");
		editIdCard.setMaxLenth(18);
		editIdCard.setOnTextChangedListener(null, this);
		
		if(msg!=null){
			editName.setText(msg.real_name);
			editIdCard.setText(msg.idcard);
		}
		
		// Called once directly so the button state matches the fields from the start, with or
		// without prefilled text.
		onTextChanged(null, null);
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			submitInfo();			
			break;
		default:break;
		}
	}
	
	/**
	 * Rejects a name under 2 characters or a number under 10 with a toast before any request is
	 * made. The button itself needs 18 number characters, so these checks are looser than the
	 * enable rule.
	 */
	private void submitInfo(){
        final String nameStr = editName.getText().toString();
        final String idCardStr = editIdCard.getText().toString();
        if (nameStr.length()<2) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "姓名输入有误");
        } else if (idCardStr.length()<10) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "证件号码输入有误");
        } else {
        	showWaitingDialog("保存中...");
        	Map<String, String> parameters = new HashMap<String, String>();
        	parameters.put("type", "identify");
        	parameters.put("act", "add");
        	// Edit mode overwrites act with "edit" and adds the record's identify_id as classid.
        	if(msg!=null){//Edit
        		parameters.put("act", "edit");
        		parameters.put("classid", msg.identify_id);
        	}
            parameters.put("real_name", nameStr);
            parameters.put("idcard", idCardStr);
            RequestManager.getInstance().doPost(RequestURL.getInstance().URL_MODIFY_USER_DATA, new Response.Listener<String>() {

                @Override
                public void onResponse(String returnStr) {
                    DebugLog.systemOut("returnStr=" + returnStr);
                    cancelWaitingDialog();

                    // Only code "1" closes the screen; otherwise the form stays open with the
                    // server's message.
                    if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelWaitingDialog();
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                }
            }, parameters);
        }
	}

	@Override
	public void onTextChanged(View view, Editable s) {
        String nameStr = editName.getText().toString();
        String idCardStr = editIdCard.getText().toString();
		// The button is enabled only with at least 2 name characters and 18 number characters. A
		// 17-character number, for example, keeps it grey and disabled.
		if(nameStr.length() >= 2 && idCardStr.length() >= 18){
			findViewById(R.id.btn_submit).setEnabled(true);
			findViewById(R.id.btn_submit).setBackgroundResource(R.drawable.corners_bg_red);
		}else{
			findViewById(R.id.btn_submit).setEnabled(false);
			findViewById(R.id.btn_submit).setBackgroundResource(R.drawable.corners_bg_gray);
		}
	}

}
