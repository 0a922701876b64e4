/*
 * Robolectric tests of the sliding-tile rules. Before each test, a layout two moves from solved is
 * saved under 1_3 in the preferences. A 3 x 3 SlidePuzzle over a blank 300 x 300 picture is then
 * built and drawn, and it takes that layout. The tests drag tiles with synthetic touch events, use
 * hints, save and reload boards, and count onPuzzleSolved calls through the board's static
 * listener.
 */
package com.renrimex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.renrimex.TestSupport;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.IPuzzleStateChanged;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlideRulesTest extends TestSupport {
    /**
     * The number of times onPuzzleSolved has fired in the current test.
     */
    int solved;
    SlidePuzzle board;

    /**
     * A 3 x 3 board two moves from solved: tiles 6 and 7 slid one cell right, so the empty cell
     * is at 6 (bottom left). Each entry: tile index -> its cell.
     */
    @Before
    public void board() {
        UIApplication.currentSelectedPuzzle = null;
        UIApplication.currentPuzzleImage = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The index is the tile and the value is its cell: tile 6 sits in cell 7, tile 7 in cell
        // 8, and tile 8, the empty one, in cell 6.
        int[] cells = {0, 1, 2, 3, 4, 5, 7, 8, 6};
        StringBuilder saved = new StringBuilder();
        for (int cell : cells) {
            // Each entry is cell+x+y| with x = column * 100 and y = row * 100; tile 7 in cell 8
            // gives 8+200+200|.
            saved.append(cell).append('+').append(cell % 3 * 100).append('+').append(cell / 3 * 100).append('|');
        }
        UIApplication.prefs.edit().putString("1_3", saved.toString()).commit();
        solved = 0;
        SlidePuzzle.puzzleStateChangedListener = new IPuzzleStateChanged() {
            public void onResolveNewState(int newState) {
            }

            public void onPuzzleLoaded() {
            }

            public void onPuzzleSolved() {
                solved++;
            }
        };
        board = new SlidePuzzle(RuntimeEnvironment.getApplication(), 101, "1", 3, UIApplication.currentPuzzleImage);
        board.generatePuzzle();
        // The tests below expect pieceSize to be 100 once this draw has run.
        board.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    private SlidePiece tile(int index) {
        // Tiles are stored as three rows of three, so tile 7 is row 2, column 1.
        return board.pieces.get(index / 3).get(index % 3);
    }

    /** Drags the tile at the given cell by (dx, dy) pixels and releases it. */
    private void drag(int cell, int dx, int dy) {
        // The touch starts at the cell's centre plus the board's frame offset; cell 7 gives (150,
        // 250) before the offset is added.
        float x = cell % 3 * 100 + 50 + SlidePuzzle.frameOffset, y = cell / 3 * 100 + 50 + SlidePuzzle.frameOffset;
        long t = SystemClock.uptimeMillis();
        // A down event, a half-way move, the full move and an up event, all with one timestamp,
        // make up the drag.
        board.onTouch(board, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.onTouch(board, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
        board.onTouch(board, MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        board.onTouch(board, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void tileNextToTheEmptyCellSlidesIntoIt() {
        assertEquals(100, board.pieceSize);
        // Tile 6 in cell 7 is moved 80 px left into the empty cell 6, and the empty tile 8 takes
        // cell 7.
        drag(7, -80, 0);
        assertEquals(6, tile(6).randomIndex);
        assertEquals(0, tile(6).x);
        assertEquals(7, tile(8).randomIndex);
        assertEquals(100, tile(8).x);
        assertEquals(0, solved);
    }

    @Test
    public void rowOfTilesSlidesTogetherAndSolvesTheBoard() {
        // Tile 7 in cell 8 is pushed 90 px left; tile 6, between it and the empty cell, slides
        // with it, leaving the empty tile in cell 8 and every tile in place.
        drag(8, -90, 0);
        assertEquals(6, tile(6).randomIndex);
        assertEquals(7, tile(7).randomIndex);
        assertEquals(8, tile(8).randomIndex);
        assertEquals(200, tile(8).x);
        assertEquals(1, solved);
    }

    @Test
    public void tilesAwayFromTheEmptyCellOrDraggedTooLittleStay() {
        // Cell 4 is above cell 7 and diagonal to the empty cell 6, so neither drag moves its tile.
        drag(4, -90, 0);
        drag(4, 0, 90);
        assertEquals(4, tile(4).randomIndex);
        assertEquals(100, tile(4).x);
        assertEquals(100, tile(4).y);
        // Tile 6 is next to the empty cell, but a 30 px drag is too short, so it stays in cell 7
        // at x 100.
        drag(7, -30, 0);
        assertEquals(7, tile(6).randomIndex);
        assertEquals(100, tile(6).x);
    }

    @Test
    public void hintSwapsTheFirstMisplacedTileWithTheOneInItsPlace() {
        // Tile 6 is the first tile not in its own cell; the hint swaps it with the empty tile 8,
        // which holds cell 6.
        board.useHint();
        // Finishing the hint's animation is what releases lockedForHintAnimation.
        runAnimation(board);
        assertEquals(6, tile(6).randomIndex);
        assertEquals(0, tile(6).x);
        assertEquals(7, tile(8).randomIndex);
        assertEquals(100, tile(8).x);
        assertFalse(SlidePuzzle.lockedForHintAnimation);
        // The second hint puts tile 7 and the empty tile in place and solves the board.
        board.useHint();
        runAnimation(board);
        assertEquals(1, solved);
    }

    @Test
    public void savedTilesComeBack() {
        drag(7, -80, 0);
        // The layout is saved after the drag, and a new board built with the same arguments reads
        // it back tile for tile.
        board.savePuzzle();
        SlidePuzzle resumed = new SlidePuzzle(RuntimeEnvironment.getApplication(), 101, "1", 3, UIApplication.currentPuzzleImage);
        resumed.generatePuzzle();
        for (int i = 0; i < 9; i++) {
            SlidePiece a = tile(i), b = resumed.pieces.get(i / 3).get(i % 3);
            assertEquals(a.randomIndex, b.randomIndex);
            assertEquals(a.x, b.x);
            assertEquals(a.y, b.y);
        }
        SlidePuzzle fresh = new SlidePuzzle(RuntimeEnvironment.getApplication(), 100, "1", 3, UIApplication.currentPuzzleImage);
        fresh.generatePuzzle();
        // A board built with 100 rather than 101 does not take the saved layout: its empty tile is
        // in cell 8, while the saved layout had it in cell 7.
        assertTrue(fresh.emptyPiece.randomIndex == 8);
    }

    @Test
    public void freshBoardsCanBeSolvedBySliding() {
        for (int n = 0; n < 20; n++) {
            board = new SlidePuzzle(RuntimeEnvironment.getApplication(), 100, "1", 3, UIApplication.currentPuzzleImage);
            board.generatePuzzle();
            int inversions = 0;
            for (int a = 0; a < 9; a++) {
                for (int b = a + 1; b < 9; b++) {
                    // randomIndex is the cell a tile holds, so this counts pairs whose cells are
                    // out of order, the empty tile included.
                    inversions += tile(a).randomIndex > tile(b).randomIndex ? 1 : 0;
                }
                // Each tile's x is its cell's column times 100.
                assertEquals(tile(a).randomIndex % 3 * 100, tile(a).x);
            }
            // All twenty fresh boards must give an even count.
            assertEquals(0, inversions % 2);
        }
    }
}
