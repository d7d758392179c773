/*
 * Runs a search screen whose behaviour depends on the "searchType" intent extra. In
 * "searchProduct" mode a keyword, typed or picked from a preset tag, is handed to the product
 * result screen. In "searchGroup" mode the keyword is sent to the server, and the reply fills
 * listForum and listGroup, the backing lists of two adapters shown under their own headers, with a
 * cached footer when a list comes back empty. Row actions (like, favourite, reply, profile,
 * joining a tribe) send further requests, then change the same bean objects in place and refresh
 * the adapter, so no second fetch is needed.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.RecommendTribalListAdapter;
import com.veltanex.qieyoustore.ui.adapter.SearchForumAdapter;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment.ForumBean;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem4Fragment.TribalBean;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollListView;
import com.veltanex.qieyoustore.ui.widget.TagsLinearLayout;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity {
	
	private MyEditText editSearch;
	private NoScrollListView mListViewGroup;
	private NoScrollListView mListViewForum;
	private SearchForumAdapter mAdapterForum;
	private RecommendTribalListAdapter mAdapterGroup;
	
	private List<ForumBean.Msg> listForum;
	private List<TribalBean.Msg> listGroup;
	/**
	 * Read once in onCreate; only "searchProduct" and "searchGroup" lead to a search. A null or
	 * other value makes a non-empty search click do nothing, and the tag set used is the
	 * non-product one.
	 */
	private String searchType;
	
	/**
	 * Both footers are built lazily and kept, so searchInfo can remove the exact instance it added
	 * before deciding whether to add it again.
	 */
	private LinearLayout footViewGroup;
	private LinearLayout footViewForum;
	/**
	 * Holds the last search text; searchInfo overwrites it with its URL-encoded form before
	 * sending it.
	 */
	private String keyword;
	/**
	 * Chosen in forumFav and read again in its response callback to pick which counter to update,
	 * which is why it is a field rather than a local.
	 */
	private String act;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		// May be null when the extra is absent; every comparison calls equals on the literal, so
		// null simply matches no branch.
		searchType = getIntent().getStringExtra("searchType");
		editSearch = (MyEditText)findViewById(R.id.edit_search);
		editSearch.setTitleVisibility(View.GONE);
		editSearch.setTextSize(12);
		final TextView textCancel = (TextView)findViewById(R.id.text_cancel);
		// The cancel view doubles as the search button: its label follows whether the box has
		// text, and its click handler checks the same length to choose between searching and
		// closing.
		editSearch.setOnTextChangedListener(editSearch, new MyEditText.OnTextChangedListener() {
			
			@Override
			public void onTextChanged(View view, Editable s) {
				if (s.length() > 0) {
					textCancel.setText("  搜索  ");
				} else {
					textCancel.setText("  取消  ");
				}
				
			}
		});
		textCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				keyword = editSearch.getText().toString();
				// An empty box closes the screen, matching the cancel label shown while it is
				// empty.
				if (keyword.length() > 0) {
					if ("searchProduct".equals(searchType)) {
						Intent mIntent = new Intent(SearchActivity.this, SearchResultForProductActivity.class);
						mIntent.putExtra("keyword", keyword);
						startActivity(mIntent);
					} else if ("searchGroup".equals(searchType)) {
						// The request is asynchronous, so the tag panel is hidden and the result
						// area shown before any results arrive.
						searchInfo(1);
						findViewById(R.id.linear_search_tag).setVisibility(View.GONE);
						findViewById(R.id.scroll_view_search_result).setVisibility(View.VISIBLE);
					}
				} else {
					finish();
				}
				
			}
		});
		mListViewGroup = (NoScrollListView)findViewById(R.id.list_view_group);
		mListViewForum = (NoScrollListView)findViewById(R.id.list_view_forum);
		// Headers are added before setAdapter, which older Android versions require. Each header
		// takes position 0 of its list.
		mListViewForum.addHeaderView(initHeadView("  贴子"));
		mListViewGroup.addHeaderView(initHeadView("  部落"));
		listForum = new ArrayList<ForumBean.Msg>();
		mAdapterForum = new SearchForumAdapter(SearchActivity.this, listForum,
				/**
				 * 给imgview设置点击监听
				 */
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The row index comes from the parent view's tag, while id carries the
						// chosen picture's index for the photo viewer.
						int index = (Integer)parent.getTag();
						Intent mIntent = new Intent(SearchActivity.this, ShowPhotosActivity.class);
						// The pictures field is a comma-separated string, split into an array of
						// image entries for the viewer.
						mIntent.putExtra("imgs", listForum.get(index).pictures.split(","));
						mIntent.putExtra("selectImg", id);
						startActivity(mIntent);
					}
				},
				/**
				 * 给各种控件和按钮设置点击监听
				 */
				new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if (view.getId() == R.id.text_reply_0 || view.getId() == R.id.text_reply_4
								|| view.getId() == R.id.linear_reply_0 || view.getId() == R.id.linear_reply_4) {
							// Like and favourite both go to forumFav, which tells them apart again
							// by view id.
							forumFav(view);
						} else if (view.getId() == R.id.text_reply_1 || view.getId() == R.id.linear_reply_1) {
						} else if (view.getId() == R.id.text_reply_2 || view.getId() == R.id.linear_reply_2) {
							Intent mIntent = new Intent(SearchActivity.this, Tab1SubForumReplyActivity.class);
							// The view's tag holds the row's index in listForum.
							mIntent.putExtra("forumId", listForum.get((Integer) view.getTag()).forum_id);
							startActivityForResult(mIntent, 20);
						} else if (view.getId() == R.id.img_icon || view.getId() == R.id.text_name
								|| view.getId() == R.id.text_from){
							gotoOtherPepleInfoActivity(view);
						}
					}
				});
		mAdapterForum.setStartTagIndex(1);
		mListViewForum.setAdapter(mAdapterForum);
		mListViewForum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listForum != null && listForum.size() > 0) {
					DebugLog.systemOut("onItemClick-->" + id / 2);
					Intent mIntent = new Intent(SearchActivity.this, Tab1SubForumDetailActivity.class);
					// The row id is halved to get the listForum index, e.g. id 6 gives index 3.
					mIntent.putExtra("forumId", listForum.get((int) id / 2).forum_id);
					startActivity(mIntent);
				}
				
			}
		});
		listGroup = new ArrayList<TribalBean.Msg>();
		// The adapter hands back the row's own bean, so add2Group can update that object directly
		// and a refresh shows the change.
		mAdapterGroup = new RecommendTribalListAdapter(SearchActivity.this, listGroup, new RecommendTribalListAdapter.OnItemActionClickListener() {

			@Override
			public void onItemActionClick(TribalBean.Msg msg) {
				add2Group(msg);
			}
		});
		mListViewGroup.setAdapter(mAdapterGroup);
		mListViewGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listGroup != null && listGroup.size() > 0) {
					DebugLog.systemOut("onItemClick-->" + id / 2);
					Intent mIntent = new Intent(SearchActivity.this, Tab1SubGroupIndexPageActivity.class);
					// One row per tribe, so the id is the listGroup index; the header (id -1) gives 0.
					mIntent.putExtra("groupId", listGroup.get(Math.max((int) id, 0)).group_id);
					startActivity(mIntent);
				}
				
			}
		});
		
		// Runs after editSearch is bound, because the tag click handler writes into it.
		initSearchBox();
	}
	
	public void backListener(View view) {
		finish();
	}

	/**
	 * 初始化列表头部标题
	 */
	private View initHeadView(String text) {
		// Builds a vertical block with a 17sp title and a 1 px grey line beneath it that acts as a
		// divider, with 10 px margins around the title.
		LinearLayout headView = new LinearLayout(this);
		headView.setOrientation(LinearLayout.VERTICAL);
		TextView textTitle = new TextView(this);
		textTitle.setText(text);
		textTitle.setTextSize(17);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 10, 10, 10);
		textTitle.setLayoutParams(lp);
		headView.addView(textTitle);
		TextView textLine = new TextView(this);
		textLine.setBackgroundColor(Color.parseColor("#e5e5e5"));
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		textLine.setLayoutParams(lp1);
		headView.addView(textLine);
		return headView;
	}
	
	/**
	 * 初始化未搜到结果界面
	 */
	private View initFootViewGroup() {
		// Created only on first use; reusing the instance lets removeFooterView match the footer
		// added earlier.
		if (footViewGroup == null) {
			footViewGroup = new LinearLayout(this);
			footViewGroup.setOrientation(LinearLayout.VERTICAL);
			TextView textTitle = new TextView(this);
			textTitle.setText("未搜到相关部落");
			textTitle.setTextSize(17);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 10, 10, 10);
			textTitle.setLayoutParams(lp);
			textTitle.setTextColor(Color.parseColor("#939393"));
			textTitle.setGravity(Gravity.CENTER);
			footViewGroup.addView(textTitle);
		}
		return footViewGroup;
	}
	
	/**
	 * 初始化未搜到结果界面
	 */
	private View initFootViewForum() {
		if (footViewForum == null) {
			footViewForum = new LinearLayout(this);
			footViewForum.setOrientation(LinearLayout.VERTICAL);
			TextView textTitle = new TextView(this);
			textTitle.setText("未搜到相关帖子");
			textTitle.setTextSize(17);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(10, 10, 10, 10);
			textTitle.setLayoutParams(lp);
			textTitle.setTextColor(Color.parseColor("#939393"));
			textTitle.setGravity(Gravity.CENTER);
			footViewForum.addView(textTitle);
		}
		return footViewForum;
	}

	/**
	 * 初始化搜索框
	 */
	private void initSearchBox() {
		String[] tags;
		// Product mode offers six preset tags; every other mode offers five.
		if ("searchProduct".equals(searchType)) {
			tags = new String[]{"泸沽湖", "玉龙雪山", "丽江", "客栈", "酒吧", "鲜花饼"};
		} else {
			tags = new String[]{"泸沽湖", "玉龙雪山", "丽江", "徒步", "艳遇"};
		}
		TagsLinearLayout mTagLayout = (TagsLinearLayout) findViewById(R.id.linear_tag);
		mTagLayout.setTextColor(Color.BLACK);
		mTagLayout.setTags(tags);
		// A final copy lets the anonymous listener read the array.
		final String[] ss = tags;
		mTagLayout.setOnTagClickLinstener(new TagsLinearLayout.OnTagClickLinstener() {

			@Override
			public void onTagClick(View view) {
				// Each tag view's tag holds its index into the array, which selects the keyword.
				int index = (Integer) view.getTag();
				keyword = ss[index];
				editSearch.setText(keyword);
				if (keyword.length() > 0) {
					if ("searchProduct".equals(searchType)) {
						Intent mIntent = new Intent(SearchActivity.this, SearchResultForProductActivity.class);
						mIntent.putExtra("keyword", keyword);
						startActivity(mIntent);
					} else if ("searchGroup".equals(searchType)) {
						searchInfo(1);
						findViewById(R.id.linear_search_tag).setVisibility(View.GONE);
						findViewById(R.id.scroll_view_search_result).setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * 搜索帖子和部落
	 */
	private void searchInfo(final int page) {
		// Both the success and error listeners cancel this dialog.
		showWaitingDialog("正在搜索...");
		Map<String, String> params = new HashMap<String, String>();
		try {
			// Percent-encodes the keyword, e.g. "a b" becomes "a+b". Java guarantees UTF-8
			// support, so the catch does not run in practice.
			keyword = URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		params.put("keyword", keyword);
		params.put("page", String.valueOf(page));
		// Asks for ten results per page.
		params.put("perpage", "10");
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP_SEARCH,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						DebugLog.systemOut("returnStr=" + returnStr);
						cancelWaitingDialog();
						// A search (always page 1) drops the old results before the new ones are
						// appended, and the lists are told at once.
						if (page == 1) {
							listForum.clear();
							listGroup.clear();
							mAdapterForum.notifyDataSetChanged();
							mAdapterGroup.notifyDataSetChanged();
						}
						// A return code of "1" means success; any other code shows the server's
						// message in a toast.
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
							try {
								// A lenient reader lets Gson accept JSON that strict parsing would
								// reject.
								JsonReader reader = new JsonReader(new StringReader(returnStr));
								reader.setLenient(true);
								SearchBean mSearchBean = new Gson().fromJson(reader, SearchBean.class);
								if (mSearchBean.msg != null) {
									if ((mSearchBean.msg.forum != null && mSearchBean.msg.forum.size() > 0) || (mSearchBean.msg.group != null && mSearchBean.msg.group.size() > 0)) {
										// currentPage comes from BaseActivity and only moves
										// forward when the page brought at least one post or
										// tribe, so an empty page keeps the previous value.
										currentPage = page;
									}
									// A list missing from the reply stays null, leaving that
									// section unchanged, with no footer change.
									if (mSearchBean.msg.forum != null) {
										listForum.addAll(mSearchBean.msg.forum);
										// The cached footer is removed first, so it shows only
										// after an empty search and never stacks.
										if (footViewForum != null) {
											mListViewForum.removeFooterView(footViewForum);
										}
										if (listForum.size() > 0) {
											mAdapterForum.notifyDataSetChanged();
										} else {
											mListViewForum.addFooterView(initFootViewForum());
										}
									}
									// The tribe list follows the same steps as the post list:
									// append, drop the old footer, then refresh or show the empty
									// footer.
									if (mSearchBean.msg.group != null) {
										listGroup.addAll(mSearchBean.msg.group);
										if (footViewGroup != null) {
											mListViewGroup.removeFooterView(footViewGroup);
										}
										if (listGroup.size() > 0) {
											mAdapterGroup.notifyDataSetChanged();
										} else {
											mListViewGroup.addFooterView(initFootViewGroup());
										}
									}
								}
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
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/**
	 * 赞、(取消)收藏，点击事件
     */
	private void forumFav(final View view) {
		// Passing null shows the dialog with no text; both response paths cancel it.
		showWaitingDialog(null);
		Map<String, String> params = new HashMap<String, String>();
		// The view's tag is the row index in listForum, used for both the request and the local
		// update.
		final int tag = (Integer)view.getTag();
		if (view.getId() == R.id.text_reply_0 || view.getId() == R.id.linear_reply_0) {
			// The like button always sends "like"; this code has no branch that sends an unlike.
			act = "like";
		} else if (view.getId() == R.id.text_reply_4 || view.getId() == R.id.linear_reply_4) {
			// A post the viewer has favoured selects unfav, any other selects fav.
			if (listForum.get(tag).is_fav) {
				act = "unfav";
			} else {
				act = "fav";
			}
		}
		params.put("forum", listForum.get(tag).forum_id);
		params.put("act", act);
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_FAV,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						cancelWaitingDialog();
						DebugLog.systemOut("returnStr=" + returnStr);
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
							try {
								MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
								if ("like".equals(act)) {
									// Counts arrive as strings: for example, likes "4" becomes "5"
									// and the row is marked as liked.
									int likes = StringUtils.str2Int(listForum.get(tag).likes);
									listForum.get(tag).likes = String.valueOf(likes + 1);
									listForum.get(tag).is_like = true;
								} else if ("unfav".equals(act)) {
									int fav = StringUtils.str2Int(listForum.get(tag).favorites);
									// The decrement stops at zero, so a favourites count of "0"
									// stays "0" while is_fav still becomes false.
									if (fav > 0) {
										listForum.get(tag).favorites = String.valueOf(fav - 1);
									}
									listForum.get(tag).is_fav = false;
								} else if ("fav".equals(act)) {
									int fav = StringUtils.str2Int(listForum.get(tag).favorites);
									listForum.get(tag).favorites = String.valueOf(fav + 1);
									listForum.get(tag).is_fav = true;
								}
								// One refresh redraws whichever counter the branch above changed
								// on the shared bean.
								mAdapterForum.notifyDataSetChanged();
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
				cancelWaitingDialog();
				MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
			}
		}, params);
	}

	/**
	 * 进入其它人信息界面
	 */
	private void gotoOtherPepleInfoActivity(View view) {
		Intent mIntent;
		// A user who is not logged in is sent to the login screen instead of the profile; no user
		// id is passed in that case.
		if (MyApplication.getInstance().getUserInfo().isLogin) {
			mIntent = new Intent(SearchActivity.this, Tab1SubOtherPeopleInfoActivity.class);
			// The view's tag indexes listForum, and create_user identifies the post's author.
			mIntent.putExtra("userId", listForum.get((Integer) view.getTag()).create_user);
		} else {
			mIntent = new Intent(SearchActivity.this, AccountSubLoginActivity.class);
		}
		startActivity(mIntent);
	}

	/**
	 * 加入部落
	 */
	private void add2Group(final TribalBean.Msg msg) {
		showWaitingDialog("加入中...");
		Map<String, String> params = new HashMap<String, String>();
		// The request sends the tribe's id with the fixed action "join".
		params.put("group", msg.group_id);
		params.put("act", "join");
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_JOIN,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String returnStr) {
						cancelWaitingDialog();
						DebugLog.systemOut("returnStr=" + returnStr);
						if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
							try {
								if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
									MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
									// Setting join_time to the current time in milliseconds marks
									// the tribe as joined in the shared bean, and a tribe whose
									// join_method is "verify" is also marked as waiting.
									msg.join_time = String.valueOf(System.currentTimeMillis());
									if ("verify".equals(msg.join_method)) {
										msg.waiting = "1";
									}
									// Redraws the tribe list so the row reflects the bean changes
									// made above.
									mAdapterGroup.notifyDataSetChanged();
								} else {
									MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
								}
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
						cancelWaitingDialog();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
					}
				}, params);
	}

	/**
	 * Gson target for the search reply; the field names match the JSON keys. Either list under msg
	 * may be absent and then stays null, which searchInfo checks before use.
	 */
	class SearchBean {
		String code;
		Msg msg;

		class Msg {
			List<ForumBean.Msg> forum;
			List<TribalBean.Msg> group;
		}
	}
}
