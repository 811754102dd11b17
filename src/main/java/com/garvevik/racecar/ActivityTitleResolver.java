package com.garvevik.racecar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Resolves the title of an activity of this app from its index in R.array.activity_000_classes:
 * the activity's manifest label, or the application's label for -1.
 */
public final class ActivityTitleResolver {
    private ActivityTitleResolver() {
    }

    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Any index outside the array, -1 included, falls through to the application's label.
        if (index >= 0 && index < classes.length) {
            ComponentName component =
                    new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the application's label below
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
