/*
 * Image view that paints its current drawable as a centre-cropped circle in place of the normal
 * image drawing. onDraw fits the largest circle into the padded content area, scales the bitmap so
 * its shorter side spans the diameter, centres it with a shader matrix and fills the circle
 * through that shader. A drawable that is not a bitmap is rendered once into a cached bitmap,
 * which is reused until the drawable instance changes.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：把当前图片按 centerCrop 缩放后裁成圆形绘制（图片可由加载器随后设置）
 */
public class CircleImageView extends ImageView {
	/**
	 * Anti-aliasing smooths the edge of the circle.
	 */
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();
	private Drawable mCachedDrawable;
	private Bitmap mCachedBitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Null when there is no drawable or the padded area is empty; then nothing is drawn at
		// all, since super.onDraw is never called.
		Bitmap bitmap = getBitmap(w, h);
		if (bitmap == null) {
			return;
		}
		float radius = Math.min(w, h) / 2f;
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		// centerCrop: the shorter bitmap side fills the circle's diameter.
		float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
		// For a 100 px circle and a 200×400 bitmap, scale is max(0.5, 0.25) = 0.5, which gives
		// 100×200 and covers the circle, with the extra height cropped.
		mMatrix.setScale(scale, scale);
		// Moves the scaled bitmap so that its centre lands on (cx, cy); the 100×200 example is
		// offset by 50 and 100, so 50 px fall outside the circle at the top and at the bottom.
		mMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// CLAMP repeats the edge pixels wherever the bitmap ends, but the centre-crop scaling
		// already covers the whole circle.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		// A new shader is built on every draw, so a changed drawable or size is picked up on the
		// next frame.
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mPaint);
	}

	/**
	 * The current drawable as a bitmap; drawables that are not bitmaps are rendered once at their
	 * own size (or the view's size when they have none).
	 */
	private Bitmap getBitmap(int w, int h) {
		Drawable drawable = getDrawable();
		if (drawable == null || w <= 0 || h <= 0) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// Bitmap drawables supply their own bitmap on every frame, and the cache is not used
			// for them.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// The bitmap is rendered again only when the drawable instance differs, so a drawable that
		// changes its content in place keeps the cached image.
		if (drawable != mCachedDrawable || mCachedBitmap == null) {
			// Drawables without an intrinsic size, which report -1, are rendered at the view's
			// padded size.
			int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
			int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
			mCachedBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mCachedBitmap);
			drawable.setBounds(0, 0, bw, bh);
			drawable.draw(canvas);
			mCachedDrawable = drawable;
		}
		return mCachedBitmap;
	}
}
