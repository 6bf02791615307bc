/*
 * Names the userachievement table and its columns, and builds its CREATE TABLE statement. The
 * achievement text has no unique constraint, so the same string can be stored more than once.
 */
package com.ralnovio.battleshipsworld.database;

public class AchievementSchema {
	public final static String TABLE_NAME = "userachievement";

	public final static String COLUMN_ID = "id";
	public final static String COLUMN_ACHIEVEMENT = "achievement";

	public static final String CREATE_TABLE_SQL = "CREATE TABLE "
			+ TABLE_NAME + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ COLUMN_ACHIEVEMENT + " TEXT "
			+ ");";

	public final static String[] COLUMNS = { COLUMN_ID, COLUMN_ACHIEVEMENT };
}
