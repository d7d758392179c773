/*
 * Shows the user's orders on four swipeable pages under a row of four header items, each page a
 * Tab3SubMyOrdersFragment that differs only in its "state" argument. Tapping a header and swiping
 * a page both end in onClick, which colours the matching header and moves the pager, so headers
 * and pages stay in step. tabCurrentSelected holds the page last selected; setSelectTabIndex can
 * overwrite it, and the next onResume then moves the pager there. The first page shown comes from
 * the intent extra "setlectTabIndex".
 */
package com.veltanex.qieyoustore.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.adapter.MyFragmentPagerAdapter;
import com.veltanex.qieyoustore.ui.fragment.Tab3SubMyOrdersFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单
 *
 */
public class Tab3SubMyOrdersActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Header items for pages 0 to 3, in that order; onClick compares the clicked view with these
     * references by identity to pick the page.
     */
    private LinearLayout linearMenuItem0;
    private LinearLayout linearMenuItem1;
    private LinearLayout linearMenuItem2;
    private LinearLayout linearMenuItem3;

    private ViewPager mViewPager;
    /**
     * Page the activity should show: set by onPageSelected after every page change and by
     * setSelectTabIndex, and read by onResume. Starts at 0, matching the pager's first page.
     */
    private int tabCurrentSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_3_sub_my_orders_activity);
        
        initActionBarTitle("我的订单");
        initActionBarBackBtn();
        
        // A missing extra gives 0, the page the pager starts on, so initView then moves nothing.
        initView(getIntent().getIntExtra("setlectTabIndex", 0));
    }

    private void initView(int selectTabIndex) {
        linearMenuItem0 = (LinearLayout)findViewById(R.id.linear_menu_item_0);
        linearMenuItem0.setOnClickListener(this);

        linearMenuItem1 = (LinearLayout)findViewById(R.id.linear_menu_item_1);
        linearMenuItem1.setOnClickListener(this);

        linearMenuItem2 = (LinearLayout)findViewById(R.id.linear_menu_item_2);
        linearMenuItem2.setOnClickListener(this);

        linearMenuItem3 = (LinearLayout)findViewById(R.id.linear_menu_item_3);
        linearMenuItem3.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        // List order fixes the page index: fragment i becomes page i and pairs with linearMenuItem
        // i and with case i in both onPageSelected and onClick, so reordering here means
        // reordering those too.
        List<Fragment> listFragment = new ArrayList<Fragment>();
        
        Tab3SubMyOrdersFragment tab3SubMyOrdersFragment0 = new Tab3SubMyOrdersFragment();
        Bundle bundle0 = new Bundle();
        bundle0.putString("state", "O");
        tab3SubMyOrdersFragment0.setArguments(bundle0);
        listFragment.add(tab3SubMyOrdersFragment0);

        Tab3SubMyOrdersFragment tab3SubMyOrdersFragment1 = new Tab3SubMyOrdersFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putString("state", "A");
        tab3SubMyOrdersFragment1.setArguments(bundle1);
        listFragment.add(tab3SubMyOrdersFragment1);

        Tab3SubMyOrdersFragment tab3SubMyOrdersFragment2 = new Tab3SubMyOrdersFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putString("state", "U");
        tab3SubMyOrdersFragment2.setArguments(bundle2);
        listFragment.add(tab3SubMyOrdersFragment2);
        
        Tab3SubMyOrdersFragment tab3SubMyOrdersFragment3 = new Tab3SubMyOrdersFragment();
        Bundle bundle3 = new Bundle();
        bundle3.putString("state", "R");
        tab3SubMyOrdersFragment3.setArguments(bundle3);
        listFragment.add(tab3SubMyOrdersFragment3);
        
        MyFragmentPagerAdapter mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(),
                listFragment);
        mViewPager.setAdapter(mAdapter);
        // Only onPageSelected acts; scroll progress and scroll-state changes are ignored.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Recording the position here stops onResume from pulling the pager back to an
                // older page after the user swipes.
                tabCurrentSelected = position;
                // Reuses onClick for the header colours; its setCurrentItem then asks for the page
                // that was just selected. The pager holds exactly four pages, so every position
                // has a case.
                switch (position) {
                    case 0:
                        onClick(linearMenuItem0);
                        break;
                    case 1:
                        onClick(linearMenuItem1);
                        break;
                    case 2:
                        onClick(linearMenuItem2);
                        break;
                    case 3:
                        onClick(linearMenuItem3);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // With index 0 nothing moves and the headers keep the colours given by the layout; any
        // other index moves the pager, whose page-selected callback then highlights that header
        // and records it in tabCurrentSelected.
        if(selectTabIndex != 0){
            mViewPager.setCurrentItem(selectTabIndex, true);
        }
        
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Moves only when the two differ. For example, after setSelectTabIndex(2) while page 0 is
        // shown, resuming slides to page 2 and onPageSelected recolours header 2.
        if(mViewPager.getCurrentItem() != tabCurrentSelected){
            mViewPager.setCurrentItem(tabCurrentSelected, true);
        }
    }
    
    /**
     * Stores the index only; nothing on screen changes until the activity next resumes. Pages
     * exist only for 0 to 3.
     */
    public void setSelectTabIndex(int subTabindex){
        tabCurrentSelected = subTabindex;
    }

    @Override
    public void onClick(View v){
        if(v == linearMenuItem0){
            findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.parseColor("#feb040"));
            ((TextView) findViewById(R.id.text_menu_item_0)).setTextColor(Color.parseColor("#feb040"));
            
            findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_1)).setTextColor(Color.parseColor("#333333"));
            
            findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_2)).setTextColor(Color.parseColor("#333333"));
            
            findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_3)).setTextColor(Color.parseColor("#333333"));
            
            mViewPager.setCurrentItem(0, true);
        }else if(v == linearMenuItem1){
            findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_0)).setTextColor(Color.parseColor("#333333"));
            
            findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.parseColor("#feb040"));
            ((TextView) findViewById(R.id.text_menu_item_1)).setTextColor(Color.parseColor("#feb040"));

            findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_2)).setTextColor(Color.parseColor("#333333"));
            
            findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_3)).setTextColor(Color.parseColor("#333333"));
            
            mViewPager.setCurrentItem(1, true);
        }else if(v == linearMenuItem2){
            findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_0)).setTextColor(Color.parseColor("#333333"));
            
            findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_1)).setTextColor(Color.parseColor("#333333"));

            findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.parseColor("#feb040"));
            ((TextView) findViewById(R.id.text_menu_item_2)).setTextColor(Color.parseColor("#feb040"));
            
            findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_3)).setTextColor(Color.parseColor("#333333"));
            
            mViewPager.setCurrentItem(2, true);
        }else if(v == linearMenuItem3){
            findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_0)).setTextColor(Color.parseColor("#333333"));
            
            findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_1)).setTextColor(Color.parseColor("#333333"));
            
            findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.text_menu_item_2)).setTextColor(Color.parseColor("#333333"));
            
            findViewById(R.id.linear_menu_item_bg_3).setBackgroundColor(Color.parseColor("#feb040"));
            ((TextView) findViewById(R.id.text_menu_item_3)).setTextColor(Color.parseColor("#feb040"));
            
            mViewPager.setCurrentItem(3, true);
        }
    }

    
}
