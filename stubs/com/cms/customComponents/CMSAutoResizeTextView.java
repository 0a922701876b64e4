// Stand-in for the ad-mediation SDK's auto-resizing text view: the game's own AutoResizeTextView
// does the same work.
package com.cms.customComponents;

import android.content.Context;
import android.util.AttributeSet;

import com.renrimex.customComponents.AutoResizeTextView;

public class CMSAutoResizeTextView extends AutoResizeTextView {

    public CMSAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
