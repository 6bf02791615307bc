/*
 * Builds a fresh Logger per call, named by the class's full name.
 */
package com.bellemex.internal.logging;

public class LoggerFactory {
	
	public static Logger getLogger(Class clazz) {
		return new Logger(clazz.getName());
	}

}
