// Stand-in for the Umeng update-check SDK's UmengUpdateAgent: checks nothing and never finds an update.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	/**
	 * Umeng's update checks its server and may offer a download dialog; this returns at once.
	 */
	public static void update(Context context) {
	}
}
