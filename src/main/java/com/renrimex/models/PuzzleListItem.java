package com.renrimex.models;

import com.renrimex.Constants;
import com.renrimex.UIApplication;

import java.io.Serializable;

/**
 * A puzzle of a category's list, with the badge state of its last game kept in prefs under
 * "listItem_" + puzzleID as "initial|dimension|state".
 */
public class PuzzleListItem implements Serializable {
    public int puzzleID;
    public String name;
    public String icon;
    public String image;

    public int initialPuzzleState;
    public int lastPlayedPuzzleGameState;
    public int lastPlayedDimension;

    public PuzzleListItem(int puzzleID, String name, String icon, String image) {
        this.puzzleID = puzzleID;
        this.name = name;
        this.icon = icon;
        this.image = image;

        // E.g. "4|5|6" means initial state 4, last size 5, last state 6.
        String saved = UIApplication.prefs.getString("listItem_" + puzzleID, null);
        if (saved != null) {
            // split takes a regex, so | is escaped. A value without three numbers throws.
            String[] tokens = saved.split("\\|");
            initialPuzzleState = Integer.parseInt(tokens[0]);
            lastPlayedDimension = Integer.parseInt(tokens[1]);
            lastPlayedPuzzleGameState = Integer.parseInt(tokens[2]);
        } else {
            // As in PuzzleGame, puzzles from the first locked index on start locked (5).
            initialPuzzleState = (Constants.FIRST_LOCKED_PUZZLE_INDEX > 0 && puzzleID >= Constants.FIRST_LOCKED_PUZZLE_INDEX) ? 5 : 4;
            // With no saved game the last state is 4, and lastPlayedDimension stays 0.
            lastPlayedPuzzleGameState = 4;
        }
    }

    public void saveListItemState(int initialPuzzleState, int lastPlayedDimension, int lastPlayedPuzzleGameState) {
        this.initialPuzzleState = initialPuzzleState;
        this.lastPlayedDimension = lastPlayedDimension;
        this.lastPlayedPuzzleGameState = lastPlayedPuzzleGameState;
        // apply writes in the background. The fields above already hold the new values.
        UIApplication.editor.putString("listItem_" + puzzleID,
                initialPuzzleState + "|" + lastPlayedDimension + "|" + lastPlayedPuzzleGameState).apply();
    }
}
