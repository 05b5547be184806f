package com.alvario.rame;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, as listed in R.array.activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * @param index The index of the screen in R.array.activity_000_classes.
     * @return The screen's title, or the app's name when the index is not a screen.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ActivityInfo info = context.getPackageManager().getActivityInfo(
                        new ComponentName(context, context.getPackageName() + "." + classes[index]), 0);
                return info.loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls through to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
