// Stand-in for the Umeng social SDK's WeChat callback activity: an empty Activity, no WeChat callback is handled.
package com.umeng.socialize.weixin.view;

import android.app.Activity;

/**
 * Umeng's WXCallbackActivity handles WeChat's reply to a share or login; this one, if started,
 * shows an empty screen.
 */
public class WXCallbackActivity extends Activity {
}
