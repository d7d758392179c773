/*
 * Shows the settings screen as one ListView built from a list of string maps: a header row
 * followed by three entries for feedback, about and customer service. initListView fills listData
 * and passes it, with a separate listTitle list, to SettingListAdapter. The adapter checks whether
 * a row is in listTitle to decide which rows are headers, drawing them with a different layout and
 * disabling clicks on them. Because getItemId returns the row position, the click listener's
 * switch on id maps straight onto rows 1 to 3, opening two activities or a dial dialog.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.utils.DisplayUtil;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置
 */
public class Tab3SubSettingsActivity extends BaseActivity {
    private ListView mListView;
    /**
     * Rows in display order: index 0 is the header map and indexes 1 to 3 are the clickable
     * entries. Both the adapter's position range and the click switch rely on this order.
     */
    private List<Map<String, String>> listData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses a layout that holds list_view and no_data_view; the empty-state view is hidden
        // because this list is always filled with four rows.
        this.setContentView(R.layout.tab_3_sub_my_id_card_info_activity);
        initActionBarTitle("设置");
        initActionBarBackBtn();
        findViewById(R.id.no_data_view).setVisibility(View.GONE);

        mListView = (ListView) findViewById(R.id.list_view);
        initListView();
    }

    private void initListView() {
        // Dividers use the group background colour and are 2dp thick, converted to pixels for the
        // screen density by DisplayUtil.dip2px.
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.group_listview_bg_color)));
        mListView.setDividerHeight(DisplayUtil.dip2px(this, 2));

        listData = new ArrayList<>();

        // Holds the maps that render as headers. The adapter tests rows with contains, which uses
        // Map.equals, so any row whose content equals one of these maps counts as a header, not
        // only the same object.
        List<Map<String, String>> listTitle = new ArrayList<>();

        Map<String, String> mapTitle = new HashMap<>();
        // The header map holds only a title entry, so it never equals the entry maps, which also
        // carry imgResId.
        mapTitle.put("title", "0");
        listTitle.add(mapTitle);
        listData.add(mapTitle);

        Map<String, String> map1 = new HashMap<>();
        // imgResId "0" means no icon, because getView hides the ImageView unless the parsed value
        // is positive.
        map1.put("imgResId", "0");
        map1.put("title", "意见反馈");
        listData.add(map1);

        Map<String, String> map2 = new HashMap<>();
        map2.put("imgResId", "0");
        map2.put("title", "关于且游");
        listData.add(map2);

        Map<String, String> map3 = new HashMap<>();
        map3.put("imgResId", "0");
        map3.put("title", "且游客服");
        listData.add(map3);

        mListView.setAdapter(new SettingListAdapter(this, listData, listTitle));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id equals position here, so case 1 is feedback, case 2 about and case 3 customer
                // service. Position 0 is the disabled header and has no case.
                switch ((int) id) {
                    case 1:
                        startActivity(new Intent(Tab3SubSettingsActivity.this, Tab3SubFeedbackActivity.class));
                        break;

                    case 2:
                        startActivity(new Intent(Tab3SubSettingsActivity.this, Tab3SubAboutUsActivity.class));
                        break;

                    case 3:
                        // 且游客服
                        AlertDialog.Builder builder = new AlertDialog.Builder(Tab3SubSettingsActivity.this);

                        // 部分联系信息
                        TextView textTel = new TextView(Tab3SubSettingsActivity.this);
                        // The text view fills the dialog's custom area, and its content is
                        // centered.
                        ViewGroup.LayoutParams textTelParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        textTel.setGravity(Gravity.CENTER);
                        textTel.setText("4000000000");
                        textTel.setTextColor(Color.parseColor("#3c3c3c"));
                        textTel.setLayoutParams(textTelParams);
                        textTel.setTextSize(16);

                        // The positive button starts ACTION_CALL, which places the call at once
                        // instead of opening the dialer and needs the CALL_PHONE permission. The
                        // negative button has no listener and only dismisses the dialog.
                        builder.setView(textTel).setPositiveButton("拨号", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                                startActivity(intent);
                            }
                        }).setNegativeButton("取消", null).show();
                        break;
                }
            }
        });
    }

    // ListView适配器
    class SettingListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, String>> listData;
        private List<Map<String, String>> listTitle;

        /**
         * Keeps the caller's lists by reference. Later changes to them show up once the adapter is
         * notified.
         */
        public SettingListAdapter(Context context, List<Map<String, String>> listData, List<Map<String, String>> listTitle) {
            this.mInflater = LayoutInflater.from(context);
            this.listData = listData;
            this.listTitle = listTitle;
        }

        public int getCount() {
            return this.listData.size();
        }

        public Object getItem(int position) {
            return this.listData.get(position);
        }

        /**
         * The position doubles as the id that the activity's click switch reads.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled so they take no clicks and no selection highlight. Every
            // other row defers to BaseAdapter, which enables all rows.
            return (!listTitle.contains(listData.get(position))) && super.isEnabled(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Header rows get the tag layout and are returned without binding any text.
            if (listTitle.contains(listData.get(position))) {
                convertView = mInflater.inflate(R.layout.simple_group_list_item_tag, null);
            } else {
                // Entry rows are inflated fresh on each call instead of recycling convertView;
                // positions 1 to 4 cover the three entries built here.
                if (position >= 1 && position <= 4) {
                    convertView = mInflater.inflate(R.layout.simple_group_list_item, null);
                }

                ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
                // A positive parsed value is used as a drawable resource id for the icon
                // background; any other value hides the icon.
                int imgResID = StringUtils.str2Int(this.listData.get(position).get("imgResId"));
                if (imgResID > 0) {
                    imgIcon.setBackgroundResource(imgResID);
                } else {
                    imgIcon.setVisibility(View.GONE);
                }

                TextView textTitle = (TextView) convertView.findViewById(R.id.text_title);
                textTitle.setText(this.listData.get(position).get("title"));
                textTitle.setTextColor(Color.parseColor("#4c4c4c"));

                // No entry built in initListView sets subTitle, so this binding is skipped and the
                // subtitle view keeps its layout default.
                if (this.listData.get(position).get("subTitle") != null) {
                    TextView textSubTitle = (TextView) convertView.findViewById(R.id.text_sub_title);
                    textSubTitle.setText(this.listData.get(position).get("subTitle"));
                    textSubTitle.setTextColor(Color.parseColor("#939393"));
                }
            }

            return convertView;
        }
    }
}
