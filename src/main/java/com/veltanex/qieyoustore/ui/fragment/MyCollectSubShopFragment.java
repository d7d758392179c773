/*
 * Shows the user's saved inns as a pull-to-refresh list, either one paged collection or a single
 * keyword search, and lets each row place a phone call or remove the inn from the collection.
 * getSpecialList sends the request, and its response handler clears or appends rows in listSpecial
 * according to the isRefresh flag set by the pull direction. MyListViewAdapter creates each row
 * and hands its ViewHolder and index to mHandler, which fills in name, distance, address and
 * image. onReceiveLocation stores the user's coordinates, which mHandler reads for the distance.
 * onResume and onPause start and stop location updates.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.Tab3SubShopDetailActivity;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.MyLocation;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyCollectSubShopFragment extends BaseFragment implements BDLocationListener {
    private PullToRefreshListView mListView;

    /**
     * Backing list for the adapter, created in initView; rows are appended per page, cleared on
     * pull-down and removed one at a time after an unlike succeeds.
     */
    private List<MyCollectShopBean.ItemBean> listSpecial;
    private MyListViewAdapter myListViewAdapter;
    /**
     * When true, every bound row shows its delete button; read by mHandler each time a row is
     * filled.
     */
    private boolean isShowEdit;
    /**
     * Last page that returned rows; pull-up asks for the page after it.
     */
    private int currentPage;
    private String keyword;
    /**
     * Keyword passed through URLEncoder once here so every keyword request reuses the same encoded
     * value.
     */
    private String encodeKeyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        // Without arguments the keyword is empty, which selects the paged collection request in
        // getSpecialList.
        keyword = mBundle != null ? mBundle.getString("keyword") : "";
        try {
            encodeKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView calls getView(), so it must run after onCreateView has returned the inflated
        // layout.
        initView();
        // Registers this fragment as the location listener; updates start only in onResume.
        MyLocation.getInstance().initLocation(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mycollect_sub_goods_fragment, container, false);
    }

    private void initView() {
        mListView = (PullToRefreshListView) getView().findViewById(R.id.list_view);

        listSpecial = new ArrayList<MyCollectShopBean.ItemBean>();
        myListViewAdapter = new MyListViewAdapter();
        mListView.setAdapter(myListViewAdapter);

        // BOTH enables pull-down (reload page 1) and pull-up (next page).
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullDownToRefresh");
                // isRefresh tells the response handler to clear the old rows before adding the new
                // ones.
                isRefresh = true;
                getSpecialList(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullUpToRefresh");
                isRefresh = false;
                getSpecialList(currentPage + 1);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent(getActivity(), Tab3SubShopDetailActivity.class);
                // Uses id rather than position: getItemId returns the adapter's own index, so id
                // indexes listSpecial directly even when the list view counts extra header rows in
                // position.
                mIntent.putExtra("innId", listSpecial.get((int) id).inn_id);
                startActivity(mIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.systemOut("Tab2SubItem0Fragment-->onResume");

        // Only an empty list triggers a load, so returning to the screen keeps rows already
        // fetched; setRefreshing fires onPullDownToRefresh, which loads page 1.
        if (listSpecial == null || listSpecial.size() == 0) {
            mListView.setRefreshing();
        }

        MyLocation.getInstance().start();
    }

    @Override
    public void onPause() {
        super.onPause();
        MyLocation.getInstance().stop();
    }

    /**
     * The adapter is created in initView, so this works only after onActivityCreated has run; the
     * notify call rebinds rows so delete buttons appear or hide.
     */
    public void setIsShowEdit(boolean isShowEdit) {
        this.isShowEdit = isShowEdit;
        myListViewAdapter.notifyDataSetChanged();
    }

    private void getSpecialList(int page) {
        Map<String, String> params = new HashMap<String, String>();
        String url;
        // A keyword sends no page number, so the keyword request always returns one result set;
        // the collection request asks for pages of 10.
        if (keyword != null && keyword.length() > 0) {
            params.put("type", "inn");
            params.put("keyword", encodeKeyword);
            url = RequestURL.getInstance().URL_SPECIAL_LIST;
        } else {
            params.put("type", "inn");
            params.put("page", String.valueOf(page));
            params.put("perpage", "10");
            url = RequestURL.getInstance().URL_MY_COLLECT;
        }

        RequestManager.getInstance().doGet(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                // The refresh indicator is stopped first, so it ends even when the response is
                // discarded below.
                mListView.onRefreshComplete();
                // A keyword search is loaded only once
                if (keyword != null && keyword.length() > 0 && listSpecial != null && listSpecial.size() > 0) {
                    return;
                }

                DebugLog.systemOut("returnStr=" + returnStr);
                // Clearing waits for the response, so the old rows stay visible while a pull-down
                // is in flight. The list is told of the clear at once, whatever the return code.
                if (isRefresh) {
                    listSpecial.clear();
                    myListViewAdapter.notifyDataSetChanged();
                }

                JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                if ("1".equals(getReturnCode(jsonObj))) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        // Lenient mode lets Gson accept a response that is not strictly valid
                        // JSON.
                        reader.setLenient(true);
                        MyCollectShopBean mSpecialListBean = new Gson().fromJson(reader, MyCollectShopBean.class);

                        // currentPage moves only when the page has rows; for example, with
                        // currentPage 2, an empty page 3 leaves it at 2, so the next pull-up asks
                        // for page 3 again.
                        if (mSpecialListBean.msg != null && mSpecialListBean.msg.size() > 0) {
                            currentPage = page;
                            listSpecial.addAll(mSpecialListBean.msg);
                        }

                        // The empty-state view is shown only after a successful parse and only
                        // when no rows remain.
                        if (listSpecial.size() > 0) {
                            getView().findViewById(R.id.no_data_view).setVisibility(View.GONE);
                        } else {
                            getView().findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                        }

                        myListViewAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception in parsing or binding lands here and is shown as a data
                        // parse error toast.
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                } else {
                    // A return code other than "1" shows the server's own message.
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure stops the indicator but leaves the current rows and
                // currentPage unchanged.
                mListView.onRefreshComplete();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
            }
        }, params);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        DebugLog.systemOut("MyCollectSubShopFragment当前位置信息-->" + "MyCollectSubShopFragment" + location.getAddrStr());
        // Only a fix with positive latitude and longitude is stored, so a zero fix is ignored;
        // after the first accepted fix, updates stop until onResume starts them again.
        if (location.getLatitude() > 0 && location.getLongitude() > 0) {
            MyApplication.getInstance().getUserInfo().latitude = location.getLatitude();
            MyApplication.getInstance().getUserInfo().longitude = location.getLongitude();
            MyLocation.getInstance().stop();
        }
    }

    /**
     * Handler created without a looper, so it uses the looper of the thread that builds the
     * fragment; each row is filled when its message is handled, after getView has already
     * returned.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ViewHolder mViewHolder = (ViewHolder) msg.obj;
            if (mViewHolder != null) {
                // The row index travels in arg1; msg.obj holds the row's ViewHolder.
                MyCollectShopBean.ItemBean mItemBean = listSpecial.get(msg.arg1);

                if (isShowEdit) {
                    mViewHolder.imgDelete.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.imgDelete.setVisibility(View.GONE);
                }
                mViewHolder.textTitle.setText(mItemBean.inn_name);

                double distance = 0;
                try {
                    // Any parse failure of the inn's lat or lon leaves distance at 0, shown as
                    // "0.0m".
                    distance = StringUtils.gps2m(MyApplication.getInstance().getUserInfo().latitude, MyApplication.getInstance().getUserInfo().longitude,
                            Double.valueOf(mItemBean.lat), Double.valueOf(mItemBean.lon));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Above 1000 the value is truncated to whole km, e.g. 2500 shows "2km"; 1000 or
                // less prints the raw double, e.g. 350 shows "350.0m".
                if (distance > 1000) {
                    mViewHolder.textDistance.setText((int)(distance / 1000) + "km");
                } else {
                    mViewHolder.textDistance.setText(distance + "m");
                }
                mViewHolder.textSubTitle.setText(mItemBean.inn_address);
                // ImageUtils loads the inn's head image into the icon view.
                ImageUtils.loadImg(mViewHolder.imgIcon, mItemBean.inn_head);
            }
        }
    };

    /**
     * Holds the row's views for mHandler; its fields are looked up again on every getView call.
     */
    class ViewHolder {
        public MyTextView imgDelete;
        public ImageView imgIcon;
        public TextView textTitle;
        public TextView textDistance;
        public TextView textSubTitle;
        public ImageView imgPhone;
        public LinearLayout linearAction;
    }

    /**
     * Tints the phone icon gray while the action area is pressed and clears the tint on release or
     * cancel; returning false lets the view's click listener still fire.
     */
    public void setOnTouch(final LinearLayout linearAction, final ImageView imgPhone) {
        linearAction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imgPhone.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        imgPhone.clearColorFilter();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        imgPhone.clearColorFilter();
                        break;
                    default:
                        break;
                }

                return false;
            }
        });
    }

    /**
     * Adapter over listSpecial that also handles the row's call and delete clicks through one
     * listener.
     */
    class MyListViewAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // Returns 0 before initView has created the list.
            return listSpecial != null ? listSpecial.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return listSpecial.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, which the item click listener uses as a list index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, so getTag is always empty
            // here and a new ViewHolder is always created.
            View view = View.inflate(getActivity(), R.layout.mycollect_sub_shop_list_item, null);
            ViewHolder mViewHolder = (ViewHolder) view.getTag();

            if (mViewHolder == null) {
                mViewHolder = new ViewHolder();
                view.setTag(mViewHolder);
            }

            mViewHolder.imgDelete = (MyTextView) view.findViewById(R.id.img_delete);
            // The position stored as a tag on both clickable views is what onClick uses to find
            // the item.
            mViewHolder.imgDelete.setTag(position);
            mViewHolder.imgDelete.setOnClickListener(this);
            mViewHolder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            mViewHolder.textTitle = (TextView) view.findViewById(R.id.text_title);
            mViewHolder.textDistance = (TextView) view.findViewById(R.id.text_distance);
            mViewHolder.textSubTitle = (TextView) view.findViewById(R.id.text_subtitle);
            mViewHolder.imgPhone = (ImageView) view.findViewById(R.id.img_phone);
            mViewHolder.linearAction = (LinearLayout) view.findViewById(R.id.linear_action);
            mViewHolder.linearAction.setOnClickListener(this);
            mViewHolder.linearAction.setTag(position);

            setOnTouch(mViewHolder.linearAction, mViewHolder.imgPhone);

            // Item contents are filled in by mHandler
            Message msg = mHandler.obtainMessage();
            msg.obj = mViewHolder;
            msg.arg1 = position;
            mHandler.sendMessage(msg);

            return view;
        }

        @Override
        public void onClick(View view) {
            // Reads the position tag set in getView; the view id then chooses the action.
            int tag = (Integer) view.getTag();
            final MyCollectShopBean.ItemBean itemBean = listSpecial.get(tag);

            switch (view.getId()) {
                case R.id.linear_action:
                    // ACTION_CALL dials directly using the inn's mobile number; the call needs the
                    // platform's phone-call permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + itemBean.inner_moblie_number));
                    startActivity(intent);
                    break;
                case R.id.img_delete:
                    deleteCollectInn(itemBean);
                    break;
            }
        }
    }

    /**
     * Gson fills these fields by matching JSON key names; code is the return code and msg carries
     * the list of inns.
     */
    class MyCollectShopBean {
        public String code;
        public List<ItemBean> msg;

        public class ItemBean {
            public String id;
            public String local_id;
            public String inn_name;
            public String inn_id;
            public String inn_head;
            public String inn_summary;
            public String features;
            public String inn_address;
            public String inner_telephone;
            public String inner_moblie_number;
            public String dest_id;
            public String bdgps;
            public String lat;
            public String lon;
            public String create_time;
        }
    }

    /**
     * Sends an unlike request keyed by the inn's id while a waiting dialog blocks the screen; the
     * dialog is closed on both success and network failure.
     */
    private void deleteCollectInn(final MyCollectShopBean.ItemBean item) {
        showWaitingDialog(null);
        Map<String, String> params = new HashMap<String, String>();
        params.put("sid", item.inn_id);
        params.put("act", "unlike");

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_INN_LIKE, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                if ("1".equals(getReturnCode(jsonObj))) {
                    try {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(jsonObj));
                        // Removal is by object reference, since ItemBean does not override equals,
                        // so it removes the exact row that was clicked even if rows shifted.
                        listSpecial.remove(item);
                        myListViewAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                } else {
                    // A return code other than "1" keeps the row and shows the server's message.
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
