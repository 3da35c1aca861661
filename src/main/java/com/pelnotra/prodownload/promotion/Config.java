/*
 * Holds shared timing constants and a check that asks the package manager whether a given package
 * is installed on the device.
 */
package com.pelnotra.prodownload.promotion;

import android.content.Context;
import android.content.pm.PackageManager;

public class Config {
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600,000.
     */
    public static final long duration = 10 * 60 * 1000;
    public static final String intent_name = "name";
    public final static int hour = 20;
    public final static int minute = 55;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public final static Long TIME_IN_ONE_DAY = 86400000L;


    /**
     * Returns true only when getPackageInfo resolves the package; a NameNotFoundException leaves
     * the result false.
     */
    public static boolean appInstalledOrNot(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
