/*
 * Pause popup whose Resume button dismisses it, and every dismiss, by any path, is reported to the
 * listener. The sound switch writes its state to UIApplication.soundOn, the SoundManager and the
 * "soundOn" pref together. Its native ad holder is filled on create and can be refilled or emptied
 * by the screen later. The holder exists only after onCreate, so these methods do nothing before
 * that.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.cms.CMSMain;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.SoundManager;

/**
 * The pause screen of both games: Resume closes it, the switch turns sounds on and off, and the
 * ad stand-in may fill its native ad holder.
 */
public class PausedGameDialog extends CustomPopupDialog {

    IOnPausedDialogChanges listener;
    Activity activity;
    RelativeLayout rlNativeAdHolder;

    public PausedGameDialog(Activity activity, IOnPausedDialogChanges listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_paused_game);
        rlNativeAdHolder = findViewById(R.id.rlNativeAdHolder);

        Switch swSound = findViewById(R.id.swSound);
        // Set before the listener is attached, so the initial state writes nothing.
        swSound.setChecked(UIApplication.soundOn);
        swSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UIApplication.soundOn = isChecked;
                SoundManager.getInstance(getContext()).setSoundState(isChecked);
                // Saved in prefs so the setting outlives the process.
                UIApplication.editor.putBoolean("soundOn", isChecked).apply();
            }
        });

        findViewById(R.id.btnResume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        refreshNativeAds();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after super.dismiss, which plays the closing sound only if the dialog was showing;
        // the listener is told even if it was not.
        if (listener != null) {
            listener.onPausedDialogDismiss();
        }
    }

    public boolean isNativeAdAdded() {
        // True when the holder has any child view.
        return rlNativeAdHolder != null && rlNativeAdHolder.getChildCount() > 0;
    }

    public void refreshNativeAds() {
        View ad = CMSMain.getAdView(activity, activity.getString(R.string.cms_native));
        // When the SDK returns no view, the holder keeps its current ad.
        if (ad != null && rlNativeAdHolder != null) {
            rlNativeAdHolder.removeAllViews();
            rlNativeAdHolder.addView(ad);
        }
    }

    public void removeNativeAd() {
        if (rlNativeAdHolder != null) {
            rlNativeAdHolder.removeAllViews();
        }
    }

    public interface IOnPausedDialogChanges {
        void onPausedDialogDismiss();
    }
}
