package com.ralnovio.battleshipsworld.message;

import java.util.Comparator;

/**
 * Orders ChatMessage objects by their date text. A non-ChatMessage argument fails with
 * ClassCastException.
 */
public class MessageDateComparator implements Comparator {
	public int compare(final Object key1, final Object key2) {
		ChatMessage value1 = (ChatMessage) key1;
		ChatMessage value2 = (ChatMessage) key2;

		return compareByDate(value1, value2);
	}

	public int compareByDate(final ChatMessage value1, final ChatMessage value2) {
		// null entries sort last
		if (value1 == null) {
			return value2 == null ? 0 : 1;
		}

		if (value2 == null) {
			return -1;
		}

		// The comparison is by text, so the order is chronological only if the date strings sort
		// in time order.
		return value1.getDateMessage().compareTo(value2.getDateMessage());
	}
}
