package com.briravex.utilities;

/**
 * Helpers for the StringBuffers that hold shell output. An empty buffer reads as null, so a
 * command that printed nothing on its error output reads as a success.
 */
public class StringBufferUtilities {
	public static void set(StringBuffer buffer, String value) {
		buffer.setLength(0);
		if (value != null) buffer.append(value);
	}
	
	public static void append(StringBuffer buffer, String value) {
		if (value != null) buffer.append(value);
	}
	
	public static void clear(StringBuffer buffer) {
		buffer.setLength(0);
	}
	
	/**
	 * Returns null, not "", for a buffer that holds nothing.
	 */
	public static String toString(StringBuffer buffer) {
		return ((buffer == null) || (buffer.length() == 0)) ? null : buffer.toString();
	}
}
