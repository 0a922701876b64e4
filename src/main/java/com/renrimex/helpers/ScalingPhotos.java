/*
 * Decodes a drawable near the requested size with the FIT sample rule, then stretches it to
 * exactly width x height with filtering, so its proportions may change.
 */
package com.renrimex.helpers;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Pictures stretched to an exact size.
 */
public class ScalingPhotos {

    public static Bitmap readImage(Context context, int resId, int width, int height) {
        Bitmap decoded = ScalingUtilities.decodeResource(context.getResources(), resId, width, height, ScalingUtilities.ScalingLogic.FIT);
        return scaleBitmapToDimension(context, decoded, width, height);
    }

    public static Bitmap scaleBitmapToDimension(Context context, Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
