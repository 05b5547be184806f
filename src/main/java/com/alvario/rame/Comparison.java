package com.alvario.rame;

import java.util.Arrays;

/**
 * Null-safe equality.
 */
final class Comparison {

    private Comparison() {
    }

    /**
     * @return true when both are null, or equal; arrays are compared by content.
     */
    static boolean equal(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a.getClass().isArray() && b.getClass().isArray()) {
            return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
        }
        return a.equals(b);
    }
}
