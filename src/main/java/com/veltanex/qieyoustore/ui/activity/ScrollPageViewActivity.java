/*
 * Shows a two-screen MyScrollLayout that flips between its screens every three seconds. Messages 1
 * and 2 each snap to one screen and schedule the other, so the loop keeps running on the main
 * thread until onDestroy clears the Handler's queue.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AnimationUtils;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.widget.MyScrollLayout;

public class ScrollPageViewActivity extends BaseActivity {
    MyScrollLayout mMyScrollLayout;
    PullToRefreshScrollView mPullToRefreshScrollView0;
    PullToRefreshScrollView mPullToRefreshScrollView1;
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 plays the up-slide animations on both pull-to-refresh views; it is
                    // not part of the timed loop.
                    mPullToRefreshScrollView0.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.down_to_up));
                    mPullToRefreshScrollView1.startAnimation(AnimationUtils.loadAnimation(getBaseContext(), R.anim.down_to_up_2));
                    break;
                case 1:
                    mMyScrollLayout.snapToScreen(0);
                    mHandler.sendEmptyMessageDelayed(2, 3000);
                    break;
                case 2:
                    mMyScrollLayout.snapToScreen(1);
                    mHandler.sendEmptyMessageDelayed(1, 3000);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.scroll_page_view_activity);

        mMyScrollLayout = (MyScrollLayout) this.findViewById(R.id.my_scroll_layout);
        // Starts the cycle with message 2: screen 1 after three seconds, screen 0 three seconds
        // later, and so on.
        mHandler.sendEmptyMessageDelayed(2, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the cycle, so no message keeps the finished activity alive.
        mHandler.removeCallbacksAndMessages(null);
    }
}
