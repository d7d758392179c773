/*
 * Base fragment that mirrors BaseActivity's waiting dialog, JSON code and msg reading and paging
 * fields, so list fragments can share one loading pattern. Volley error text comes from the host
 * activity, which therefore has to be a BaseActivity.
 */
package com.veltanex.qieyoustore;

import android.support.v4.app.Fragment;
import android.view.View;

import com.android.volley.VolleyError;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.ui.widget.WaitingDialog;

import org.json.JSONObject;

/**
 * 所有fragment的基类：等待框和返回码解析
 */
public class BaseFragment extends Fragment {

	/** onActivityCreated中由子类赋值为getView() */
	protected View mFragmentView;
	protected View actionBarView;
	/** 分页列表的当前页，下拉刷新时置为1 */
	protected int currentPage = 1;
	/** 下拉刷新为true，上拉加载为false，返回数据时据此清空列表 */
	protected boolean isRefresh;

	private WaitingDialog waitingDialog;

	/**
	 * 显示等待框，已显示时保持不变
	 */
	public void showWaitingDialog(String msg) {
		if (waitingDialog != null && waitingDialog.isShowing()) {
			return;
		}
		// The dialog is built on the host activity, so this must be called while the fragment is
		// attached.
		waitingDialog = new WaitingDialog(getActivity(), msg, true);
		waitingDialog.show();
	}

	public void cancelWaitingDialog() {
		if (waitingDialog != null) {
			waitingDialog.cancel();
			waitingDialog = null;
		}
	}

	public String getReturnCode(JSONObject jsonObj) {
		return JsonParser.getString("code", jsonObj);
	}

	public String getReturnMsg(JSONObject jsonObj) {
		return JsonParser.getString("msg", jsonObj);
	}

	public String getVolleyErrorMsg(VolleyError error) {
		// The cast requires the host activity to extend BaseActivity.
		return ((BaseActivity) getActivity()).getVolleyErrorMsg(error);
	}
}
