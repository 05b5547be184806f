package com.alvario.rame;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/** Robolectric keeps static state between tests: each test starts with a fresh LocalBroadcastManager. */
final class FreshState {

    private FreshState() {
    }

    // the singleton outlives a test, with the receivers other tests left registered
    static void reset() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static singleton makes the next getInstance build a new manager with no
            // receivers left from earlier tests.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
