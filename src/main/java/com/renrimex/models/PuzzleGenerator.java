/*
 * Cuts a bitmap into a dimension x dimension grid of square pieces for a Puzzle, gives each piece
 * a plain and a highlighted framed bitmap, and links each piece to its grid neighbours.
 * generatePuzzle builds a board from UIApplication.currentPuzzleImage and fires the load event,
 * because that constructor does not. pieceSize is overwritten on every cut, so it holds the size
 * of the board cut last.
 */
package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renrimex.UIApplication;

/**
 * Cuts a picture into dimension x dimension square pieces.
 */
public class PuzzleGenerator {
    public static int pieceSize = 100;

    public PuzzleGenerator(Context context) {
    }

    /** A new puzzle of the current puzzle picture; puzzleID names its save folder only. */
    public Puzzle generatePuzzle(Context context, int dimension, String puzzleID) {
        Puzzle puzzle = new Puzzle(UIApplication.currentPuzzleImage, dimension);
        puzzle.loaded();
        return puzzle;
    }

    /** Fills the puzzle with its pieces, in picture order, each knowing its neighbours. */
    static void cut(Puzzle puzzle, Bitmap image, int dimension) {
        // The shorter side sets the size, and only the top-left square is used: a 1000 x 800
        // picture at dimension 4 gives 200-pixel pieces covering 800 x 800.
        int size = Math.min(image.getWidth(), image.getHeight()) / dimension;
        pieceSize = size;
        Piece[][] grid = new Piece[dimension][dimension];
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        for (int row = 0; row < dimension; row++) {
            for (int col = 0; col < dimension; col++) {
                Piece p = new Piece(puzzle, row, col, size);
                p.original = Bitmap.createBitmap(image, col * size, row * size, size, size);
                p.display = framed(p.original, border, Color.DKGRAY, 1);
                p.dragingBgd = framed(p.original, border, Color.YELLOW, 3);
                p.x = col * size;
                p.y = row * size;
                grid[row][col] = p;
                puzzle.pieces.add(p);
            }
        }
        // Neighbour links need the whole grid filled, hence a second pass; pieces on the edge get
        // null on their outer sides.
        for (int row = 0; row < dimension; row++) {
            for (int col = 0; col < dimension; col++) {
                Piece p = grid[row][col];
                p.left = col > 0 ? grid[row][col - 1] : null;
                p.right = col < dimension - 1 ? grid[row][col + 1] : null;
                p.top = row > 0 ? grid[row - 1][col] : null;
                p.bottom = row < dimension - 1 ? grid[row + 1][col] : null;
            }
        }
    }

    private static Bitmap framed(Bitmap original, Paint border, int color, int strokeWidth) {
        // copy yields a mutable bitmap, so the frame goes on the copy rather than on the piece's
        // original. The shared Paint is recoloured on each call, and the rectangle ends one pixel
        // in so that the right and bottom strokes stay on the bitmap.
        Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);
        border.setColor(color);
        border.setStrokeWidth(strokeWidth);
        new Canvas(result).drawRect(0, 0, result.getWidth() - 1, result.getHeight() - 1, border);
        return result;
    }
}
