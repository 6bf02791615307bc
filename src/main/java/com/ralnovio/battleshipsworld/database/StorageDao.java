package com.ralnovio.battleshipsworld.database;

import com.ralnovio.battleshipsworld.message.Message2;

import java.util.ArrayList;

/**
 * Chat messages and achievements share one interface and, in SqliteStorageDao, one database file.
 */
public interface StorageDao {
	ArrayList<Message2> findMessages(String otherEmail);

	void close();

	void insertMessage(String otherEmail, Message2 foundMessage);

	void deleteAllMessages();

	void deleteMessagesFor(String otherEmail);

	
	ArrayList<String> getAchievements();

	boolean hasAchievement(String achievement);

	void deleteAllAchievements();

	void insertAchievement(String achievement);
}
