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
	public static final byte[] SALT_BYTES = new byte[] { 46, -65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

	/** The Play public key in base64, for the licence check and billing signatures. This build holds no key. */
	public static final String PUBLIC_KEY_BASE64 = "";

	private AppConstants() {
	}
}
