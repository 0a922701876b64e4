/*
 * Robolectric tests of the solved screen. Setup gives the screen a decoded image, a selected
 * puzzle and an elapsed time of "01:23", and each test taps a button, then reads either the
 * activity started for result or the latest toast. Native share must write the image to the cache
 * folder and hand it to a chooser as a content URI. The Facebook and save buttons must show their
 * own messages when no app can take the request.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PuzzleSolvedTest extends TestSupport {
    /**
     * Built anew before each test by solvedPuzzle.
     */
    PuzzleSolvedActivity solved;

    @Before
    public void solvedPuzzle() throws Exception {
        // FileProvider keeps the first app's folders for the process; each test has new ones.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        UIApplication.PUZZLE_MODE = PuzzleMode.JIGSAW;
        UIApplication.currentPuzzleImage = BitmapFactory.decodeStream(UIApplication.res.getAssets().open("puzzles/1.jpg"));
        UIApplication.currentSelectedPuzzle = new PuzzleGame(1, "Red triangle", "assets://puzzles/1_icon.jpg", "assets://puzzles/1.jpg", PuzzleMode.JIGSAW);
        solved = Robolectric.buildActivity(PuzzleSolvedActivity.class,
                new Intent().putExtra("elapsedChrono", "01:23")).setup().get();
    }

    private String tap(int button) {
        solved.findViewById(button).performClick();
        // Ends on whichever comes first, an activity started for result or a toast, and returns
        // the latest toast text.
        waitFor(() -> shadowOf(solved).peekNextStartedActivityForResult() != null || ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void nativeShareHandsAWrittenPictureToTheChooser() throws Exception {
        assertEquals("01:23", ((TextView) solved.findViewById(R.id.txtTimer)).getText().toString());
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "org.example.share";
        app.activityInfo.name = "org.example.share.ShareActivity";
        shadowOf(solved.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), app);
        tap(R.id.btnNativeShare);

        Intent chooser = shadowOf(solved).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.share", share.getPackage());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The puzzle_1.png file in the cache folder is exposed as shared_images through the
        // com.renrimex authority; the 1 matches the selected puzzle's id.
        assertEquals("content://com.renrimex/shared_images/puzzle_1.png", picture.toString());
        Bitmap written = BitmapFactory.decodeFile(new File(solved.getCacheDir(), "puzzle_1.png").getPath());
        // The written file keeps the full width of the current image.
        assertEquals(UIApplication.currentPuzzleImage.getWidth(), written.getWidth());
    }

    @Test
    public void missingShareAppGivesItsMessage() {
        // No app is registered in this test, so the Facebook share gives the not-installed
        // message.
        assertEquals(solved.getString(R.string.facebookNotInstalledMessage), tap(R.id.btnFbShare));
    }

    @Test
    public void savingWithoutACropAppGivesItsMessage() {
        // The DCIM folder exists but no crop app does, so saving stops at the cropper message.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        assertEquals(solved.getString(R.string.noCropperAppError), tap(R.id.btnSave));
    }
}
