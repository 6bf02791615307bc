/*
 * Stand-in for Google Play Licensing (LVL). There is no licence server here, so every check is refused:
 * the callback gets dontAllow(Policy.NOT_LICENSED), on the caller's thread.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
