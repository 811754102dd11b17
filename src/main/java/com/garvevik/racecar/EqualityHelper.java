package com.garvevik.racecar;

/**
 * Null-safe equality for comparing playlist fields.
 */
public class EqualityHelper {
    /**
     * Two nulls count as equal; a null and a non-null never do.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
