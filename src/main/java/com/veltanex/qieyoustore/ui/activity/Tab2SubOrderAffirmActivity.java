/*
 * Shows an order awaiting confirmation, works out what is left to pay after a coupon and a typed
 * balance, and submits the order with a chosen payment method. onCreate reads the order id from
 * the intent, binds the views and calls getPayment. Only when that reply succeeds is it parsed
 * into PaymentBean, and then initView, initQuanValue and initTextChangedListener run in that
 * order: each reads the bean, and initQuanValue relies on the count that initView sets. quanCount
 * and chosenQuan hold the coupon in use and are shared by the totals, by onActivityResult and by
 * affirmOrder, which posts the order and opens the returned payment URL in WebActivity.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyCouponActivity.MyCouponBean.Msg.Quan;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyLayoutAmountInfo;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollListView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 确认订单Activity
 *
 */
public class Tab2SubOrderAffirmActivity extends BaseActivity {

	/**
	 * Caller name passed in the intent; only Tab2SubSubmitOrderActivity makes onCreate read a
	 * count from the intent.
	 */
	private String fromActivity;
	
	private MyTextView textSubmit;
	private TextView textAccount;
	private NoScrollListView mListView;
	private MyEditText editUseAccount;
	private MyLayoutAmountInfo textPay;
	private MyLayoutAmountInfo textPriceCount;

	private MyPayMethodListAdapter mMyPayMethodListAdapter;

	/**
	 * Product quantity, first taken from the intent extra and then replaced by the order's
	 * productQuantity once the payment data arrives.
	 */
	private int count;
	
	private String orderId;//订单编号
	
	/**
	 * Parsed reply of getPayment; it stays null until that call succeeds, and onActivityResult
	 * ignores coupons while it is null.
	 */
	private PaymentBean mPaymentBean;
	
	/**
	 * Request code for the coupon screen, checked again in onActivityResult.
	 */
	private final int RESULT_CODE_COUPON = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_2_sub_affirm_order_activity);
		
		initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("确认订单"), null);
		
		fromActivity = StringUtils.getStr(getIntent().getStringExtra("fromActivity"));
		// count comes from the intent only for the submit-order caller; other callers leave it 0
		// until initView sets it.
		if(!"Tab3SubMyOrdersActivity".equals(fromActivity)){
			if("Tab2SubSubmitOrderActivity".equals(fromActivity)){
				count = StringUtils.str2Int(getIntent().getStringExtra("count"));
			}
		}
		orderId = StringUtils.getStr(getIntent().getStringExtra("orderId"));
		
		textSubmit = (MyTextView) findViewById(R.id.btn_submit);
		
		mListView = (NoScrollListView) findViewById(R.id.list_view);
		mListView = (NoScrollListView) findViewById(R.id.list_view);
		mMyPayMethodListAdapter = new MyPayMethodListAdapter();
		mListView.setAdapter(mMyPayMethodListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getItemId returns the position, so id is the row index stored as the checked
				// payment method.
				mMyPayMethodListAdapter.setCheckItem((int)id);
				mMyPayMethodListAdapter.notifyDataSetChanged();
			}
		});
		
		textAccount = (TextView) findViewById(R.id.text_account);
		editUseAccount = (MyEditText) findViewById(R.id.edit_use_account);
		// Numeric input with a decimal point, matching the float parsing done in the listener and
		// in computeTotal.
		editUseAccount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editUseAccount.setTitleVisibility(View.GONE);
		// These fields point at amount rows 1 and 2; initView shadows them with locals that point
		// at rows 0 and 1.
		textPay = (MyLayoutAmountInfo) findViewById(R.id.linear_amount_info_1);
		textPriceCount = (MyLayoutAmountInfo) findViewById(R.id.linear_amount_info_2);
		
		getPayment();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	private void initView(){
		// Returns before touching any view when the reply had no msg.
		if(mPaymentBean == null || mPaymentBean.msg == null){
			return;
		}
		
		// The local names shadow the fields: here textPriceCount is row 0 (总价) and textPay is row
		// 1, while row 2 (合计) is looked up as textPriceCount1.
		MyLayoutAmountInfo textPriceCount = (MyLayoutAmountInfo) findViewById(R.id.linear_amount_info_0);
		MyLayoutAmountInfo textPay = (MyLayoutAmountInfo) findViewById(R.id.linear_amount_info_1);
		
		if(mPaymentBean.msg.order != null){
			count = StringUtils.str2Int(mPaymentBean.msg.order.productQuantity);
			ImageView imgIcon = (ImageView) findViewById(R.id.img_icon_0);
			TextView textTitle = (TextView) findViewById(R.id.text_title_0);
			TextView textPrice = (TextView) findViewById(R.id.text_price);
			TextView textRemaining = (TextView) findViewById(R.id.text_remaining);
			ImageUtils.loadImg(imgIcon, mPaymentBean.msg.order.productThumb);
			
			textTitle.setText(mPaymentBean.msg.order.productName);
			textPrice.setText(mPaymentBean.msg.order.productPrice + "元");
			// A productPrice that Float.valueOf cannot parse throws here, and getPayment's catch
			// then shows the parse-error toast. For example, price 10 and count 3 show 30.0.
			textPriceCount.setAmountText(String.valueOf(Float.valueOf(mPaymentBean.msg.order.productPrice) * count));
			textPriceCount.setTitleText("总价：");
			MyLayoutAmountInfo textPriceCount1 = (MyLayoutAmountInfo) findViewById(R.id.linear_amount_info_2);
			textPriceCount1.setTitleText("合计：");
			textPay.setTitleText("应付金额：");
			textRemaining.setText(String.format("共计%d件商品", count));
			textPay.setAmountText(String.valueOf(Float.valueOf(mPaymentBean.msg.order.productPrice) * count));
			textPriceCount1.setAmountText(String.valueOf(Float.valueOf(mPaymentBean.msg.order.productPrice) * count));

			// Submit is enabled only for a positive total; a zero or negative total greys the
			// button out and disables it.
			if(Float.valueOf(mPaymentBean.msg.order.productPrice) * count > 0){
				textSubmit.setBackgroundResource(R.drawable.corners_bg_red);
				textSubmit.setEnabled(true);
			}else{
				textSubmit.setBackgroundResource(R.drawable.corners_bg_gray);
				textSubmit.setEnabled(false);
			}
		}
	}
	
	/**
	 * Coupon amount subtracted from the total. It starts at 0, so only coupons with a positive
	 * amount can be picked.
	 */
	private float quanCount = 0.0F;
	private Quan chosenQuan;
	private void initQuanValue(){
		if(mPaymentBean.msg.quan != null){
			// quanCount keeps the largest coupon amount until a coupon is chosen. For example,
			// price 10 × 3 = 30 with coupons 5 and 8 gives quanCount 8 and pay 22.0.
			float priceCount = StringUtils.str2Float(mPaymentBean.msg.order.productPrice) * count;
			for(Quan mQuan : mPaymentBean.msg.quan){
				float amount = StringUtils.str2Float(mPaymentBean.msg.quan == null ? "0" : mQuan.amount);
				// On a tie the first coupon in the list is kept, since only a strictly larger
				// amount replaces it.
				if(amount > quanCount){
					quanCount = amount;
					chosenQuan = mQuan;
				}
			}
			// Amounts below zero are shown as 0. For example, price 10 × 1 with a 12 coupon gives
			// −2, which shows as 0 and disables submit below.
			textPay.setAmountText(String.valueOf(priceCount - quanCount >= 0  ? priceCount - quanCount : 0));
			textPriceCount.setAmountText(String.valueOf(priceCount - quanCount >= 0  ? priceCount - quanCount : 0));

			if(priceCount - quanCount > 0){
				textSubmit.setBackgroundResource(R.drawable.corners_bg_red);
				textSubmit.setEnabled(true);
			}else{
				textSubmit.setBackgroundResource(R.drawable.corners_bg_gray);
				textSubmit.setEnabled(false);
			}
			
			TextView textCoupon = (TextView) findViewById(R.id.text_coupon);
			// #.## drops trailing zeros and keeps at most two decimals, so 8.0 shows as 8 and 8.5
			// as 8.5.
			DecimalFormat df = new DecimalFormat("#.##");//设置保留位数
			textCoupon.setText(String.format("抵用券：您已使用%s元抵用券", df.format(quanCount)));
		}
	}
	
	private void initTextChangedListener(){
		// Caps the typed balance, then recomputes the totals from the resulting text.
		editUseAccount.setOnTextChangedListener(editUseAccount, new MyEditText.OnTextChangedListener() {
			@Override
			public void onTextChanged(View view, Editable s) {
				float count = StringUtils.str2Float(s.toString());
				// The first cap is the unit price less the coupon, not price times count; the
				// account balance is checked only when that cap isn't exceeded. For example, price
				// 10, coupon 8 and typed 5 resets the text to 2.0, while price 10, coupon 0,
				// account 3 and typed 5 resets it to 3.
				if(mPaymentBean.msg.order != null && 
						count > (StringUtils.str2Float(mPaymentBean.msg.order.productPrice) - quanCount)){
					editUseAccount.setText(String.valueOf(
							StringUtils.str2Float(mPaymentBean.msg.order.productPrice) - quanCount));
				} else if (mPaymentBean.msg.account != null &&
						count > StringUtils.str2Float(mPaymentBean.msg.account)){
					editUseAccount.setText(mPaymentBean.msg.account);
				}
				
				// Keeps the cursor at the end of the text after any reset above.
				editUseAccount.setSelection(editUseAccount.getText().length());
				computeTotal(editUseAccount.getText().toString());
			}
		});
	}
	
	
	
	/**
	 * Pay equals price × count − (quanCount + balance), shown as 0 when negative and returned as it
	 * is. For example, 10 × 3 − (8 + 5) = 17.0.
	 */
	private float computeTotal(String value){
		// The figures are shown with a floor of 0, but the raw value is returned so
		// onActivityResult can decide on the submit button; this method does not change the button
		// itself.
		float balance = StringUtils.str2Float(value);
		float payValue =  (StringUtils.str2Float(mPaymentBean.msg.order.productPrice) * count) - (quanCount + balance);
		DebugLog.systemOut("onTextChanged  " + ( payValue >= 0  ? payValue : 0));
		MyLayoutAmountInfo textPriceCount = (MyLayoutAmountInfo) findViewById(R.id.linear_amount_info_2);
		textPriceCount.setAmountText(String.valueOf(payValue >= 0  ? payValue : 0));
		MyLayoutAmountInfo textPay = (MyLayoutAmountInfo) findViewById(R.id.linear_amount_info_1);
		textPay.setAmountText(String.valueOf(payValue >= 0  ? payValue : 0));
		return payValue;
	}
	
    
    private void getPayment() {
		// The waiting dialog is closed in both the success and the error listener.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("order", orderId);
		
		RequestManager.getInstance().doGet(
				RequestURL.getInstance().URL_ORDER_GET_PAYMENT, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						cancelWaitingDialog();
						DebugLog.systemOut("returnStr=" + returnStr);
						// Only a return code of "1" is parsed into the bean; any other code shows
						// the server's message instead.
						if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))){
							try {
								StringReader stringReader = new StringReader(returnStr);
								JsonReader reader = new JsonReader(stringReader);
								// Lenient reading lets Gson accept loosely formed JSON in the
								// reply.
								reader.setLenient(true);
								Gson gson = new Gson();
								mPaymentBean = gson.fromJson(reader, PaymentBean.class);
								
								// Any exception from parsing or from these three calls ends in the
								// parse-error toast.
								initView();
								initQuanValue();
								initTextChangedListener();
							} catch (Exception e) {
								e.printStackTrace();
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
							}
						}else{
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, 
									getReturnMsg(JsonParser.asJSONObject(returnStr)));
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
    }
    
    private void affirmOrder() {
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("order", orderId);
		// The balance sent is the amount typed into edit_use_account.
		params.put("balance", editUseAccount.getText().toString());
		// The coupon in use is sent: the largest one, or the one chosen on the coupon screen. quan
		// is omitted when there is none.
		if(chosenQuan != null){
			params.put("quan", chosenQuan.quan_id);
		}
		params.put("referer", "android");
		// checkItem 0, 1 and 2 map to the three pay_method values. checkItem starts at 0, and
		// because the adapter lists one row, clicks can only set it to 0, so alipay_wap is sent.
		if(mMyPayMethodListAdapter.getCheckItem() == 0){
			params.put("pay_method", "alipay_wap");
		}else if(mMyPayMethodListAdapter.getCheckItem() == 1){
			params.put("pay_method", "alipay_app");
		}
		if(mMyPayMethodListAdapter.getCheckItem() == 2){
			params.put("pay_method", "wechat_app");
		}
		
		RequestManager.getInstance().doPost(
				RequestURL.getInstance().URL_ORDER_AFFIRM, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						cancelWaitingDialog();
						DebugLog.systemOut("returnStr=" + returnStr);
						JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
						if("1".equals(getReturnCode(jsonObj))){
							// On success the reply's message is the payment URL, which is opened
							// in WebActivity together with the order id.
							String payUrl = getReturnMsg(jsonObj);
							Intent mIntent = new Intent(Tab2SubOrderAffirmActivity.this, WebActivity.class);  
							mIntent.putExtra("url", payUrl);  
							mIntent.putExtra("name", "支付");  
							mIntent.putExtra("orderId", orderId);
							startActivity(mIntent);
						}else{
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, 
									getReturnMsg(jsonObj));
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
    }
    
    
    public void onClick(View view){
    	switch (view.getId()) {
		// Opens the coupon list for a result that onActivityResult handles.
		case R.id.linear_coupon:
			Intent mIntent = new Intent(Tab2SubOrderAffirmActivity.this, Tab3SubMyCouponActivity.class);
			mIntent.putExtra("fromActivity", "Tab2SubAffirmOrderActivity");
			startActivityForResult(mIntent, RESULT_CODE_COUPON);
			break;
		case R.id.btn_submit:
			affirmOrder();
			break;
		default:
			break;
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply with data is used, and only once the payment data has arrived,
		// as the totals are computed from it. The chosen coupon arrives as a Serializable Quan
		// under "value".
		if(requestCode == RESULT_CODE_COUPON
				&& resultCode == Activity.RESULT_OK
				&& data != null && mPaymentBean != null){
			Quan mMyCouponSubBean = (Quan) data.getSerializableExtra("value");
			if(mMyCouponSubBean != null){
				TextView textCoupon = (TextView) findViewById(R.id.text_coupon);
				// Unlike initQuanValue, this shows the amount string as received, without #.##
				// formatting.
				textCoupon.setText(String.format("抵用券：您已使用%s元抵用券", mMyCouponSubBean.amount));
				quanCount = StringUtils.str2Float(mMyCouponSubBean.amount);
				// Storing the coupon here makes affirmOrder send its quan_id instead of the
				// largest coupon's.
				chosenQuan = mMyCouponSubBean;
				// The total less the chosen coupon less the typed balance.
				if(computeTotal(editUseAccount.getText().toString()) > 0){
					textSubmit.setBackgroundResource(R.drawable.corners_bg_red);
					textSubmit.setEnabled(true);
				}else{
					textSubmit.setBackgroundResource(R.drawable.corners_bg_gray);
					textSubmit.setEnabled(false);
				}
			}
		}
	}

	
	/**
	 * Lists the payment methods and remembers the checked row in checkItem.
	 */
	class MyPayMethodListAdapter extends BaseAdapter{

		public void setCheckItem(int checkItem) {
			this.checkItem = checkItem;
		}

		public int getCheckItem() {
			return checkItem;
		}

		private int checkItem;
		
		@Override
		public int getCount() {
			// Only one row is listed, so getView is asked only for position 0 and the
			// client-payment rows never show.
			return 1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call; convertView is not reused.
            View view = View.inflate(getBaseContext(), 
            		R.layout.tab_2_sub_order_pay_method_list_item, null);
        
            ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            TextView textTitle = (TextView) view.findViewById(R.id.text_title);
            TextView textSubTitle = (TextView) view.findViewById(R.id.text_sub_title);
            CheckBox mCheckBox = (CheckBox) view.findViewById(R.id.img_check);
            
            switch (position) {
			case 0:
				imgIcon.setBackgroundResource(R.drawable.pay_method_icon_1);
				textTitle.setText("支付宝网页支付");
				textSubTitle.setText("快捷收银台mdient.alipay");
				break;
			case 1:
				imgIcon.setBackgroundResource(R.drawable.pay_method_icon_0);
				textTitle.setText("支付宝客户端支付");
				textSubTitle.setText("安装支付宝客户端使用");
				break;
			// The WeChat row sets no icon.
			case 2:
				textTitle.setText("微信客户端支付");
				textSubTitle.setText("安装微信客户端使用");
				break;

			default:
				break;
			}
            
            // The check box mirrors checkItem, so notifyDataSetChanged after a click redraws the
            // tick.
            if(position == checkItem){
            	mCheckBox.setChecked(true);
            }else{
            	mCheckBox.setChecked(false);
            }
            
            return view;
		}
	}
	
	/**
	 * Gson fills these fields by name from the getPayment reply. Every value, prices and
	 * quantities included, is kept as a string and parsed where it is used.
	 */
	class PaymentBean{
		String code;
		Msg msg;
		
		class Msg{
			Order order;
			String account;
			/**
			 * Coupons available for the order, of the same type the coupon screen returns.
			 */
			List<Quan> quan;
		}

		class Order{
			String createTime;
			String orderState;
			String orderTotal;
			String productId;
			String productName;
			String productPrice;
			String productQuantity;
			String productSubtotal;
			String productThumb;
		}

	}
}
