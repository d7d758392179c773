/*
 * Renders a list of group entries: each row shows the group's name, post and follower counts, an
 * icon, and an action area. The action area's visibility, label and enabled state come from the
 * entry's join fields. Taps on the action area all go to this adapter's single onClick, which
 * reads the row position from the view tag and passes the matching entry to the listener given to
 * the constructor. The list is held by reference, so if a caller changes it, it must call
 * notifyDataSetChanged before the rows follow.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem4Fragment;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.util.List;

public class RecommendTribalListAdapter extends BaseAdapter implements View.OnClickListener {

    public Context mContext;

    /**
     * Backing entries; a null list yields zero rows in getCount, but getItem and getView index
     * into it directly.
     */
    private List<Tab1SubItem4Fragment.TribalBean.Msg> listTribal;
    private OnItemActionClickListener mOnItemActionClickListener;

    public RecommendTribalListAdapter(Context mContext, List<Tab1SubItem4Fragment.TribalBean.Msg> listTribal, OnItemActionClickListener mOnItemActionClickListener) {
        this.mContext = mContext;
        this.listTribal = listTribal;
        this.mOnItemActionClickListener = mOnItemActionClickListener;
    }

    public interface OnItemActionClickListener {
        void onItemActionClick(Tab1SubItem4Fragment.TribalBean.Msg msg);
    }

    @Override
    public int getCount() {
        return listTribal == null ? 0 : listTribal.size();
    }

    @Override
    public Object getItem(int position) {
        return listTribal.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; every call inflates a fresh row, so no state carries over
        // between positions.
        View view = View.inflate(mContext, R.layout.main_tab_sub_publish_recommend_tribal_list_item, null);

        Tab1SubItem4Fragment.TribalBean.Msg mMsg = listTribal.get(position);
        TextView textTitle = (TextView) view.findViewById(R.id.text_title);
        textTitle.setText(StringUtils.getStr(mMsg.group_name));
        TextView textSubTitle = (TextView) view.findViewById(R.id.text_sub_title);
        textSubTitle.setText(String.format("帖子 %s    关注 %s", mMsg.group_topics, mMsg.members));
        TextView textContent = (TextView) view.findViewById(R.id.text_content);
        textContent.setVisibility(View.GONE);
        LinearLayout linearAction = (LinearLayout) view.findViewById(R.id.linear_action);
        // The position tag is how the shared onClick maps a tapped action area back to its entry.
        linearAction.setTag(position);
        linearAction.setOnClickListener(this);
        // join_method "noable" hides the action area entirely; any other value, including null,
        // shows it.
        if ("noable".equals(mMsg.join_method)) {
            linearAction.setVisibility(View.GONE);
        } else {
            linearAction.setVisibility(View.VISIBLE);
            TextView textAction = (TextView) view.findViewById(R.id.text_action);
            // An empty or "0" join_time leaves the row joinable: enabled, with the label left as
            // the layout defines it.
            if ("".equals(StringUtils.getStr(mMsg.join_time)) || "0".equals(StringUtils.getStr(mMsg.join_time))) {
                linearAction.setEnabled(true);
            } else {
                // A join_time of at least five characters plus waiting "1" means pending; any
                // other non-empty, non-"0" join_time means joined. For example, join_time
                // "1234567" with waiting "0" shows the joined label, and both of these cases
                // disable the area.
                if (StringUtils.getStr(mMsg.join_time).length() >= 5 && "1".equals(mMsg.waiting)) {
                    textAction.setText("审核中");
                    linearAction.setEnabled(false);
                } else {
                    textAction.setText("已加入");
                    linearAction.setEnabled(false);
                }
            }
        }

        CircleImageView imgIcon = (CircleImageView) view.findViewById(R.id.img_icon);
        ImageUtils.loadImg(imgIcon, mMsg.group_img, R.drawable.tab_3_head_icon);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (mOnItemActionClickListener != null) {
            // The tag is the Integer set in getView, unboxed here to index the list.
            mOnItemActionClickListener.onItemActionClick(listTribal.get((int) v.getTag()));
        }
    }

}
