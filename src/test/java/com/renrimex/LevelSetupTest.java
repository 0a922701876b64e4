/*
 * Robolectric tests of level setup. openLevelSetup sets the UIApplication statics the mode chooser
 * would leave, then waits until either the puzzle preview shows or an alert dialog appears. The
 * seek bar picks the board size (progress 0 is 3 x 3, 2 is 5 x 5). A size with no saved game shows
 * Play, and once a state is saved at that progress index the screen shows Resume and Restart with
 * the best time. Other tests cover the intent each button starts, the slide schema files,
 * restoring the selection from prefs, the network check before the leaderboard and the retry
 * dialog when the picture fails to load.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renrimex.helpers.ObjectSerializerHelper;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LevelSetupTest extends TestSupport {

    /** Level setup of bundled puzzle 1 in the given mode, as the mode chooser leaves it. */
    static LevelSetupActivity openLevelSetup(PuzzleMode mode, String image) {
        UIApplication.PUZZLE_MODE = mode;
        // Cleared so that setup loads the picture itself; sizesChangeLabelAndButtons checks that
        // it is set afterwards.
        UIApplication.currentPuzzleImage = null;
        UIApplication.currentSelectedListItem = new PuzzleListItem(1, "Red triangle", "assets://puzzles/1_icon.jpg", image);
        UIApplication.currentSelectedPuzzle = new PuzzleGame(1, "Red triangle", "assets://puzzles/1_icon.jpg", image, mode);
        LevelSetupActivity activity = Robolectric.buildActivity(LevelSetupActivity.class).setup().get();
        // A failed picture shows a dialog and never the preview, so either one ends the wait.
        waitFor(() -> activity.findViewById(R.id.rlPuzzlePreview).getVisibility() == View.VISIBLE
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    @Test
    public void sizesChangeLabelAndButtons() {
        LevelSetupActivity activity = openLevelSetup(PuzzleMode.JIGSAW, "assets://puzzles/1.jpg");
        assertNotNull(UIApplication.currentPuzzleImage);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        TextView label = activity.findViewById(R.id.txtLastPlayedDimension);
        // The screen opens on 4 x 4 with Play, since nothing is saved yet.
        assertEquals("4 x 4", label.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPlay).getVisibility());

        // State 6 is saved at index 2 with 65000 ms; moving the bar to 2 (5 x 5) picks it up and
        // shows 01:05, with Resume and Restart in place of Play.
        UIApplication.currentSelectedPuzzle.savePuzzleState(2, 6, 65000L, PuzzleMode.JIGSAW);
        seekBar.setProgress(2);
        assertEquals("5 x 5", label.getText().toString());
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.txtBestTime)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llResumeRestart).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlPlay).getVisibility());

        activity.findViewById(R.id.btnResume).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayPuzzleActivity.class.getName(), game.getComponent().getClassName());
        // Resume sends mode 101 with dimension 5 and the puzzle id as the string "1".
        assertEquals(101, game.getIntExtra("puzzleGameMode", 0));
        assertEquals(5, game.getIntExtra("puzzleDimension", 0));
        assertEquals("1", game.getStringExtra("puzzleID"));
    }

    @Test
    public void playOpensSlideGameInSlideMode() {
        LevelSetupActivity activity = openLevelSetup(PuzzleMode.SLIDE, "assets://puzzles/1.jpg");
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(0);
        activity.findViewById(R.id.btnPlay).performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaySlideActivity.class.getName(), game.getComponent().getClassName());
        // A new game sends mode 100 and progress 0 gives dimension 3; Play also records state 6 on
        // the list item and writes a size-3 schema under files/slide_schemas.
        assertEquals(100, game.getIntExtra("puzzleGameMode", 0));
        assertEquals(3, game.getIntExtra("puzzleDimension", 0));
        assertEquals(6, UIApplication.currentSelectedListItem.lastPlayedPuzzleGameState);
        assertTrue(activity.getFilesDir().toPath().resolve("slide_schemas/schema_3.png").toFile().exists());
    }

    @Test
    public void slideSetupStillOpensWhenSchemasCannotBeWritten() throws Exception {
        // A plain file named slide_schemas blocks that folder from being created; setup must still
        // show Play and a schema image.
        new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "slide_schemas").createNewFile();
        LevelSetupActivity activity = openLevelSetup(PuzzleMode.SLIDE, "assets://puzzles/1.jpg");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPlay).getVisibility());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.imgPuzzleSchema)).getDrawable());
    }

    @Test
    public void selectionComesBackFromPrefsAfterProcessDeath() {
        UIApplication.PUZZLE_MODE = PuzzleMode.JIGSAW;
        PuzzleGame saved = new PuzzleGame(2, "Blue square", "assets://puzzles/2_icon.jpg", "assets://puzzles/2.jpg", PuzzleMode.JIGSAW);
        // The selection sits serialized in prefs under currentSelectedPuzzleItem while the static
        // is null, as after process death, and setup must read it back from there.
        UIApplication.prefs.edit().putString("currentSelectedPuzzleItem", ObjectSerializerHelper.objectToString(saved)).commit();
        UIApplication.currentSelectedPuzzle = null;
        LevelSetupActivity activity = Robolectric.buildActivity(LevelSetupActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.rlPuzzlePreview).getVisibility() == View.VISIBLE);
        assertEquals("Blue square", UIApplication.currentSelectedPuzzle.name);
    }

    @Test
    public void leaderboardNeedsNetwork() {
        LevelSetupActivity activity = openLevelSetup(PuzzleMode.JIGSAW, "assets://puzzles/1.jpg");
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, tapping the leaderboard button shows the no-internet toast and
        // starts nothing.
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.findViewById(R.id.btnLeaderboard).performClick();
        idle(500);
        assertEquals(activity.getString(R.string.noInternetError), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // After a connected Wi-Fi network is set and time has passed, the next tap opens the
        // leaderboard.
        idle(2500);
        activity.findViewById(R.id.btnLeaderboard).performClick();
        idle(500);
        assertEquals(LeaderboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedPictureShowsRetryDialog() {
        // A missing asset makes the load fail; the retry dialog shows the no-internet message.
        openLevelSetup(PuzzleMode.JIGSAW, "assets://puzzles/missing.jpg");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(UIApplication.res.getString(R.string.noInternetError), shadowOf(dialog).getMessage().toString());
    }
}
