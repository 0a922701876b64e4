package com.renrimex.models;

/**
 * Game mode. getValue() indexes the per-mode slots of UIApplication.gameElipsedTime and
 * numOfMoves; combination mode only chooses between the other two, so it shares the jigsaw slot.
 */
public enum PuzzleMode {
    /**
     * COMBINATION shares slot 0 with JIGSAW, so both modes read and overwrite the same time and
     * move counts.
     */
    JIGSAW(0), SLIDE(1), COMBINATION(0);

    private final int value;

    PuzzleMode(int value) {
        this.value = value;
    }

    /**
     * Used straight as an array index, so values are 0 or 1 and not unique per constant.
     */
    public int getValue() {
        return value;
    }
}
