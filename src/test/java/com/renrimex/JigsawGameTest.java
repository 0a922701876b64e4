/*
 * Robolectric tests that drive a jigsaw game started from level setup. playIntent takes the intent
 * LevelSetupActivity starts for a given seek bar position and button, and startGame builds
 * PlayPuzzleActivity from it, waits for the board and draws one frame. The tests then move pieces
 * through the static PuzzleView.puzzle, which is shared by whatever game is running, and check
 * moves, hints, the chronometer, the state saved on pause and the board after a resume or a
 * recreate. Progress 0 gives a 3 x 3 board (9 pieces) and progress 1 a 4 x 4 one, as the piece
 * count and the saved board folder show.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renrimex.customComponents.PuzzleView;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.PuzzleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JigsawGameTest extends TestSupport {

    static Intent playIntent(PuzzleMode mode, int progress, int button) {
        LevelSetupActivity setup = LevelSetupTest.openLevelSetup(mode, "assets://puzzles/1.jpg");
        ((android.widget.SeekBar) setup.findViewById(R.id.seekBar)).setProgress(progress);
        setup.findViewById(button).performClick();
        return shadowOf(setup).getNextStartedActivity();
    }

    static PlayPuzzleActivity startGame(Intent intent) {
        PlayPuzzleActivity game = Robolectric.buildActivity(PlayPuzzleActivity.class, intent).setup().get();
        // Both flags are needed: the board can be loaded while the opening animation still keeps
        // it locked.
        waitFor(() -> game.puzzleIsLoaded && !game.lockedForLoadingPuzzleAnimation);
        drawFrame(game.pv);
        return game;
    }

    /** Robolectric draws no frames by itself: one frame, as the screen would show it. */
    static void drawFrame(android.view.View view) {
        // Draws into an off-screen bitmap the size of the view; createBitmap throws on a zero
        // width or height, so the view must already be laid out.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    private static void touch(PuzzleView view, int action, float x, float y) {
        // Down time and event time are the same, with meta state 0; the event is recycled after
        // dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragSnapsAndHintsSolveTheGameToTheSolvedScreen() {
        // Enough hints to finish a 9-piece board: the test clicks at most 13 in all.
        UIApplication.numOfHints = 20;
        PlayPuzzleActivity game = startGame(playIntent(PuzzleMode.JIGSAW, 0, R.id.btnPlay));
        assertEquals(9, PuzzleView.puzzle.getPieces().size());

        Piece left = PuzzleView.puzzle.getPieces().get(0), right = left.getRight();
        int w = right.getWidth();
        left.getGroup().translate(left.getX() - 10, left.getY() - 10);
        right.getGroup().translate(right.getX() - 150, right.getY() - 150);
        // Right must be on top so that a touch at its centre picks it and not a piece beneath it.
        PuzzleView.bringGroupToFront(right);
        // Centre of right; w / 2 is used on both axes, so the piece is treated as square.
        float x = right.getX() + w / 2f, y = right.getY() + w / 2f;
        touch(game.pv, MotionEvent.ACTION_DOWN, x, y);
        // the dragged piece follows the finger: right-down, then left-up next to its neighbour
        touch(game.pv, MotionEvent.ACTION_MOVE, x + 20, y + 30);
        // A move of (+20, +30) puts right at (170, 180), so the drag started with it at (150,
        // 150).
        assertEquals(170, right.getX());
        assertEquals(180, right.getY());
        // This drop point leaves right 6 px to the right of and 4 px above its slot beside left.
        float targetX = left.getX() + w + 6 + w / 2f, targetY = left.getY() - 4 + w / 2f;
        touch(game.pv, MotionEvent.ACTION_MOVE, targetX, targetY);
        assertEquals(left.getX() + w + 6, right.getX());
        assertEquals(left.getY() - 4, right.getY());
        // Released within that offset, right snaps: it joins left's group and its x becomes
        // exactly left.x + w.
        touch(game.pv, MotionEvent.ACTION_UP, targetX, targetY);
        assertTrue(left.getGroup().sameGroup(left, right));
        assertEquals(left.getX() + w, right.getX());
        // The whole drag counts as one move, stored in the jigsaw slot of numOfMoves.
        assertEquals(1, UIApplication.numOfMoves[PuzzleMode.JIGSAW.getValue()]);

        // Lets the clock run so that the hint's effect is measured against a non-zero time.
        idle(5000);
        long before = Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString());
        game.findViewById(R.id.llHints).performClick();
        assertEquals(19, UIApplication.numOfHints);
        assertEquals(19, UIApplication.prefs.getInt("numOfHints", 0));
        // One hint takes one from the count, writes the new count to prefs at once and adds at
        // least 6000 ms to the chronometer reading taken just before.
        assertTrue(Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString()) >= before + 6000);
        // Further hints keep placing pieces; up to 12 more are allowed, but the loop stops once
        // the game reports solved.
        for (int i = 0; i < 12 && !game.puzzleIsSolved; i++) {
            game.findViewById(R.id.llHints).performClick();
        }
        assertTrue(game.puzzleIsSolved);
        // Solved means all 9 pieces are in one group.
        assertEquals(9, left.getGroup().group.size());

        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent solved = shadowOf(game).getNextStartedActivity();
        assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
        assertNotNull(solved.getStringExtra("elapsedChrono"));
        // Index 0 matches progress 0. A solved game stores state 7, and its best time includes the
        // hint penalty, hence at least 6000 ms.
        assertEquals(7, UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[0]);
        assertTrue(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[0] >= 6000);
        assertEquals(7, UIApplication.currentSelectedListItem.lastPlayedPuzzleGameState);
    }

    @Test
    public void pauseSavesTheBoardAndResumeRebuildsIt() throws Exception {
        ActivityController<PlayPuzzleActivity> controller = Robolectric.buildActivity(PlayPuzzleActivity.class, playIntent(PuzzleMode.JIGSAW, 1, R.id.btnPlay)).setup();
        PlayPuzzleActivity game = controller.get();
        waitFor(() -> game.puzzleIsLoaded && !game.lockedForLoadingPuzzleAnimation);
        drawFrame(game.pv);
        // Snapping piece 1 to piece 0 by hand gives the saved board a group to restore.
        PuzzleView.puzzle.getPieces().get(1).snap(PuzzleView.puzzle.getPieces().get(0));
        // About 7.6 s of play, so the saved elapsed time passes 7000 ms.
        idle(7600);
        game.findViewById(R.id.btnPause).performClick();
        assertTrue(game.pausedGameDialog.isShowing());
        // Pausing writes board.txt into the folder for puzzle "1" at size 4 and stores state 6, a
        // paused game, at index 1.
        assertTrue(new File(Utils.getPuzzleDirectoryLocation(game, "1", 4), "board.txt").exists());
        assertEquals(6, UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[1]);
        long saved = UIApplication.gameElipsedTime[PuzzleMode.JIGSAW.getValue()];
        assertTrue(saved >= 7000);
        int x = PuzzleView.puzzle.getPieces().get(5).getX();
        // Destroys the first game, so the resumed one runs in a new activity.
        controller.pause().stop().destroy();

        Intent resume = playIntent(PuzzleMode.JIGSAW, 1, R.id.btnResume);
        // Resume sends mode 101, where a new game sends 100.
        assertEquals(101, resume.getIntExtra("puzzleGameMode", 0));
        PlayPuzzleActivity resumed = startGame(resume);
        Piece first = PuzzleView.puzzle.getPieces().get(0);
        // The snapped pair is still one group, piece 5 keeps its x, and the clock continues from
        // the saved time.
        assertTrue(first.getGroup().sameGroup(first, first.getRight()));
        assertEquals(x, PuzzleView.puzzle.getPieces().get(5).getX());
        assertTrue(Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString()) >= saved);
    }

    @Test
    public void recreatedGameKeepsItsBoard() {
        ActivityController<PlayPuzzleActivity> controller = Robolectric.buildActivity(PlayPuzzleActivity.class, playIntent(PuzzleMode.JIGSAW, 0, R.id.btnPlay)).setup();
        waitFor(() -> controller.get().puzzleIsLoaded && !controller.get().lockedForLoadingPuzzleAnimation);
        drawFrame(controller.get().pv);
        int x = PuzzleView.puzzle.getPieces().get(5).getX();
        // Rebuilds the activity in place; the wait below also ends if the new activity finishes,
        // which the assert after it rules out.
        controller.recreate();
        PlayPuzzleActivity game = controller.get();
        waitFor(() -> game.puzzleIsLoaded && !game.lockedForLoadingPuzzleAnimation || game.isFinishing());
        assertFalse(game.isFinishing());
        assertEquals(x, PuzzleView.puzzle.getPieces().get(5).getX());
    }
}
