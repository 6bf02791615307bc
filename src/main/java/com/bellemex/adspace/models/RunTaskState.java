package com.bellemex.adspace.models;

/**
 * Whether an ad space may start a new ad run: READY, or IN_PROGRESS while one runs.
 */
public enum RunTaskState {
	READY,
	IN_PROGRESS
}
