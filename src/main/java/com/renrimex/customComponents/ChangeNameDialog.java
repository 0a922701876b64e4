/*
 * Prefills the box with the name stored under "registerUser" and reports through the static
 * onUserNameChangedListener. OK passes the trimmed name on, Cancel reports the cancel, and both
 * dismiss first. The calling screen sets the static picture and listener before showing, and they
 * stay set for later dialogs.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.renrimex.R;
import com.renrimex.UIApplication;

/**
 * Asks for the player's leaderboard name over a blurred picture of the screen behind.
 */
public class ChangeNameDialog extends CustomPopupDialog {
    public static Bitmap bmpBlurredBgdImage;
    public static IOnUserNameChanged onUserNameChangedListener;

    Activity activity;

    public ChangeNameDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_name);
        // CustomPopupDialog.onStart runs after this and replaces the picture with
        // UIApplication.bluredBgdImage whenever that one is usable.
        if (bmpBlurredBgdImage != null && !bmpBlurredBgdImage.isRecycled()) {
            ((ImageView) findViewById(R.id.imgBluredBgd)).setImageBitmap(bmpBlurredBgdImage);
        }
        final EditText edtUserName = findViewById(R.id.edtUserName);
        edtUserName.setText(UIApplication.prefs.getString("registerUser", ""));

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edtUserName.getText().toString().trim();
                // A blank or all-space name keeps the dialog open and reports nothing.
                if (name.length() > 0) {
                    // Dismissing first plays the closing sound while the dialog is still showing.
                    dismiss();
                    if (onUserNameChangedListener != null) {
                        onUserNameChangedListener.onUserNameChanged(name);
                    }
                }
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel dismisses before reporting, in the same order as OK.
                dismiss();
                if (onUserNameChangedListener != null) {
                    onUserNameChangedListener.onUserNameChangeCancelled();
                }
            }
        });
    }

    /** Back is the screen's to handle: it decides whether leaving the dialog also leaves. */
    @Override
    public void onBackPressed() {
        activity.onBackPressed();
    }

    public interface IOnUserNameChanged {
        void onUserNameChanged(String userName);

        void onUserNameChangeCancelled();
    }
}
