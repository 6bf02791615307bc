package com.bellemex.adspace.models;

/**
 * How a prefetch of the next ad ended.
 */
public enum PrefetchStatus {
	SUCCESS,
	FAILED
}
