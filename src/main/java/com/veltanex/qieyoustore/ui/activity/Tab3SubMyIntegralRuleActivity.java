/*
 * Shows the points rules as two swipeable pages, each a ListView with its own fixed-content
 * adapter; tapping a tab label or swiping switches pages. findViews wires both tabs to the
 * ViewPager, builds the two page lists, and recolours the tabs whenever a page is selected. Every
 * rule row is assembled in code by addLinearItem, which appends a horizontal row of three centred
 * TextViews. Their widths split the usable screen width 35/30/35.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.adapter.MyViewPagerAdapter;
import com.veltanex.qieyoustore.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class Tab3SubMyIntegralRuleActivity extends BaseActivity {
    private TextView textTab0;
    private TextView textTab1;
    //----------------------------------------------------------------------------------------------
    private ViewPager mViewPager;
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two-tab layout supplies text_tab_0, text_tab_1 and view_pager, so findViews has to
        // run after setContentView for those ids to resolve.
        setContentView(com.veltanex.qieyoustore.R.layout.tab_3_sub_mycollect_activity);
        //------------------------------------------------------------------------------------------
        findViews();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void findViews() {
        //------------------------------------------------------------------------------------------
        initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("积分规则"), null);
        //------------------------------------------------------------------------------------------
        textTab0 = (TextView)findViewById(com.veltanex.qieyoustore.R.id.text_tab_0);
        textTab0.setText("部落积分");
        // The listener reads mViewPager, which is assigned further down in findViews. That works
        // because a click can only arrive after findViews has returned. Tab 0 targets page index
        // 0, the first view added to listFragment.
        textTab0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0, true);
            }
        });
        //------------------------------------------------------------------------------------------
        textTab1 = (TextView)findViewById(com.veltanex.qieyoustore.R.id.text_tab_1);
        textTab1.setText("购物积分");
        textTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1, true);
            }
        });
        //------------------------------------------------------------------------------------------
        mViewPager = (ViewPager)findViewById(com.veltanex.qieyoustore.R.id.view_pager);
        //------------------------------------------------------------------------------------------
        List<View> listFragment = new ArrayList<View>();
        // One params object is shared by both page lists, sizing each to fill its page.
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        //------------------------------------------------------------------------------------------
        ListView mListView = new ListView(this);
        mListView.setLayoutParams(mLayoutParams);
        // The first page's adapter is built with tribeType 0 and this activity as its context.
        mListView.setAdapter(new MyIntegralRuleListAdapter(0,this));
        // Zero divider height removes the separators; the gap between rule rows comes from each
        // column's 5 px bottom margin.
        mListView.setDividerHeight(0);
        mListView.setBackgroundColor(Color.WHITE);
        listFragment.add(mListView);
        //------------------------------------------------------------------------------------------
        mListView = new ListView(this);
        mListView.setLayoutParams(mLayoutParams);
        mListView.setAdapter(new MyIntegralRuleListAdapter(1,this));
        mListView.setDividerHeight(0);
        mListView.setBackgroundColor(Color.WHITE);
        listFragment.add(mListView);
        //------------------------------------------------------------------------------------------
        mViewPager.setAdapter(new MyViewPagerAdapter(listFragment));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //--------------------------------------------------------------------------------------
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            //--------------------------------------------------------------------------------------
            @Override
            public void onPageSelected(int position) {

                // Selected tab gets #58be21 and the other #7e7e7e; any position other than 0 is
                // treated as the second tab.
                if (position == 0){
                    textTab0.setTextColor(Color.parseColor("#58be21"));
                    textTab1.setTextColor(Color.parseColor("#7e7e7e"));
                }else {
                    textTab0.setTextColor(Color.parseColor("#7e7e7e"));
                    textTab1.setTextColor(Color.parseColor("#58be21"));
                }
            }
            //--------------------------------------------------------------------------------------
        });
        //------------------------------------------------------------------------------------------
    }
    //----------------------------------------------------------------------------------------------
    class MyIntegralRuleListAdapter extends BaseAdapter {
        private int tribeType;
        /**
         * Column width fractions used by addLinearItem. They add up to 1.0, so the three columns
         * together span the measured width.
         */
        private float[] scale =  {0.35f,0.3f,0.35f};
        /**
         * Context used to create the row views and to measure the screen in addLinearItem.
         */
        private Context mContext;
        //------------------------------------------------------------------------------------------
        public MyIntegralRuleListAdapter(int tribeType,Context mContext) {
            this.tribeType = tribeType;
            this.mContext = mContext;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public int getCount() {
            // Always ten rows: positions 0, 2, 4, 6 and 8 are tag rows, and 1, 3, 5, 7 and 9 are
            // rule blocks, five of each.
            return 10;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh view and ignores convertView, so the two row layouts
            // never swap through recycling.
            View view;
            //--------------------------------------------------------------------------------------
            if (position % 2 == 0){
                // No text is set on tag rows, so they show what the tag layout defines.
                view = View.inflate(Tab3SubMyIntegralRuleActivity.this,R.layout.simple_group_list_item_tag,null);
            }else {
                view = View.inflate(Tab3SubMyIntegralRuleActivity.this,R.layout.tab_3_sub_my_tntegral_rule_list_item,null);
                TextView textTitle = (TextView)view.findViewById(R.id.text_title);
                textTitle.setText("一次性鼓励");
                // Each rule block gets five three-column rows: the first at text size 17, the
                // other four at 15, all with a #61bb31 middle column. linear_list is looked up
                // again for every row, and each lookup returns the same container.
                for(int j=0;j<5;j++){
                    if (j==0){
                        addLinearItem((LinearLayout) view.findViewById(R.id.linear_list),Color.parseColor("#61bb31"),17);
                    }else {
                        addLinearItem((LinearLayout) view.findViewById(R.id.linear_list), Color.parseColor("#61bb31"), 15);
                    }
                }
            }
            //--------------------------------------------------------------------------------------
            return view;
        }
        //------------------------------------------------------------------------------------------
        private void addLinearItem(LinearLayout linearList,int centerTextColor,int textSize){
            //--------------------------------------------------------------------------------------
            LinearLayout mLinearLayout = new LinearLayout(mContext);
            // Builds one horizontal row and appends it to linearList, so rows stack in call order.
            mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            mLinearLayout.setGravity(Gravity.CENTER);
            //--------------------------------------------------------------------------------------
            float width = DisplayUtil.getScreenWidth(mContext) - DisplayUtil.sp2px(mContext,20);
            //--------------------------------------------------------------------------------------
            for (int i=0;i<3;i++) {
                //----------------------------------------------------------------------------------
                TextView mTextView = new TextView(mContext);
                // Width is the screen width minus 20 sp converted by sp2px, scaled per column and
                // truncated by the int cast. If the screen is 1080 px and sp2px returns 60, width
                // is 1020 and the columns are 357, 306 and 357 px.
                LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams((int)(width * scale[i]), LinearLayout.LayoutParams.WRAP_CONTENT);
                textLP.setMargins(0, 0, 0, 5);
                mTextView.setLayoutParams(textLP);
                // TextView reads this size as sp.
                mTextView.setTextSize(textSize);
                //----------------------------------------------------------------------------------
                if (i == 1){
                    // Only the middle column takes centerTextColor; the outer two use #4c4c4c.
                    mTextView.setTextColor(centerTextColor);
                }else {
                    mTextView.setTextColor(Color.parseColor("#4c4c4c"));
                }
                //----------------------------------------------------------------------------------
                mTextView.setGravity(Gravity.CENTER);
                // Column text is a fixed prefix plus the column index, giving 积分0, 积分1 and 积分2 on
                // every row.
                mTextView.setText("积分" + i);
                //----------------------------------------------------------------------------------
                mLinearLayout.addView(mTextView);
                //----------------------------------------------------------------------------------
            }
            //--------------------------------------------------------------------------------------
            linearList.addView(mLinearLayout);
            //--------------------------------------------------------------------------------------
        }
        //------------------------------------------------------------------------------------------
    }
    //----------------------------------------------------------------------------------------------
}
