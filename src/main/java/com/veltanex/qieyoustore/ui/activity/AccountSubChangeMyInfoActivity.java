/*
 * Shows and edits the signed-in user's profile as an eleven-row list. The profile is loaded on
 * start and the whole profile is posted back after each change. The loaded MyInfoBean is the
 * shared state: the adapter reads it to fill rows, the click handler and the result callback write
 * to it, and updateMyInfo sends it. Text fields are edited in separate screens started for result,
 * with the row id carried in the Intent type, while age and sex use bottom picker popups. A new
 * head image is uploaded first, and the value returned for it is then stored in the bean and
 * posted with the rest of the profile.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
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
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.MultipartRequest;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.UIPickerView;
import com.veltanex.qieyoustore.utils.CacheUtils;
import com.veltanex.qieyoustore.utils.DateUtils;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.InputUtil;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class AccountSubChangeMyInfoActivity extends BaseActivity {
	private ListView mListView;
	private ChangeMyInfoListAdapter mChangeMyInfoListAdapter;
	/**
	 * Null until getUserInfo parses a response. The adapter treats null as not loaded and shows
	 * placeholders, and the click handler ignores edit clicks until it is set.
	 */
	private MyInfoBean myInfoBean;
	/**
	 * Shared by the nickname, signature and phone-binding screens. The returned Intent type, not
	 * this request code, tells onActivityResult which field the value belongs to.
	 */
	public final int REQUEST_CODE_INPUT_INFO = 10;
	/**
	 * Each picker popup is built on the first click of its row and then reused. It is shown from
	 * the bottom of the list.
	 */
	private PopupWindow agePopWindow;//年龄
	private PopupWindow sexPopWindow;//性别
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_sub_change_my_info_activity);
		initActionBarTitle("修改个人资料");
		initActionBarBackBtn();
		// The list is attached before the profile loads, so rows first show placeholders;
		// getUserInfo calls initListView again once data arrives.
		initListView();
		getUserInfo();
	}

	/**
	 * Only the logout button is handled. It clears the in-memory login flag and token and blanks
	 * the saved password, token, head image, nickname and role. It then broadcasts the login
	 * change and returns RESULT_OK before finishing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_logout:
			MyApplication.getInstance().getUserInfo().isLogin = false;
			MyApplication.getInstance().getUserInfo().token = "";
			UserData.saveString(this, UserData.KEY_USER_PASSWORD, "");
			UserData.saveString(this, UserData.KEY_USER_TOKEN, "");
			UserData.saveString(this, UserData.KEY_USER_HEAD_IMG_URL, "");
			UserData.saveString(this, UserData.KEY_USER_NICK_NAME, "");
			UserData.saveString(this, UserData.KEY_USER_ROLE, "");
			sendLoginChangeBroadcast();
			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Each call creates a fresh adapter and sets the click listener again. This is how the list is
	 * redrawn after the profile loads or the head image changes.
	 */
	private void initListView() {
		mListView = (ListView) findViewById(R.id.list_view);
		mChangeMyInfoListAdapter = new ChangeMyInfoListAdapter(this);
		mListView.setAdapter(mChangeMyInfoListAdapter);
		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String value;
						// The id equals the position because getItemId returns the position. Rows
						// 1 and 8 are handled before the null check, so they work before the user
						// info has loaded.
						if ((int) id == 1) {// 头像
							showPhotoActionSheetDialog();

						} else if ((int) id == 8) {//修改密码
							Intent mIntent = new Intent(
									AccountSubChangeMyInfoActivity.this,
									AccountSubChangePasswordActivity.class);
							startActivity(mIntent);
						} else {
							// Every remaining row edits a field of the loaded profile, so clicks
							// are ignored until getUserInfo has filled msg.
							if (myInfoBean == null || myInfoBean.msg == null)
								return;
							switch ((int) id) {
							case 4:// 昵称
								value = myInfoBean.msg.nick_name;
								Intent mIntent = new Intent(
										AccountSubChangeMyInfoActivity.this,
										AccountSubInputInfoActivity.class);
								// onActivityResult reads the returned Intent's type back as the
								// row id. For example, "4" stores the returned value as the
								// nickname.
								mIntent.setType(String.valueOf(id));// 标记请求信息
								mIntent.putExtra("value", value);
								mIntent.putExtra("fromActivity",
										"AccountSubChangeMyInfoActivity");
								startActivityForResult(mIntent,
										REQUEST_CODE_INPUT_INFO);
								break;
							case 5:// 个性签名
								value = myInfoBean.msg.signature;
								Intent signatureIntent = new Intent(
										AccountSubChangeMyInfoActivity.this,
										AccountSubInputInfoActivity.class);
								signatureIntent.setType(String.valueOf(id));// 标记请求信息
								signatureIntent.putExtra("value", value);
								signatureIntent.putExtra("fromActivity",
										"AccountSubChangeMyInfoActivity");
								startActivityForResult(signatureIntent,
										REQUEST_CODE_INPUT_INFO);
								break;
							case 6:// 年龄
								if (agePopWindow == null) {
									// Builds 100 year options in ascending order by filling from
									// the end. Index 99 gets the starting year and each lower
									// index one year less, so index 0 is 99 years earlier.
									int year = 2015;
									String[] options1 = new String[100];
									for (int i = options1.length - 1; i >= 0; i--) {
										options1[i] = String.valueOf(year--);

									}
									agePopWindow = UIPickerView
											.getInstance()
											.createPickerWithYMD(
													getBaseContext(),
													options1,
													new UIPickerView.OnUIPickerViewDismissListener() {
														@Override
														public void onPickerDismiss(
																int clickedBtnIndex,
																int[] selectIndexes,
																String[] values) {
															// The popup closes on any button, but only button
															// index 1 applies the picked values.
															agePopWindow
																	.dismiss();
															if (clickedBtnIndex == 1) {
																// Birthday joins the three picked values with
																// hyphens. Age is the current year from DateUtils
																// minus the picked year; for example, a current year
																// of Y and a pick of Y-30 give "30".
																myInfoBean.msg.birthday = values[0]
																		+ "-"
																		+ values[1]
																		+ "-"
																		+ values[2];
																myInfoBean.msg.age = ""
																		+ (StringUtils
																				.str2Int(DateUtils
																						.getDateStr("yyyy")) - StringUtils
																				.str2Int(values[0]));
																mChangeMyInfoListAdapter
																		.notifyDataSetChanged();
																// Each confirmed pick redraws the rows and
																// immediately posts the whole profile.
																updateMyInfo();
															}
														}
													}, new int[] { -1 });

								}

								// Only one picker is shown at a time, so an open sex picker is
								// closed before the age picker appears.
								if (sexPopWindow != null
										&& sexPopWindow.isShowing()) {
									sexPopWindow.dismiss();
								}
								if (!agePopWindow.isShowing()) {
									agePopWindow.showAtLocation(mListView,
											Gravity.BOTTOM, 0, 0);
									InputUtil
											.hideInputKeyboard(AccountSubChangeMyInfoActivity.this);
								}
								break;
							case 7://性别
								if (sexPopWindow == null) {
									sexPopWindow = UIPickerView
											.getInstance()
											.createPickerView(
													getBaseContext(),
													new UIPickerView.OnUIPickerViewDismissListener() {
														@Override
														public void onPickerDismiss(
																int clickedBtnIndex,
																int[] selectIndexes,
																String[] values) {
															sexPopWindow
																	.dismiss();
															if (clickedBtnIndex == 1) {
																// Only the first picked value matters: the male
																// label maps to "M" and anything else to "F". These
																// are the codes the adapter turns back into labels.
																myInfoBean.msg.sex = "男"
																		.equals(values[0]) ? "M"
																		: "F";
																mChangeMyInfoListAdapter
																		.notifyDataSetChanged();
																updateMyInfo();
															}
														}
													}, new int[] { 1, 2 },
													new String[] { "男", "女" },
													null, null);

								}

								if (agePopWindow != null
										&& agePopWindow.isShowing()) {
									agePopWindow.dismiss();
								}
								if (!sexPopWindow.isShowing()) {
									sexPopWindow.showAtLocation(mListView,
											Gravity.BOTTOM, 0, 0);
									InputUtil
											.hideInputKeyboard(AccountSubChangeMyInfoActivity.this);
								}
								break;
							case 10:// 绑定手机
								// Row 10 opens the phone-binding screen with the current number.
								// Its result goes through the same request code and Intent type as
								// the text rows.
								value = myInfoBean.msg.mobile_phone;
								Intent mobileIntent = new Intent(
										AccountSubChangeMyInfoActivity.this,
										AccountSubBindingMobileActivity.class);
								mobileIntent.setType(String.valueOf(id));// 标记请求信息
								mobileIntent.putExtra("value", value);
								mobileIntent.putExtra("fromActivity",
										"AccountSubChangeMyInfoActivity");
								startActivityForResult(mobileIntent,
										REQUEST_CODE_INPUT_INFO);
								break;
							default:
								break;
							}
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK change nothing. Codes 18 and 19 call clearBitmap, pass
		// the new picture to setPicture or sendPicByUri, then upload the paths in listThumImgPath.
		if (resultCode == RESULT_OK) {
			if (requestCode == 18) {
				// 从相机返回的数据
				if (cameraFile != null && cameraFile.exists()) {
					clearBitmap();
					setPicture(cameraFile.getAbsolutePath());
					uploadImg(listThumImgPath);
				}
			} else if (requestCode == 19) {
				// 从相册返回的数据
				if (data != null) {
					Uri selectedImage = data.getData(); // 获取系统返回的照片的Uri
					if (selectedImage != null) {
						clearBitmap();
						sendPicByUri(selectedImage);
						uploadImg(listThumImgPath);
					}
				}
			} else if (requestCode == REQUEST_CODE_INPUT_INFO
					&& data != null) {
				String value = data.getStringExtra("value");
				if (value != null && myInfoBean != null
						&& myInfoBean.msg != null) {
					// str2Int turns the returned type back into the row id. A type matching no
					// case changes no field, but the list is still redrawn and the profile posted.
					int index = StringUtils.str2Int(data.getType());
					switch (index) {
					case 4://昵称
						myInfoBean.msg.nick_name = value;
						break;
					case 5://签名
						myInfoBean.msg.signature = value;
						break;
					case 6:
						myInfoBean.msg.age = value;
						break;
					case 7://性别
						// A returned sex label is mapped the same way as the picker: the male
						// label becomes "M", anything else "F".
						myInfoBean.msg.sex = "男".equals(value) ? "M" : "F";
						break;
					case 10:
						myInfoBean.msg.mobile_phone = value;
						break;
					default:
						break;
					}
					mChangeMyInfoListAdapter.notifyDataSetChanged();
					updateMyInfo();

				}
			}
		}
	}

	/**
	 * Fixed list of 11 rows whose item ids equal their positions, which the click handler relies
	 * on.
	 */
	class ChangeMyInfoListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ChangeMyInfoListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return 11;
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
			// Rows 0, 2 and 9 are section headers and row 3 shows the phone number without an
			// arrow. These four rows do not respond to clicks.
			if (position == 0 || position == 2 || position == 9
					|| position == 3) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = null;
			if (position == 0 || position == 2 || position == 9) {
				retView = mInflater.inflate(
						R.layout.simple_group_list_item_tag, null);

			} else if (position == 1) {
				retView = mInflater.inflate(
						R.layout.account_sub_change_my_info_list_item_0, null);
				// The bare layout is returned until a head image value of at least five characters
				// exists. Only then is ImageUtils asked to load it, with tab_3_head_icon as its
				// drawable argument.
				if (myInfoBean == null || myInfoBean.msg == null
						|| myInfoBean.msg.headimg == null
						|| myInfoBean.msg.headimg.length() < 5)
					return retView;
				CircleImageView imgIcon = (CircleImageView) retView
						.findViewById(R.id.img_icon);
				ImageUtils.loadImg(imgIcon, myInfoBean.msg.headimg,
						R.drawable.tab_3_head_icon);
			} else {
				retView = mInflater.inflate(
						R.layout.account_sub_change_my_info_list_item_1, null);
				TextView textTitle = (TextView) retView
						.findViewById(R.id.text_title);
				TextView textSubTitle = (TextView) retView
						.findViewById(R.id.text_sub_title);
				TextView textSubTitle1 = (TextView) retView
						.findViewById(R.id.text_sub_title_1);
				retView.findViewById(R.id.img_arrow).setVisibility(View.INVISIBLE);
				// Row 3 keeps its arrow hidden and returns early, skipping the arrow and
				// background settings below.
				if (position == 3) {
					textTitle.setText("绑定手机");
					// A phone number shorter than 11 characters counts as unbound and shows the
					// reward hint instead. For example, a 10-character number shows the hint.
					if (myInfoBean == null || myInfoBean.msg == null
							|| myInfoBean.msg.mobile_phone == null
							|| myInfoBean.msg.mobile_phone.length() < 11) {
						textSubTitle.setText("+20积分");
						textSubTitle1.setText("");
					} else {
						textSubTitle.setText("");
						textSubTitle1.setText(myInfoBean.msg.mobile_phone);
					}

					return retView;
				}
				// The arrow was hidden just above, so every row except row 3 shows it again.
				retView.findViewById(R.id.img_arrow).setVisibility(View.VISIBLE);
				retView.setBackgroundColor(Color.TRANSPARENT);
				switch (position) {
				case 4:
					textTitle.setText("昵称");
					// Each editable row shows either the current value in the second subtitle or,
					// when the value is missing or empty, the reward hint in the first.
					if (myInfoBean == null || myInfoBean.msg == null
							|| myInfoBean.msg.nick_name == null
							|| myInfoBean.msg.nick_name.length() < 1) {
						textSubTitle.setText("+20积分");
						textSubTitle1.setText("");
					} else {
						textSubTitle.setText("");
						textSubTitle1.setText(myInfoBean.msg.nick_name);
					}
					break;
				case 5:
					textTitle.setText("个性签名");
					if (myInfoBean == null || myInfoBean.msg == null
							|| myInfoBean.msg.signature == null
							|| myInfoBean.msg.signature.length() < 1) {
						textSubTitle.setText("+20积分");
						textSubTitle1.setText("");
					} else {
						textSubTitle.setText("");
						textSubTitle1.setText(myInfoBean.msg.signature);
					}
					break;
				case 6:
					textTitle.setText("年龄");
					if (myInfoBean == null || myInfoBean.msg == null
							|| myInfoBean.msg.age == null
							|| myInfoBean.msg.age.length() < 1) {
						textSubTitle.setText("+20积分");
						textSubTitle1.setText("");
					} else {
						textSubTitle.setText("");
						textSubTitle1.setText(myInfoBean.msg.age);
					}
					break;
				case 7:
					textTitle.setText("性别");
					if (myInfoBean == null || myInfoBean.msg == null
							|| myInfoBean.msg.sex == null
							|| myInfoBean.msg.sex.length() < 1) {
						textSubTitle.setText("+20积分");
						textSubTitle1.setText("");
					} else {
						textSubTitle.setText("");
						// Sex codes are compared ignoring case. Any other code, such as "U", shows
						// an empty label.
						if ("F".equalsIgnoreCase(myInfoBean.msg.sex)) {
							textSubTitle1.setText("女");
						} else if ("M".equalsIgnoreCase(myInfoBean.msg.sex)) {
							textSubTitle1.setText("男");
						} else {
							textSubTitle1.setText("");
						}
					}
					break;
				case 8:
					textTitle.setText("修改密码");
					textSubTitle.setText("");
					textSubTitle1.setText("");
					break;
				case 10:
					textTitle.setText("绑定手机");
					if (myInfoBean == null || myInfoBean.msg == null
							|| myInfoBean.msg.mobile_phone == null
							|| myInfoBean.msg.mobile_phone.length() < 11) {
						textSubTitle.setText("+20积分");
						textSubTitle1.setText("");
					} else {
						textSubTitle.setText("");
						textSubTitle1.setText(myInfoBean.msg.mobile_phone);
					}
					break;
				case 12:
					textTitle.setText("绑定微信");
					break;
				case 13:
					textTitle.setText("绑定新浪微博");
					break;
				case 14:
					textTitle.setText("绑定QQ");
					break;
				default:
					break;
				}
			}
			return retView;
		}

	}

	/**
	 * 获取用户信息
	 */
	private void getUserInfo() {
		// A waiting dialog covers the request and is cancelled in both the success and error
		// listeners.
		showWaitingDialog(null);
		com.veltanex.qieyoustore.request.RequestManager
				.getInstance()
				.doGet(
						com.veltanex.qieyoustore.request.RequestURL.getInstance().URL_MY_INFO,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String returnStr) {
								DebugLog.systemOut("returnStr=" + returnStr);
								cancelWaitingDialog();
								// Only return code "1" counts as success; any other code shows the
								// server's message instead.
								if ("1".equals(getReturnCode(JsonParser
										.asJSONObject(returnStr)))) {
									try {
										// Gson reads through a lenient JsonReader, which accepts
										// some malformed JSON. Any exception lands in the catch
										// below and shows a parse-error toast.
										JsonReader reader = new JsonReader(
												new StringReader(returnStr));
										reader.setLenient(true); // 宽松模式解析
										myInfoBean = new Gson().fromJson(
												reader,
												MyInfoBean.class);
										// The list is rebuilt and fields are copied to UserData
										// only when msg parsed. The raw text is still cached below
										// when msg is null.
										if (myInfoBean.msg != null) {// 解析没有错误
											initListView();
											// 放在缓存里面
											UserData
													.saveString(
															getBaseContext(),
															UserData.KEY_USER_HEAD_IMG_URL,
															myInfoBean.msg.headimg);
											UserData
													.saveString(
															getBaseContext(),
															UserData.KEY_USER_NICK_NAME,
															myInfoBean.msg.nick_name);
											UserData
													.saveString(
															getBaseContext(),
															UserData.KEY_USER_NAME,
															myInfoBean.msg.user_name);
											UserData
													.saveString(
															getBaseContext(),
															UserData.KEY_USER_SEX,
															myInfoBean.msg.sex);
											UserData
													.saveString(
															getBaseContext(),
															UserData.KEY_USER_ROLE,
															myInfoBean.msg.role);
											UserData
													.saveString(
															getBaseContext(),
															UserData.KEY_USER_AGE,
															myInfoBean.msg.age);
										}

										// The raw response text is kept through CacheUtils under
										// this key.
										CacheUtils.saveStr(
												"file_name_my_info",
												returnStr);
									} catch (Exception e) {
										e.printStackTrace();
										MyToast.getInstance()
												.showFaceViewInCenter(
														MyToast.TOAST_FAILED_VIEW,
														"数据解析错误");
									}

								} else {
									MyToast.getInstance().showFaceViewInCenter(
											MyToast.TOAST_FAILED_VIEW,
											getReturnMsg(JsonParser
													.asJSONObject(returnStr)));
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								cancelWaitingDialog();
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_FAILED_VIEW,
										getVolleyErrorMsg(error));
							}
						}, null);
	}

	/**
	 * 更新用户信息
	 */
	private void updateMyInfo() {
		showWaitingDialog("保存中...");
		// The whole profile is sent, not just the changed field, and null fields go as empty
		// strings. If the bean is not loaded, the map stays empty and the request is still posted.
		Map<String, String> params = new HashMap<String, String>();
		if (myInfoBean != null && myInfoBean.msg != null) {
			params.put("nickname",
					myInfoBean.msg.nick_name == null ? "" : myInfoBean.msg.nick_name);
			params.put("signature",
					myInfoBean.msg.signature == null ? "" : myInfoBean.msg.signature);
			params.put("birthday", myInfoBean.msg.birthday == null ? ""
					: myInfoBean.msg.birthday);
			// Sex is left out when missing or equal to "U", compared ignoring case.
			if (myInfoBean.msg.sex != null
					&& !"U".equalsIgnoreCase(myInfoBean.msg.sex))
				params.put("sex", myInfoBean.msg.sex );
			params.put("headimg",
					myInfoBean.msg.headimg == null ? "" : myInfoBean.msg.headimg);
		}
		RequestManager.getInstance().doPost(
				RequestURL.getInstance().URL_MY_INFO_EDIT,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						if (!"1".equals(getReturnCode(JsonParser
								.asJSONObject(returnStr)))) {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW,
									getReturnMsg(JsonParser
											.asJSONObject(returnStr)));
						}
						// After the code check, the edited values are copied into UserData and
						// RESULT_OK is set for the caller.
						UserData.saveString(getBaseContext(),
								UserData.KEY_USER_HEAD_IMG_URL,
								myInfoBean.msg.headimg);
						UserData.saveString(getBaseContext(),
								UserData.KEY_USER_NICK_NAME,
								myInfoBean.msg.nick_name);
						UserData.saveString(getBaseContext(),
								UserData.KEY_USER_NAME,
								myInfoBean.msg.user_name);
						UserData.saveString(getBaseContext(),
								UserData.KEY_USER_AGE,
								myInfoBean.msg.age);
						UserData.saveString(getBaseContext(),
								UserData.KEY_USER_SEX,
								myInfoBean.msg.sex);
						 setResult(RESULT_OK);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/** 上传图片 */
	public void uploadImg(List<String> listImgPath) {
		showWaitingDialog("上传中...");
		// The session token is read from MyApplication at call time and appended to the query
		// string.
		String url = RequestURL.getInstance().ROOT_URL + "upload?type=headimg&token="
				+ MyApplication.getInstance().getUserInfo().token;
		// 设置请求参数
		MultipartEntity entity = new MultipartEntity();
		// Every path becomes a part named imgFile. An empty list sends a request with no file
		// parts.
		for (String path : listImgPath) {
			FileBody file = new FileBody(new File(path));// 转流
			entity.addPart("imgFile", file);// 传图片--参数为文件流
		}

		MultipartRequest<BasicBean> multipartRequest = new MultipartRequest<BasicBean>(
				Request.Method.POST, url, BasicBean.class,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						cancelWaitingDialog();
						DebugLog.systemOut("上传图片失败");
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_FAILED_VIEW, "上传图片失败");
					}
				}, new Response.Listener<BasicBean>() {
					@Override
					public void onResponse(BasicBean response) {
						cancelWaitingDialog();
						// Success needs a non-null response with code "1". response.msg is then
						// taken as the new head image value and logged with IMG_ROOT_URL in front.
						if (response == null
								|| !"1".equals(response.code)) {
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW, "上传图片失败");
							return;
						}
						MyToast.getInstance().showFaceViewInCenter(
								MyToast.TOAST_SUCCESS_VIEW, "上传图片成功");
						DebugLog.systemOut("img-->"
								+ RequestURL.getInstance().IMG_ROOT_URL + response.msg);
						if (myInfoBean == null || myInfoBean.msg == null)
							return;
						// Order matters here. headimg is set before updateMyInfo, so the posted
						// profile carries the new image, and initListView then rebuilds the list
						// so row 1 loads it.
						myInfoBean.msg.headimg = response.msg;
						UserData.saveString(getBaseContext(),
								UserData.KEY_USER_HEAD_IMG_URL,
								myInfoBean.msg.headimg);
						setResult(RESULT_OK);
						updateMyInfo();
						initListView();
					}
				}, entity);
		// The multipart request is added straight to RequestManager's queue rather than going
		// through doGet or doPost.
		RequestManager.getInstance().getRequestQueue().add(multipartRequest);
	}

	@Override
	protected void onDestroy() {
		// Dismisses any picker popup held by the UIPickerView singleton before the activity is
		// destroyed.
		UIPickerView.getInstance().dismissPopupWindow();
		super.onDestroy();
	}

	/**
	 * Gson target for the profile response. code carries the result code and msg the profile
	 * fields, each kept as a String, age included.
	 */
	public class MyInfoBean {
		public Msg msg;
		public String code;

		public class Msg {
			public String headimg, nick_name, sex, user_name, signature,
					birthday, mobile_phone, state, role,age,user_id;

		}
	}
}
