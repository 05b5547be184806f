/*
 * Base screen: onCreate runs the platform setup, then the subclass's setContentView, and then
 * shows the action bar's up arrow only when isToolbarEnabled is true, with isParentReachable
 * deciding its state. The other abstract hooks are filled in by each subclass. SharedHelper reads
 * one boolean from the application's manifest meta-data. onRetainNonConfigurationInstance is final
 * and returns what onRetainCustomNonConfigurationInstance gives, which is null unless a subclass
 * overrides it.
 */
package com.alvario.rame;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the toolbar, and declares the
 * hooks a screen fills in.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Answers questions about what the app declares.
     */
    public static class SharedHelper {

        /**
         * @return The boolean meta-data the application declares under the name, false when absent.
         */
        public boolean isReachable(Context context, String name) {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the application declares no meta-data at all, so that case
                // counts as false too.
                return info.metaData != null && info.metaData.getBoolean(name, false);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass sets its content before the action bar is read below.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // When the action bar is absent or the toolbar is disabled, the up arrow is left as it
            // is.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * By default the inflater and the inflated flag are ignored and the platform's menu handling
     * decides the result.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public void onDelayedAdLoad() {
    }

    protected abstract void onToolbarSwatchReady(int bgSwatch, int primarySwatch);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
