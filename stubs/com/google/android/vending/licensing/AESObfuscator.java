/*
 * Stand-in for Google Play Licensing (LVL): the obfuscator the policy would store its cache with. It holds nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
