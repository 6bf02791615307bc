/*
 * Keeps chat messages and achievement strings in one SQLite file through an inner
 * SQLiteOpenHelper. Each data method opens a fresh handle through openDatabase, which closes any
 * earlier one, and then runs a single query, insert or delete. Each one catches SQLiteException,
 * so a failed read returns an empty or partial list, or false, and a failed write does nothing.
 * Private helpers map ChatMessage objects and achievement strings to ContentValues and back from
 * Cursor rows by column name. The helper creates both tables for a new file and adds the
 * achievement table when an older file moves to version 2.
 */
package com.ralnovio.battleshipsworld.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnovio.battleshipsworld.message.ChatMessage;

import java.util.ArrayList;

public class SqliteStorageDao implements StorageDao {

	public final static int DATABASE_VERSION = 2;
	public final static String DATABASE_NAME = "rw_chatmessage_db.sqlite";

	/**
	 * One helper per DAO. Both openDatabase and close go through it, so closing it also closes any
	 * database handle a method got earlier.
	 */
	private DatabaseHelper dbHelper;

	private static final String WHERE_EQUALS_FORMAT = "%s = '%s'";
	private static final String COLUMN_FORMAT = "%s";

	public SqliteStorageDao(final Context context) {
		if (dbHelper == null) {
			try {
				dbHelper = new DatabaseHelper(context);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Because the helper is closed first, a handle returned by an earlier call is no longer
	 * usable, so each method uses its handle only within itself. Either getter may create or
	 * upgrade the file through the helper callbacks.
	 */
	private SQLiteDatabase openDatabase(boolean writable) {
		dbHelper.close(); // close any open handle before reopening

		if (writable) {
			return dbHelper.getWritableDatabase();
		} else {
			return dbHelper.getReadableDatabase();
		}
	}

	/*** begin message stuff ***/
	private ChatMessage cursorToMessage(final Cursor c) {
		// Each column read here must be in the query's projection; a missing one gives index -1
		// and getString then throws.
		ChatMessage m = new ChatMessage();

		m.setMessageFromEmail(c.getString(c.getColumnIndex(ChatMessageSchema.COLUMN_MESSAGE_FROM_EMAIL)));
		m.setMessageFromNickname(c.getString(c.getColumnIndex(ChatMessageSchema.COLUMN_MESSAGE_FROM_NICKNAME)));
		m.setMessageToEmail(c.getString(c.getColumnIndex(ChatMessageSchema.COLUMN_MESSAGE_TO_EMAIL)));
		m.setMessageToNickname(c.getString(c.getColumnIndex(ChatMessageSchema.COLUMN_MESSAGE_TO_NICKNAME)));
		m.setDateMessage(c.getString(c.getColumnIndex(ChatMessageSchema.COLUMN_DATE_MESSAGE)));
		m.setTextMessage(c.getString(c.getColumnIndex(ChatMessageSchema.COLUMN_TEXT_MESSAGE)));
		
		return m;
	}

	private ContentValues messageToValues(final String otherEmail, final ChatMessage message) {
		ContentValues cv = new ContentValues();

		// otherEmail is stored next to the message fields so findMessages and deleteMessagesFor
		// can filter on it.
		cv.put(ChatMessageSchema.COLUMN_OTHER_EMAIL, otherEmail);
		cv.put(ChatMessageSchema.COLUMN_MESSAGE_FROM_EMAIL, message.getMessageFromEmail());
		cv.put(ChatMessageSchema.COLUMN_MESSAGE_FROM_NICKNAME, message.getMessageFromNickname());
		cv.put(ChatMessageSchema.COLUMN_MESSAGE_TO_EMAIL, message.getMessageToEmail());
		cv.put(ChatMessageSchema.COLUMN_MESSAGE_TO_NICKNAME, message.getMessageToNickname());
		cv.put(ChatMessageSchema.COLUMN_DATE_MESSAGE, message.getDateMessage());
		cv.put(ChatMessageSchema.COLUMN_TEXT_MESSAGE, message.getTextMessage());
		
		return cv;
	}
	/*** end message stuff ***/


	/*** begin achievement stuff ***/
	private String cursorToAchievement(final Cursor c) {
		// Returns null when the stored value is SQL NULL.
		return c.getString(c.getColumnIndex(AchievementSchema.COLUMN_ACHIEVEMENT));
	}

	private ContentValues achievementToValues(final String achievement) {
		ContentValues cv = new ContentValues();

		cv.put(AchievementSchema.COLUMN_ACHIEVEMENT, achievement);

		return cv;
	}
	/*** end achievement stuff ***/


	@Override
	public ArrayList<ChatMessage> findMessages(final String otherEmail) {
		Cursor cursor = null;
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

		try {
			SQLiteDatabase db = openDatabase(false);
			// String.valueOf turns a null email into the text "null", so a null argument matches
			// only rows holding that text, not rows with SQL NULL. Sorting compares the dates as
			// text, descending, so "2" comes before "10".
			cursor = db.query(
					ChatMessageSchema.TABLE_NAME,
					ChatMessageSchema.COLUMNS,
					ChatMessageSchema.COLUMN_OTHER_EMAIL + " = ?",
					new String[] { String.valueOf(otherEmail) },
					null, null, ChatMessageSchema.COLUMN_DATE_MESSAGE + " DESC" );
			// On an empty result isAfterLast is already true after moveToFirst, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				messages.add(cursorToMessage(cursor));
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			// do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// If a SQLiteException occurs partway, the messages read so far are returned, and the
		// caller cannot tell them from a complete result.
		return messages;
	}

	@Override
	public void close() {
		dbHelper.close();
	}

	@Override
	public void insertMessage(final String otherEmail, final ChatMessage message) {
		// assert is checked only when assertions are enabled. Otherwise a null message throws
		// NullPointerException in messageToValues, which is not caught here.
		assert(message!=null);
		try {
			SQLiteDatabase db = openDatabase(true);
			db.insert(ChatMessageSchema.TABLE_NAME, null,
					messageToValues(otherEmail, message));
		} catch (SQLiteException e) {
		}
	}

	@Override
	public void deleteAllMessages() {
		try {
			SQLiteDatabase db = openDatabase(true);
			// A null where clause deletes every row in the table.
			db.delete(ChatMessageSchema.TABLE_NAME, null, null);
		} catch (SQLiteException e) {
		}
	}

	@Override
	public void deleteMessagesFor(final String otherEmail) {
		try {
			SQLiteDatabase db = openDatabase(true);
			// Only rows for this party are deleted. The same String.valueOf rule for null as in
			// findMessages applies.
			db.delete(ChatMessageSchema.TABLE_NAME,
					ChatMessageSchema.COLUMN_OTHER_EMAIL + " = ?",
					new String[] { String.valueOf(otherEmail) });
		} catch (SQLiteException e) {
		}
	}


	@Override
	public ArrayList<String> getAchievements() {
		Cursor cursor = null;
		ArrayList<String> messages = new ArrayList<String>();

		try {
			SQLiteDatabase db = openDatabase(false);
			// There is no selection and no ordering, so every row comes back, duplicates included,
			// in whatever order SQLite returns.
			cursor = db.query(
					AchievementSchema.TABLE_NAME,
					AchievementSchema.COLUMNS, null, null, null, null, null );
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				messages.add(cursorToAchievement(cursor));
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			// do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return messages;
	}

	@Override
	public boolean hasAchievement(String achievement) {
		Cursor cursor = null;
		String result = null;
		try {
			SQLiteDatabase db = openDatabase(false);
			cursor = db.query(
					AchievementSchema.TABLE_NAME,
					AchievementSchema.COLUMNS,
					AchievementSchema.COLUMN_ACHIEVEMENT + " = ?",
					new String[] { String.valueOf(achievement) }, null, null, null );
			// Only the first matching row is read. The selection compares the achievement column
			// to a bound value, so any matching row has non-null text, and result turns non-null
			// exactly when a match exists.
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				result = cursorToAchievement(cursor);
			}
		} catch (SQLiteException e) {
			// do nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return (result != null);
	}

	@Override
	public void deleteAllAchievements() {
		try {
			SQLiteDatabase db = openDatabase(true);
			db.delete(AchievementSchema.TABLE_NAME, null, null);
		} catch (SQLiteException e) {
		}
	}

	@Override
	public void insertAchievement(String achievement) {
		try {
			SQLiteDatabase db = openDatabase(true);
			// Nothing checks for an existing row. Adding the same achievement twice stores two
			// rows; hasAchievement still returns true and getAchievements lists it twice.
			db.insert(AchievementSchema.TABLE_NAME, null,
					achievementToValues(achievement));
		} catch (SQLiteException e) {
		}
	}


	/**
	 * These callbacks run inside getReadableDatabase and getWritableDatabase: onCreate for a new
	 * file, and onUpgrade when the stored version is below DATABASE_VERSION.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(final Context c) {
			super(c, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Only the chat table is dropped before both tables are created.
		 */
		protected void dropAndRecreate(final SQLiteDatabase db) {
			try {
				db.execSQL("drop table if exists " + ChatMessageSchema.TABLE_NAME + ";");
				createTables(db);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		/**
		 * Schema errors are rethrown unchecked, so the SQLiteException handlers in the data
		 * methods don't catch them and they reach the store's caller.
		 */
		protected void createTables(final SQLiteDatabase db) {
			try {
				db.execSQL(ChatMessageSchema.CREATE_TABLE_SQL);
				db.execSQL(AchievementSchema.CREATE_TABLE_SQL);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			dropAndRecreate(db);
		}

		@Override
		public void onOpen(final SQLiteDatabase db) {
			// do nothing
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// The switch uses the target version, not the old one. Going from version 1 to 2
			// creates the achievement table and keeps the existing chat rows; any other target
			// version changes nothing.
			switch (newVersion) {
				case 2:
					try {
						db.execSQL(AchievementSchema.CREATE_TABLE_SQL);
					} catch (SQLException e) {
						e.printStackTrace();
						throw new RuntimeException(e);
					}
					break;
				default: // do nothing
					break;
			}
		}
	}
}
