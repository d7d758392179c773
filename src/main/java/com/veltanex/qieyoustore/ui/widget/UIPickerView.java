/*
 * Singleton that builds bottom pickers from one layout holding three WheelViews. Both factory
 * methods fill the wheels. createPopupWindow then connects the OK and cancel buttons to a handler
 * that collects each column's index and text for the listener, and records the popup so
 * dismissPopupWindow can close it later. The callback does not close the popup, so the caller
 * shows and dismisses it. In the date picker, changing the year or month rebuilds the day column
 * to that month's length.
 */
package com.veltanex.qieyoustore.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.widget.wheel.ArrayWheelAdapter;
import com.veltanex.qieyoustore.ui.widget.wheel.OnWheelChangedListener;
import com.veltanex.qieyoustore.ui.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 底部滚轮选择框（单例）：创建带最多三个滚轮的 PopupWindow，
 * 点击按钮时回调 OnUIPickerViewDismissListener（确定为 1，取消为 0），由调用方显示与关闭
 */
public class UIPickerView {
	/**
	 * Created lazily in getInstance; the synchronized method makes concurrent first calls share
	 * one instance.
	 */
	private static UIPickerView instance;
	/** Popups built so far, closed by dismissPopupWindow. */
	private final List<PopupWindow> popupWindows = new ArrayList<PopupWindow>();

	private UIPickerView() {
	}

	public static synchronized UIPickerView getInstance() {
		if (instance == null) {
			instance = new UIPickerView();
		}
		return instance;
	}

	/**
	 * 年月日选择框；values 依次为年、两位的月、两位的日（如 "1990"、"05"、"07"）
	 *
	 * @param selectIdx 选中项序号（年、月、日）；缺少或为 -1 时选今天（年份不在列表中时选最后一年）
	 */
	public PopupWindow createPickerWithYMD(final Context context, final String[] years, OnUIPickerViewDismissListener listener, int[] selectIdx) {
		View view = View.inflate(context, R.layout.wheel_with_ymd, null);
		final WheelView[] wheels = getWheels(view);
		// The day column starts as null and updateDays fills it. The dayUpdater listener uses this
		// same array, so it sees each new day column.
		final String[][] columns = { years, numbers(12), null };
		Calendar today = Calendar.getInstance();
		// Position of the current year's string in years, or -1 when that year is not listed.
		int yearIndex = Arrays.asList(years).indexOf(String.valueOf(today.get(Calendar.YEAR)));
		// Calendar months are zero-based, so they index 01..12 directly. For example, March 15
		// gives month index 2 and day index 14.
		int[] initial = { yearIndex >= 0 ? yearIndex : years.length - 1, today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH) - 1 };
		for (int i = 0; i < initial.length; i++) {
			// Only non-negative entries override the defaults; a shorter or null array leaves the
			// remaining columns at today.
			if (selectIdx != null && selectIdx.length > i && selectIdx[i] >= 0) {
				initial[i] = selectIdx[i];
			}
		}
		// Only the year and month wheels are set here, because the day column's length depends on
		// them.
		for (int i = 0; i < 2; i++) {
			wheels[i].setViewAdapter(new ArrayWheelAdapter<String>(context, columns[i]));
			wheels[i].setCurrentItem(initial[i]);
		}
		// Must run after year and month are set, since it reads their current items, and before
		// the day is selected, so an index such as 30 in a 28-day February is clamped by
		// setCurrentItem to 27 ("28").
		updateDays(context, wheels, columns);
		wheels[2].setCurrentItem(initial[2]);
		// The number of days follows the picked year and month.
		OnWheelChangedListener dayUpdater = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(context, wheels, columns);
			}
		};
		// These listeners are added after the initial setCurrentItem calls, so only later changes
		// rebuild the days.
		wheels[0].addChangingListener(dayUpdater);
		wheels[1].addChangingListener(dayUpdater);
		return createPopupWindow(view, wheels, columns, listener);
	}

	/**
	 * 最多三列的选择框；为 null 的列不显示，对应的 values 项为 null
	 *
	 * @param selectIdx 各列的初始选中项序号（超出范围时取最近的一项）
	 */
	public PopupWindow createPickerView(Context context, OnUIPickerViewDismissListener listener, int[] selectIdx,
			String[] column1, String[] column2, String[] column3) {
		View view = View.inflate(context, R.layout.wheel_with_ymd, null);
		WheelView[] wheels = getWheels(view);
		String[][] columns = { column1, column2, column3 };
		for (int i = 0; i < wheels.length; i++) {
			if (columns[i] == null) {
				wheels[i].setVisibility(View.GONE);
			} else {
				wheels[i].setViewAdapter(new ArrayWheelAdapter<String>(context, columns[i]));
				// A missing index defaults to 0; setCurrentItem clamps out-of-range values to the
				// nearest item.
				wheels[i].setCurrentItem(selectIdx != null && selectIdx.length > i ? selectIdx[i] : 0);
			}
		}
		return createPopupWindow(view, wheels, columns, listener);
	}

	/**
	 * 关闭所有由本类创建且正在显示的选择框
	 */
	public void dismissPopupWindow() {
		for (PopupWindow popupWindow : popupWindows) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
		// The list is emptied, so later calls only deal with popups created afterwards.
		popupWindows.clear();
	}

	private WheelView[] getWheels(View view) {
		WheelView[] wheels = { (WheelView) view.findViewById(R.id.year), (WheelView) view.findViewById(R.id.month),
				(WheelView) view.findViewById(R.id.day) };
		for (WheelView wheel : wheels) {
			// Each wheel is measured five rows tall.
			wheel.setVisibleItems(5);
		}
		return wheels;
	}

	private void updateDays(Context context, WheelView[] wheels, String[][] columns) {
		Calendar calendar = Calendar.getInstance();
		// clear() resets all fields, so only the year, month and day set next affect the month
		// length.
		calendar.clear();
		// The selected year string is parsed as an integer, so years must contain numeric strings.
		calendar.set(Integer.parseInt(columns[0][wheels[0].getCurrentItem()]), wheels[1].getCurrentItem(), 1);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The day wheel is rebuilt only when the month length changes; the old index is clamped,
		// so day 31 becomes index 29 ("30") when April is picked.
		if (columns[2] == null || columns[2].length != days) {
			columns[2] = numbers(days);
			wheels[2].setViewAdapter(new ArrayWheelAdapter<String>(context, columns[2]));
			wheels[2].setCurrentItem(Math.min(wheels[2].getCurrentItem(), days - 1));
		}
	}

	/** "01" .. count, two digits. */
	private static String[] numbers(int count) {
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++) {
			// "%02d" pads to two digits, so 1 gives "01" and 12 gives "12".
			numbers[i] = String.format("%02d", i + 1);
		}
		return numbers;
	}

	private PopupWindow createPopupWindow(View view, final WheelView[] wheels, final String[][] columns,
			final OnUIPickerViewDismissListener listener) {
		PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] indexes = new int[wheels.length];
				String[] values = new String[wheels.length];
				for (int i = 0; i < wheels.length; i++) {
					// Hidden columns are reported as -1 and null.
					indexes[i] = columns[i] == null ? -1 : wheels[i].getCurrentItem();
					values[i] = columns[i] == null ? null : columns[i][indexes[i]];
				}
				// Only the OK button's id gives 1; the cancel button gives 0.
				listener.onPickerDismiss(v.getId() == R.id.ok ? 1 : 0, indexes, values);
			}
		};
		view.findViewById(R.id.ok).setOnClickListener(onClick);
		view.findViewById(R.id.cancel).setOnClickListener(onClick);
		// Kept in the list until dismissPopupWindow is called.
		popupWindows.add(popupWindow);
		return popupWindow;
	}

	public interface OnUIPickerViewDismissListener {
		/**
		 * @param clickedBtnIndex 1 确定，0 取消
		 * @param selectIndexes   各列选中项序号（不显示的列为 -1）
		 * @param values          各列选中的文字（不显示的列为 null）
		 */
		void onPickerDismiss(int clickedBtnIndex, int[] selectIndexes, String[] values);
	}
}
