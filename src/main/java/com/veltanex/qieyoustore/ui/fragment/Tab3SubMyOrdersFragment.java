/*
 * Shows the signed-in user's orders for one state filter as a pull-to-refresh list that loads ten
 * orders per page. A pull-down loads page 1 and replaces the list, and a pull-up asks for the page
 * after currentPage and appends it. Each response is parsed with Gson into MyOrderBean and merged
 * into listOrders, which MyOrdersAdapter draws as two rows per order: a separator row, then a
 * content row. Row buttons and item clicks find their order by halving the row position.
 * Cancellations, made here or on the details screen, change the order's state in memory and are
 * not reloaded from the server.
 */
package com.veltanex.qieyoustore.ui.fragment;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.Tab2SubOrderAffirmActivity;
import com.veltanex.qieyoustore.ui.activity.Tab2SubOrderCommentActivity;
import com.veltanex.qieyoustore.ui.activity.Tab3SubMyOrdersDetailsActivity;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的订单
 */
public class Tab3SubMyOrdersFragment extends BaseFragment {

    private PullToRefreshListView mListView;
    // 详情页面请求码
    private final int REQUEST_CODE_ORDER_DETAIL = 1001;

    /**
     * Filter sent as the "state" request parameter on every page load; it is set once in onCreate.
     */
    private String state;
    /**
     * Orders in server order, one entry per order; the adapter, the click handlers and the network
     * callbacks all index into this same list.
     */
    private List<MyOrderBean.Msg> listOrders;
    private MyOrdersAdapter myOrdersAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        // The default "O" applies only when the fragment has no arguments bundle at all; a bundle
        // without a "state" key yields null.
        state = mBundle != null ? mBundle.getString("state") : "O";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (PullToRefreshListView) getView().findViewById(R.id.list_view);

        // The list and adapter must exist before the refresh listener can fire, because the
        // response callback clears and fills them.
        listOrders = new ArrayList<MyOrderBean.Msg>();
        myOrdersAdapter = new MyOrdersAdapter();
        mListView.setAdapter(myOrdersAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent(getActivity(), Tab3SubMyOrdersDetailsActivity.class);
                // The id is the adapter row position, and only odd content rows are enabled, so
                // halving it gives the order index: row 5 maps to listOrders[2].
                mIntent.putExtra("orderId", listOrders.get((int) id / 2).order_num);
                startActivityForResult(mIntent, REQUEST_CODE_ORDER_DETAIL);
            }
        });

        // BOTH allows a pull-down, which reloads from page 1, and a pull-up, which loads the next
        // page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullDownToRefresh");
                isRefresh = true;
                getMyOrders(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullUpToRefresh");
                isRefresh = false;
                getMyOrders(currentPage+1);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mycollect_sub_goods_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the list to enter its refreshing state whenever nothing is loaded yet, including
        // after an earlier load that returned no orders.
        if(listOrders==null || listOrders.size() == 0) {
            mListView.setRefreshing();
        }
    }

    /**
     * 我的订单列表
     * @param page
     */
    private void getMyOrders(final int page) {
        // Builds the paged query; page is 1-based, and perpage fixes the page size at 10.
        Map<String, String> params = new HashMap<String, String>();
        params.put("state", state);
        params.put("page", String.valueOf(page));
        params.put("perpage", "10");

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_ORDERS, new Response.Listener<String>() {

            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr="+returnStr);

                // The refresh indicator is stopped first, so it also stops when parsing fails or
                // the server returns an error code.
                mListView.onRefreshComplete();

                // A pull-down replaces the list, while a pull-up appends to it. The list is told
                // of the clear at once, whatever the return code.
                if(isRefresh) {
                    listOrders.clear();
                    myOrdersAdapter.notifyDataSetChanged();
                }

                if("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        // Lenient mode lets Gson read the body even where it strays from strict
                        // JSON syntax.
                        reader.setLenient(true);
                        MyOrderBean myOrderBean = (new Gson()).fromJson(reader, MyOrderBean.class);

                        if(myOrderBean.msg!=null && myOrderBean.msg.size()>0) {
                            // currentPage advances only when the page actually held orders. For
                            // example, with currentPage 2, a pull-up requests page 3; if page 3 is
                            // empty, currentPage stays 2 and the next pull-up asks for page 3
                            // again.
                            currentPage = page;
                            listOrders.addAll(myOrderBean.msg);
                        }
                        // The empty-state view is updated only on this success path; error
                        // responses leave it as it was.
                        if(listOrders.size() > 0) {
                            getView().findViewById(R.id.no_data_view).setVisibility(View.GONE);
                        } else {
                            getView().findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                        }
                        myOrdersAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                }
                else {
                    // A non-"1" return code shows the server's message. After a pull-down the list
                    // has already been cleared at this point.
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr )));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Transport failures only stop the indicator and show a message; the list and
                // currentPage are untouched.
                mListView.onRefreshComplete();

                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(volleyError));
            }
        }, params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_ORDER_DETAIL) {
            if(resultCode == Activity.RESULT_OK) {
                boolean isCancelOrder = data.getBooleanExtra("isCancelOrder", false);
                // A cancellation made on the details screen is reflected locally, with no reload:
                // an unpaid order becomes "N", a paid one "R", as cancelOrder does.
                if(isCancelOrder) {
                    String orderId = data.getStringExtra("orderId");
                    for(MyOrderBean.Msg msg : listOrders) {
                        // Only the first order with a matching number is changed, and the loop
                        // stops there.
                        if(orderId.equals(msg.order_num)) {
                            msg.state = "A".equalsIgnoreCase(msg.state) ? "N" : "R";
                            myOrdersAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
    }

    private String getMyOrderStateStr(String state) {
        // Maps a state code to its display label, ignoring case. P and U share the same label, and
        // any unknown or null code gives an empty string.
        return  "A".equalsIgnoreCase(state)?"待支付":
                "S".equalsIgnoreCase(state)?"已完成":
                "P".equalsIgnoreCase(state)?"已支付":
                "U".equalsIgnoreCase(state)?"已支付":
                "R".equalsIgnoreCase(state)?"待退款":
                "N".equalsIgnoreCase(state)?"已取消":
                "C".equalsIgnoreCase(state)?"已退款": "";
    }

    /**
     * The index is an adapter row position taken from a button tag, not an order index, so it is
     * halved here and again in the callback.
     */
    private void cancelOrder(final int index) {
        showWaitingDialog("取消中...");
        Map<String, String> params = new HashMap<String, String>();
        // The order number is read when the request is built. The callback reads listOrders again
        // by the same index when the response arrives.
        params.put("order", listOrders.get(index/2).order_num);  // 订单号
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_ORDER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                if ("1".equals(getReturnCode(jsonObj))) {
                    try {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "取消成功");
                        // 修改订单的状态
                        MyOrderBean.Msg msg = listOrders.get(index/2);
                        // An unpaid order (A) becomes N, and a paid one (P or U) becomes R; any
                        // other state is left as it is, while the adapter is refreshed in every
                        // case.
                        if("A".equalsIgnoreCase(msg.state)) {
                            msg.state = "N";
                        } else if("P".equalsIgnoreCase(msg.state) || "U".equalsIgnoreCase(msg.state)) {
                            msg.state = "R";
                        }
                        myOrdersAdapter.notifyDataSetChanged();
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
            public void onErrorResponse(VolleyError volleyError) {
                cancelWaitingDialog();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(volleyError));
            }
        }, params);
    }


    /**
     * Gson fills these fields by matching their names to the response keys: code holds the return
     * code and msg holds one page of orders.
     */
    public class MyOrderBean {
        String code;
        List<Msg> msg;

        /**
         * Serializable so an order can travel in an Intent or Bundle. Every field is kept as the
         * raw string from the server, including numbers and timestamps.
         */
        public class Msg implements Serializable {

            private static final long serialVersionUID = 1L;
            public String telephone;
            public String quantity;
            public String state;
            public String price;
            public String category;
            public String create_time;
            public String total;
            public String product_thumb;
            public String contact;
            public String product_name;
            public String order_num;
        }
    }

    class MyOrdersAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // Two rows per order, so three orders give six rows.
            return listOrders!=null?listOrders.size()*2:0;
        }

        @Override
        public Object getItem(int position) {
            // 每个订单占两行（分隔行 + 内容行）
            return listOrders.get(position/2);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Even separator rows are disabled, so item clicks come only from content rows.
            return position%2!=0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // convertView is never reused; each row is inflated fresh, so button visibility set
            // for one order never carries over to another order's row.
            if(position%2 == 0) {
                view = View.inflate(getActivity(), R.layout.simple_group_list_item_tag, null);
            } else {
                view = View.inflate(getActivity(), R.layout.tab_3_sub_my_orders_list_item, null);
                MyOrderBean.Msg msg = listOrders.get(position/2);

                TextView textDate = (TextView) view.findViewById(R.id.text_date);
                // create_time is a timestamp string that StringUtils turns into a date for
                // display.
                textDate.setText(StringUtils.timestamp2Date(msg.create_time));

                TextView textState = (TextView) view.findViewById(R.id.text_state);
                textState.setText(getMyOrderStateStr(msg.state));

                TextView textTitle = (TextView) view.findViewById(R.id.text_title);
                textTitle.setText(StringUtils.getStr(msg.product_name));

                TextView textPrice = (TextView) view.findViewById(R.id.text_price);
                textPrice.setText(String.format("%s元", StringUtils.getStr(msg.price)));

                TextView textCount = (TextView) view.findViewById(R.id.text_count);
                textCount.setText("x" + msg.quantity);

                TextView textAmountInteger = (TextView) view.findViewById(R.id.text_amount_integer);
                TextView textAmountDecimal = (TextView) view.findViewById(R.id.text_amount_decimal);
                // The total is split at its first dot into a large integer part and a smaller
                // decimal part. For example, "128.5" shows "128" and ".5", while "128" shows "128"
                // and ".00".
                if(msg.total!=null && msg.total.indexOf(".")>0) {
                    String[] tmp = msg.total.split("\\.");
                    if(tmp.length >= 2) {
                        textAmountInteger.setText(tmp[0]);
                        textAmountDecimal.setText("." + tmp[1]);
                    } else {
                        textAmountInteger.setText(msg.total);
                        textAmountDecimal.setText(".00");
                    }
                } else {
                    textAmountInteger.setText(msg.total);
                    textAmountDecimal.setText(".00");
                }

                ImageView imgIcon = (ImageView) view.findViewById(R.id.img_icon);
                ImageUtils.loadImg(imgIcon, msg.product_thumb);

                // These checks are case-sensitive, unlike getMyOrderStateStr. A shows cancel and
                // pay, U shows cancel only, S shows comment, and any other state shows no action.
                if("A".equals(msg.state)) {
                    MyTextView textActionCancel = (MyTextView) view.findViewById(R.id.text_action_cancel);
                    // The tag stores the row position, which onClick halves to find the order.
                    textActionCancel.setTag(position);
                    textActionCancel.setOnClickListener(this);
                    textActionCancel.setVisibility(View.VISIBLE);

                    MyTextView textActionPayment = (MyTextView) view.findViewById(R.id.text_action_payment);
                    textActionPayment.setTag(position);
                    textActionPayment.setOnClickListener(this);
                    textActionPayment.setVisibility(View.VISIBLE);
                } else if("U".equals(msg.state)) {
                    MyTextView textActionCancel = (MyTextView) view.findViewById(R.id.text_action_cancel);
                    textActionCancel.setTag(position);
                    textActionCancel.setOnClickListener(this);
                    textActionCancel.setVisibility(View.VISIBLE);
                } else if("S".equals(msg.state)) {
                    MyTextView textActionComment = (MyTextView) view.findViewById(R.id.text_action_comment);
                    textActionComment.setTag(position);
                    textActionComment.setOnClickListener(this);
                    textActionComment.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

        @Override
        public void onClick(final View view) {
            // One listener serves every action button, and the view id picks the action.
            switch (view.getId()) {
                case R.id.text_action_cancel:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage("您确定要取消该订单吗？");
                    // The positive button, labelled "取消", only closes the dialog; the negative
                    // button, labelled "确定", is the one that confirms the cancellation.
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The row position from the tag is passed through unchanged;
                            // cancelOrder does the halving.
                            cancelOrder((Integer)(view.getTag()));
                        }
                    });
                    builder.create().show();
                    break;
                case R.id.text_action_payment: {
                    Intent mIntent = new Intent(getActivity(), Tab2SubOrderAffirmActivity.class);
                    // Tells the confirm screen which screen opened it. It is started without a
                    // result request, so a payment does not update this list.
                    mIntent.putExtra("fromActivity", "Tab3SubMyOrdersActivity");
                    mIntent.putExtra("orderId", listOrders.get((Integer)(view.getTag())/2).order_num);
                    startActivity(mIntent);
                    break;
                }
                case R.id.text_action_comment: {
                    Intent mIntent = new Intent(getActivity(), Tab2SubOrderCommentActivity.class);
                    mIntent.putExtra("orderId", listOrders.get((Integer)(view.getTag())/2).order_num);
                    startActivity(mIntent);
                    break;
                }
            }
        }
    }
}
