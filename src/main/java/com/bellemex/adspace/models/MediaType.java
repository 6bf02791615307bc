package com.bellemex.adspace.models;

/**
 * The kind of medium an ad plays.
 */
public enum MediaType {
	AUDIO,
	VIDEO
}
