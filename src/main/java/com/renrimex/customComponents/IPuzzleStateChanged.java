/*
 * Callbacks for a new state number, a finished load and a solved puzzle.
 */
package com.renrimex.customComponents;

public interface IPuzzleStateChanged {
    void onResolveNewState(int newState);

    void onPuzzleLoaded();

    void onPuzzleSolved();
}
