package com.renrimex.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.SoundManager;

/**
 * Full-screen popup over a blurred picture of the screen it opens from
 * (UIApplication.bluredBgdImage, shown in the layout's imgBluredBgd), with its in and out sounds.
 */
public class CustomPopupDialog extends Dialog {

    public CustomPopupDialog(Context context) {
        super(context, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ImageView background = findViewById(R.id.imgBluredBgd);
        // Layouts without imgBluredBgd, or a missing or recycled picture, keep their own
        // background.
        if (background != null && UIApplication.bluredBgdImage != null && !UIApplication.bluredBgdImage.isRecycled()) {
            background.setImageBitmap(UIApplication.bluredBgdImage);
        }
        SoundManager.getInstance(getContext()).playSounds(R.raw.popup_in);
    }

    @Override
    public void dismiss() {
        // The out sound plays only if the dialog is showing, so a repeated dismiss plays it once.
        if (isShowing()) {
            SoundManager.getInstance(getContext()).playSounds(R.raw.popup_out);
        }
        super.dismiss();
    }
}
