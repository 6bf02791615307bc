package com.bellemex.exception;

/**
 * More ads were given to the ad queue than it holds.
 */
public class QueueOverflowException extends Exception {

	public QueueOverflowException() {
		super("The ad queue is full.");
	}
}
