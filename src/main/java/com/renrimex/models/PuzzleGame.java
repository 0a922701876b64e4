/*
 * Holds one puzzle's progress for each dimension and keeps it in SharedPreferences under the key
 * made of the mode name, '_' and the puzzle name. The main constructor either parses that stored
 * string or fills in defaults and writes them at once through savePuzzleState. savePuzzleState
 * updates the fields for one dimension and rewrites the whole record. clone() copies the three
 * arrays, while the copy constructor shares them.
 */
package com.renrimex.models;

import com.renrimex.Constants;
import com.renrimex.UIApplication;

import java.io.Serializable;

public class PuzzleGame implements Cloneable, Serializable {

    public String name;
    public String icon;
    public String image;
    public int puzzleID;

    public int lastPlayedDimension;
    public int lastPlayedPuzzleGameState;

    /**
     * Both time arrays and arrayOfPuzzleStates have ten slots indexed by dimension. Best times
     * start at Long.MAX_VALUE, so any first recorded time is lower.
     */
    public long[] arrayOfPuzzlePlayedTimesInMillisec;
    public long[] arrayOfBestPuzzlePlayedTimesInMillisec;

    public int initialPuzzleState;
    public int[] arrayOfPuzzleStates;

    /**
     * Static, so one listener is shared by all instances.
     */
    public static IOnPuzzleUnlocked onPuzzleUnlockedListener;

    /**
     * Leaves all arrays null; clone() uses it and then sets every field.
     */
    public  PuzzleGame() {

    }

    public interface IOnPuzzleUnlocked {
        void onPuzzleUnlocked(int index);
    }

    public PuzzleGame(int puzzleID, String name, String icon, String image, PuzzleMode puzzleMode) {
        this.puzzleID = puzzleID;
        this.name = name;
        this.icon = icon;
        this.image = image;

        arrayOfPuzzleStates = new int[10];
        arrayOfPuzzlePlayedTimesInMillisec = new long[10];
        arrayOfBestPuzzlePlayedTimesInMillisec = new long[10];

        // UIApplication.prefs must be set up before any puzzle is built. The stored form is
        // initialState|lastDimension|best times|played times|states, with each list joined by '+'.
        String puzzleStateString = UIApplication.prefs.getString(puzzleMode.toString() + '_' + this.name, null);

        if (puzzleStateString != null) {
            String[] tokens = puzzleStateString.split("\\|");

            this.initialPuzzleState = Integer.parseInt(tokens[0]);
            this.lastPlayedDimension = Integer.parseInt(tokens[1]);

            // split drops the trailing empty string left by the final '+', so ten saved entries
            // give ten tokens.
            String[] bestPuzzlePlayedTimesInString = tokens[2].split("\\+");
            String[] puzzlePlayedTimesInString = tokens[3].split("\\+");
            String[] puzzleStatesArrayInString = tokens[4].split("\\+");

            // The number of states drives the loop, so the two time lists need at least as many
            // entries. A short or malformed string throws while parsing or indexing.
            for (int i = 0; i < puzzleStatesArrayInString.length; i++) {
                arrayOfPuzzleStates[i] = Integer.parseInt(puzzleStatesArrayInString[i]);
                arrayOfPuzzlePlayedTimesInMillisec[i] = Long.valueOf(puzzlePlayedTimesInString[i]);
                arrayOfBestPuzzlePlayedTimesInMillisec[i] = Long.valueOf(bestPuzzlePlayedTimesInString[i]);
            }
            // lastPlayedDimension must be 0 to 9 here, or this throws.
            lastPlayedPuzzleGameState = arrayOfPuzzleStates[lastPlayedDimension];
        } else {
            initialPuzzleState = 4;
            lastPlayedPuzzleGameState = 4;
            lastPlayedDimension = 0;
            for (int i = 0; i < arrayOfPuzzleStates.length; i++) {
                arrayOfPuzzleStates[i] = 4;
                arrayOfPuzzlePlayedTimesInMillisec[i] = 0;
                arrayOfBestPuzzlePlayedTimesInMillisec[i] = Long.MAX_VALUE;
            }
            // Applies only when the index constant is positive: a puzzle whose ID is at or past it
            // starts with state 5 instead of 4. For example, with index 3, puzzle 3 gets 5 and
            // puzzle 2 keeps 4.
            if (Constants.FIRST_LOCKED_PUZZLE_INDEX > 0
                    && this.puzzleID >= Constants.FIRST_LOCKED_PUZZLE_INDEX
                    && initialPuzzleState == 4) {
                initialPuzzleState = 5;
            }
            // Writes the defaults back so the next construction takes the parsing branch.
            savePuzzleState(lastPlayedDimension, lastPlayedPuzzleGameState, arrayOfPuzzlePlayedTimesInMillisec[lastPlayedDimension] , puzzleMode);
        }
    }

    @Override
    public PuzzleGame clone() throws CloneNotSupportedException {
        PuzzleGame puzzleGame = new PuzzleGame();
        puzzleGame.name = name;
        puzzleGame.icon = icon;
        puzzleGame.image = image;
        puzzleGame.puzzleID = puzzleID;
        puzzleGame.lastPlayedDimension = lastPlayedDimension;
        puzzleGame.lastPlayedPuzzleGameState = lastPlayedPuzzleGameState;
        // The arrays are cloned, so the copy's progress can change without touching this instance.
        puzzleGame.arrayOfPuzzlePlayedTimesInMillisec = arrayOfPuzzlePlayedTimesInMillisec.clone();
        puzzleGame.arrayOfBestPuzzlePlayedTimesInMillisec = arrayOfBestPuzzlePlayedTimesInMillisec.clone();
        puzzleGame.initialPuzzleState = initialPuzzleState;
        puzzleGame.arrayOfPuzzleStates = arrayOfPuzzleStates.clone();
        return puzzleGame;
    }

    public PuzzleGame(PuzzleGame puzzleGame) {
        this.name = puzzleGame.name;
        this.icon = puzzleGame.icon;
        this.image = puzzleGame.image;
        this.puzzleID = puzzleGame.puzzleID;
        this.lastPlayedDimension = puzzleGame.lastPlayedDimension;
        this.lastPlayedPuzzleGameState = puzzleGame.lastPlayedPuzzleGameState;
        // Unlike clone(), the arrays are shared, so a save through either object changes both.
        this.arrayOfPuzzlePlayedTimesInMillisec = puzzleGame.arrayOfPuzzlePlayedTimesInMillisec;
        this.arrayOfBestPuzzlePlayedTimesInMillisec = puzzleGame.arrayOfBestPuzzlePlayedTimesInMillisec;
        this.initialPuzzleState = puzzleGame.initialPuzzleState;
        this.arrayOfPuzzleStates = puzzleGame.arrayOfPuzzleStates;
    }

    /**
     * Save the puzzle state depending on its dimension in Shared Pref and
     * update local state fields
     * @param dimension index of the puzzle dimension
     * @param puzzleGameState state of the puzzle
     * @param playedTimeInMillisec time taken by user to solve this puzzle
     * @param puzzleMode mode used in the preference key
     */
    public void savePuzzleState(int dimension, int puzzleGameState, long playedTimeInMillisec, PuzzleMode puzzleMode) {
        lastPlayedDimension = dimension;
        lastPlayedPuzzleGameState = puzzleGameState;

        this.arrayOfPuzzleStates[lastPlayedDimension] = lastPlayedPuzzleGameState;

        // Only state 7 can lower the best time. With a best of 60000, a state-7 save of 45000
        // stores 45000, and a later 50000 leaves it; the played time is overwritten either way.
        if (puzzleGameState == 7) {
            if (playedTimeInMillisec < this.arrayOfBestPuzzlePlayedTimesInMillisec[lastPlayedDimension]) {
                this.arrayOfBestPuzzlePlayedTimesInMillisec[lastPlayedDimension] = playedTimeInMillisec;
            }
        }
        this.arrayOfPuzzlePlayedTimesInMillisec[lastPlayedDimension] = playedTimeInMillisec;

        // The whole record is rebuilt on each call, with a '+' after every list entry, in the same
        // layout the constructor parses.
        String tokens = "";
        tokens += initialPuzzleState + "|";
        tokens += lastPlayedDimension + "|";
        for (int i = 0; i < arrayOfBestPuzzlePlayedTimesInMillisec.length; i++) {
            tokens += arrayOfBestPuzzlePlayedTimesInMillisec[i] + "+";
        }
        tokens += "|";
        for (int i = 0; i < arrayOfPuzzlePlayedTimesInMillisec.length; i++) {
            tokens += arrayOfPuzzlePlayedTimesInMillisec[i] + "+";
        }
        tokens += "|";
        for (int i = 0; i < arrayOfPuzzleStates.length; i++) {
            tokens += arrayOfPuzzleStates[i] + "+";
        }
        UIApplication.editor.putString(puzzleMode.toString() + '_' + this.name, tokens);
        // apply() queues the write without waiting for the disk, so the method returns at once.
        UIApplication.editor.apply();
    }
}
