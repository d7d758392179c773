/*
 * Swaps Robolectric's service-intent check on ContextImpl for one gated on the app's target SDK,
 * taking effect wherever the test setup registers this shadow.
 */
package com.veltanex.qieyoustore;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The platform's rule for service intents: an implicit one is refused only from targetSdkVersion 21
 * on, as ContextImpl does. Robolectric refuses it always; this app targets an older SDK.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowLegacyContextImpl extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		// The target comes from the running application's info. Below LOLLIPOP the check is
		// skipped, so every service intent is accepted.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
