// Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library), written from the app's callers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A frame holding one refreshable view (a list or a scroll view). A drag down while that view is at
 * its top, or up while it is at its bottom, released after {@link #PULL_DISTANCE_DP}, starts a
 * refresh and calls the listener; {@link #onRefreshComplete()} ends it. A layout may give the mode
 * (ptrMode), by default a pull from the start. Children declared in XML go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public enum Mode {
		/**
		 * The library's Mode also has MANUAL_REFRESH_ONLY, which this enum lacks.
		 */
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean allowsStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean allowsEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Finger travel, in dp, that a pull needs before its release starts a refresh. */
	public static final int PULL_DISTANCE_DP = 50;

	private T mRefreshableView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mTouchSlop;
	private final float mPullDistance;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	private boolean mDragFromStart;
	private float mInitialX;
	private float mInitialY;

	public PullToRefreshBase(Context context) {
		this(context, null, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		this(context, attrs, null);
	}

	public PullToRefreshBase(Context context, Mode mode) {
		this(context, null, mode);
	}

	private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode) {
		super(context, attrs);
		if (mode != null) {
			mMode = mode;
		} else if (attrs != null) {
			// ptrMode in the layout: its values are Mode's ordinals.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
			mMode = Mode.values()[a.getInt(R.styleable.PullToRefresh_ptrMode, mMode.ordinal())];
			a.recycle();
		}
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The library sets the release point from the size of its loading header; here it is a
		// fixed finger travel, and no header is drawn.
		mPullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
		T view = createRefreshableView(context, attrs);
		if (attrs != null) {
			// Built from the same XML attributes (list ones such as android:divider apply); the id,
			// background, padding and visibility stay with this frame only.
			view.setId(View.NO_ID);
			view.setBackground(null);
			view.setPadding(0, 0, 0, 0);
			view.setVisibility(View.VISIBLE);
		}
		super.addView(view, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mRefreshableView = view;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first content at the top. */
	protected abstract boolean isReadyForPullStart();

	/** True when the refreshable view shows its last content at the bottom. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** Views added after construction (XML children) go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView == null) {
			super.addView(child, index, params);
		} else {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		}
	}

	public final Mode getMode() {
		return mMode;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * Starts a refresh as a pull from the start would (from the end when the mode allows only the
	 * end). The listener is called from the main looper, so one set after this call is used too.
	 */
	public final void setRefreshing() {
		if (mRefreshing) {
			return;
		}
		mRefreshing = true;
		final boolean fromStart = mMode != Mode.PULL_FROM_END;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callRefreshListener(fromStart);
			}
		});
	}

	public final void onRefreshComplete() {
		// Only the flag is cleared. The library also slides its header back here, but this class
		// draws no header or footer, so nothing moves on screen during a pull either.
		mRefreshing = false;
	}

	private void callRefreshListener(boolean fromStart) {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (fromStart) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	private boolean canPullStart() {
		// A running refresh only blocks new pulls here. By default the library also stops the
		// content from scrolling until onRefreshComplete().
		return !mRefreshing && mMode.allowsStart() && isReadyForPullStart();
	}

	private boolean canPullEnd() {
		return !mRefreshing && mMode.allowsEnd() && isReadyForPullEnd();
	}

	private void startTouch(MotionEvent ev) {
		mInitialX = ev.getX();
		mInitialY = ev.getY();
		mBeingDragged = false;
	}

	/** Starts a drag once the finger has moved mostly vertically past the touch slop. */
	private void checkDragStart(MotionEvent ev) {
		float dy = ev.getY() - mInitialY;
		float dx = ev.getX() - mInitialX;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && canPullStart()) {
			mBeingDragged = true;
			mDragFromStart = true;
		} else if (dy < 0 && canPullEnd()) {
			mBeingDragged = true;
			mDragFromStart = false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				checkDragStart(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return canPullStart() || canPullEnd();
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				checkDragStart(ev);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mBeingDragged) {
				mBeingDragged = false;
				float pulled = mDragFromStart ? ev.getY() - mInitialY : mInitialY - ev.getY();
				if (pulled >= mPullDistance && !mRefreshing) {
					mRefreshing = true;
					callRefreshListener(mDragFromStart);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			return true;
		}
		return false;
	}
}
