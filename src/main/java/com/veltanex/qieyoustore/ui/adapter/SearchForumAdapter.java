/*
 * Adapts a list of forum posts for a list view, giving each post two rows: a fixed tag-style row
 * and a full post row filled by initItemData. getView picks a row's layout from its parity and
 * startTagIndex. For post rows it then looks up every child view into a ViewHolder and binds the
 * post at position / 2. Clickable children carry that post index as their tag and share the
 * View.OnClickListener from the four-argument constructor, while the photo grid reports taps
 * through the AdapterView.OnItemClickListener, so callers identify posts by tag rather than by row
 * position.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.TagsLinearLayout;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.util.List;

/**
 * Each item in listForum yields two rows: a tag row and a forum row. So a row position maps to its
 * item as position / 2.
 */
public class SearchForumAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Item-click listener for each post's photo grid; stays null when the two-argument constructor
     * is used.
     */
    private AdapterView.OnItemClickListener listener;
    /**
     * Shared click listener for the name, group, avatar and the three wired action bars; stays
     * null with the two-argument constructor.
     */
    private View.OnClickListener mOnClickListener;

    private List<Tab1SubItem0Fragment.ForumBean.Msg> listForum;
    /**
     * Parity that tag rows take: 0 makes even rows tags and 1 makes odd rows tags. Any other value
     * matches no row, so every row gets the post layout.
     */
    private int startTagIndex;

    public SearchForumAdapter(Context context, List<Tab1SubItem0Fragment.ForumBean.Msg> data) {
        this.mContext = context;
        this.listForum = data;

        startTagIndex = 0;
    }

    public SearchForumAdapter(Context context, List<Tab1SubItem0Fragment.ForumBean.Msg> data, AdapterView.OnItemClickListener listener, View.OnClickListener mOnClickListener) {
        this.mContext = context;
        this.listForum = data;
        this.listener = listener;
        this.mOnClickListener = mOnClickListener;

        startTagIndex = 0;
    }

    /**
     * Only rows built after this call see the new value; nothing here calls notifyDataSetChanged.
     */
    public void setStartTagIndex(int startTagIndex) {
        this.startTagIndex = startTagIndex;
    }

    @Override
    public int getCount() {
        // Two rows per post, so 3 posts give 6 rows; a null list gives 0.
        return listForum == null ? 0 : listForum.size() * 2;
    }

    @Override
    public Object getItem(int position) {
        // Each item has two rows, its post row and its tag row, so row position / 2 is the item.
        return listForum.get(position / 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The addition binds before ==, so this compares position % 2 with startTagIndex. With
        // startTagIndex 0, rows 0, 2 and 4 are tags and row 3 shows post 1. With 1, row 0 shows
        // post 0 and row 1 is a tag.
        if (position % 2 == 0 + startTagIndex) {
            view = View.inflate(mContext, R.layout.simple_group_list_item_tag, null);
        } else {
            // convertView is ignored, so a freshly inflated row normally has no tag yet and a new
            // holder gets attached.
            view = View.inflate(mContext, R.layout.search_forum_list_item, null);

            ViewHolder mViewHolder = (ViewHolder) view.getTag();
            if (mViewHolder == null) {
                mViewHolder = new ViewHolder();
                view.setTag(mViewHolder);
            }
            // The view lookups run on every call, whether the holder was just created or not.
            mViewHolder.imgIcon = (CircleImageView) view.findViewById(R.id.img_icon);
            mViewHolder.textName = (TextView) view.findViewById(R.id.text_name);
            mViewHolder.textAge = (TextView) view.findViewById(R.id.text_age);
            mViewHolder.textType = (TextView) view.findViewById(R.id.text_type);
            mViewHolder.textTime = (TextView) view.findViewById(R.id.text_time);
            mViewHolder.textFrom = (TextView) view.findViewById(R.id.text_from);
            mViewHolder.textLocation = (TextView) view.findViewById(R.id.text_location);
            mViewHolder.textContent = (TextView) view.findViewById(R.id.text_content);
            mViewHolder.textTitle = (TextView) view.findViewById(R.id.text_title);
            mViewHolder.textSubContent = (TextView) view.findViewById(R.id.text_sub_content);
            mViewHolder.linearTags = (TagsLinearLayout) view.findViewById(R.id.linear_tag);
            mViewHolder.gridView = (GridView) view.findViewById(R.id.grid_view);
            mViewHolder.textReply0 = (TextView) view.findViewById(R.id.text_reply_0);
            mViewHolder.textReply1 = (TextView) view.findViewById(R.id.text_reply_1);
            mViewHolder.textReply2 = (TextView) view.findViewById(R.id.text_reply_2);
            mViewHolder.textReply3 = (TextView) view.findViewById(R.id.text_reply_3);
            mViewHolder.textReply4 = (TextView) view.findViewById(R.id.text_reply_4);
            mViewHolder.linearReply0 = (LinearLayout) view.findViewById(R.id.linear_reply_0);
            mViewHolder.linearReply1 = (LinearLayout) view.findViewById(R.id.linear_reply_1);
            mViewHolder.linearReply2 = (LinearLayout) view.findViewById(R.id.linear_reply_2);
            mViewHolder.linearReply3 = (LinearLayout) view.findViewById(R.id.linear_reply_3);
            mViewHolder.linearReply4 = (LinearLayout) view.findViewById(R.id.linear_reply_4);

            initItemData(position, mViewHolder);
        }

        return view;
    }

    class ViewHolder {
        public CircleImageView imgIcon;
        public TextView textName, textAge, textType, textTime, textFrom, textLocation;
        public TextView textContent;
        public TextView textTitle;
        public TextView textSubContent;
        public LinearLayout linearReply0, linearReply1, linearReply2, linearReply3, linearReply4;
        public TextView textReply0, textReply1, textReply2, textReply3, textReply4;
        public TagsLinearLayout linearTags;
        public GridView gridView;
    }

    /**
     * position is the row position; the post index is position / 2 throughout, and every tag set
     * here uses that index.
     */
    private void initItemData(int position, ViewHolder mViewHolder) {
        if (mViewHolder != null) {

            Tab1SubItem0Fragment.ForumBean.Msg mMsg;
            // A failed lookup, such as an index past the end or a null list, is caught and the row
            // keeps the inflated layout's defaults.
            try {
                mMsg = listForum.get(position / 2);
            } catch (Exception e) {
                e.printStackTrace();
                mMsg = null;
            }

            if (mMsg != null) {
                mViewHolder.textName.setText(mMsg.nick_name);
                mViewHolder.textName.setTag(position / 2);
                mViewHolder.textName.setOnClickListener(mOnClickListener);
                // "F" in any case gets the women icon; any other sex, including null, gets the men
                // icon. setCompoundDrawables draws with the bounds as given, hence the setBounds
                // to intrinsic size first.
                if ("F".equalsIgnoreCase(mMsg.sex)) {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.tab_1_list_item_icon_sex_women);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    mViewHolder.textName.setCompoundDrawables(null, null, drawable, null);
                    mViewHolder.textName.setCompoundDrawablePadding(5);
                } else {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.tab_1_list_item_icon_sex_man);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    mViewHolder.textName.setCompoundDrawables(null, null, drawable, null);
                    mViewHolder.textName.setCompoundDrawablePadding(5);
                }
                // Only a group name longer than one character is shown; otherwise textFrom keeps
                // its layout text but is still tagged and clickable.
                if (mMsg.group_name != null && mMsg.group_name.length() > 1) {
                    mViewHolder.textFrom.setText(String.format("来自%s", mMsg.group_name));
                }
                mViewHolder.textFrom.setTag(position / 2);
                mViewHolder.textFrom.setOnClickListener(mOnClickListener);
                mViewHolder.textAge.setText(mMsg.age + "岁");
                mViewHolder.textTime.setText(mMsg.create_time);
                mViewHolder.textTitle.setText(mMsg.forum_name);
                mViewHolder.textReply0.setText(mMsg.likes);
                mViewHolder.textReply0.setTag(position / 2);
                // Liked posts swap in a different left icon; unliked posts keep whatever the
                // layout sets.
                if (mMsg.is_like) {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.tab_1_list_item_icon_reply_5);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    mViewHolder.textReply0.setCompoundDrawables(drawable, null, null, null);
                    mViewHolder.textReply0.setCompoundDrawablePadding(5);
                }
                mViewHolder.textReply1.setText(mMsg.shares);
                mViewHolder.textReply1.setTag(position / 2);
                mViewHolder.textReply2.setText(mMsg.comments);
                mViewHolder.textReply2.setTag(position / 2);
                mViewHolder.textReply3.setText(mMsg.points);
                mViewHolder.textReply3.setTag(position / 2);
                mViewHolder.textReply4.setText(mMsg.favorites);
                mViewHolder.textReply4.setTag(position / 2);
                // Only bars 0, 2 and 4 get the click listener; bars 1 and 3 are tagged but get no
                // listener here.
                mViewHolder.linearReply0.setTag(position / 2);
                mViewHolder.linearReply0.setOnClickListener(mOnClickListener);
                mViewHolder.linearReply1.setTag(position / 2);
                mViewHolder.linearReply2.setTag(position / 2);
                mViewHolder.linearReply2.setOnClickListener(mOnClickListener);
                mViewHolder.linearReply3.setTag(position / 2);
                mViewHolder.linearReply4.setTag(position / 2);
                mViewHolder.linearReply4.setOnClickListener(mOnClickListener);
                ImageUtils.loadImg(mViewHolder.imgIcon, mMsg.headimg, R.drawable.tab_3_head_icon);
                mViewHolder.imgIcon.setTag(position / 2);
                mViewHolder.imgIcon.setOnClickListener(mOnClickListener);
                // "tour" and "wenda" hide the content line, and "jianren" fills it with route and
                // time. Any other or null type is labelled like "tour" but keeps the content view
                // visible with its layout text.
                if ("tour".equals(mMsg.type)) {
                    mViewHolder.textType.setText("游记贴");
                    mViewHolder.textContent.setVisibility(View.GONE);
                } else if ("wenda".equals(mMsg.type)) {
                    mViewHolder.textType.setText("问答贴");
                    mViewHolder.textContent.setVisibility(View.GONE);
                } else if ("jianren".equals(mMsg.type)) {
                    mViewHolder.textType.setText("捡人贴");
                    StringBuilder sb = new StringBuilder();
                    if (!"wenda".equals(mMsg.type)) {
                        sb.append("[路线]").append(StringUtils.getStr(mMsg.line)).append("\n");
                    }
                    sb.append("[时间]");
                    // The time range is skipped when the start converts to "1970-01-01" or to an
                    // empty string. The end adds day * 86400 to the start in the same unit
                    // timestamp2Date receives; day "3", for example, adds 259200.
                    if (!"1970-01-01".equals(StringUtils.timestamp2Date(mMsg.start_time)) && !"".equals(StringUtils.timestamp2Date(mMsg.start_time))) {
                        sb.append(StringUtils.timestamp2Date(mMsg.start_time)).append("至").append(StringUtils.timestamp2Date(String.valueOf(StringUtils.str2Int(mMsg.start_time) + StringUtils.str2Int(mMsg.day) * 24 * 3600)));
                    }
                    mViewHolder.textContent.setText(sb.toString());
                } else {
                    mViewHolder.textType.setText("游记贴");
                }
                // A non-empty note shows at most two lines, ending in an ellipsis; a null or empty
                // note hides the view.
                if (mMsg.note != null && mMsg.note.length() > 0) {
                    mViewHolder.textSubContent.setText(mMsg.note);
                    mViewHolder.textSubContent.setMaxLines(2);
                    mViewHolder.textSubContent.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    mViewHolder.textSubContent.setVisibility(View.GONE);
                }
                // distance stays 0 when the user location or the post's lat/lon is missing or
                // fails to parse, because the exception is caught, so such rows show "0.0m".
                double distance = 0;
                try {
                    distance = StringUtils.gps2m(MyApplication.getInstance().getUserInfo().latitude, MyApplication.getInstance().getUserInfo().longitude, Double.valueOf(mMsg.lat), Double.valueOf(mMsg.lon));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The result is treated as meters: 2500 shows "2km" after int truncation, and
                // 850.5 shows "850.5m".
                if (distance > 1000) {
                    mViewHolder.textLocation.setText(((int) (distance / 1000)) + "km");
                } else {
                    mViewHolder.textLocation.setText(distance + "m");
                }
                if (mMsg.pictures != null) {
                    // Pictures are comma-separated and only the first three are kept, so "a,b,c,d"
                    // becomes a, b, c. With null pictures the grid is left as inflated.
                    String[] picPath = mMsg.pictures.split(",");
                    if (picPath.length > 3) {
                        String[] tempPath = new String[3];
                        tempPath[0] = picPath[0];
                        tempPath[1] = picPath[1];
                        tempPath[2] = picPath[2];
                        picPath = tempPath;
                    }
                    // The grid carries the post index so the item-click listener can map a photo
                    // tap to its post through the parent view's tag.
                    mViewHolder.gridView.setTag(position / 2);
                    mViewHolder.gridView.setAdapter(new PhotoGridAdapterForPost(mContext, picPath));
                    mViewHolder.gridView.setOnItemClickListener(listener);
                }
            }
        }
    }

}
