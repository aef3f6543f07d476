package com.briravex.utilities;

import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StringUtilities {
	private static final String ELLIPSIS = "\u2026";
	
	/**
	 * E.g. {"a", "b"} and "," give "a,b". An empty collection gives "".
	 */
	public static String join(Collection<String> items, String separator) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String item : items) {
			if (! first) result.append(separator);
			result.append(item);
			first = false;
		}
		return result.toString();
	}
	
	/**
	 * Joins with the middle separator, and the last separator before the last item, e.g.
	 * {"a", "b", "c"}, ", " and " and " give "a, b and c".
	 */
	public static String join(String[] items, String middle_separator, String last_separator) {
		StringBuilder result = new StringBuilder();
		for (int i=0; i<items.length; i++) {
			if (i > 0) result.append((i == (items.length - 1)) ? last_separator : middle_separator);
			result.append(items[i]);
		}
		return result.toString();
	}
	
	/**
	 * Same items in the same order; two nulls are equal.
	 */
	public static boolean equals(String[] strings1, String[] strings2) {
		return Arrays.equals(strings1, strings2);
	}
	
	public static byte[] getBytes(String string) {
		try {
			return string.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return string.getBytes();
		}
	}
	
	/**
	 * Returns a new ArrayList, so callers may add, remove and set items.
	 */
	public static List<String> getList(String[] strings) {
		return new ArrayList<String>(Arrays.asList(strings));
	}
	
	/**
	 * Cuts a longer text to max_length characters, the last one being an ellipsis.
	 */
	public static String reduce(String string, int max_length) {
		if ((string == null) || (string.length() <= max_length)) return string;
		return string.substring(0, max_length - 1) + ELLIPSIS;
	}
	
	/**
	 * E.g. "Música" gives "Musica".
	 */
	public static String removeAccents(String string) {
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
	
	/**
	 * Returns the position of the string in the array, or -1 when absent.
	 */
	public static int indexOf(String[] strings, String string) {
		if (strings != null) for (int i=0; i<strings.length; i++) if ((strings[i] == null) ? (string == null) : strings[i].equals(string)) return i;
		return -1;
	}
}
