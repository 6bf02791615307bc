package com.ralnovio.battleshipsworld;

import java.util.HashMap;

/**
 * Unread chat message counts per player e-mail, shared by every screen of the app. The games list
 * and the game screen store the counts the server reports; the chat screen resets a player's count
 * once it has fetched the messages.
 */
public class CounterRegistry {

	private static CounterRegistry instance;

	private final HashMap<String, Integer> messageCounts = new HashMap<String, Integer>();

	private CounterRegistry() {
	}

	public static synchronized CounterRegistry getInstance() {
		if (instance == null) {
			instance = new CounterRegistry();
		}
		return instance;
	}

	/**
	 * Returns the unread count stored for the e-mail, or 0 when none was stored.
	 */
	public synchronized int getMessageCount(String email) {
		Integer count = messageCounts.get(email);
		return count == null ? 0 : count;
	}

	public synchronized void setMessageCount(String email, int count) {
		messageCounts.put(email, count);
	}
}
