/*
 * Adapts a list of forum post beans to rows of the tab_1_sub_item_0_list_item layout. getView
 * takes the bean at the row's position, wraps the row in a ViewHolderHelper and passes it to a
 * chain of init helpers. Each helper fills one area: the type label and route/time text, the sex
 * icon, the five counters, the distance from the current user, the group label, the note and up to
 * three pictures. The two listeners given at construction are attached to row elements along with
 * the row position, so handlers can find the bean again. A second, holder-based fill method,
 * injectData4View, halves the position to find its bean.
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
 * 我的游记
 */
public class AccountSubMyYJListAdapter extends BaseAdapter {
    /**
     * Post type codes compared against bean.type in initTypeTitle to choose the label and how
     * text_content is filled.
     */
    private final String type_tour = "tour";
    private final String type_wenda = "wenda";
    private final String type_jianren = "jianren";
    /**
     * Labels written to text_type for the three known post types; an unknown type also gets the
     * tour label.
     */
    private final String title_tour = "游记贴";
    private final String title_wenda = "问答贴";
    private final String title_jianren = "捡人贴";
    private final String age_initial = "";

    /**
     * Prefix for the route line that initTypeTitle builds for jianren posts.
     */
    private final String route_tag = "[路线]";
    private final String time_tag = "[路线]";
    /**
     * Format for the group label; the %s takes the group name, so "abc" becomes "来自abc".
     */
    private final String from_tag = "来自%s";

    private final String route_time_module = "[路线]%s/n[时间]%s至%s";

    private Context mContext;

    /**
     * Held by reference, so rows show the caller's later changes on the next refresh; getCount
     * accepts null, but getItem and getView expect a list.
     */
    private List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup;


    /**
     * Suffix appended to a non-blank age, read once from resources when the adapter is built.
     */
    private String age_unit;

    private int startTagIndex;

    /**
     * Shared click listener for name, avatar, group label and counters; the helper passes the row
     * position along with it.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Item click listener for each row's picture grid, attached together with the row position.
     */
    private AdapterView.OnItemClickListener listener;

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param listMsg 数据列表
     */
    public AccountSubMyYJListAdapter(Context context, List<Tab1SubItem0Fragment.ForumBean.Msg> listMsg) {
        // This constructor leaves both listeners null, and it needs a non-null context for the
        // getString call.
        this.mContext = context;
        this.listGroup = listMsg;
        startTagIndex = 0;
        age_unit = mContext.getString(R.string.age_unit);
    }

    /**
     * 构造方法
     *
     * @param context          上下文
     * @param listMsg          数据列表
     * @param listener         GridView点击的监听事件
     * @param mOnClickListener 元素的点击事件
     */
    public AccountSubMyYJListAdapter(Context context, List<Tab1SubItem0Fragment.ForumBean.Msg> listMsg, AdapterView.OnItemClickListener listener, View.OnClickListener mOnClickListener) {
        this.mContext = context;
        this.listGroup = listMsg;
        this.listener = listener;
        this.mOnClickListener = mOnClickListener;
        startTagIndex = 0;
        age_unit = mContext.getString(R.string.age_unit);
    }

    public void setStartTagIndex(int startTagIndex) {
        this.startTagIndex = startTagIndex;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return listGroup != null ? listGroup.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return listGroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null bean at this position makes getView return null instead of a row view.
        Tab1SubItem0Fragment.ForumBean.Msg bean = listGroup.get(position);
        if (bean == null) {
            return null;
        }
        // The helper's mConvertView, returned at the end, is the row view that all the setters
        // below fill.
        ViewHolderHelper viewHolder = ViewHolderHelper.get(mContext, position, convertView, parent, R.layout.tab_1_sub_item_0_list_item);
        initTypeTitle(viewHolder, bean);
        initSex(viewHolder, bean.sex);
        initReplyItems(viewHolder, bean, position);
        initDistance(viewHolder, bean.lat, bean.lon);
        initFromView(viewHolder, bean.group_name, position);
        initSubContent(viewHolder, bean.note);
        // An age equal to age_initial shows blank, otherwise age_unit is appended; the avatar
        // falls back to tab_3_head_icon.
        viewHolder.setText(R.id.text_name, bean.nick_name)
                .setClickListener(R.id.text_name, mOnClickListener, position)
                .setText(R.id.text_age, age_initial.equals(bean.age) ? "" : bean.age + age_unit)
                .setText(R.id.text_time, bean.create_time)
                .setText(R.id.text_title, bean.forum_name)
                .setClickListener(R.id.img_icon, mOnClickListener, position)
                .setImageFromUrl(R.id.img_icon, bean.headimg, R.drawable.tab_3_head_icon);
        initPics(viewHolder, bean.pictures, position);

        return viewHolder.mConvertView;
    }

    /**
     * 使用ViewHolder
     */
    private void injectData4View(ViewHolder holder, int position) {
        if (holder == null)
            return;

        Tab1SubItem0Fragment.ForumBean.Msg msg = null;

        try {
            // Each data item covers two positions, so positions 6 and 7 both read item 3; a failed
            // lookup is logged and the holder is left as it was.
            msg = listGroup.get(position / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (msg == null)
            return;

        holder.textName.setText(msg.nick_name);
        // Views are tagged with the data index rather than the list position, and the click
        // listener reads it from the tag.
        holder.textName.setTag(position / 2);
        holder.textName.setOnClickListener(mOnClickListener);

        if ("F".equalsIgnoreCase(msg.sex)) {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.tab_1_list_item_icon_sex_women);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            holder.textName.setCompoundDrawables(null, null, drawable, null);
        } else {
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.tab_1_list_item_icon_sex_man);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            holder.textName.setCompoundDrawables(null, null, drawable, null);
            holder.textName.setCompoundDrawablePadding(5);
        }

        // The group label is set only for names of two or more characters; otherwise the previous
        // text stays.
        if (msg.group_name != null && msg.group_name.length() > 1) {
            holder.textFrom.setText(String.format(from_tag, msg.group_name));
        }
        holder.textFrom.setTag(position / 2);
        holder.textFrom.setOnClickListener(mOnClickListener);

        // Here a null or empty age shows age_initial, and any other age gets a literal "岁" instead
        // of age_unit.
        holder.textAge.setText(msg.age == null || "".equals(msg.age) ? age_initial : msg.age + "岁");
        holder.textTime.setText(msg.create_time);
        holder.textTitle.setText(msg.forum_name);

        // 喜欢
        holder.textReply0.setText(msg.likes);
        holder.textReply0.setTag(position / 2);
        // The liked icon is only added in this path, never removed.
        if (msg.is_like) {
            Drawable drawableLike = mContext.getResources().getDrawable(R.drawable.tab_1_list_item_icon_reply_5);
            drawableLike.setBounds(0, 0, drawableLike.getIntrinsicWidth(), drawableLike.getIntrinsicHeight());
            holder.textReply0.setCompoundDrawables(drawableLike, null, null, null);
            holder.textReply0.setCompoundDrawablePadding(5);
        }
        // 转发
        holder.textReply1.setText(msg.shares);
        holder.textReply1.setTag(position / 2);
        // "评论"
        holder.textReply2.setText(msg.comments);
        holder.textReply2.setTag(position / 2);
        // "点赞"
        holder.textReply3.setText(msg.points);
        holder.textReply3.setTag(position / 2);
        // "收藏"
        holder.textReply4.setText(msg.favorites);
        holder.textReply4.setTag(position / 2);

        holder.linearReply0.setTag(position / 2);
        holder.linearReply1.setTag(position / 2);
        holder.linearReply2.setTag(position / 2);
        holder.linearReply3.setTag(position / 2);
        holder.linearReply4.setTag(position / 2);

        ImageUtils.loadImg(holder.imgIcon, msg.headimg, R.drawable.tab_3_head_icon);
        holder.imgIcon.setTag(position / 2);
        holder.imgIcon.setOnClickListener(mOnClickListener);

        // Distance starts at 0, so a lat or lon that Double.valueOf cannot parse, or any other
        // failure, leaves it shown as "0.0m".
        double distance = 0;
        try {
            distance = StringUtils.gps2m(MyApplication.getInstance().getUserInfo().latitude, MyApplication
                    .getInstance().getUserInfo().longitude, Double.valueOf(msg.lat), Double.valueOf(msg.lon));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (distance < 0) { // 位置信息无效
            holder.textLocation.setVisibility(View.GONE);
        } else if (distance > 1000) {
            holder.textLocation.setText((int) (distance / 1000) + "km");
        } else {
            holder.textLocation.setText(distance + "m");
        }

        // ****************** 图片内容
        if (msg.pictures != null) {
            // For "a,b,c,d" the array is cut to a, b, c.
            String[] listImgPath = msg.pictures.split(","); // 图片字符串是使用","分割的，此处转换为字符串数组
            if (listImgPath.length > 3) {
                String[] three = new String[3];
                three[0] = listImgPath[0];
                three[1] = listImgPath[1];
                three[2] = listImgPath[2];
                listImgPath = three;
            }

            holder.gridView.setTag(position / 2);
            holder.gridView.setAdapter(new PhotoGridAdapterForPost(mContext, listImgPath));
            holder.gridView.setOnItemClickListener(listener);
        }
    }

    /**
     * Plain view references filled by injectData4View; textReply0 to textReply4 and linearReply0
     * to linearReply4 are the like, share, comment, point and favourite counters and their
     * containers, in that order.
     */
    class ViewHolder {
        public TextView textType;       // 帖子类型
        public TextView textName;       // 用户昵称
        public TextView textFrom;       // 群组名称
        public TextView textAge;        // 用户年龄
        public TextView textTime;
        public TextView textTitle;      // 标题
        public TextView textContent;    // 正文
        public TextView textLocation;   // 距离

        public TextView textReply0;
        public LinearLayout linearReply0;
        public TextView textReply1;
        public LinearLayout linearReply1;
        public TextView textReply2;
        public LinearLayout linearReply2;
        public TextView textReply3;
        public LinearLayout linearReply3;
        public TextView textReply4;
        public LinearLayout linearReply4;

        public GridView gridView;       // 图片
        public TagsLinearLayout linearTags;

        public CircleImageView imgIcon;

        public TextView textSubContent; // 子内容
    }

    /**
     * Sets the post type label from bean.type. Tour and wenda posts hide text_content. Jianren
     * posts fill it with route and time and show it. Any other type is labelled as a tour post, and
     * text_content visibility is left unchanged.
     */
    private void initTypeTitle(ViewHolderHelper viewHolder, Tab1SubItem0Fragment.ForumBean.Msg bean) {
        if (type_tour.equals(bean.type)) {
            viewHolder.setText(R.id.text_type, title_tour);
            viewHolder.setVisibility(R.id.text_content, View.GONE);
        } else if (type_wenda.equals(bean.type)) {
            viewHolder.setText(R.id.text_type, title_wenda);
            viewHolder.setVisibility(R.id.text_content, View.GONE);
        } else if (type_jianren.equals(bean.type)) {
            viewHolder.setText(R.id.text_type, title_jianren);

            StringBuilder sb = new StringBuilder();
            if (!type_wenda.equals(bean.type)) {
                sb.append(route_tag).append(StringUtils.getStr(bean.line)).append("\n");
            }
            sb.append("[时间]");
            String startTime = StringUtils.timestamp2Date(bean.start_time);
            // A start time that formats as "1970-01-01" or empty leaves only the "[时间]" label with
            // no date range.
            if (!"1970-01-01".equals(startTime) && !"".equals(startTime)) {
                sb.append(startTime).append("至");
                Integer stratTime = StringUtils.str2Int(bean.start_time);
                Integer day = StringUtils.str2Int(bean.day);
                // The end is start_time plus day * 86400, so day "3" adds 259200 to the start
                // before formatting.
                Integer endTime = stratTime + day * 24 * 60 * 60;
                sb.append(StringUtils.timestamp2Date(String.valueOf(endTime)));
            }
            viewHolder.setText(R.id.text_content, sb.toString());
            viewHolder.setVisibility(R.id.text_content, View.VISIBLE);
        } else {
            viewHolder.setText(R.id.text_type, title_tour);
        }
    }

    /**
     * The icon goes to the left of text_type: the women's icon for "F" or "f", the men's icon for
     * anything else, null included.
     */
    private void initSex(ViewHolderHelper viewHolder, String sex) {
        if ("F".equalsIgnoreCase(sex)) {
            viewHolder.setCompoundDrawablesWithIntrinsicBounds(R.id.text_type, R
                    .drawable.tab_1_list_item_icon_sex_women, 0, 0, 0);
        } else {
            viewHolder.setCompoundDrawablesWithIntrinsicBounds(R.id.text_type, R.drawable
                    .tab_1_list_item_icon_sex_man, 0, 0, 0);
        }
    }


    /**
     * The counters share mOnClickListener and the row position; text_reply_3 uses a setText
     * overload that also takes the position and gets no listener here.
     */
    private void initReplyItems(ViewHolderHelper viewHolder, Tab1SubItem0Fragment.ForumBean.Msg bean, int position) {
        viewHolder.setText(R.id.text_reply_0, bean.likes).setClickListener(R.id.text_reply_0, mOnClickListener, position);
        // A liked post gets the liked icon; any other has none, as a new row.
        if (bean.is_like) {
            viewHolder.setCompoundDrawablesWithIntrinsicBounds(R.id.text_reply_0, R.drawable
                    .tab_1_list_item_icon_reply_5, 0, 0, 0);
        } else {
            viewHolder.setCompoundDrawablesWithIntrinsicBounds(R.id.text_reply_0, 0, 0, 0, 0);
        }
        viewHolder.setText(R.id.text_reply_1, bean.shares).setClickListener(R.id.text_reply_1, mOnClickListener, position);
        viewHolder.setText(R.id.text_reply_2, bean.comments).setClickListener(R.id.text_reply_2, mOnClickListener, position);
        viewHolder.setText(R.id.text_reply_3, bean.points, position);
        viewHolder.setText(R.id.text_reply_4, bean.favorites).setClickListener(R.id.text_reply_4, mOnClickListener, position);
    }

    /**
     * Null or unparsable coordinates throw inside the try and leave distance at 0; a negative
     * result from gps2m hides text_location.
     */
    private void initDistance(ViewHolderHelper viewHolder, String lat, String lon) {
        double distance = 0;
        try {
            distance = StringUtils.gps2m(MyApplication.getInstance().getUserInfo().latitude, MyApplication
                    .getInstance().getUserInfo().longitude, Double.valueOf(lat), Double.valueOf(lon));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (distance < 0) { // 位置信息无效
            viewHolder.setVisibility(R.id.text_location, View.GONE);
        } else if (distance > 1000) {
            // For example, 1500.0 is shown as "1km".
            viewHolder.setText(R.id.text_location, (int) (distance / 1000) + "km");
        } else {
            viewHolder.setText(R.id.text_location, distance + "m");
        }
    }

    /**
     * Splits on commas and keeps at most the first three paths. The grid item click listener gets
     * the row position. Without pictures the grid has no adapter, as in a new row.
     */
    private void initPics(ViewHolderHelper viewHolder, String pics, Object position) {
        if (pics != null) {
            String[] listImgPath = pics.split(","); // 图片字符串是使用","分割的，此处转换为字符串数组
            if (listImgPath.length > 3) {
                String[] three = new String[3];
                three[0] = listImgPath[0];
                three[1] = listImgPath[1];
                three[2] = listImgPath[2];
                listImgPath = three;
            }
            viewHolder.setOnItemClickListener(R.id.grid_view, listener, position)
                    .setAdapter(R.id.grid_view, new PhotoGridAdapterForPost(mContext, listImgPath));
        } else {
            // A null adapter clears the pictures a recycled row showed before.
            viewHolder.setAdapter(R.id.grid_view, null);
        }
    }

    private void initFromView(ViewHolderHelper viewHolder, String groupName, Object position) {
        // The group label is written only for names of two or more characters, and is empty
        // otherwise. The click listener is attached either way.
        if (groupName != null && groupName.length() > 1) {
            viewHolder.setText(R.id.text_from, String.format(from_tag, groupName));
        } else {
            viewHolder.setText(R.id.text_from, "");
        }
        viewHolder.setClickListener(R.id.text_from, mOnClickListener, position);
    }

    /**
     * A note is shown in at most two lines and ends in an ellipsis if longer; a null or empty note
     * hides the view.
     */
    private void initSubContent(ViewHolderHelper viewHolder, String note) {
        if (note != null && note.length() > 0) {
            viewHolder.setText(R.id.text_sub_content, note);
            viewHolder.setVisibility(R.id.text_sub_content, View.VISIBLE);
            viewHolder.setMaxLines(R.id.text_sub_content, 2);
            viewHolder.setEllipsize(R.id.text_sub_content, TextUtils.TruncateAt.END);
        } else {
            viewHolder.setVisibility(R.id.text_sub_content, View.GONE);
        }
    }


}
