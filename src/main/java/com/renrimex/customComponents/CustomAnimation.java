/*
 * Swaps the on-screen positions of two slide pieces, redrawing the puzzle on each frame.
 */
package com.renrimex.customComponents;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.renrimex.models.SlidePiece;
import com.renrimex.models.SlidePuzzle;

/**
 * Moves two slide pieces onto each other's place over the animation's duration.
 */
public class CustomAnimation extends Animation {
    private final SlidePuzzle slidePuzzle;
    private final SlidePiece first, second;
    /**
     * Start positions are taken once, so every frame interpolates between the same fixed ends.
     */
    private final int firstX, firstY, secondX, secondY;

    public CustomAnimation(SlidePuzzle slidePuzzle, SlidePiece[] pieces) {
        this.slidePuzzle = slidePuzzle;
        // pieces must hold at least two entries; any after the second are ignored.
        this.first = pieces[0];
        this.second = pieces[1];
        firstX = first.x;
        firstY = first.y;
        secondX = second.x;
        secondY = second.y;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // e.g. first at x 0 and second at x 100: at time 0.25 first is at 25 and second at 75, and
        // at 1 they have swapped.
        first.setX(Math.round(firstX + (secondX - firstX) * interpolatedTime));
        first.setY(Math.round(firstY + (secondY - firstY) * interpolatedTime));
        second.setX(Math.round(secondX + (firstX - secondX) * interpolatedTime));
        second.setY(Math.round(secondY + (firstY - secondY) * interpolatedTime));
        slidePuzzle.invalidate();
    }
}
