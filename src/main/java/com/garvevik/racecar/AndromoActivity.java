package com.garvevik.racecar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the screen's content through the setContentView()
 * hook and hands the theme's toolbar colours to onToolbarSwatchReady. A rotation keeps what
 * onRetainCustomNonConfigurationInstance returns.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells the app's theme by its name. */
    public static class ThemeResolver {
        public boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            // A theme id of 0 means the manifest sets no theme, and it has no entry name to look
            // up. The match ignores case and may be any part of the name, so "Light" matches both
            // "AppTheme.Light" and "LightDark".
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the colours are handed on, so an override of onToolbarSwatchReady can reach
        // the screen's views.
        setContentView();
        TypedArray colors = getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.colorPrimary, android.R.attr.colorPrimaryDark});
        // -1 is also the int value of opaque white, so a theme whose colour is white looks the
        // same as one with no colour.
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        // The colours are read before this call, because a recycled TypedArray must not be used
        // again.
        colors.recycle();
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Called with the theme's primary colours, or -1 where the theme has none. */
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
    }

    /** Called when an ad may be loaded later than the screen; the base has none to load. */
    public void onDelayedAdLoad() {
    }

    /** Finishes the screen's options menu; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return true;
    }

    /**
     * Final, so subclasses keep state through a rotation only by overriding
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
