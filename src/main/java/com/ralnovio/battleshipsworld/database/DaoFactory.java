/*
 * Returns a new SQLite-backed StorageDao on every call; nothing is cached or shared.
 */
package com.ralnovio.battleshipsworld.database;

import android.content.Context;

public final class DaoFactory  {
	public static StorageDao createDao(final Context context) {
		return new SqliteStorageDao(context);
	}
}
