/*
 * Decodes resources at a reduced size and rescales bitmaps while keeping their aspect ratio, under
 * two policies: FIT keeps the whole picture inside the target, and CROP fills the target by
 * trimming the overflow around the centre. decodeResource only picks a power-of-two sample size,
 * so its output is near the target, not at it; createScaledBitmap then draws the final size.
 */
package com.renrimex.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decoding and scaling that keep a picture's proportions: FIT scales it to lie inside the target,
 * CROP to cover it, cutting the overflow.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    /** Decodes at the largest power-of-two reduction that still fills the target as logic asks. */
    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic logic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels, so the sample
        // size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubling stops before the halved size would stop fitting. For 1600 x 1200 toward 400 x
        // 300 with FIT, halves of 800 x 600 and 400 x 300 still fit but 200 x 150 does not, so the
        // sample size ends at 4. FIT needs either side to reach the target, while CROP needs both.
        while (fits(options.outWidth / (options.inSampleSize * 2), options.outHeight / (options.inSampleSize * 2), dstWidth, dstHeight, logic)) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static boolean fits(int width, int height, int dstWidth, int dstHeight, ScalingLogic logic) {
        return logic == ScalingLogic.FIT ? (width >= dstWidth || height >= dstHeight) : (width >= dstWidth && height >= dstHeight);
    }

    public static Bitmap createScaledBitmap(Bitmap unscaled, int dstWidth, int dstHeight, ScalingLogic logic) {
        Rect src = new Rect(0, 0, unscaled.getWidth(), unscaled.getHeight());
        float srcAspect = (float) unscaled.getWidth() / unscaled.getHeight();
        float dstAspect = (float) dstWidth / dstHeight;
        Rect dst = new Rect(0, 0, dstWidth, dstHeight);
        if (logic == ScalingLogic.CROP) {
            // A source wider than the target loses its sides: 400 x 200 cropped for 100 x 100
            // keeps the centre 200 x 200, with x from 100 to 300.
            if (srcAspect > dstAspect) {
                int w = (int) (unscaled.getHeight() * dstAspect);
                src = new Rect((unscaled.getWidth() - w) / 2, 0, (unscaled.getWidth() + w) / 2, unscaled.getHeight());
            } else {
                int h = (int) (unscaled.getWidth() / dstAspect);
                src = new Rect(0, (unscaled.getHeight() - h) / 2, unscaled.getWidth(), (unscaled.getHeight() + h) / 2);
            }
        } else if (srcAspect > dstAspect) {
            // FIT shrinks the output rectangle instead, so 400 x 200 fitted into 100 x 100 yields
            // a 100 x 50 bitmap; the result can be smaller than the requested size.
            dst = new Rect(0, 0, dstWidth, (int) (dstWidth / srcAspect));
        } else {
            dst = new Rect(0, 0, (int) (dstHeight * srcAspect), dstHeight);
        }
        Bitmap scaled = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(unscaled, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
