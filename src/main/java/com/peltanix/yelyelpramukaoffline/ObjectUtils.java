/*
 * Small object helpers; equal compares two references that may be null.
 */
package com.peltanix.yelyelpramukaoffline;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
