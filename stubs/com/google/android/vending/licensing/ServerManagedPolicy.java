/*
 * Stand-in for Google Play Licensing (LVL): the policy object the app hands to the checker. It holds nothing.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
