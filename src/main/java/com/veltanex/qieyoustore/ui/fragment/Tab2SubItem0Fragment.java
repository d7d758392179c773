/*
 * Pull-to-refresh list of sale items for one city, either today's new items or all of them
 * depending on the isToday argument, filtered by category and area. The host supplies the city
 * through setCityId and the filter options through setOptionData, and nothing loads until a city
 * is set. Reloads start through setRefreshing and reach the refresh listener: a pull down requests
 * page 1 with isRefresh set, and a pull up requests currentPage + 1. getSpecialList sends the
 * city, the filters, the page and a page size of 10, and its reply either replaces or extends
 * listSpecial before the adapter and the empty view are updated.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.bean.SpecialListBean;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.adapter.PopMenuAdapter;
import com.veltanex.qieyoustore.ui.adapter.TabItem2Adapter;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 特卖列表：今日上新（isToday为"1"）或全部特卖，按城市、分类和区域筛选
 */
public class Tab2SubItem0Fragment extends BaseFragment {

	/**
	 * Sent unchanged as the isToday request parameter.
	 */
	private String isToday;
	/**
	 * Null until the host calls setCityId; while it is null, onResume does not load and requests
	 * leave out the city parameter.
	 */
	private String cityId;
	/** 选中的分类和区域，空串表示全部 */
	private String category = "", local = "";
	/**
	 * Set by the host; the filter popups open only when it holds the matching list.
	 */
	private TabItem2Fragment.OptionBeanBean mOptionBean;

	private List<SpecialListBean.ItemBean> listSpecial = new ArrayList<SpecialListBean.ItemBean>();
	private TabItem2Adapter mTabItem2Adapter;
	private PullToRefreshListView mListView;
	private TextView textCategory, textLocal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must not be null, so the fragment has to be created with an argument
		// bundle.
		isToday = getArguments().getString("isToday");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_2_sub_item_0_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The root used for every later findViewById, including the empty view in the response
		// handler.
		mFragmentView = getView();
		initView();
	}

	private void initView() {
		textCategory = (TextView) mFragmentView.findViewById(R.id.text_category);
		textCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOptionBean != null && mOptionBean.msg.category != null && mOptionBean.msg.category.list != null) {
					List<TabItem2Fragment.OptionBeanBean.Msg.Category.Item> list = mOptionBean.msg.category.list;
					// Index 0 is reserved for the "all" entry, whose id is the empty string; for
					// example, three categories give arrays of length four.
					String[] names = new String[list.size() + 1];
					String[] ids = new String[list.size() + 1];
					names[0] = "全部分类";
					ids[0] = "";
					for (int i = 0; i < list.size(); i++) {
						names[i + 1] = list.get(i).name;
						ids[i + 1] = list.get(i).category_id;
					}
					// names and ids stay index-aligned, so the clicked position in the popup picks
					// both the label and the id.
					showOptionPopup(textCategory, names, ids);
				}
			}
		});
		textLocal = (TextView) mFragmentView.findViewById(R.id.text_local);
		textLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOptionBean != null && mOptionBean.msg.local != null && mOptionBean.msg.local.list != null) {
					List<TabItem2Fragment.OptionBeanBean.Msg.Local.Item> list = mOptionBean.msg.local.list;
					String[] names = new String[list.size() + 1];
					String[] ids = new String[list.size() + 1];
					names[0] = "全部区域";
					ids[0] = "";
					for (int i = 0; i < list.size(); i++) {
						names[i + 1] = list.get(i).local_name;
						ids[i + 1] = list.get(i).local_id;
					}
					showOptionPopup(textLocal, names, ids);
				}
			}
		});

		mListView = (PullToRefreshListView) mFragmentView.findViewById(R.id.list_view);
		mTabItem2Adapter = new TabItem2Adapter(getActivity(), listSpecial);
		mListView.setAdapter(mTabItem2Adapter);
		// BOTH enables pull-down refresh and pull-up paging on the same list.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefresh = true;
				// Always page 1; currentPage is updated only later, when the response contains
				// items.
				getSpecialList(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				isRefresh = false;
				// With currentPage at 3 this requests page 4; an empty page 4 leaves currentPage
				// at 3, so the next pull asks for page 4 again.
				getSpecialList(currentPage + 1);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// TabItem2Adapter has two rows per item.
				Intent mIntent = new Intent(getActivity(), Tab2SubGoodsDetailsActivity.class);
				// For example, id 5 maps to item 2, the same item as id 4.
				mIntent.putExtra("productId", listSpecial.get((int) id / 2).product_id);
				startActivity(mIntent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is shown yet and a city is known, so returning to a filled list
		// does not fetch it again.
		if (listSpecial.size() == 0 && cityId != null) {
			mListView.setRefreshing();
		}
	}

	/**
	 * 选择城市后恢复全部分类、全部区域并重新加载；列表在城市到达后才首次加载
	 */
	public void setCityId(String cityId) {
		this.cityId = cityId;
		// Filters are reset before the reload so that the new city starts with all categories and
		// all areas; setDefOption touches the filter views, so it needs initView to have run.
		setDefOption();
		// Before the view exists only cityId is stored, and onResume starts the first load.
		if (mListView != null) {
			mListView.setRefreshing();
		}
	}

	/**
	 * 城市的分类和区域，供筛选
	 */
	public void setOptionData(TabItem2Fragment.OptionBeanBean optionBean) {
		mOptionBean = optionBean;
	}

	/**
	 * 恢复为全部分类、全部区域，有筛选时重新加载
	 */
	public void setDefOption() {
		// Does nothing when both filters are already empty, so no extra reload is started.
		if (category.length() > 0 || local.length() > 0) {
			category = "";
			local = "";
			textCategory.setText("全部分类");
			textLocal.setText("全部区域");
			mListView.setRefreshing();
		}
	}

	private void showOptionPopup(final TextView anchor, final String[] names, final String[] ids) {
		View customView = View.inflate(getActivity(), R.layout.tab_2_list_upwindow, null);
		// Full width, with a height that wraps the menu list.
		final PopupWindow popupwindow = new PopupWindow(customView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupwindow.setAnimationStyle(R.style.UpWindowAnimationFade);
		popupwindow.setOutsideTouchable(true);
		popupwindow.setFocusable(true);
		ListView listMenu0 = (ListView) customView.findViewById(R.id.list_menu_0);
		listMenu0.setAdapter(new PopMenuAdapter(names, getActivity(), Gravity.CENTER));
		listMenu0.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupwindow.dismiss();
				anchor.setText(names[position]);
				// The anchor tells which filter the popup was opened for, so one popup method
				// serves both filters.
				if (anchor == textCategory) {
					category = ids[position];
				} else {
					local = ids[position];
				}
				// Any choice, the current one included, starts a reload.
				mListView.setRefreshing();
			}
		});
		popupwindow.showAsDropDown(anchor, 0, 0);
	}

	private void getSpecialList(final int page) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("isToday", isToday);
		if (cityId != null) {
			params.put("city", cityId);
		}
		// Empty strings are still sent and mean no filter.
		params.put("category_id", category);
		params.put("local_id", local);
		params.put("page", String.valueOf(page));
		params.put("perpage", "10");
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_SPECIAL_LIST, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				// The refresh indicator is stopped before parsing, so a parse failure does not
				// leave the list refreshing.
				mListView.onRefreshComplete();
				// The reply is parsed twice: once as a JSONObject to read the code, then by Gson
				// into SpecialListBean.
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
					try {
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						reader.setLenient(true);
						SpecialListBean mSpecialListBean = new Gson().fromJson(reader, SpecialListBean.class);
						// Clearing happens only after the new page has parsed, so a reply that
						// fails to parse keeps the old items on screen.
						if (isRefresh) {
							listSpecial.clear();
						}
						// currentPage moves forward only when a page returns items.
						if (mSpecialListBean.msg != null && mSpecialListBean.msg.size() > 0) {
							currentPage = page;
							listSpecial.addAll(mSpecialListBean.msg);
						}
						mTabItem2Adapter.notifyDataSetChanged();
						// The empty view shows only when the list is still empty after merging,
						// for example after a refresh that returns no items.
						mFragmentView.findViewById(R.id.no_data_view).setVisibility(
								listSpecial.size() > 0 ? View.GONE : View.VISIBLE);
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
			public void onErrorResponse(VolleyError error) {
				mListView.onRefreshComplete();
				// The list keeps its current items; only the error message is shown.
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}
}
