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
        if (a instanceof Object[] && b instanceof Object[]) {
            return Arrays.deepEquals((Object[]) a, (Object[]) b);
        }
        return a.equals(b);
    }
}
