/*
 * Shows the hint count, rereading it on resume and when the shop closes. It opens the shop dialog
 * over a blurred screenshot of the current screen. The static shopPressedLock blocks a second
 * opening for half a second after a tap.
 */
package com.renrimex.customComponents;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.Utils;

/**
 * Header of the home and puzzle list screens: the hint count and the shop button.
 */
public class HeaderFragment extends Fragment {
    /** True while the shop is opening, so the lists ignore taps meanwhile. */
    public static boolean shopPressedLock = false;

    TextView txtNumOfHints;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_header, container, false);
        txtNumOfHints = view.findViewById(R.id.txtNumOfHints);
        view.findViewById(R.id.btnShop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openShop();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshHints();
    }

    void refreshHints() {
        // Counts above 998 show as 999; e.g. 1500 shows "999".
        txtNumOfHints.setText(String.valueOf(UIApplication.numOfHints < 999 ? UIApplication.numOfHints : 999));
    }

    void openShop() {
        if (shopPressedLock) {
            return;
        }
        shopPressedLock = true;
        // Stored app-wide because CustomPopupDialog.onStart shows UIApplication.bluredBgdImage
        // behind the shop; taken before show, so the shop is not in the picture.
        UIApplication.bluredBgdImage = Utils.blurImage(getActivity(), Utils.loadBitmapFromView(Utils.getRootViewForActivity(getActivity())), 25);
        ShopDialog shopDialog = new ShopDialog(getActivity());
        shopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The hint count is reread once the shop closes.
                refreshHints();
            }
        });
        shopDialog.show();
        // Ticks do nothing; the lock is released 500 ms after the tap whether or not the shop is
        // still open.
        new CountDownTimer(500, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                shopPressedLock = false;
            }
        }.start();
    }
}
