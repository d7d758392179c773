/*
 * Shows collected goods in a list where each bean takes two rows: an even row with a tag layout
 * and an odd row with the goods card. getView inflates a fresh view on every call and collects the
 * card's widgets into a ViewHolder. It then sends a Message holding that holder and the bean index
 * to mHandler, which fills the widgets when the handler processes it. The edit flag is read inside
 * the handler, so setIsShowEdit reaches the delete buttons through notifyDataSetChanged.
 */
package com.veltanex.qieyoustore.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.bean.SpecialListBean;
import com.veltanex.qieyoustore.ui.widget.MyProgressBar;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.util.List;

public class TabItem2Adapter extends BaseAdapter {
	Context mContext;
	List<SpecialListBean.ItemBean> listSpecial;

	boolean isShowEdit;
	View.OnClickListener mOnClickListener;

	public TabItem2Adapter(Context context, List<SpecialListBean.ItemBean> itemList) {
		mContext = context;
		listSpecial = itemList;
	}

	public TabItem2Adapter(Context context, List<SpecialListBean.ItemBean> itemList, View.OnClickListener onClickListener) {
		mContext = context;
		listSpecial = itemList;
		mOnClickListener = onClickListener;
	}

	@Override
	public int getCount() {
		// Two rows per bean, so 3 beans give 6 rows (positions 0–5); a null list gives 0 rows.
		return listSpecial == null ? 0 : listSpecial.size()*2;
	}

	@Override
	public Object getItem(int position) {
		// Both rows of a pair map to one bean: positions 4 and 5 both return index 2.
		return listSpecial.get(position/2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setIsShowEdit(boolean showEdit) {
		isShowEdit = showEdit;
		// Visible rows are rebuilt, and each rebuild sends a new message, so the handler reads the
		// new isShowEdit value.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Even rows get only the tag layout with no data bound; convertView is never reused, so
		// every call inflates.
		if(position%2==0) {
			view = View.inflate(mContext, R.layout.simple_group_list_item_tag, null);

		} else {
			view = View.inflate(mContext, R.layout.mycollect_sub_goods_list_item, null);
			ViewHolder mViewHolder = (ViewHolder) view.getTag();
			if (mViewHolder == null) {
				mViewHolder = new ViewHolder();
				view.setTag(mViewHolder);
			}
	
			mViewHolder.imgDelete = (MyTextView) view.findViewById(R.id.img_delete);
			// The tag is the list row position, not the bean index; a listener maps it back by
			// dividing by 2 (row 5 is bean 2).
			mViewHolder.imgDelete.setTag(position);
			mViewHolder.imgDelete.setOnClickListener(mOnClickListener);
	
			mViewHolder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
			mViewHolder.textTitle = (TextView) view.findViewById(R.id.text_title);
			mViewHolder.textDistance = (TextView) view.findViewById(R.id.text_distance);
			mViewHolder.textSubTitle = (TextView) view.findViewById(R.id.text_subtitle);
			mViewHolder.textPrice = (TextView) view.findViewById(R.id.text_price);
			mViewHolder.textChange = (TextView) view.findViewById(R.id.text_change);
			mViewHolder.textUnit = (TextView) view.findViewById(R.id.text_unit);
			mViewHolder.textOldPrice = (TextView) view.findViewById(R.id.text_old_price);
			mViewHolder.linearStar = (LinearLayout) view.findViewById(R.id.linea_star);
			mViewHolder.textRatingCount = (TextView) view.findViewById(R.id.text_rating_count);
			mViewHolder.progressBar = (MyProgressBar) view.findViewById(R.id.progress_bar);
	
			// Binding happens later in mHandler; arg1 carries the bean index rather than the row
			// position.
			Message msg = mHandler.obtainMessage();
			msg.obj = mViewHolder;
			msg.arg1 = position/2;
			mHandler.sendMessage(msg);
		}
		return view;
	}

	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			ViewHolder mViewHolder = (ViewHolder) msg.obj;
			// The list may have shrunk after the message was sent, so out-of-range indexes are
			// dropped.
			if(listSpecial==null || msg.arg1>=listSpecial.size()) {
				return;
			}
			if(mViewHolder==null) {
				return;
			}
			SpecialListBean.ItemBean mItemBean = listSpecial.get(msg.arg1);

			if(isShowEdit) {
				mViewHolder.imgDelete.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.imgDelete.setVisibility(View.GONE);
			}
			mViewHolder.textTitle.setText(mItemBean.product_name);
			double distance = 0;
			// Any exception here, such as a null or non-numeric lat or lon string in
			// Double.valueOf, leaves distance at 0, which is then shown as "0.0m".
			try {
				distance = StringUtils.gps2m(
					MyApplication.getInstance().getUserInfo().latitude,
					MyApplication.getInstance().getUserInfo().longitude,
					Double.valueOf(mItemBean.lat),
					Double.valueOf(mItemBean.lon)
				);
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Kilometres are truncated, so 2750 m shows "2km"; up to 1000 the raw double is shown,
			// as in "850.5m".
			if(distance>1000) {
				mViewHolder.textDistance.setText((int)(distance/1000) + "km");
			} else {
				mViewHolder.textDistance.setText(distance + "m");
			}
			mViewHolder.textSubTitle.setText(mItemBean.content);

			// The price is split at its first dot: "12.50" becomes "12" and ".50", while "12"
			// becomes "12" and ".00".
			if(mItemBean.price!=null && mItemBean.price.indexOf(".")!=-1) {
				mViewHolder.textPrice.setText(mItemBean.price.substring(0, mItemBean.price.indexOf(".")));
				mViewHolder.textChange.setText(mItemBean.price.substring(mItemBean.price.indexOf("."), mItemBean.price.length()));
			} else {
				mViewHolder.textPrice.setText(mItemBean.price);
				mViewHolder.textChange.setText(".00");
			}
			mViewHolder.textUnit.setText("元");
			mViewHolder.textOldPrice.setText(mItemBean.old_price + "元");
			mViewHolder.textOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);	//设置中间线
			// Clears the stars from a previous binding, since a new star row is added each time.
			mViewHolder.linearStar.removeAllViews();
			mViewHolder.linearStar.addView(initStar(Float.valueOf(mItemBean.score)));
			mViewHolder.textRatingCount.setText(mItemBean.comments + "人评价");
	
			//进度条
			int percent = (int) (Double.valueOf(mItemBean.quantity) / (Double.valueOf(mItemBean.quantity) + Double.valueOf(mItemBean.bought_count))*100);
			// The percent above is quantity / (quantity + bought_count) * 100, truncated: quantity
			// 30 and bought 90 give 25, shown as "剩25%". If both are 0, the NaN result casts to 0.
			setProgressBar(mViewHolder.progressBar, 100, percent, "剩" + percent + "%");

			loadNetworkImg(mViewHolder.imgIcon, R.drawable.empty_photo, mItemBean.thumb);
		}
	};

	public void loadNetworkImg(ImageView view, int defaultImgId, String url) {
		ImageUtils.loadImg(view, url);
	}

	/**
	 * Sets max and progress, then styles the bar with a green fill and a grey label of size 18
	 * that shows the given text.
	 */
	public void setProgressBar(MyProgressBar progressBar, int Max, int progress, String text) {
		progressBar.setMax(Max);
		progressBar.setProgress(progress);
		progressBar.setTextIsDisplayable(true);
		progressBar.setProgressColor(Color.parseColor("#58be21"));
		progressBar.setText(text);
		progressBar.setTextColor(Color.parseColor("#bebebe"));
		progressBar.setTextSize(18);
	}

	/**
	 * Builds a new horizontal row of five star images. Star i (1–5) is filled when i <= count, so
	 * a score of 3.5 fills stars 1–3 and leaves 4 and 5 empty.
	 */
	View initStar(float count) {
		LinearLayout linearStar = new LinearLayout(mContext);
		linearStar.setOrientation(LinearLayout.HORIZONTAL);
		linearStar.setGravity(Gravity.CENTER);
		ImageView starView;
		for(int i=1; i<6; ++i) {
			starView = new ImageView(mContext);
			starView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			if(i<=count) {
				starView.setBackgroundResource(R.drawable.rating_bar_small_pressed);
			} else {
				starView.setBackgroundResource(R.drawable.rating_bar_small_normal);
			}
			linearStar.addView(starView);
		}
		return linearStar;	
	}

	/**
	 * Widget references of one odd row, created per inflated view and passed to mHandler as
	 * Message.obj.
	 */
	class ViewHolder {
		public MyTextView imgDelete;
		public ImageView imgIcon;
		public TextView textTitle;
		public TextView textDistance;
		public TextView textSubTitle;
		public TextView textPrice;
		public TextView textChange;
		public TextView textUnit;
		public TextView textOldPrice;
		public LinearLayout linearStar;
		public TextView textRatingCount;
		public MyProgressBar progressBar;
	}
}
