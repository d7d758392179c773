/*
 * Opens a page in an in-app WebView. The URL and title come from the "url" and "name" intent
 * extras, JavaScript and zoom are turned on, and a marker is appended to the user agent. Link taps
 * load inside the same WebView, except for one special URL: it opens the order detail for the
 * orderId extra, asks MyApplication to remove the order submission screens and finishes this
 * activity. Downloads with http or https links are handed to an outside app.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.widget.ProgressWebView;
import com.veltanex.qieyoustore.utils.DebugLog;

/**
 * 网页加载控件
 */
public class WebActivity extends BaseActivity {
    private ProgressWebView webview;
    private String url;
    private String name;
    private String orderId;
    /**
     * Appended to the default user agent string; the leading space keeps it a separate token.
     */
    private String user_agent_prex = " qieyouapp";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.web_activity);

        url = getIntent().getStringExtra("url");
        name = getIntent().getStringExtra("name");
        orderId = getIntent().getStringExtra("orderId");

        initActionBarTitle(name);

        initActionBarBackBtn();

        webview = (ProgressWebView) findViewById(R.id.web_view);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);

        //设置出现缩放工具
        webview.getSettings().setBuiltInZoomControls(true);

        // 设置userAgent
        webview.getSettings().setUserAgentString(webview.getSettings().getUserAgentString() + user_agent_prex);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Compared as a whole string, so only an exact match takes this branch; any extra
                // path or query loads normally.
                if ("objc://goto_orderDetail".equals(url)) {
                    Intent mIntent = new Intent(WebActivity.this, Tab3SubMyOrdersDetailsActivity.class);
                    // A missing orderId is passed on as an empty string rather than null.
                    mIntent.putExtra("orderId", orderId == null ? "" : orderId);
                    startActivity(mIntent);

                    // 关闭所有订单提交页面
                    MyApplication.getInstance().removeActivity("Tab2SubOrderSubmitActivity");
                    MyApplication.getInstance().removeActivity("Tab2SubOrderAffirmActivity");

                    finish();

                } else {
                    view.loadUrl(url);
                }
                //如果不需要其他对点击链接事件的处理返回true，否则返回false
                return true;
            }
        });

        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only http and https download links are passed on, as ACTION_VIEW so the system
                // picks an app to open them; links with other schemes are ignored.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        DebugLog.systemOut("webview  " + url);
        webview.loadUrl(url);

    }

}
