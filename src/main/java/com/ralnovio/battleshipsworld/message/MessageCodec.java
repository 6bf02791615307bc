package com.ralnovio.battleshipsworld.message;

public class MessageCodec {
	private static final String recordFormat = "%s|%s|%s|%s|%s|%s\n";

	/**
	 * Splits one record into a ChatMessage. A line with any count of '|'-separated fields other than
	 * six yields null, so a text containing '|' cannot be parsed back. split drops trailing empty
	 * fields, so "a|b|c|d|e|" gives five parts and returns null.
	 */
	public static ChatMessage parse(final String line) {
		ChatMessage result = null;
		final String[] parts = line.split("\\|");
		if (parts.length == 6) {
			result = new ChatMessage();
			result.setMessageFromEmail(parts[0]);
			result.setMessageFromNickname(parts[1]);
			result.setMessageToEmail(parts[2]);
			result.setMessageToNickname(parts[3]);
			result.setDateMessage(parts[4]);
			System.out.println("Date: " + parts[4]);
			result.setTextMessage(parts[5]);
		}
		return result; // null when the line is malformed
	}

	/**
	 * Builds one newline-terminated record in the same field order parse reads. Fields are not
	 * escaped.
	 */
	public static String format(final String messageFromEmail,
			final String messageFromNickname, final String messageToEmail,
			final String messageToNickname, final String dateMessage,
			final String textMessage) {
		return String.format(recordFormat, messageFromEmail,
				messageFromNickname, messageToEmail, messageToNickname,
				dateMessage, textMessage);
	}
}
