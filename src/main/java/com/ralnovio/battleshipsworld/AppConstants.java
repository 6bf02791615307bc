package com.ralnovio.battleshipsworld;

/**
 * Build-wide switches and keys.
 */
public final class AppConstants {

	/** Logs and skips the licence check when true; Preferences assigns it. Nothing sets it true. */
	public static boolean DEBUG_ENABLED = false;

	/** Test layouts on some screens. */
	public static final boolean TESTING_MODE = false;

	/** Salt for the licence response obfuscator. */
	public static final byte[] SALT_BYTES = new byte[] { 12, -7, 41, 3, -88, 25, 60, -19, 7, 94, -33, 15, 71, -2, 38, -56, 19, 83, -41, 5 };

	/** The Play public key in base64, for the licence check and billing signatures. This build holds no key. */
	public static final String PUBLIC_KEY_BASE64 = "";

	private AppConstants() {
	}
}
