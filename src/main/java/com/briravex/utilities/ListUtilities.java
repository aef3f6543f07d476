/*
 * Converts between lists and separator-delimited strings and adds small helpers for lookup with a
 * default, sorting Long lists, shallow copying and duplicate-free merging. The parsing methods
 * split a string and append each piece, as a String, Long or Integer, to a supplied or new list,
 * and the joining methods go the other way. Newline is the default separator both ways, so joining
 * strings and splitting the result gives the items back as long as none contains a newline and the
 * last is not empty.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListUtilities {
    
    private static final String VALUES_SEPARATOR = "\n";
    
    /**
     * not_found_index replaces List.indexOf's -1, so a caller can pick, for example, 0 as a
     * fallback position.
     */
    public static int indexOf(List<?> list, Object object, int not_found_index) {
    	int index = list.indexOf(object);
    	if (index == -1) index = not_found_index;
    	return index;
    }

    /**
     * The given list is sorted in place and the same list is returned, ascending when down_to_up
     * is true and descending otherwise. A null list is returned as null.
     */
    public static List<Long> sort(List<Long> list, final boolean down_to_up) {
        if (list != null) {
            if (down_to_up) {
                Collections.sort(list, new Comparator<Long>() {
                    @Override
                    public int compare(Long lh, Long rh) {
                        // Comparing with < and > avoids the overflow that subtraction would hit
                        // for values such as Long.MIN_VALUE and 1.
                        return (lh < rh) ? -1 : ((lh > rh) ? 1 : 0);
                    }
                });
            } else {
                Collections.sort(list, new Comparator<Long>() {
                    @Override
                    public int compare(Long lh, Long rh) {
                        return (lh < rh) ? 1 : ((lh > rh) ? -1 : 0);
                    }
                });
            }
        }
        return list;
    }
    
    /**
     * Pieces are appended to list, and a new list is created when list is null. A null or empty
     * string adds nothing. separator is a regular expression for String.split, which drops
     * trailing empty pieces, so "a\n\nb\n" adds "a", "" and "b".
     */
    public static List<String> getStrings(List<String> list, String string, String separator) {
        if (list == null) list = new ArrayList<String>();
        if ((string != null) && (string.length() > 0)) {
            for (String substring : string.split(separator)) list.add(substring);
        }
        return list;
    }
    
    public static List<String> getStrings(List<String> list, String string) {
        return getStrings(list, string, VALUES_SEPARATOR);
    }
    
    public static List<String> getStrings(String string, String separator) {
        return getStrings(null, string, separator);
    }
    
    public static List<String> getStrings(String string) {
        return getStrings(null, string, VALUES_SEPARATOR);
    }
    
    /**
     * Each element's toString is joined with separator between elements, never before the first or
     * after the last, and null or empty input gives "".
     */
    public static String getString(List<?> list, String separator) {
        String string = "";
        if ((list != null) && (list.isEmpty() == false)) {
            String cad = "";
            for (int i=0, j=list.size(); i<j; i++) {
                string = string + String.format("%s%s", cad, list.get(i).toString());
                cad = separator;
            }
        }
        return string;
    }
    
    public static String getString(List<?> list) {
        return getString(list, VALUES_SEPARATOR);
    }
    
    /**
     * This is the same join for an array. Elements go through %s, so a null element becomes the
     * text "null".
     */
    public static String getString(String[] array, String separator) {
        String string = "";
        if ((array != null) && (array.length > 0)) {
            String cad = "";
            for (int i=0, j=array.length; i<j; i++) {
                string = string + String.format("%s%s", cad, array[i]);
                cad = separator;
            }
        }
        return string;
    }
    
    public static String getString(String[] array) {
        return getString(array, VALUES_SEPARATOR);
    }
    
    public static List<Long> getLongs(List<Long> list, String string, String separator) {
        if (list == null) list = new ArrayList<Long>();
        if ((string != null) && (string.length() > 0)) {
            // Each piece is converted by NumberUtilities.parseLong as it comes, so one entry is
            // added per split piece.
            for (String substring : string.split(separator)) list.add(NumberUtilities.parseLong(substring));
        }
        return list;
    }
    
    public static List<Long> getLongs(List<Long> list, String string) {
        return getLongs(list, string, VALUES_SEPARATOR);
    }
    
    public static List<Long> getLongs(String string, String separator) {
        return getLongs(null, string, separator);
    }
    
    public static List<Long> getLongs(String string) {
        return getLongs(null, string, VALUES_SEPARATOR);
    }

    public static List<Integer> getIntegers(List<Integer> list, String string, String separator) {
        if (list == null) list = new ArrayList<Integer>();
        if ((string != null) && (string.length() > 0)) {
            for (String substring : string.split(separator)) list.add(NumberUtilities.parseInt(substring));
        }
        return list;
    }
    
    public static List<Integer> getIntegers(List<Integer> list, String string) {
        return getIntegers(list, string, VALUES_SEPARATOR);
    }
    
    public static List<Integer> getIntegers(String string, String separator) {
        return getIntegers(null, string, separator);
    }
    
    public static List<Integer> getIntegers(String string) {
        return getIntegers(null, string, VALUES_SEPARATOR);
    }

    /**
     * This is a shallow copy: a new ArrayList holding the same element objects. Null input gives
     * null rather than an empty list.
     */
    public static <E> List<E> clone(List<E> list) {
        List<E> clone = null;
        if (list != null) {
            clone = new ArrayList<E>();
            for (E item : list) clone.add(item);
        }
        return clone;
    }
    
    /**
     * Every item of list1 is kept, duplicates included, then each item of list2 not already
     * present by equals is added, so [1,1,2] and [2,3,3] give [1,1,2,3]. The result is null only
     * when both inputs are null.
     */
    public static <E> List<E> combine(List<E> list1, List<E> list2) {
        List<E> combine = null;
        if ((list1 != null) || (list2 != null)) {
            if (list1 != null) combine = new ArrayList<E>(list1);
            else combine = new ArrayList<E>();
            if (list2 != null) {
                for (E item : list2) {
                    if (combine.contains(item) == false) combine.add(item);
                }
            }
        }
        return combine;
    }

}
