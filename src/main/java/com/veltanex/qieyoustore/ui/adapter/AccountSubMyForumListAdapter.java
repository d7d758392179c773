/*
 * Fills a list of forum posts, one inflated row per item, for a screen that shows a user's own or
 * saved posts. getView looks up the row's child views into a ViewHolder, then posts that holder
 * and the row position to a Handler. The Handler fills in text, icons, tags and picture grid from
 * the list entry. Each clickable child is tagged with its position, so the caller's shared click
 * listeners can find which post was hit.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.NoScrollGridView;
import com.veltanex.qieyoustore.ui.widget.TagsLinearLayout;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.util.List;

public class AccountSubMyForumListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Backing data read by position in both getCount and the Handler; it is held as given, not
     * copied.
     */
    private List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup;
    /**
     * Item-click listener given to every row's picture grid; only the five-argument constructor
     * sets it.
     */
    private AdapterView.OnItemClickListener listener;
    /**
     * Mode flag: "collect" makes the action button read as un-favourite, and any other value makes
     * it read as delete.
     */
    private String act;

    // Binds the row data posted from getView; msg.obj is the row's ViewHolder, msg.arg1 its position.
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ViewHolder mViewHolder = (ViewHolder) msg.obj;
            if (mViewHolder != null) {
                // arg1 carries the position, so the entry is read from the list when the message
                // runs, not when getView ran.
                Tab1SubItem0Fragment.ForumBean.Msg mMsg = listGroup.get(msg.arg1);

                mViewHolder.textName.setText(mMsg.nick_name);
                mViewHolder.textName.setTag(msg.arg1);
                mViewHolder.textName.setOnClickListener(mOnClickListener);
                // Only the exact value "F" picks the women icon; null or any other value gets the
                // men icon.
                mViewHolder.textName.setCompoundDrawablesWithIntrinsicBounds("F".equals(mMsg.sex) ? R.drawable.tab_1_list_item_icon_sex_women : R.drawable.tab_1_list_item_icon_sex_man, 0, 0, 0);

                mViewHolder.textAge.setText(mMsg.age + "岁");

                mViewHolder.textReply0.setText(mMsg.likes);
                mViewHolder.textReply0.setTag(msg.arg1);
                mViewHolder.textReply0.setOnClickListener(mOnClickListener);
                mViewHolder.textReply1.setText(mMsg.shares);
                mViewHolder.textReply1.setTag(msg.arg1);
                mViewHolder.textReply1.setOnClickListener(mOnClickListener);
                mViewHolder.textReply2.setText(mMsg.comments);
                mViewHolder.textReply2.setTag(msg.arg1);
                mViewHolder.textReply2.setOnClickListener(mOnClickListener);
                mViewHolder.textReply3.setText(mMsg.points);
                mViewHolder.textReply3.setTag(msg.arg1);
                mViewHolder.textReply3.setOnClickListener(mOnClickListener);
                mViewHolder.textReply4.setText(mMsg.favorites);
                mViewHolder.textReply4.setTag(msg.arg1);
                mViewHolder.textReply4.setOnClickListener(mOnClickListener);

                // The whole linearAction row is tagged and made clickable further down, so the
                // click handler decides from the tag which post to act on.
                mViewHolder.textAction.setText("collect".equals(act) ? "取消收藏" : "删除");

                ImageUtils.loadImg(mViewHolder.imgIcon, mMsg.headimg, R.drawable.tab_3_head_icon);
                mViewHolder.imgIcon.setTag(msg.arg1);
                mViewHolder.imgIcon.setOnClickListener(mOnClickListener);

                // Unknown or null types fall back to the same label as "tour".
                if ("tour".equals(mMsg.type))
                    mViewHolder.textType.setText("游记贴");
                else if ("wenda".equals(mMsg.type))
                    mViewHolder.textType.setText("问答贴");
                else if ("jianren".equals(mMsg.type))
                    mViewHolder.textType.setText("捡人贴");
                else mViewHolder.textType.setText("游记贴");

                mViewHolder.textTitle.setText(mMsg.forum_name);

                // Only "jianren" posts show a route and date-range block; every other type hides
                // textContent.
                if ("jianren".equals(mMsg.type)) {
                    StringBuilder sb = new StringBuilder();
                    if (!"wenda".equals(mMsg.type)) {
                        sb.append("[路线]");
                        sb.append(StringUtils.getStr(mMsg.line));
                        sb.append("\n");
                    }
                    sb.append("[时间]");
                    // The range is skipped when the start converts to the epoch date or to an
                    // empty string, leaving just the "[时间]" label.
                    if (!"1970-01-01".equals(StringUtils.timestamp2Date(mMsg.start_time)) && !"".equals(StringUtils.timestamp2Date(mMsg.start_time))) {
                        sb.append(StringUtils.timestamp2Date(mMsg.start_time));
                        sb.append("至");
                        // The end is start_time plus day days of 86400 each, converted back to a
                        // date. For example, start 1000 and day 2 give 1000 + 172800 = 173800.
                        sb.append(StringUtils.timestamp2Date(String.valueOf(StringUtils.str2Int(mMsg.start_time) + (StringUtils.str2Int(mMsg.day) * 24 * 60 * 60))));
                    }
                    mViewHolder.textContent.setText(sb.toString());
                } else {
                    mViewHolder.textContent.setVisibility(View.GONE);
                }
                // An empty or null note hides the sub-content line. Otherwise it is capped at two
                // lines and ends with an ellipsis.
                if (mMsg.note == null || "".equals(mMsg.note))
                    mViewHolder.textSubContent.setVisibility(View.GONE);
                else
                    mViewHolder.textSubContent.setText(mMsg.note);
                mViewHolder.textSubContent.setMaxLines(2);
                mViewHolder.textSubContent.setEllipsize(TextUtils.TruncateAt.END);
                // tags is a comma-separated string; "a,b" yields two tags.
                mViewHolder.linearTags.setTags(mMsg.tags.split(","));

                mViewHolder.linearAction.setTag(msg.arg1);
                mViewHolder.linearAction.setOnClickListener(mOnClickListener);

                // The grid is tagged with the row position so the item listener can tell which
                // post's picture was tapped. With null pictures the grid is left as inflated.
                if (mMsg.pictures != null) {
                    String[] picPath = mMsg.pictures.split(",");
                    mViewHolder.gridView.setTag(msg.arg1);
                    mViewHolder.gridView.setAdapter(new PhotoGridAdapterForPost(mContext, picPath));
                    mViewHolder.gridView.setOnItemClickListener(listener);
                }
            }
        }
    };

    /**
     * Leaves both listeners null, so taps on row views call no code here.
     */
    public AccountSubMyForumListAdapter(Context mContext, List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup, String _act) {
        act = _act;
        this.mContext = mContext;
        this.listGroup = listGroup;
    }

    public AccountSubMyForumListAdapter(Context mContext, List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup, AdapterView.OnItemClickListener listener, View.OnClickListener mOnClickListener, String _act) {
        this.mContext = mContext;
        this.listGroup = listGroup;
        this.listener = listener;
        this.mOnClickListener = mOnClickListener;
        act = _act;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return listGroup == null ? 0 : listGroup.size();
    }

    @Override
    public Object getItem(int position) {
        return listGroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the list.
        return position;
    }

    /**
     * One listener shared by every clickable child of every row. Views carry their row position in
     * their tag.
     */
    private View.OnClickListener mOnClickListener;

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the passed-in view is ignored, so the holder
        // below is always newly made.
        view = View.inflate(mContext, R.layout.account_sub_my_forum_list_item, null);
        ViewHolder mViewHolder = (ViewHolder) view.getTag();
        if (mViewHolder == null) {
            mViewHolder = new ViewHolder();
            view.setTag(mViewHolder);
        }
        mViewHolder.imgIcon = (CircleImageView) view.findViewById(R.id.img_icon);
        mViewHolder.textName = (TextView) view.findViewById(R.id.text_name);
        mViewHolder.textAge = (TextView) view.findViewById(R.id.text_age);
        mViewHolder.textType = (TextView) view.findViewById(R.id.text_type);
        mViewHolder.textTime = (TextView) view.findViewById(R.id.text_time);
        mViewHolder.textTitle = (TextView) view.findViewById(R.id.text_title);
        mViewHolder.textAction = (TextView) view.findViewById(R.id.text_action);
        mViewHolder.linearAction = (LinearLayout) view.findViewById(R.id.linear_action);
        mViewHolder.textContent = (TextView) view.findViewById(R.id.text_content);
        mViewHolder.textSubContent = (TextView) view.findViewById(R.id.text_sub_content);
        mViewHolder.linearTags = (TagsLinearLayout) view.findViewById(R.id.linear_tag);
        mViewHolder.gridView = (NoScrollGridView) view.findViewById(R.id.grid_view);
        mViewHolder.textReply0 = (TextView) view.findViewById(R.id.text_reply_0);
        mViewHolder.textReply1 = (TextView) view.findViewById(R.id.text_reply_1);
        mViewHolder.textReply2 = (TextView) view.findViewById(R.id.text_reply_2);
        mViewHolder.textReply3 = (TextView) view.findViewById(R.id.text_reply_3);
        mViewHolder.textReply4 = (TextView) view.findViewById(R.id.text_reply_4);
        // Binding is queued rather than done inline. The row is returned with its children found
        // but still empty, and it gets filled when the Handler processes the message.
        Message msg = mHandler.obtainMessage();
        msg.obj = mViewHolder;
        msg.arg1 = position;
        mHandler.sendMessage(msg);
        return view;
    }

    /**
     * Holds one row's child views. It is stored as the row's tag and passed to the Handler as
     * msg.obj.
     */
    class ViewHolder {
        public CircleImageView imgIcon;
        public TextView textName;
        public TextView textType;
        public TextView textTime;
        public TextView textTitle;
        public TextView textContent;
        public TextView textSubContent;
        public NoScrollGridView gridView;
        public TagsLinearLayout linearTags;
        public LinearLayout linearAction;
        public TextView textAction;
        public TextView textReply0;
        public TextView textReply1;
        public TextView textReply2;
        public TextView textReply3;
        public TextView textAge;
        public TextView textReply4;
    }

}
