/*
 * Stand-in for the handheld's system, whose power-icon service PriteriaIDcard reaches by action
 * alone (implicit service intents). Android accepts such intents from apps that target an API
 * below 21 and rejects them from newer ones; Robolectric rejects them always. This shadow of
 * android.app.ContextImpl applies Android's rule. Registered in robolectric.properties.
 */
package com.priteria.stubs;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowHandheldContextImpl extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		} else if (service.getComponent() == null && service.getPackage() == null) {
			Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
		}
	}
}
