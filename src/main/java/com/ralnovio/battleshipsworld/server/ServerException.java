package com.ralnovio.battleshipsworld.server;

/**
 * Thrown when a server request gets no usable reply. The message is the status string that
 * ServerRequests shows a dialog for, e.g. "SERVER_BAD_CONNECTION".
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}
}
