package net.syralia.util;

import java.util.Arrays;

/**
 * Stand-in for the maker's comparison helpers used by the equals methods.
 */
public class TestUtil
{
    private TestUtil() {}

    /**
     * Null-safe equals: two nulls are equal, one null is not.
     */
    public static boolean refEquals(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean byteArraysEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }
}
