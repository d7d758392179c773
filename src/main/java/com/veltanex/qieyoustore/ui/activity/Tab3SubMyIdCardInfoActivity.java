/*
 * Shows the user's saved ID cards and lets them add, edit, delete or mark one as the default. When
 * fromActivity is Tab2SubSubmitOrderActivity, the screen works as a picker that returns the chosen
 * card to the caller. getMyIdCardList fetches the cards into myIdCardBean, and the adapter reads
 * that bean to build its rows. Rows alternate between cards and separators, so every click and
 * callback turns a row position back into a list index as position/2-1. Each successful delete,
 * set-default or add/edit result ends by trimming that bean, fetching it again or finishing the
 * screen.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.Activity;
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

/**
 * 常用证件信息
 */
public class Tab3SubMyIdCardInfoActivity extends BaseActivity {

	private ListView mListView;
	private MyIdCardListAdapter mMyIdCardListAdapter;

    /**
     * Last parsed list response, null until the first load succeeds. While it or its msg list is
     * null, the adapter reports zero rows. Card i is drawn at row 2*(i+1).
     */
    private MyIdCardBean myIdCardBean;

	/**
	 * Caller name taken from the launching intent. The value Tab2SubSubmitOrderActivity makes card
	 * taps and a successful set-default return the card to the caller instead of opening the edit
	 * screen.
	 */
	private String fromActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_3_sub_my_id_card_info_activity);
		initActionBarTitle("常用证件信息");
		initActionBarBackBtn();

        fromActivity = getIntent().getStringExtra("fromActivity");

		// The adapter has to exist before getMyIdCardList's response calls notifyDataSetChanged on
		// it.
		initListView();
		getMyIdCardList();
	}

	private void initListView() {
        mListView = (ListView) findViewById(R.id.list_view);
		mMyIdCardListAdapter = new MyIdCardListAdapter();
		mListView.setAdapter(mMyIdCardListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In picker mode the add row (id 0) does nothing and a card row returns its card.
				// getItemId returns the position, so id 4 gives index 4/2-1 = 1, the second card.
				// Separator rows are disabled and never reach this listener.
				if("Tab2SubSubmitOrderActivity".equals(fromActivity)) {//订单页返回
					if(id > 0) {
						Intent mIntent = getIntent();
						mIntent.putExtra("value", myIdCardBean.msg.get((int)id/2-1));
						setResult(Activity.RESULT_OK, mIntent);
						finish();
					}
				} else {//新增或修改证件信息
					// In the other mode the add screen opens: type "0" for the add row, or type
					// "1" with the card under "msg" to edit it. Request code 10 is the value
					// onActivityResult checks.
					Intent mIntent = new Intent(Tab3SubMyIdCardInfoActivity.this, Tab3SubMyIdCardAddActivity.class);
					if(id == 0) {
						mIntent.setType("0");
					} else {
						mIntent.setType("1");
						MyIdCardBean.Msg msg = myIdCardBean.msg.get((int)id/2-1);
						mIntent.putExtra("msg", msg);
					}
					startActivityForResult(mIntent, 10);
				}
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list reloads only when the add/edit screen reports RESULT_OK together with a result
		// intent. A cancel leaves the list unchanged.
		if(requestCode == 10) {
			if(resultCode == Activity.RESULT_OK && data != null) {
				getMyIdCardList();
			}
		}
	}

	/**
	 * Row 0 is the add entry, odd rows are separators, and even rows from 2 onward show card
	 * position/2-1. Delete taps from all card rows are routed to this adapter's onClick.
	 */
	class MyIdCardListAdapter extends BaseAdapter implements View.OnClickListener{

		private LayoutInflater mInflater;

		public MyIdCardListAdapter() {
			mInflater = LayoutInflater.from(getBaseContext());
		}

		@Override
		public int getCount() {
			// The count is one add row plus a card row and a separator row for each card. For
			// example, 3 cards give 7 rows: 0 is add, 1/3/5 are separators and 2/4/6 are cards.
			return myIdCardBean != null && myIdCardBean.msg != null?myIdCardBean.msg.size()*2+1:0;
		}

		@Override
		public Object getItem(int position) {
			return myIdCardBean.msg.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabling the odd separator rows keeps them out of onItemClick.
			if(position%2 == 1) {
				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// convertView is ignored. Each call inflates a new view from one of three layouts and
			// attaches fresh listeners bound to that row's position.
			View view;

			//第一个Item：新增
			if(position == 0) {
				view = mInflater.inflate(R.layout.simple_group_list_item, null);

				ImageView imgIcon = (ImageView)view.findViewById(R.id.img_icon);
				imgIcon.setBackgroundResource(R.drawable.my_id_card_icon_add);

				TextView textTitle = (TextView)view.findViewById(R.id.text_title);
				textTitle.setText("新增身份证信息");
			} else if(position%2 == 1) {//奇数位置显示分割线
				view = mInflater.inflate(R.layout.simple_group_list_item_tag, null);
			} else {
				view = mInflater.inflate(R.layout.tab_3_sub_my_shipping_address_list_item, null);

                MyIdCardBean.Msg msg = myIdCardBean.msg.get(position/2-1);

                TextView textName = (TextView) view.findViewById(R.id.text_name);
                String name = msg.real_name;
                // Pads names so the card numbers line up. A name of five or more characters
                // becomes its first four characters plus "...". A shorter name gets four spaces
                // for each missing character up to five, so a two-character name gets 3 × 4 = 12
                // spaces.
                if(name != null && name.length() >= 5) {
                    name = name.substring(0, 4)+"...";
                } else if(name != null && name.length() < 5) {
                    int padCount = 5 - name.length();
                    for(int i = 0; i < padCount; i++) {
                        name += "    ";
                    }
                }
                textName.setText(name+"    "+msg.idcard);

                TextView textAddress = (TextView) view.findViewById(R.id.text_address);
                textAddress.setVisibility(View.GONE);

				//设置为默认证件信息
				final CheckBox checkBoxSetDef = (CheckBox) view.findViewById(R.id.check_box_set_defalut);
                checkBoxSetDef.setText("设置为默认证件信息");
				checkBoxSetDef.setTag(position);
				// The checked state is set before the listener is attached, so binding a row sends
				// no request. After binding, both checking and unchecking call setDefaultIdCard
				// with the stored row position.
				if("1".equals(msg.is_default)) {
					checkBoxSetDef.setChecked(true);
				} else {
					checkBoxSetDef.setChecked(false);
				}
				checkBoxSetDef.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						setDefaultIdCard((Integer)checkBoxSetDef.getTag());
					}

				});
				//删除
				TextView textDelete = (TextView)view.findViewById(R.id.text_delete);
				// Stores the row position so onClick can pass it to deleteMyIdCard.
				textDelete.setTag(position);
				textDelete.setOnClickListener(this);

			}
			return view;
		}

        @Override
        public void onClick(final View view) {
            // Only the delete text is handled here. Deletion runs only from the dialog's positive
            // button; the negative button just closes the dialog.
            switch (view.getId()) {
                case R.id.text_delete :
                    new AlertDialog.Builder(Tab3SubMyIdCardInfoActivity.this)
                            .setMessage("确定删除吗？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    deleteMyIdCard((Integer) view.getTag());
                                    dialogInterface.dismiss();
                                }

                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }

                            }).show();
                    break;
                default :
                    break;
            }
        }

    }

	//删除
	private void deleteMyIdCard(final int position) {

		// The row position maps to card index position/2-1. That card's identify_id is sent as
		// classid with act=del.
		MyIdCardBean.Msg msg = myIdCardBean.msg.get(position/2-1);

		showWaitingDialog("删除中...");

		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "identify");
		params.put("act", "del");
		params.put("classid", msg.identify_id);
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_MODIFY_USER_DATA, new Response.Listener<String>() {
				@Override
				public void onResponse(String returnStr) {
					DebugLog.systemOut("returnStr=" + returnStr);
					if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        // On success the card is removed from the local list at the same index,
                        // with no refetch. The removed card is kept so its is_default flag can be
                        // checked.
                        MyIdCardBean.Msg msg = myIdCardBean.msg.remove(position/2-1);
                        if(msg != null) {
                            if(myIdCardBean.msg.size() > 0){
                                // If the deleted card was the default, the first remaining card
                                // becomes the default. The list is told of the removal, and the
                                // method then returns with the waiting dialog still open; that
                                // request's response closes it and refreshes the list or finishes.
                                if ("1".equals(msg.is_default)) {
                                    // 删除的是默认证件时，把第一条设为默认
                                    mMyIdCardListAdapter.notifyDataSetChanged();
                                    setDefaultIdCard(myIdCardBean.msg.get(0));
                                    return;
                                }
                            } else {
                                // When no cards remain, a second toast says so and the list shows
                                // only the add row.
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "已无常用证件");
                            }
                        }
						// Reached after a non-default deletion or one that emptied the list. It
						// closes the dialog and redraws from the trimmed list.
						cancelWaitingDialog();
						mMyIdCardListAdapter.notifyDataSetChanged();
					} else {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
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

	//设置默认
	private void setDefaultIdCard(int position) {
		// Turns a row position into a card (row 6 gives card 2). It opens the waiting dialog that
		// the Msg overload's response or error later closes.
		MyIdCardBean.Msg msg = myIdCardBean.msg.get(position/2-1);
		if(msg != null) {
			showWaitingDialog("设置中...");
			setDefaultIdCard(msg);
		}
	}
	private void setDefaultIdCard(final MyIdCardBean.Msg msg) {
		// For a null card no request is sent; the call only closes the dialog that the caller
		// opened.
		if(msg == null) {
			cancelWaitingDialog();
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "identify");
			params.put("act", "setdefault");
			// Sends act=setdefault with the card's identify_id as classid.
			params.put("classid", msg.identify_id);
			RequestManager.getInstance().doPost(RequestURL.getInstance().URL_MODIFY_USER_DATA, new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));

							// In picker mode the new default is also returned to the caller as
							// "value" and the screen closes. Otherwise the list is fetched again
							// so every row's checkbox matches the server's is_default values.
							if ("Tab2SubSubmitOrderActivity".equals(fromActivity)) {//订单页返回
								Intent mIntent = getIntent();
                                mIntent.putExtra("value", msg);
								setResult(Activity.RESULT_OK, mIntent);
								finish();
							} else {
								getMyIdCardList();
							}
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
				}, params);
		}
	}

    /**
     * Shape of the list response that Gson fills by field name. An is_default value of "1" marks
     * the default card.
     */
    public class MyIdCardBean {

        public String code;

        public List<Msg> msg;

        /**
         * Serializable so a card can travel in Intent extras: as "msg" to the edit screen and as
         * "value" back to the order screen.
         */
        public class Msg implements Serializable {
            private static final long serialVersionUID = 1L;

            public String user_id;
            public String real_name;
            public String idcard;
            public String create_time;
            public String is_default;
            public String identify_id;
        }

    }

	private void getMyIdCardList() {
		showWaitingDialog(null);

		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_ID_CARD, new Response.Listener<String>() {
				@Override
				public void onResponse(String returnStr) {
					DebugLog.systemOut("returnStr=" + returnStr);
					cancelWaitingDialog();

					// Lenient parsing tolerates slightly malformed JSON. A response without a msg
					// list keeps the previous cards. An empty list shows no_data_view and leaves
					// only the add row. A parse error shows a toast and keeps the old data.
					if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
						try {
							JsonReader reader = new JsonReader(new StringReader(returnStr));
							reader.setLenient(true);
							MyIdCardBean bean = new Gson().fromJson(reader, MyIdCardBean.class);
							if(bean.msg != null) {
								myIdCardBean = bean;
                                if(myIdCardBean.msg.size() > 0) {
                                    findViewById(R.id.no_data_view).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                                }
								mMyIdCardListAdapter.notifyDataSetChanged();
							}
						} catch(Exception e) {
							e.printStackTrace();
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
						}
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
			}, null);
	}

}
