package com.renrimex.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.cms.CMSActivity;
import com.cms.CMSMain;
import com.renrimex.R;

/**
 * Joins the screens to the ad-mediation SDK: a loading screen while the SDK decides on the start
 * interstitial, and the consent dialog.
 */
public class LoadingManagerNEW {
    /**
     * One shared instance for the app, made on first use.
     */
    private static LoadingManagerNEW instance;

    private ProgressDialog loading;
    private Activity loadingActivity;

    public static LoadingManagerNEW getInstance() {
        if (instance == null) {
            instance = new LoadingManagerNEW();
        }
        return instance;
    }

    /** Shows the loading screen until the start interstitial is shown or known to be missing. */
    public void onCreate(Activity activity) {
        // Any earlier dialog is dismissed first, so at most one loading screen is held at a time.
        hideLoading();
        loading = new ProgressDialog(activity);
        loading.setMessage(activity.getString(R.string.txtLoading));
        loading.setCancelable(false);
        loadingActivity = activity;
        // A finishing activity gets no dialog shown, but the dialog is still kept so onPause or
        // the SDK callbacks clear it.
        if (!activity.isFinishing()) {
            loading.show();
        }
    }

    /** After a restart of the SDK the loading screen comes back only when the app asks for it. */
    public void cmsStarted(Activity activity, boolean showLoadingAfterCMSRestart, String actionID) {
        // Skipped while a loading screen is already up, so a restart does not replace a showing
        // one.
        if (showLoadingAfterCMSRestart && (loading == null || !loading.isShowing())) {
            onCreate(activity);
        }
    }

    public void startInterstitialAvaiableForActionID(Activity activity) {
        // Dismissed before the interstitial is asked for, so the loading screen does not stay over
        // it.
        hideLoading();
        CMSMain.showInterstitialForActionID(activity, activity.getString(R.string.cms_app_start));
    }

    public void startInterstitialUnavaiableForActionID(Activity activity) {
        hideLoading();
    }

    public void onPause(Activity activity) {
        // Only the activity that owns the dialog dismisses it. Pausing another screen leaves it
        // up.
        if (activity == loadingActivity) {
            hideLoading();
        }
    }

    private void hideLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        // Cleared even when nothing was showing, so later calls see no dialog.
        loading = null;
        loadingActivity = null;
    }

    /** Asks for consent to personalised ads; the answer is kept by the SDK. */
    public void showConsent(final Activity activity, String privacyPolicyUrl) {
        // A finishing activity gets no dialog, and the stored consent stays as it was.
        if (activity.isFinishing()) {
            return;
        }
        // Not cancelable: the user must pick one of the two buttons, and either button records
        // consent.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.txtConsent, privacyPolicyUrl))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.txtAgree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consentChanged(activity, true);
                    }
                })
                .setNegativeButton(activity.getString(R.string.txtDisagree), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consentChanged(activity, false);
                    }
                }).show();
    }

    public void withdrawConsent(Activity activity, CMSActivity listener) {
        // Withdrawal needs no dialog, so the listener is told directly.
        CMSMain.setConsent(activity, false);
        listener.optionsReady();
    }

    private void consentChanged(Activity activity, boolean given) {
        CMSMain.setConsent(activity, given);
        // Only an activity that is a CMSActivity is told the options are ready.
        if (activity instanceof CMSActivity) {
            ((CMSActivity) activity).optionsReady();
        }
    }
}
