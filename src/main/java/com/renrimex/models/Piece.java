package com.renrimex.models;

import android.graphics.Bitmap;

import com.renrimex.customComponents.IPuzzleStateChanged;

/**
 * One square jigsaw piece. x and y are its place on the board; row and col its place in the
 * picture, which is where it lies relative to its neighbours once the puzzle is solved.
 */
public class Piece {
    public static IPuzzleStateChanged puzzleStateChangedListener;
    /**
     * Counter for PuzzleGroup serials. Each new group takes the next value.
     */
    static int lastSerial = 0;

    public Bitmap display;
    public Bitmap original;
    public Bitmap dragingBgd;

    Puzzle puzzle;
    int row, col;
    int x, y;
    int width;
    Piece left, right, top, bottom;
    PuzzleGroup group;

    Piece(Puzzle puzzle, int row, int col, int width) {
        this.puzzle = puzzle;
        this.row = row;
        this.col = col;
        this.width = width;
        // Every piece starts alone in a group of its own.
        this.group = new PuzzleGroup();
        this.group.group.add(this);
    }

    /**
     * Back to 0, so the group serials of a new board start over.
     */
    public static void resetSerial() {
        lastSerial = 0;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getOrientation() {
        return 0;
    }

    public PuzzleGroup getGroup() {
        return group;
    }

    public Piece getLeft() {
        return left;
    }

    public Piece getRight() {
        return right;
    }

    public Piece getTop() {
        return top;
    }

    public Piece getBottom() {
        return bottom;
    }

    public boolean inMe(int px, int py) {
        // Half-open, so the right and bottom edges belong to the next piece.
        return px >= x && px < x + width && py >= y && py < y + width;
    }

    /** True when the neighbour lies within a quarter piece of its place next to this piece. */
    private boolean near(Piece neighbour, int colShift, int rowShift) {
        // E.g. width 100: the neighbour must be off by at most 24 pixels on each axis (strictly
        // under 25).
        return neighbour != null && Math.abs(neighbour.x - (x + colShift * width)) < width / 4
                && Math.abs(neighbour.y - (y + rowShift * width)) < width / 4;
    }

    public boolean inLeft() {
        return near(left, -1, 0);
    }

    public boolean inRight() {
        return near(right, 1, 0);
    }

    public boolean inTop() {
        return near(top, 0, -1);
    }

    public boolean inBottom() {
        return near(bottom, 0, 1);
    }

    /**
     * Moves this piece's group so that this piece sits at its true offset from other, and joins
     * the two groups. The puzzle is solved once one group holds every piece.
     */
    public void snap(Piece other) {
        // translate subtracts, so the group moves until this piece sits at other.x + (col -
        // other.col) * width. E.g. width 100, other at x 300 in col 2, this piece in col 3 at x
        // 420: dx is 20, and x becomes 400.
        group.translate(x - other.x - (col - other.col) * width, y - other.y - (row - other.row) * width);
        if (group != other.group) {
            PuzzleGroup joined = group;
            // Every piece moves to other's group. The old list is cleared after the loop, not
            // during it, so the iteration is undisturbed.
            for (Piece p : joined.group) {
                p.group = other.group;
                other.group.group.add(p);
            }
            joined.group.clear();
        }
        // Checked on every snap. The puzzle is solved once one group holds all pieces.
        if (other.group.group.size() == puzzle.pieces.size() && puzzleStateChangedListener != null) {
            puzzleStateChangedListener.onPuzzleSolved();
        }
    }
}
