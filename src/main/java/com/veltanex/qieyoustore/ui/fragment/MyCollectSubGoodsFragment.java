/*
 * Shows the user's collected goods in a pull-to-refresh list that pages ten items at a time, opens
 * a detail screen on item click and sends an unlike request from each item's button. When a
 * non-empty keyword argument is given, the same list instead loads one unpaged keyword request.
 * Pull-down replaces the list with page 1 and pull-up appends the next page; both share
 * `listSpecial`, `currentPage` and the `isRefresh` flag read by the response handler. It also
 * listens for location fixes while resumed and copies the first positive fix into the user info.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.bean.SpecialListBean;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.Tab2SubGoodsDetailsActivity;
import com.veltanex.qieyoustore.ui.adapter.TabItem2Adapter;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.MyLocation;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 收藏的商品
 * 
 */
public class MyCollectSubGoodsFragment extends BaseFragment implements BDLocationListener
{

	/**
	 * Comes from the fragment arguments and is an empty string when there are none. Any non-empty
	 * value switches `getSpecialList` to the keyword request.
	 */
	private String keyword;

	/**
	 * The UTF-8 URL-encoded keyword that is sent as the request parameter. It stays null if
	 * encoding throws.
	 */
	private String encodeKeyword;

	// data
	private List<SpecialListBean.ItemBean> listSpecial;

	private TabItem2Adapter mTabItem2Adapter;

	/**
	 * The last page that returned items. Pull-up asks for `currentPage + 1`, so an empty page
	 * leaves it unchanged and the next pull-up asks for that same page again.
	 */
	private int currentPage;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle mBundle = getArguments();
		keyword = mBundle != null ? mBundle.getString("keyword") : "";
		try
		{
			encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		initView();

		// Registers this fragment as the location listener. `onResume` starts the updates and
		// `onPause` stops them.
		MyLocation.getInstance().initLocation(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.mycollect_sub_goods_fragment, container, false);
	}

	// Views
	private PullToRefreshListView mListView;

	private void initView()
	{
		// Needs the view from `onCreateView`, which is why `initView` runs from
		// `onActivityCreated`.
		mListView = (PullToRefreshListView) getView().findViewById(R.id.list_view);

		listSpecial = new ArrayList<SpecialListBean.ItemBean>();

		mTabItem2Adapter = new TabItem2Adapter(getActivity(), listSpecial, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The button's tag is halved to get the list index, so a tag of 6 unlikes the item
				// at index 3.
				int position = (Integer) view.getTag() / 2;
				deleteCollectProduct(listSpecial.get(position));
			}
		});

		mListView.setAdapter(mTabItem2Adapter);
		// `BOTH` turns on pull-down, which reloads page 1 and replaces the list, and pull-up,
		// which fetches the next page and appends it.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				DebugLog.systemOut("onPullDownToRefresh");
				isRefresh = true;
				getSpecialList(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				DebugLog.systemOut("onPullUpToRefresh");
				isRefresh = false;
				getSpecialList(currentPage + 1);
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent mIntent = new Intent(getActivity(), Tab2SubGoodsDetailsActivity.class);
				// The row id is halved to get the list index the same way as the button tag, so id
				// 4 opens the item at index 2.
				mIntent.putExtra("productId", listSpecial.get((int) id / 2).product_id);
				startActivity(mIntent);
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		DebugLog.systemOut("Tab2SubItem0Fragment-->onResume");

		// Only an empty list starts a load on resume. `setRefreshing` puts the list into its
		// refreshing state, which calls the pull-down listener and loads page 1.
		if (listSpecial == null || listSpecial.size() == 0)
		{
			mListView.setRefreshing();
		}

		// Location updates restart on each resume. `onReceiveLocation` stops them again once it
		// accepts a fix.
		MyLocation.getInstance().start();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MyLocation.getInstance().stop();
	}

	public void setIsShowEdit(boolean isShowEdit)
	{
		// `mTabItem2Adapter` is created in `initView`, so this works only after
		// `onActivityCreated` has run.
		mTabItem2Adapter.setIsShowEdit(isShowEdit);
	}

	private void getSpecialList(final int page)
	{

		Map<String, String> params = new HashMap<String, String>();
		String url;
		// In keyword mode only the encoded keyword is sent and `page` is ignored. Otherwise the
		// request carries type, page and a page size of 10.
		if (keyword != null && keyword.length() > 0)
		{
			params.put("keyword", encodeKeyword);
			url = RequestURL.getInstance().URL_SPECIAL_LIST;

		} else
		{
			params.put("type", "item");
			params.put("page", String.valueOf(page));
			params.put("perpage", "10");
			url = RequestURL.getInstance().URL_MY_COLLECT;
		}

		RequestManager.getInstance().doGet(url, new Response.Listener<String>()
		{

			@Override
			public void onResponse(String returnStr)
			{
				// Ends the refresh indicator before any early return, so the spinner stops in
				// every success path.
				mListView.onRefreshComplete();

				// In keyword mode the results are not paged, so once the list holds items any
				// later response is dropped rather than appended twice.
				if (keyword != null && keyword.length() > 0 && listSpecial != null && listSpecial.size() > 0)
				{
					return;
				}

				DebugLog.systemOut("=returnStr" + returnStr);

				// The list is cleared before the return code is checked, so a pull-down answered
				// with a failure code or an empty page still empties the data, and the list is told
				// at once.
				if (isRefresh)
				{
					listSpecial.clear();
					mTabItem2Adapter.notifyDataSetChanged();
				}

				// Only return code "1" is parsed. Any other code shows the server's message
				// instead.
				if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr))))
				{
					try
					{
						// 宽松模式解析
						JsonReader reader = new JsonReader(new StringReader(returnStr));
						// Lenient mode lets Gson accept slightly malformed JSON instead of
						// throwing.
						reader.setLenient(true);

						Gson gson = new Gson();
						SpecialListBean mSpecialListBean = gson.fromJson(reader, SpecialListBean.class);
						if (mSpecialListBean.msg != null && mSpecialListBean.msg.size() > 0)
						{
							// The page counter moves only when items actually arrived.
							currentPage = page;
							listSpecial.addAll(mSpecialListBean.msg);
							mTabItem2Adapter.notifyDataSetChanged();
						}

						// The no-data view is shown or hidden from the list size after the append.
						// On a pull-down this is the new page alone, because the list was cleared
						// first.
						if (listSpecial.size() > 0)
						{
							getView().findViewById(R.id.no_data_view).setVisibility(View.GONE);
						} else
						{
							getView().findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
						}

					} catch (Exception e)
					{
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				} else
				{
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}

		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				mListView.onRefreshComplete();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);

	}

	// 取消收藏
	private void deleteCollectProduct(final SpecialListBean.ItemBean item)
	{
		if (item == null)
		{
			return;
		}

		// The waiting dialog is dismissed in both the success and the error listener.
		showWaitingDialog(null);

		Map<String, String> params = new HashMap<String, String>();
		params.put("item_id", item.product_id);
		params.put("act", "unlike");
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_PRODUCT_LIKE, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String returnStr)
			{
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();

				JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
				if ("1".equals(getReturnCode(jsonObj)))
				{
					try
					{
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(jsonObj));

						// Removes the captured item object rather than a position, so it still
						// finds the right entry if the list changed while the request was running.
						// If the item is no longer in the list, nothing is removed.
						listSpecial.remove(item);
						mTabItem2Adapter.notifyDataSetChanged();

					} catch (Exception e)
					{
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				} else
				{
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	// 监听位置的改变
	@Override
	public void onReceiveLocation(BDLocation location)
	{
		DebugLog.systemOut("MyCollectSubGoodsFragment当前位置信息-->" + location.getAddrStr());
		// A fix is kept only when both latitude and longitude are above zero. It is then written
		// to the shared user info and updates stop; any other fix is ignored and listening
		// continues.
		if (location.getLatitude() > 0 && location.getLongitude() > 0)
		{
			MyApplication.getInstance().getUserInfo().latitude = location.getLatitude();
			MyApplication.getInstance().getUserInfo().longitude = location.getLongitude();

			MyLocation.getInstance().stop();
		}
	}

}
