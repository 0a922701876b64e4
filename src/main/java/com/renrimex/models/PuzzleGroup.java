package com.renrimex.models;

import java.util.ArrayList;

/**
 * Pieces that have been joined and move together.
 */
public class PuzzleGroup {
    public ArrayList<Piece> group = new ArrayList<>();
    public int serial;

    public PuzzleGroup() {
        // Serials come from Piece.lastSerial and restart after Piece.resetSerial.
        serial = Piece.lastSerial++;
    }

    public int getSerial() {
        return serial;
    }

    public boolean sameGroup(Piece a, Piece b) {
        // Compares serials, not group objects.
        return a.getGroup().serial == b.getGroup().serial;
    }

    /** Moves every piece by minus (dx, dy): PuzzleView hands on the negated finger delta. */
    public void translate(int dx, int dy) {
        for (Piece p : group) {
            p.x -= dx;
            p.y -= dy;
        }
    }
}
