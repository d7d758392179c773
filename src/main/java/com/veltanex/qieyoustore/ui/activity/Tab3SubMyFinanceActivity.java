/*
 * Shows the account balance screen. One request fills the total and available amounts, and another
 * loads transaction records into a pinned-header expandable list grouped by month. The records
 * response is parsed into myTranflowBean, and initData splits it into groupList and childList. The
 * inner adapter reads only those two lists, so they must be rebuilt before notifyDataSetChanged.
 * Until that response arrives both lists are null and the adapter reports no groups. The activity
 * also builds the pinned header view and tells the surrounding layout when the list is scrolled to
 * its top.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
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
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.PinnedHeaderExpandableLayout;
import com.veltanex.qieyoustore.ui.widget.PinnedHeaderExpandableListView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 我的-账户余额
 */
public class Tab3SubMyFinanceActivity extends BaseActivity implements ExpandableListView.OnChildClickListener,ExpandableListView.OnGroupClickListener,PinnedHeaderExpandableListView.OnHeaderUpdateListener,PinnedHeaderExpandableLayout.OnGiveUpTouchEventListener{
	private TextView textAssetsTotal;
	private TextView textAssetsTotalAvailable;
	private PinnedHeaderExpandableListView expandableListView;
	private PinnedHeaderExpandableLayout stickyLayout;
	private MyexpandableListAdapter adapter;
    /**
     * Month groups in response order; childList holds one record list at the same index for each
     * group. initData replaces both lists as a whole.
     */
    private List<MyTranflowBean.Msg.Title> groupList;
    private List<List<MyTranflowBean.Msg.Content>> childList;
    
    /**
     * Last parsed records response; initData reads its title and list, and it is kept between
     * refreshes.
     */
    private MyTranflowBean myTranflowBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_3_sub_my_finance_activity);

        initActionBar(getActionBarBackBtnView(),getActionBarTitleTextView("账户余额"),null);
        
        textAssetsTotal = (TextView) findViewById(R.id.text_assets_total);
        textAssetsTotalAvailable = (TextView) findViewById(R.id.text_assets_available);
        
        // Both requests start at once, and each one shows and cancels the waiting dialog in its
        // own callbacks.
        getMyFinance();
        
        getMyTranflow();
        
        expandableListView = (PinnedHeaderExpandableListView) findViewById(R.id.expandablelist);
        stickyLayout = (PinnedHeaderExpandableLayout) findViewById(R.id.sticky_layout);
        adapter = new MyexpandableListAdapter(this);
        expandableListView.setAdapter(adapter);
        expandableListView.expandGroup(0);
        expandableListView.setOnHeaderUpdateListener(this);
        expandableListView.setOnChildClickListener(this);
        expandableListView.setOnGroupClickListener(this);

        // The layout asks this activity, through giveUpTouchEvent, whether the list is at its top
        // before it takes over a touch.
        stickyLayout.setOnGiveUpTouchEventListener(this);
	}
	
	/**
	 * A return code of "1" means success; the body is then parsed by Gson into myTranflowBean and
	 * the list is rebuilt. Any other code shows the server's message, and a network failure shows
	 * the Volley error text. In both of those cases the list keeps its previous data.
	 */
	private void getMyTranflow(){
		showWaitingDialog(null);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("lastid", "");
		parameters.put("limit", "10");
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_TRANFLOW, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();

				if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))){
					try {
						JsonReader jsonReader = new JsonReader(new StringReader(returnStr));
						// Lenient mode lets Gson accept JSON that strict parsing would reject.
						jsonReader.setLenient(true);
						Gson gson = new Gson ();
						myTranflowBean = gson.fromJson(jsonReader, MyTranflowBean.class);

						// With no msg the previous groups stay. An exception inside initData, such
						// as a null title or list, falls into the catch and shows the parse-error
						// toast.
						if(myTranflowBean.msg != null){
							initData();
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				}else{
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

	/**
	 * Fetches the balance. On code "1" both amount fields are filled from msg; otherwise the
	 * server message or the Volley error is shown as a toast and the fields are left unchanged.
	 */
	private void getMyFinance(){
		showWaitingDialog(null);
		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_FINANCE, new Response.Listener<String>() {
			@Override
			public void onResponse(String returnStr) {
				DebugLog.systemOut("returnStr=" + returnStr);
				cancelWaitingDialog();

				if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))){
					try {
						JsonReader jsonReader = new JsonReader(new StringReader(returnStr));
						jsonReader.setLenient(true);
						Gson gson = new Gson ();
						MyFinanceBean myFinanceBean = gson.fromJson(jsonReader, MyFinanceBean.class);
						
						if(myFinanceBean.msg != null){
							// Total is available plus still-withdrawing, added as decimals, e.g.
							// "10.1" and "20.2" show ￥30.3. A missing or non-numeric value throws
							// and is reported by the catch below.
							textAssetsTotal.setText("￥"+new BigDecimal(myFinanceBean.msg.account).add(new BigDecimal(myFinanceBean.msg.withdrawing)));
							textAssetsTotalAvailable.setText("￥"+myFinanceBean.msg.account);
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
					}
				}else{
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

    /**
     * Splits the flat record list across the month titles. Each title takes the following
     * consecutive records whose record_id is at least its lastid, and it stops at the first
     * smaller id. For example, with lastids "50" and "30" and record ids 60, 55, 50, 40, 35, the
     * first month gets 60, 55 and 50. Then 40 breaks the loop, and the second month gets 40 and
     * 35. Records left after the last title are not shown.
     */
    void initData() {
        groupList = new ArrayList<>();
        childList = new ArrayList<>();
        int j = 0;
        for (MyTranflowBean.Msg.Title gp : myTranflowBean.msg.title) {
            groupList.add(gp);
            int lastid = StringUtils.str2Int(gp.lastid);
            List<MyTranflowBean.Msg.Content> chList = new ArrayList<>();
            // j is not reset for each group, so every record goes to at most one group and the
            // scan resumes where the previous group stopped.
            for (; j < myTranflowBean.msg.list.size(); j++) {
            	MyTranflowBean.Msg.Content ch = myTranflowBean.msg.list.get(j);
            	int id = StringUtils.str2Int(ch.record_id);
            	if (id >= lastid) {
                    chList.add(ch);
                } else {
                    break;
                }
            }
            childList.add(chList);
        }
    }
	
    /**
     * Reads groupList and childList of the enclosing activity directly and holds no copy. Changes
     * to those lists show after notifyDataSetChanged.
     */
    class MyexpandableListAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;
        private Context context;

        public MyexpandableListAdapter(Context context) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses the row view through its ChildHolder tag, then fills every field from the record
         * at this position.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
        	ChildHolder holder;
        	if (convertView == null) {
        		holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.my_finance_list_item_child, null);
                holder.textDate = (TextView) convertView.findViewById(R.id.text_date);
                holder.textWeek = (TextView) convertView.findViewById(R.id.text_week);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.textTitle = (TextView) convertView.findViewById(R.id.text_title);
                holder.textSubTitle = (TextView) convertView.findViewById(R.id.text_sub_title);
                holder.textAmount = (TextView) convertView.findViewById(R.id.text_amount);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            
            holder.textDate.setText(StringUtils.timestamp2Date(((MyTranflowBean.Msg.Content) getChild(groupPosition, childPosition)).create_time));
            // create_time is read as seconds since the epoch and multiplied by 1000 for Date's
            // milliseconds. The "E" pattern with the Chinese locale gives the short weekday name.
            holder.textWeek.setText(new SimpleDateFormat("E", Locale.CHINA).format(new Date(StringUtils.str2Long(((MyTranflowBean.Msg.Content) getChild(groupPosition, childPosition)).create_time) * 1000)));
            holder.textTitle.setText(((MyTranflowBean.Msg.Content) getChild(groupPosition, childPosition)).comments);
            // The subtitle is a fixed label and is not taken from the record.
            holder.textSubTitle.setText("订单编号");
            holder.textAmount.setText(((MyTranflowBean.Msg.Content) getChild(groupPosition, childPosition)).amount);
            // Only a record_type of exactly "cashout" gets the outgoing icon; every other value,
            // including null, gets the incoming one.
            if("cashout".equals(((MyTranflowBean.Msg.Content) getChild(groupPosition, childPosition)).record_type)){
            	holder.imageView.setImageResource(R.drawable.my_finance_icon_out);
            }else{
            	holder.imageView.setImageResource(R.drawable.my_finance_icon_in);
            }
            
            return convertView;
        }

        /**
         * Builds one month's header row: the month number, the formatted month_start, and the
         * cashin and cashout totals as the server sent them.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        	GroupHolder holder;
        	if (convertView == null) {
        		holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.my_finance_list_item_group, null);
                holder.textMonth = (TextView) convertView.findViewById(R.id.text_month);
                holder.textDate = (TextView) convertView.findViewById(R.id.text_date);
                holder.textAmountIn = (TextView) convertView.findViewById(R.id.text_amount_in);
                holder.textAmountOut = (TextView) convertView.findViewById(R.id.text_amount_out);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }
            // Month label is the month (MM) of the formatted month_start (yyyy-MM-dd ...); a
            // shorter result throws.
            holder.textMonth.setText(StringUtils.timestamp2DateTime(((MyTranflowBean.Msg.Title) getGroup(groupPosition)).month_start).substring(5, 7));
            holder.textDate.setText(StringUtils.timestamp2DateTime(((MyTranflowBean.Msg.Title) getGroup(groupPosition)).month_start));
            holder.textAmountIn.setText(((MyTranflowBean.Msg.Title) getGroup(groupPosition)).cashin);
            holder.textAmountOut.setText(((MyTranflowBean.Msg.Title) getGroup(groupPosition)).cashout);
            return convertView;
        }

        // 返回指定组的child数量
        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns zero before initData has run.
            return childList != null && childList.get(groupPosition) != null ? childList
                    .get(groupPosition).size() : 0;
        }

        // 返回指定组对象
        @Override
        public Object getGroup(int groupPosition) {
            return groupList != null ? groupList.get(groupPosition) : null;
        }

        // 返回组的数量
        @Override
        public int getGroupCount() {
            return groupList != null ? groupList.size() : 0;
        }

        // 返回指定组对象的id
        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, both here and in getChildId.
            return groupPosition;
        }

        // 返回指定组中指定child对象
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        // 返回指定组中指定child对象的id
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

    }

    /**
     * View holders kept in each row's tag, so findViewById runs only when a row is first inflated.
     */
    class GroupHolder{
    	TextView textMonth;
    	TextView textDate;
    	TextView textAmountIn;
    	TextView textAmountOut;
    }
    
    class ChildHolder{
    	TextView textDate;
    	TextView textWeek;
    	ImageView imageView;
    	TextView textTitle;
    	TextView textSubTitle;
    	TextView textAmount;
    }
    
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false lets the list expand or collapse the group as usual.
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Only logs the amount; returning false keeps the default click handling.
		DebugLog.systemOut("onChildClick-->"+childList.get(groupPosition).get(childPosition).amount);
		return false;
	}

	@Override
	public View getPinnedHeader() {
		// The pinned header is a freshly inflated group row, given full width and content height
		// through list layout params.
		ViewGroup v = (ViewGroup) getLayoutInflater().inflate(R.layout.my_finance_list_item_group, null);
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        return v;
	}

	@Override
	public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
		// getGroup is null before data loads, so the header is left untouched until then. Only the
		// cashout text of the first visible group is copied in.
		if(adapter != null && adapter.getGroup(firstVisibleGroupPos) != null){
			MyTranflowBean.Msg.Title firstVisibleGroup = (MyTranflowBean.Msg.Title) adapter.getGroup(firstVisibleGroupPos);
	        TextView textView = (TextView) headerView.findViewById(R.id.group);
	        textView.setText(firstVisibleGroup.cashout);
		}
	}

	@Override
	public boolean giveUpTouchEvent(MotionEvent event) {
		// Returns true only when the first row is showing and its top is not above the list's top
		// edge. An empty list has no child at 0 and gives false.
		boolean isAtTop = false;
		if (expandableListView.getFirstVisiblePosition() == 0) {
			View view = expandableListView.getChildAt(0);
			if (view != null && view.getTop() >= 0) {
				isAtTop = true;
			}
		}
		return isAtTop;
	}
	
	/**
	 * Gson fills these classes by field name from the balance JSON. Amounts stay strings and are
	 * turned into BigDecimal only to compute the total.
	 */
	class MyFinanceBean{
		String code;
		Msg msg;
		
		class Msg{
			String account;//available
			String withdrawing;
			String state;
		}
	}
	
	/**
	 * Records response: title holds one summary per month, and list holds the records that
	 * initData divides among those months by record_id.
	 */
	class MyTranflowBean{
		String code;
		Msg msg;
		
		class Msg{
			List<Title> title;
			List<Content> list;
			
			class Title{
				String month_start;
				String month_end;
				String cashin;
				String cashout;
				String lastid;
			}
			
			class Content{
				String record_id;
				String record_type;
				String amount;
				String order_num;
				String create_time;
				String comments;
			}
		}
	}
}
