/*
 * Robolectric tests of the sliding-tile game screen. startSlide builds PlaySlideActivity from a
 * slide-mode play intent, waits for the board to finish loading and draws it once. The tests then
 * pause, use hints and recreate the activity, checking what is saved to the preferences and to
 * UIApplication. Play intents and frame drawing come from JigsawGameTest.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renrimex.customComponents.ShopDialog;
import com.renrimex.models.PuzzleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SlideGameTest extends TestSupport {

    /**
     * Shared with ShopAndPauseTest; returns only after puzzleIsLoaded is true and the board has
     * been drawn.
     */
    static PlaySlideActivity startSlide(int button) {
        Intent intent = JigsawGameTest.playIntent(PuzzleMode.SLIDE, 0, button);
        PlaySlideActivity game = Robolectric.buildActivity(PlaySlideActivity.class, intent).setup().get();
        waitFor(() -> game.puzzleIsLoaded);
        JigsawGameTest.drawFrame(game.slidePuzzle);
        return game;
    }

    @Test
    public void pauseSavesTilesAndHintsSolveTheGameToTheSolvedScreen() {
        // Twenty hints are more than the loop below can use, since it stops after ten rounds at
        // most.
        UIApplication.numOfHints = 20;
        PlaySlideActivity game = startSlide(R.id.btnPlay);
        idle(3600);
        game.findViewById(R.id.btnPause).performClick();
        assertTrue(game.pausedGameDialog.isShowing());
        // Pausing writes the tile layout under 1_3 at once, before the activity stops.
        assertNotNull(UIApplication.prefs.getString("1_3", null));
        assertEquals(6, UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[0]);
        // 3.6 s of idling is recorded as 3000 ms of elapsed time in the slide mode's slot.
        assertEquals(3000, UIApplication.gameElipsedTime[PuzzleMode.SLIDE.getValue()]);
        game.pausedGameDialog.findViewById(R.id.btnResume).performClick();
        idle(400);

        // Each hint starts a legacy animation that Robolectric does not run, so runAnimation
        // finishes it before the next click; ten rounds cap the loop if the board never solves.
        for (int i = 0; i < 10 && !game.puzzleIsSolved; i++) {
            game.findViewById(R.id.llHints).performClick();
            runAnimation(game.slidePuzzle);
        }
        assertTrue(game.puzzleIsSolved);
        assertTrue(UIApplication.numOfHints < 20);
        // Spent hints are written to the preferences as they are used.
        assertEquals(UIApplication.numOfHints, UIApplication.prefs.getInt("numOfHints", 0));

        // The solved screen is started after a delay, so the test polls until it is queued.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent solved = shadowOf(game).getNextStartedActivity();
        assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
        // each hint put the clock forward by 3 x 2 s
        assertTrue(com.renrimex.helpers.Utils.getElipsedTimeInMilliSec(solved.getStringExtra("elapsedChrono")) >= 3000 + 6000 * (20 - UIApplication.numOfHints));
        // Once the puzzle is solved, its first state entry has moved from 6 to 7, and the list
        // item records the same value.
        assertEquals(7, UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[0]);
        assertEquals(7, UIApplication.currentSelectedListItem.lastPlayedPuzzleGameState);
    }

    @Test
    public void hintWithNoneLeftBeforeTheBoardIsBuiltOpensTheShop() {
        UIApplication.numOfHints = 0;
        PlaySlideActivity game = Robolectric.buildActivity(PlaySlideActivity.class, JigsawGameTest.playIntent(PuzzleMode.SLIDE, 0, R.id.btnPlay)).setup().get();
        // The click lands before puzzleIsLoaded; with no hints it still opens the shop and does
        // not touch the unbuilt board.
        game.findViewById(R.id.llHints).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShopDialog);
        // Waits for the background load to finish before the test ends.
        waitFor(() -> game.puzzleIsLoaded);
    }

    @Test
    public void recreatedGameKeepsItsTiles() {
        ActivityController<PlaySlideActivity> controller = Robolectric.buildActivity(PlaySlideActivity.class, JigsawGameTest.playIntent(PuzzleMode.SLIDE, 0, R.id.btnPlay)).setup();
        waitFor(() -> controller.get().puzzleIsLoaded);
        // Pausing saves the tiles, giving a layout to compare after recreation.
        controller.get().findViewById(R.id.btnPause).performClick();
        String tiles = UIApplication.prefs.getString("1_3", null);
        // recreate destroys and rebuilds the activity; the new board must take the saved tiles
        // rather than shuffle again, so a second pause writes the same string.
        controller.recreate();
        waitFor(() -> controller.get().puzzleIsLoaded);
        controller.get().findViewById(R.id.btnPause).performClick();
        assertEquals(tiles, UIApplication.prefs.getString("1_3", null));
    }
}
