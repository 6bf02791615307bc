/*
 * Wraps a StorageDao for chat messages grouped under the other party's email, and closes the
 * database after every call, even on an exception. Reads come back in descending date-text order.
 * Deleting by email removes one conversation and leaves the others in place.
 */
package com.ralnovio.battleshipsworld.database;

import android.content.Context;

import com.ralnovio.battleshipsworld.message.ChatMessage;

import java.util.ArrayList;

public class ChatMessageStore {
	private final StorageDao dao;

	public ChatMessageStore(final Context c) {
		dao = DaoFactory.createDao(c);
	}

	public ArrayList<ChatMessage> findMessages(final String otherEmail) {
		try {
			return dao.findMessages(otherEmail);
		} finally {
			close();
		}
	}

	public void close() {
		dao.close();
	}

	public void insertMessage(final String otherEmail, final ChatMessage foundMessage) {
		try {
			dao.insertMessage(otherEmail, foundMessage);
		} finally {
			close();
		}
	}

	public void deleteAllMessages() {
		try {
			dao.deleteAllMessages();
		} finally {
			close();
		}
	}

	public void deleteMessagesFor(final String otherEmail) {
		try {
			dao.deleteMessagesFor(otherEmail);
		} finally {
			close();
		}
	}
}
