// Stand-in for the ad-mediation SDK's helper functions.
package com.cms.helpers;

import android.content.Context;

public class CMSHelperFunctions {

    /** True only when the app was installed by the Google Play store app. */
    public static boolean checkFromGooglePlay(Context context) {
        try {
            return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }
}
