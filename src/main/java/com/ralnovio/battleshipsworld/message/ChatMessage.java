/*
 * Holds one chat message between two players as a Serializable bean: the sender and the recipient,
 * each by e-mail and nickname, plus a date and the text. Every field starts null and is set one at
 * a time through its setter.
 */
package com.ralnovio.battleshipsworld.message;

import java.io.Serializable;

public class ChatMessage implements Serializable {

	/**
	 * Keeping this at 1 lets stored or sent copies still deserialize after compatible field
	 * changes; a different value makes older copies fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	private String messageFromEmail;
	private String messageFromNickname;
	private String messageToEmail;
	private String messageToNickname;
	/**
	 * The date stays a plain String, kept exactly as given and never parsed.
	 */
	private String dateMessage;
	private String textMessage;
	
	public String getMessageFromEmail() {
		return messageFromEmail;
	}
	public void setMessageFromEmail(String messageFromEmail) {
		this.messageFromEmail = messageFromEmail;
	}
	public String getMessageFromNickname() {
		return messageFromNickname;
	}
	public void setMessageFromNickname(String messageFromNickname) {
		this.messageFromNickname = messageFromNickname;
	}
	public String getMessageToEmail() {
		return messageToEmail;
	}
	public void setMessageToEmail(String messageToEmail) {
		this.messageToEmail = messageToEmail;
	}
	public String getMessageToNickname() {
		return messageToNickname;
	}
	public void setMessageToNickname(String messageToNickname) {
		this.messageToNickname = messageToNickname;
	}
	public String getDateMessage() {
		return dateMessage;
	}
	public void setDateMessage(String dateMessage) {
		this.dateMessage = dateMessage;
	}
	public String getTextMessage() {
		return textMessage;
	}
	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}
}
