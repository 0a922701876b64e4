// Stand-in for the ad-mediation SDK's base activity: it registers the screen with CMSMain and
// receives the SDK's callbacks. This build has no ads, so the callbacks only report that nothing
// is available and each screen's own flow goes on.
package com.cms;

import android.app.Activity;
import android.os.Bundle;

public class CMSActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CMSMain.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CMSMain.setCurrentActivity(this);
    }

    public void cmsStarted() {
    }

    public void optionsReady() {
    }

    public void onNeedConsent() {
    }

    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    public void startInterstitialUnavaiableForActionID(String actionID) {
    }

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void bannerUnavaibleForActionID(String actionID) {
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void nativeDidClick(String actionID) {
    }

    public void takeoverADdisplayedForActionID(String actionID) {
    }

    public void takeoverADhiddenForActionID(String actionID) {
    }

    public void videoRewardedForActionID(String actionID) {
    }
}
