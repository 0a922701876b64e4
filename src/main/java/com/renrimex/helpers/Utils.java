/*
 * Static helpers for the game's screens: unit and screen-size maths, bitmap capture, blur and
 * grayscale, conversion between chronometer text and milliseconds, save-folder paths, hint
 * rewards, and a cache of server XML. The hint counter and the XML cache share the application's
 * preferences through UIApplication.prefs and UIApplication.editor, so saveXMLFromServer and
 * checkIfCacheFileExist pair up only when given the same key. getElipsedTimeInMilliSec reads back
 * what displayTimer writes.
 */
package com.renrimex.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.CMSMain;
import com.renrimex.R;
import com.renrimex.UIApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

    public static int convertDipToPixels(float dips, Context context) {
        // applyDimension multiplies by the display density and the cast truncates: 10 dp at
        // density 1.5 gives 15, and 10.5 dp also gives 15 (15.75 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    public static int convertDipToPixels(int dips, Context context) {
        return convertDipToPixels((float) dips, context);
    }

    public static double getScreenSizeInInches(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Inches per axis are pixels divided by dots per inch, and the diagonal follows by
        // Pythagoras: 1080 x 1920 at 400 dpi gives 2.7 and 4.8 inches, about 5.5 diagonally.
        return Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
    }

    /** Dark navigation bar under the game's own screens. */
    public static void darkSoftKey(Activity activity) {
        activity.getWindow().setNavigationBarColor(Color.BLACK);
    }

    public static Activity getActivity(Context context) {
        // Unwraps nested ContextWrappers until an Activity appears; an application context, or any
        // chain without an Activity, ends the loop and yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static View getRootViewForActivity(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /** A picture of the view as it is drawn now; null before the view has a size. */
    public static Bitmap loadBitmapFromView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap blurImage(Context context, Bitmap image, int radius) {
        return fastblur(context, image, radius);
    }

    /**
     * A blurred copy: a horizontal then a vertical box blur of the given radius, on a copy scaled
     * down by four (and back up), which keeps it fast for full-screen pictures.
     */
    public static Bitmap fastblur(Context context, Bitmap image, int radius) {
        if (image == null || image.isRecycled()) {
            return null;
        }
        // Quarter size on each axis but never below one pixel; the radius shrinks by the same
        // factor, so 20 becomes 5 and anything under 8 becomes 1.
        int w = Math.max(1, image.getWidth() / 4), h = Math.max(1, image.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(image, w, h, true);
        int r = Math.max(1, radius / 4);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass walks rows (neighbours 1 apart, rows w apart), and the second walks
        // columns (neighbours w apart, columns 1 apart), so lineLength and lines swap from w, h to
        // h, w.
        pixels = boxBlur(boxBlur(pixels, w, h, r, 1, w), h, w, r, w, 1);
        Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(blurred, image.getWidth(), image.getHeight(), true);
    }

    /** Averages each pixel with its neighbours within r steps along one direction. */
    private static int[] boxBlur(int[] in, int lineLength, int lines, int r, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < lineLength; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                // The window is clipped at both ends of a line, so n shrinks there: with r = 2 the
                // first pixel averages indices 0 to 2 (n = 3) instead of five pixels.
                for (int k = Math.max(0, i - r); k <= Math.min(lineLength - 1, i + r); k++) {
                    int c = in[line * lineStep + k * step];
                    // The unsigned shift keeps alpha in 0 to 255, where a signed shift would turn
                    // opaque pixels negative.
                    a += c >>> 24;
                    red += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    n++;
                }
                out[line * lineStep + i * step] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return out;
    }

    public static Bitmap grayScaleImage(Bitmap image) {
        Bitmap gray = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps each pixel to its luminance in all three colour channels and leaves
        // alpha as it was.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(image, 0, 0, paint);
        return gray;
    }

    /** Milliseconds of a chronometer text, "MM:SS" or "H:MM:SS". */
    public static long getElipsedTimeInMilliSec(String chronometerText) {
        String[] parts = chronometerText.trim().split(":");
        long seconds = 0;
        for (String part : parts) {
            // Each part multiplies the running total by sixty before being added: "1:02:03" gives
            // (1 x 60 + 2) x 60 + 3 = 3723 seconds, or 3723000 ms. A non-numeric part makes
            // Long.parseLong throw NumberFormatException.
            seconds = seconds * 60 + Long.parseLong(part);
        }
        return seconds * 1000;
    }

    /** Shows a duration as "H:MM:SS", or "MM:SS" when showHours is false. */
    public static void displayTimer(long millis, TextView textView, boolean showHours) {
        long seconds = millis / 1000;
        // Sub-second remainders are dropped. Without hours the minutes are not wrapped at sixty,
        // so 3723000 ms shows as "62:03", which getElipsedTimeInMilliSec reads back as 3723
        // seconds.
        textView.setText(showHours
                ? String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
                : String.format("%02d:%02d", seconds / 60, seconds % 60));
    }

    /** Save folder of one puzzle at one size. */
    public static String getPuzzleDirectoryLocation(Context context, String puzzleID, int dimension) {
        // Puzzle ID "7" at dimension 4 gives the folder puzzles/7_4 under the app's private files
        // directory.
        return context.getFilesDir() + "/puzzles/" + puzzleID + "_" + dimension;
    }

    public static void addRewardHints(Context context, boolean showMessage, int hints) {
        // The in-memory count changes first and apply saves asynchronously, so the new total is
        // visible at once, before it reaches disk.
        UIApplication.numOfHints += hints;
        UIApplication.editor.putInt("numOfHints", UIApplication.numOfHints).apply();
        if (showMessage) {
            Toast.makeText(context, "+" + hints + " " + context.getString(R.string.txtHints), Toast.LENGTH_SHORT).show();
        }
    }

    /** Keeps the server's XML in prefs under key; a failed connection throws. */
    public static void saveXMLFromServer(String url, String key) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connect and read timeouts are three seconds each; a timeout reaches the caller as an
        // exception.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try {
            // Any response other than 200 stores nothing and leaves an earlier cached value under
            // the key in place.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // commit writes synchronously, so the text is stored by the time the method
                    // returns.
                    UIApplication.editor.putString(key, out.toString("UTF-8")).commit();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public static boolean checkIfCacheFileExist(String key) {
        // A missing key and an empty stored value both count as no cache.
        return UIApplication.prefs.getString(key, "").length() > 0;
    }

    public static void startActivityAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void exitActivityAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Shows the ad-mediation SDK's banner for actionId in the holder. */
    public static void addBannerToLayout(Activity activity, RelativeLayout holder, String actionId) {
        View banner = CMSMain.getAdView(activity, actionId);
        if (banner != null && holder != null) {
            // Clearing first keeps exactly one banner in the holder. When the SDK returns no view
            // or the holder is null, nothing changes.
            holder.removeAllViews();
            holder.addView(banner);
            holder.setVisibility(View.VISIBLE);
        }
    }
}
