/*
 * Shows a full-screen, zoomable, swipeable gallery of the image URLs passed in the "imgs"
 * string-array extra. One PhotoView per image is built up front and the pager adapter hands those
 * same instances back by position. A "n /total" counter and, for two or more images, a row of dot
 * indicators track the current page through onPageSelected. Tapping any photo closes the screen,
 * and an optional "selectImg" extra picks the starting page.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.utils.ImageUtils;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ShowPhotosActivity extends BaseActivity implements
		PhotoViewAttacher.OnViewTapListener, ViewPager.OnPageChangeListener {

	/**
	 * One view per image, created in initData before the adapter is attached. The adapter indexes
	 * straight into this array.
	 */
	private PhotoView[] photoViews;
	private HackyViewPager mViewPager;
	private String[] images;
	/**
	 * Index of the dot currently shown in its disabled state, which marks the visible page. Starts
	 * at 0.
	 */
	private int curIdx = 0;
	private ImageView[] dotViews;
	private TextView img_num;
	private View img_layout;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photos_page);
		img_num = (TextView) findViewById(R.id.img_num);
		img_layout = findViewById(R.id.img_layout);
		// Must run before setAdapter so that getCount sees the filled photoViews array.
		initData();
		mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(new SamplePagerAdapter());
		mViewPager.setOnPageChangeListener(this);
		if (images != null && images.length > 0) {
			int len = images.length;
			// Dots are built only for two or more images. With a single image dotViews stays null,
			// and changeCurDotBg skips the dots for that case.
			if (len > 1) {
				dotViews = new ImageView[len];
				for (int i = 0; i < len; i++) {
					ImageView img = new ImageView(this);
					// Each dot is 15 by 15 pixels, and every dot after the first gets a 15 pixel
					// left gap.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							15, 15);
					if (i > 0) {
						params.leftMargin = 15;
					}
					img.setBackgroundResource(R.drawable.bg_white_selector);
					((LinearLayout) img_layout).addView(img, params);
					dotViews[i] = img;
				}
				// The disabled state on the selector background marks the current page, so page 0
				// starts highlighted.
				dotViews[curIdx].setEnabled(false);
			}
			// Read as a long. Only values from 1 to len-1 are applied: with 3 images, 2 opens the
			// third page, while 0 or 5 leaves the first page. The page listener is already
			// attached, so the counter and dots update too.
			long selectImg = getIntent().getLongExtra("selectImg", 0);
			if (selectImg > 0 && selectImg < len) {
				mViewPager.setCurrentItem((int) selectImg);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void initData() {
		images = getIntent().getStringArrayExtra("imgs");
		if (images != null && images.length > 0) {
			// The counter starts at the first image, for example "1 /4".
			img_num.setText("1 /" + images.length);
			int len = images.length;
			photoViews = new PhotoView[len];
			for (int i = 0; i < len; i++) {
				photoViews[i] = new PhotoView(this);
				photoViews[i].setBackgroundColor(Color.BLACK);
				// Tapping any photo calls onViewTap, which closes the activity.
				photoViews[i].setOnViewTapListener(this);
				ImageUtils.loadImg(photoViews[i], images[i]);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onViewTap(View view, float x, float y) {
		finish();
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		changeCurDotBg(position);
	}

	/**
	 * 更改当前页码高亮显示
	 */
	private void changeCurDotBg(int idx) {
		// Positions are zero-based, so idx 2 of 5 images shows "3 /5".
		img_num.setText((idx + 1) + " /" + images.length);
		// Re-enables the old dot and disables the new one, then records the new index. This is
		// skipped when the page did not change or when there are no dots.
		if (images != null && images.length > 1 && curIdx != idx) {
			dotViews[curIdx].setEnabled(true);
			dotViews[idx].setEnabled(false);
			curIdx = idx;
		}
	}

	/**
	 * Serves the prebuilt PhotoViews instead of creating views. A page removed in destroyItem is
	 * added back as the same instance when it is needed again.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photoViews == null ? 0 : photoViews.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = photoViews[position];
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return view == object;
		}
	}
}
