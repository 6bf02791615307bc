/*
 * Declares the storage operations the store classes call: chat messages kept under the other
 * party's email, plain achievement strings, and close to release the database.
 */
package com.ralnovio.battleshipsworld.database;

import com.ralnovio.battleshipsworld.message.ChatMessage;

import java.util.ArrayList;

public interface StorageDao {
	ArrayList<ChatMessage> findMessages(String otherEmail);

	void close();

	void insertMessage(String otherEmail, ChatMessage foundMessage);

	void deleteAllMessages();

	void deleteMessagesFor(String otherEmail);

	
	ArrayList<String> getAchievements();

	boolean hasAchievement(String achievement);

	void deleteAllAchievements();

	void insertAchievement(String achievement);
}
