package com.ralnovio.battleshipsworld.database;

/**
 * Column names and DDL for the chat table.
 */
public class ChatMessageSchema {
	public final static String TABLE_NAME = "chatmessage";

	public final static String COLUMN_ID = "id";
	/**
	 * otherEmail is the other party of the conversation and is the key for lookups and deletes. It
	 * is not part of ChatMessage.
	 */
	public final static String COLUMN_OTHER_EMAIL = "otherEmail";
	public final static String COLUMN_MESSAGE_FROM_EMAIL = "messageFromEmail";
	public final static String COLUMN_MESSAGE_FROM_NICKNAME = "messageFromNickname";
	public final static String COLUMN_MESSAGE_TO_EMAIL = "messageToEmail";
	public final static String COLUMN_MESSAGE_TO_NICKNAME = "messageToNickname";
	public final static String COLUMN_DATE_MESSAGE = "dateMessage";
	public final static String COLUMN_TEXT_MESSAGE = "textMessage";

	public static final String CREATE_TABLE_SQL = "CREATE TABLE "
			+ ChatMessageSchema.TABLE_NAME + " ("
			+ ChatMessageSchema.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ ChatMessageSchema.COLUMN_OTHER_EMAIL + " TEXT, "
			+ ChatMessageSchema.COLUMN_MESSAGE_FROM_EMAIL + " TEXT, "
			+ ChatMessageSchema.COLUMN_MESSAGE_FROM_NICKNAME + " TEXT, "
			+ ChatMessageSchema.COLUMN_MESSAGE_TO_EMAIL + " TEXT, "
			+ ChatMessageSchema.COLUMN_MESSAGE_TO_NICKNAME + " TEXT, "
			+ ChatMessageSchema.COLUMN_DATE_MESSAGE + " TEXT, "
			+ ChatMessageSchema.COLUMN_TEXT_MESSAGE + " TEXT "
			+ ");";

	/**
	 * These are the columns read back into a ChatMessage. id and otherEmail are left out. Rows are
	 * read by column name, so the order here does not matter.
	 */
	public final static String[] COLUMNS = { COLUMN_MESSAGE_FROM_EMAIL,
			COLUMN_MESSAGE_FROM_NICKNAME, COLUMN_MESSAGE_TO_EMAIL,
			COLUMN_MESSAGE_TO_NICKNAME, COLUMN_DATE_MESSAGE,
			COLUMN_TEXT_MESSAGE };
}
