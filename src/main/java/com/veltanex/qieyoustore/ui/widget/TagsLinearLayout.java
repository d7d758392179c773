/*
 * Lays out string tags as rows of clickable cells, three to a row, inside this vertically oriented
 * layout. setTags clears the old rows, inflates one cell per non-empty tag, and opens a new
 * horizontal row when the current one is full. Each cell holds its tag's array index as its view
 * tag. Clicks go to the single listener set with setOnTagClickLinstener.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.R;

/**
 * 标签列表
 */
public class TagsLinearLayout extends LinearLayout {
    private Context context;
    private OnTagClickLinstener mOnTagClickLinstener;
    /**
     * 0 keeps the text color from the cell layout. It must be set before setTags, because it is
     * read only while cells are built.
     */
    private int textColor;

    public TagsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        this.context = context;

    }

    public TagsLinearLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.context = context;

    }

    public interface OnTagClickLinstener {
        void onTagClick(View v);
    }

    public void setOnTagClickLinstener(OnTagClickLinstener linstener) {
        this.mOnTagClickLinstener = linstener;
    }

    public void setTags(String[] tags) {
        // A background of 0 keeps the cell layout's own background.
        setTags(tags, 0);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTags(String[] tags, int linearActionBg) {
        removeAllViews();
        // No tags hides the whole list; the old views were already removed above. Tags show it
        // again.
        if (tags == null || tags.length <= 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        LinearLayout linearCell = null;
        int countWidth = 0;
        for (int i = 0; i < tags.length; i++) {
            String tag = tags[i];
            View view = View.inflate(context, R.layout.tags_linearlayout, null);
            // Null or empty tags are hidden and never added, and they do not count toward a row,
            // but their index is still used up.
            if (tag != null && tag.length() > 0) {
                TextView textAction = (TextView) view
                        .findViewById(R.id.text_action);

                // Tags longer than six characters show their first five and "...". So "abcdefgh"
                // shows as "abcde...", while a six-character tag shows in full.
                if (tag.length() > 6) {
                    textAction.setText(tag.substring(0, 5) + "...");
                } else {
                    textAction.setText(tag);
                }
                if (textColor != 0) {
                    textAction.setTextColor(textColor);
                }
                LinearLayout linearAction = (LinearLayout) view
                        .findViewById(R.id.linear_action);
                if (linearActionBg != 0) {
                    linearAction.setBackgroundResource(linearActionBg);
                }
                // This is the index in the original array, so skipped tags leave gaps. The
                // listener gets this cell and can read the index back with getTag.
                linearAction.setTag(i);
                linearAction.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnTagClickLinstener != null) {
                            mOnTagClickLinstener.onTagClick(v);
                        }
                    }
                });
                countWidth++;

                // countWidth counts the cells in the current row. The first tag opens a row and
                // resets the count to 0, the next two bring it to 2, and the fourth reaches 3,
                // which opens a new row and resets it. So each row holds three cells.
                if (linearCell == null || countWidth > 2) {
                    linearCell = new LinearLayout(context);
                    linearCell.setOrientation(LinearLayout.HORIZONTAL);
                    addView(linearCell);
                    countWidth = 0;
                }
                linearCell.addView(view);
            } else {
                view.setVisibility(GONE);
            }
        }
    }

}
