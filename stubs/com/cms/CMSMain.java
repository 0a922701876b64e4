// Stand-in for the ad-mediation SDK's entry point. It has no ads: every show call answers false,
// and startCMS tells the current screen that the SDK started, that its options are ready and that
// no start interstitial or banner is available, as the real SDK does when it has nothing to show.
// The player's consent is kept in the SDK's own preferences.
package com.cms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class CMSMain {

    private static CMSActivity currentActivity;
    private static boolean started;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    static void setCurrentActivity(CMSActivity activity) {
        currentActivity = activity;
        if (started) {
            post(activity, false);
        }
    }

    public static void startCMS(boolean cmsFromServer, boolean crossPromotion) {
        started = true;
        post(currentActivity, true);
    }

    private static void post(final CMSActivity activity, final boolean starting) {
        if (activity == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                if (starting) {
                    if (!prefs(activity).contains("consent")) {
                        activity.onNeedConsent();
                    }
                    activity.cmsStarted();
                    activity.optionsReady();
                    activity.startInterstitialUnavaiableForActionID(actionID(activity, "cms_app_start"));
                }
                activity.bannerUnavaibleForActionID(actionID(activity, "cms_banner"));
            }
        });
    }

    /** The app names its action IDs in string resources called cms_*. */
    private static String actionID(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : name;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("cms_prefs", Context.MODE_PRIVATE);
    }

    public static void setConsent(Context context, boolean given) {
        prefs(context).edit().putBoolean("consent", given).apply();
    }

    public static boolean hasConsent(Context context) {
        return prefs(context).getBoolean("consent", false);
    }

    /** The withdraw link is offered once the player has given consent. */
    public static boolean shouldShowWithdraw() {
        return currentActivity != null && hasConsent(currentActivity);
    }

    /** There are no native ads, so their slots are always cleared. */
    public static boolean shouldRemoveNativeAd() {
        return true;
    }

    /** The banner or native ad view for an action: there are no ads, so there is none. */
    public static View getAdView(Context context, String actionID) {
        return null;
    }

    public static boolean showInterstitialForActionID(Context context, String actionID) {
        return false;
    }

    public static boolean showExitInterstitialForActionID(Context context, String actionID) {
        return false;
    }

    public static boolean showVideoRewardlForActionID(Context context, String actionID) {
        return false;
    }
}
