/*
 * Represents one tile of a sliding puzzle, with a bitmap, a position, movement flags and indices.
 * It is drawn on a canvas shifted by SlidePuzzle.frameOffset and hit-tested against points.
 */
package com.renrimex.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class SlidePiece implements Cloneable {

	public Bitmap image;

	public int x;
	public int y;
	public boolean isEmptyPiece = false;
	public boolean canMoveLeft, canMoveRight, canMoveUp, canMoveDown;

	public Coordinate startingPoint;

	public int index = -1;
	public int randomIndex ;
	/**
	 * Zero until draw runs, then set from the bitmap width; inMe treats the tile as a square of
	 * this size.
	 */
	int pieceSize = 0;

	public SlidePiece() {

	}

	public SlidePiece(boolean isEmpty) {
		this.isEmptyPiece = isEmpty;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void draw(Canvas canvas) {
		canvas.drawBitmap(image, x + SlidePuzzle.frameOffset, y + SlidePuzzle.frameOffset, null);

		pieceSize = image.getWidth();
	}

	/**
	 * Returns false for every point before the first draw, because the size is still zero. The
	 * bounds leave out frameOffset, so the point must be in coordinates without that shift.
	 */
	public boolean inMe(float x, float y) {
		if (x >= this.x && x < this.x + pieceSize && y >= this.y && y < this.y + pieceSize)
			return true;
		else
			return false;
	}

	/**
	 * Moves by a delta, not to an absolute position.
	 */
	public void translate(int x, int y) {
		setX(getX() + x);
		setY(getY() + y);

	}

	enum Direction {
		LEFT, RIGHT, DOWN, UP
	}

}
