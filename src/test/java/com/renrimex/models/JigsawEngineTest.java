/*
 * Robolectric tests of the jigsaw model. PuzzleGenerator cuts Pieces from a 300 x 300 scaling of
 * the first asset picture. The tests check neighbour links, snapping into groups, the solved
 * callback, and saving and loading a board. Piece's static listener is replaced before each test
 * so that solved counts calls to onPuzzleSolved.
 */
package com.renrimex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;

import com.renrimex.TestSupport;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.IPuzzleStateChanged;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JigsawEngineTest extends TestSupport {
    /**
     * The number of times onPuzzleSolved has fired in the current test.
     */
    int solved;

    @Before
    public void picture() throws Exception {
        // The fixed 300 px size makes piece sizes exact: 300 / 4 = 75, 300 / 3 = 100 and 300 / 2 =
        // 150.
        UIApplication.currentPuzzleImage = Bitmap.createScaledBitmap(
                BitmapFactory.decodeStream(UIApplication.res.getAssets().open("puzzles/1.jpg")), 300, 300, true);
        solved = 0;
        // The listener is static on Piece, so each test installs a fresh one and resets the
        // counter.
        Piece.puzzleStateChangedListener = new IPuzzleStateChanged() {
            public void onResolveNewState(int newState) {
            }

            public void onPuzzleLoaded() {
            }

            public void onPuzzleSolved() {
                solved++;
            }
        };
    }

    private Puzzle generate(int dimension) {
        // Cuts a dimension x dimension puzzle from currentPuzzleImage, passing null and "1" as the
        // other arguments.
        return new PuzzleGenerator(RuntimeEnvironment.getApplication()).generatePuzzle(null, dimension, "1");
    }

    @Test
    public void generationCutsPiecesThatKnowTheirNeighbours() {
        Puzzle puzzle = generate(4);
        assertEquals(16, puzzle.getPieces().size());
        // Pieces are listed row by row, so index 1 is to the right of piece 0 and index 4, one row
        // of four further on, is below it.
        Piece corner = puzzle.getPieces().get(0);
        assertEquals(75, corner.getWidth());
        assertNull(corner.getLeft());
        assertNull(corner.getTop());
        assertSame(puzzle.getPieces().get(1), corner.getRight());
        assertSame(puzzle.getPieces().get(4), corner.getBottom());
        assertSame(corner, corner.getRight().getLeft());
        // Piece 15 is the bottom right corner, so it has no right neighbour.
        assertNull(puzzle.getPieces().get(15).getRight());
        // pieces are cut from the picture: the centre piece holds the middle of it
        assertEquals(UIApplication.currentPuzzleImage.getPixel(112, 112), puzzle.getPieces().get(5).original.getPixel(37, 37));
    }

    @Test
    public void onlyANeighbourCloseOnItsSideSnapsAndJoinsAtTheTrueOffset() {
        // Shuffling over a 1000 x 1000 area scatters the pieces before b is placed near a.
        Puzzle puzzle = generate(3);
        puzzle.shuffle(1000, 1000);
        Piece a = puzzle.getPieces().get(0), b = puzzle.getPieces().get(1);
        // The 100 is one piece width of the 3 x 3 puzzle, and the 20 and 10 are the sideways gap
        // and vertical offset that the checks below still count as close.
        b.getGroup().translate(b.getX() - a.getX() - 100 - 20, b.getY() - a.getY() + 10);
        assertTrue(a.inRight());
        // Closeness is seen from both sides: a finds b at its right and b finds a at its left, but
        // a does not find b below it.
        assertTrue(b.inLeft());
        assertFalse(a.inBottom());
        // Moving b 40 px further puts it out of snap range; moving it back restores the near
        // position.
        b.getGroup().translate(-40, 0);
        assertFalse(a.inRight());
        b.getGroup().translate(40, 0);

        // Snap puts b exactly one piece width right of a, level with it, and merges their groups.
        b.snap(a);
        assertEquals(a.getX() + 100, b.getX());
        assertEquals(a.getY(), b.getY());
        assertTrue(a.getGroup().sameGroup(a, b));
        assertEquals(2, a.getGroup().group.size());
        // the group moves as one
        a.getGroup().translate(5, 7);
        assertEquals(a.getX() + 100, b.getX());
        // Two joined pieces out of nine do not solve the puzzle.
        assertEquals(0, solved);
    }

    @Test
    public void solvedOnceAllPiecesFormOneGroup() {
        Puzzle puzzle = generate(2);
        puzzle.shuffle(800, 800);
        Piece p0 = puzzle.getPieces().get(0);
        // With 2 x 2 pieces of 150 px, pieces 1 and 2 join p0's group first.
        puzzle.getPieces().get(1).snap(p0);
        puzzle.getPieces().get(2).snap(p0);
        assertEquals(0, solved);
        // Snapping piece 3 to piece 1 brings in the last loose piece, so all four form one group
        // and solved fires once.
        puzzle.getPieces().get(3).snap(puzzle.getPieces().get(1));
        assertEquals(1, solved);
        // Piece 3 is diagonal to p0, so it lands 150 px right of it and 150 px down.
        assertEquals(p0.getX() + 150, puzzle.getPieces().get(3).getX());
        assertEquals(p0.getY() + 150, puzzle.getPieces().get(3).getY());
    }

    @Test
    public void savedBoardComesBackWithItsGroupsAndTime() {
        Puzzle puzzle = generate(3);
        puzzle.shuffle(900, 900);
        puzzle.getPieces().get(4).snap(puzzle.getPieces().get(3));
        // The move count is set before saving so the load can be checked against it.
        UIApplication.numOfMoves[0] = 12;
        String dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "board").getPath();
        // Writes the board into the files/board folder, with true as the third argument.
        puzzle.savePuzzle(RuntimeEnvironment.getApplication(), dir, true);

        // Loading from the folder rebuilds the pieces in the same order and at the same positions.
        Puzzle loaded = new Puzzle(RuntimeEnvironment.getApplication(), dir);
        assertEquals(9, loaded.getPieces().size());
        for (int i = 0; i < 9; i++) {
            assertEquals(puzzle.getPieces().get(i).getX(), loaded.getPieces().get(i).getX());
            assertEquals(puzzle.getPieces().get(i).getY(), loaded.getPieces().get(i).getY());
        }
        Piece three = loaded.getPieces().get(3), four = three.getRight();
        assertTrue(three.getGroup().sameGroup(three, four));
        // Piece 0, above piece 3, was never joined, so the group holds only pieces 3 and 4.
        assertFalse(three.getGroup().sameGroup(three, three.getTop()));
        // The move count still reads 12 after the load.
        assertEquals(12, UIApplication.numOfMoves[0]);
    }
}
