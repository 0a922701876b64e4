/*
 * A square sliding-tile puzzle drawn as an Android ImageView. The constructor sizes the board to a
 * multiple of levelSize and builds the frame and a faded background. generatePuzzle cuts the image
 * into pieces and places them either from a saved layout or at random in a solvable order. Each
 * piece keeps its home index fixed in the pieces grid, while randomIndex and x/y track the cell it
 * sits in. A touch runs onDown to find the piece and fill groupPieces with what a slide would
 * push, onTouch moves that group along its one allowed axis, and onUp snaps it to the grid and
 * calls movedPiece, which updates cells and checks for a solved board.
 */
package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renrimex.PlaySlideActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.CustomAnimation;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.helpers.ScalingPhotos;
import com.renrimex.helpers.ScalingUtilities;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Listens to its own touches and is the activity's force-move listener; both routes end a drag in
 * onUp.
 */
public class SlidePuzzle extends ImageView implements View.OnTouchListener, PlaySlideActivity.IForceSlideMove {

	Context context;
	
	/**
	 * Raw view coordinates of the last touch applied to a drag; only differences are used, so the
	 * frame offset cancels out here.
	 */
	private float mLastTouchX;
	private float mLastTouchY;
	/**
	 * Padding between frame edge and board, 5% of frameWidth; static, so onDown uses the value of
	 * the most recently constructed puzzle.
	 */
	public static int frameOffset;
	/**
	 * isMoving becomes true on the first applied move of a drag started on a non-empty piece and
	 * decides the connect sound in onUp; lockedForHintAnimation is cleared when a hint animation
	 * ends.
	 */
	public static boolean isMoving, lockedForHintAnimation = false;
	int mActivePointerId;

	/**
	 * Row i, column j holds the piece whose home index is i*levelSize+j; the grid is never
	 * reordered, so where a piece sits is read from its randomIndex (row-major cell) and x/y.
	 */
	ArrayList<ArrayList<SlidePiece>> pieces = new ArrayList<ArrayList<SlidePiece>>();
	/**
	 * The tapped piece plus every piece between it and the empty cell, filled by the canMove
	 * checks in onDown and emptied after each release.
	 */
	ArrayList<SlidePiece> groupPieces = new ArrayList<SlidePiece>();
	SlidePiece emptyPiece = new SlidePiece(true);
	/**
	 * Piece under the current touch, or null between gestures, which makes ACTION_MOVE do nothing.
	 */
	SlidePiece tapped;

	/**
	 * Static, so it reaches whichever listener was set last; told when a board is built and when
	 * it is solved.
	 */
	public static IPuzzleStateChanged puzzleStateChangedListener;
	
	/**
	 * beginMove marks a press on a non-empty piece that hasn't moved yet; isForced marks a release
	 * coming from onForceUpEvent.
	 */
	boolean beginMove = false, isForced = false;
	int levelSize = 3, contentWidth, wid, slidePuzzleWidth, pieceSize, frameWidth, puzzleGameMode;
	String puzzleID;
	/**
	 * Position of the tapped piece at press time; drag clamping is measured from it.
	 */
	int startMoveX, startMoveY;
	Random random;
	private Bitmap puzzleImage, glowImage, frame, blackBgd;
	/**
	 * The two pieces of a running hint animation, drawn on top; null otherwise.
	 */
	SlidePiece[] arrayOfCurrentAnimatedPieces;

	public SlidePuzzle(Context context, int puzzleGameMode, String puzzleID, int levelSize, Bitmap image) {
		super(context);

		this.context = context;
		this.levelSize = levelSize;
		this.puzzleID = puzzleID;

		this.puzzleGameMode = puzzleGameMode;

		random = new Random();

		// Static field, so it points at the most recently built puzzle.
		PlaySlideActivity.iForceSlideMoveListener = this;
		
		this.setOnTouchListener(this);

		this.contentWidth = UIApplication.currentPuzzleImage.getWidth();
		// Rounds the image width to a multiple of levelSize: the remainder is added only when that
		// gives a multiple, otherwise subtracted. E.g. 100 with levelSize 3: wid 1, 101 isn't a
		// multiple, so the width becomes 99; 102 with levelSize 4: wid 2, 104 is a multiple and is
		// kept.
		wid = contentWidth % levelSize;
		if ((contentWidth + wid) % levelSize != 0) {
			wid = wid * -1;
		}
		slidePuzzleWidth = contentWidth + wid;
		// The frame is 10/9 of the board, so the board fills 90% of it with 5% borders; e.g. board
		// 99 gives frame 110 and offset round(5.5) = 6.
		float scale = 10f / 9f;
		frameWidth = Math.round(scale * slidePuzzleWidth);

		frameOffset = Math.round(5 * frameWidth / 100f);

		this.puzzleImage = ScalingPhotos.scaleBitmapToDimension(context, image, slidePuzzleWidth, slidePuzzleWidth);
		// Black square overlaid with a grayscale copy of the image at alpha 20 of 255; as the
		// view's image it shows faintly through the transparent empty cell.
		this.blackBgd = Bitmap.createBitmap(slidePuzzleWidth, slidePuzzleWidth, Bitmap.Config.ARGB_8888);

		Canvas blackBgdCanvas = new Canvas(blackBgd);
		Paint blackBgdPaint = new Paint();

		blackBgdPaint.setStyle(Paint.Style.FILL);
		blackBgdPaint.setColor(Color.BLACK);

		blackBgdCanvas.drawRect(new Rect(0, 0, slidePuzzleWidth, slidePuzzleWidth), blackBgdPaint);

		Paint p = new Paint();
		p.setAlpha(20);

		blackBgdCanvas.drawBitmap(Utils.grayScaleImage(ScalingPhotos.scaleBitmapToDimension(context, image, slidePuzzleWidth, slidePuzzleWidth)), 0, 0, p);

		this.frame = ScalingPhotos.readImage(context, this.getResources().getIdentifier("frame", "drawable", context.getPackageName()), frameWidth, frameWidth);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(frameWidth, frameWidth);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		this.setLayoutParams(layoutParams);
		this.setBackgroundDrawable(new BitmapDrawable(frame));
		this.setImageBitmap(blackBgd);

		// The padding keeps the image bitmap inside the frame's border.
		this.setPadding(frameOffset, frameOffset, frameOffset, frameOffset);

		// Exact division, since slidePuzzleWidth is a multiple of levelSize.
		pieceSize = (slidePuzzleWidth / this.levelSize);

		// One piece-sized glow, laid over each non-empty piece image in getPieceImage; it must
		// exist before generatePuzzle runs.
		Bitmap glowBmp = ScalingUtilities.decodeResource(this.context.getResources(), R.drawable.glow, pieceSize, pieceSize, ScalingUtilities.ScalingLogic.FIT);
		this.glowImage = ScalingUtilities.createScaledBitmap(glowBmp, pieceSize, pieceSize, ScalingUtilities.ScalingLogic.FIT);
	}

	/**
	 * Leaves images, sizes and listener registration unset; only the other constructor prepares
	 * the view for generatePuzzle.
	 */
	public SlidePuzzle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Meant to run once after construction: pieces is only appended to, so another call would add
	 * a second set of rows.
	 */
	public void generatePuzzle() {
		// Every cell except the bottom-right one, which the empty piece keeps; non-empty pieces
		// draw their starting cells from here without repeats.
		ArrayList<Coordinate> coordinatesList = new ArrayList<Coordinate>();

		for (int i = 0; i < this.levelSize; i++) {
			for (int j = 0; j < this.levelSize; j++) {
				if (i != (this.levelSize - 1) || j != (this.levelSize - 1)) {
					coordinatesList.add(new Coordinate(i, j));
				}
			}
		}

		// Null when no layout was saved for this puzzle and size.
		HashMap<Integer, Integer[]> puzzleMap = loadPuzzleInfo();

		for (int i = 0; i < this.levelSize; i++) {
			ArrayList<SlidePiece> cols = new ArrayList<SlidePiece>();

			for (int j = 0; j < this.levelSize; j++) {
				// With i and j at most levelSize-1, the product equals (levelSize-1)^2 only in the
				// bottom-right cell.
				if ((i * j) == ((this.levelSize - 1) * (this.levelSize - 1))) {

					this.emptyPiece.index = i * this.levelSize + j;

					// Mode 101 with a saved layout restores cell and pixel position; otherwise the
					// empty piece starts on its own home cell.
					if (this.puzzleGameMode == 101 && puzzleMap != null) {
						// Coordinate takes column then row, so the image cut matches index
						// i*levelSize+j.
						this.emptyPiece.image = getPieceImage(this.puzzleImage, this.pieceSize, new Coordinate(j, i), true);
						this.emptyPiece.randomIndex = puzzleMap.get(this.emptyPiece.index)[0];
						this.emptyPiece.setX(puzzleMap.get(this.emptyPiece.index)[1]);
						this.emptyPiece.setY(puzzleMap.get(this.emptyPiece.index)[2]);
					} else {
						this.emptyPiece.image = getPieceImage(this.puzzleImage, this.pieceSize, new Coordinate(j, i), true);
						this.emptyPiece.randomIndex = i * this.levelSize + j;
						this.emptyPiece.setX(i * this.pieceSize);
						this.emptyPiece.setY(j * this.pieceSize);
					}
					
					// startingPoint is the resting position that drags and snapping are measured
					// from.
					this.emptyPiece.startingPoint = new Coordinate(this.emptyPiece.x, this.emptyPiece.y);
					cols.add(this.emptyPiece);
				} else {
					SlidePiece p = new SlidePiece(false);

					p.index = i * this.levelSize + j;
					p.image = getPieceImage(this.puzzleImage, this.pieceSize, new Coordinate(j, i), false);

					if (this.puzzleGameMode == 101 && puzzleMap != null) {
						p.randomIndex = puzzleMap.get(p.index)[0];
						p.setX(puzzleMap.get(p.index)[1]);
						p.setY(puzzleMap.get(p.index)[2]);
					} else {
						if (coordinatesList.size() > 0) {
							// E.g. with levelSize 3 and pieceSize 100, drawing Coordinate(2,0)
							// places the piece at x 200, y 0, in cell 0*3+2 = 2.
							int rand = random.nextInt(coordinatesList.size());
							Coordinate c = coordinatesList.get(rand);
							coordinatesList.remove(rand);
							p.x = c.x * this.pieceSize;
							p.y = c.y * this.pieceSize;
							p.randomIndex = (c.y * this.levelSize + c.x);
						}
					}
					
					p.startingPoint = new Coordinate(p.x, p.y);
					cols.add(p);
				}
			}

			this.pieces.add(cols);
		}

		// With the empty cell in its own corner, sliding can solve only an even permutation, so
		// an odd fresh layout swaps the cells of the first two pieces.
		if (!(this.puzzleGameMode == 101 && puzzleMap != null)) {
			// Pieces are taken in home-index order and each pair whose cells are out of order
			// counts; the empty piece is last in both orders, so it adds none. E.g. home 0,1,2 in
			// cells 2,0,1 gives pairs 2>0 and 2>1, an even 2, so the layout is kept.
			int inversions = 0;
			for (int a = 0; a < this.levelSize * this.levelSize; a++) {
				for (int b = a + 1; b < this.levelSize * this.levelSize; b++) {
					if (this.pieces.get(a / this.levelSize).get(a % this.levelSize).randomIndex > this.pieces.get(b / this.levelSize).get(b % this.levelSize).randomIndex) {
						inversions++;
					}
				}
			}
			if (inversions % 2 == 1) {
				// Neither is the empty piece when levelSize is at least 2, and with levelSize 1
				// there are no inversions; startingPoint is reset so later drags measure from the
				// new cells.
				SlidePiece first = this.pieces.get(0).get(0), second = this.pieces.get(0).get(1);
				int randomIndex = first.randomIndex, x = first.x, y = first.y;
				first.randomIndex = second.randomIndex;
				first.x = second.x;
				first.y = second.y;
				first.startingPoint = new Coordinate(first.x, first.y);
				second.randomIndex = randomIndex;
				second.x = x;
				second.y = y;
				second.startingPoint = new Coordinate(x, y);
			}
		}
		
		if(SlidePuzzle.puzzleStateChangedListener != null) {
			SlidePuzzle.puzzleStateChangedListener.onPuzzleLoaded();
		}
	}

	/**
	 * The image is drawn shifted by column and row times pieceW so the wanted cell lands at the
	 * origin. Non-empty pieces get the glow; the empty piece's draw uses alpha 0, leaving its
	 * bitmap fully transparent.
	 */
	Bitmap getPieceImage(Bitmap image, int pieceW, Coordinate startingPoint, boolean isEmpty) {
		Bitmap puzzleOutBd = Bitmap.createBitmap(pieceW, pieceW, Bitmap.Config.ARGB_8888);
		Canvas outCanvas = new Canvas(puzzleOutBd);

		if (!isEmpty) {
			outCanvas.drawBitmap(image, -startingPoint.x * pieceW, -startingPoint.y * pieceW, null);
			outCanvas.drawBitmap(this.glowImage, 0f, 0f, null);

		} else {
			Paint lastPaint = new Paint();
			lastPaint.setAlpha(0);

			outCanvas.drawBitmap(image, -startingPoint.x * pieceW, -startingPoint.y * pieceW, lastPaint);
		}
		
		return puzzleOutBd;
	}

	/**
	 * True when p is in the empty cell's row and left of it; it then also queues p and every cell
	 * up to the empty one. E.g. levelSize 3, p in cell 3, empty in 5: both in row 1, so cells 3
	 * and 4 are collected. At most one of the four checks can be true for a piece, and none for
	 * the empty piece.
	 */
	boolean canMoveRight(SlidePiece p) {
		boolean _canMove = false;
		int i = p.randomIndex / this.levelSize;
		int l = this.emptyPiece.randomIndex / this.levelSize;

		if (i == l && p.randomIndex < this.emptyPiece.randomIndex) {
			// The size guard keeps a repeated call from adding the same pieces again.
			if (this.groupPieces.size() < Math.abs(p.randomIndex - this.emptyPiece.randomIndex)) {

				for (int m = 0; m < Math.abs(p.randomIndex - this.emptyPiece.randomIndex); m++) {
					// Each pass scans the whole grid, since cells are found by randomIndex rather
					// than grid position.
					for (int j = 0; j < this.levelSize; j++) {
						for (int k = 0; k < this.levelSize; k++) {
							if (this.pieces.get(j).get(k).randomIndex == p.randomIndex + m) {
								this.groupPieces.add(this.pieces.get(j).get(k));
							}
						}
					}
				}

			}
			_canMove = true;
		}

		return _canMove;

	}

	/**
	 * Mirror of canMoveRight for a piece right of the empty cell, collecting cells counting down
	 * from p.
	 */
	boolean canMoveLeft(SlidePiece p) {
		boolean _canMove = false;
		int i = p.randomIndex / this.levelSize;
		int l = this.emptyPiece.randomIndex / this.levelSize;

		if (i == l && p.randomIndex > this.emptyPiece.randomIndex) {
			if (this.groupPieces.size() < Math.abs(p.randomIndex - this.emptyPiece.randomIndex)) {
				for (int m = 0; m < Math.abs(p.randomIndex - this.emptyPiece.randomIndex); m++) {
					for (int j = 0; j < this.levelSize; j++) {
						for (int k = 0; k < this.levelSize; k++) {
							if (this.pieces.get(j).get(k).randomIndex == p.randomIndex - m) {
								this.groupPieces.add(this.pieces.get(j).get(k));
							}
						}
					}
				}

			}
			_canMove = true;
		}
		return _canMove;

	}

	/**
	 * Same column with p below the empty cell; the cell gap divided by levelSize is the number of
	 * rows. E.g. levelSize 3, empty in cell 1, p in cell 7: gap 6/3 = 2, collecting cells 7 and 4.
	 */
	boolean canMoveUp(SlidePiece p) {
		boolean _canMove = false;
		int i = p.randomIndex % this.levelSize;
		int l = this.emptyPiece.randomIndex % this.levelSize;

		if (i == l && p.randomIndex > this.emptyPiece.randomIndex) {
			if (this.groupPieces.size() < Math.abs(p.randomIndex - this.emptyPiece.randomIndex) / this.levelSize) {
				for (int m = 0; m < Math.abs(p.randomIndex - this.emptyPiece.randomIndex) / this.levelSize; m++) {
					for (int j = 0; j < this.levelSize; j++) {
						for (int k = 0; k < this.levelSize; k++) {
							if (this.pieces.get(j).get(k).randomIndex == p.randomIndex - (this.levelSize * m)) {
								this.groupPieces.add(this.pieces.get(j).get(k));
							}
						}
					}
				}

			}
			_canMove = true;

		}
		return _canMove;

	}

	/**
	 * Mirror of canMoveUp for a piece above the empty cell.
	 */
	boolean canMoveDown(SlidePiece p) {
		boolean _canMove = false;
		int i = p.randomIndex % this.levelSize;
		int l = this.emptyPiece.randomIndex % this.levelSize;

		if (i == l && p.randomIndex < this.emptyPiece.randomIndex) {
			if (this.groupPieces.size() < Math.abs(p.randomIndex - this.emptyPiece.randomIndex) / this.levelSize) {
				for (int m = 0; m < Math.abs(p.randomIndex - this.emptyPiece.randomIndex) / this.levelSize; m++) {
					for (int j = 0; j < this.levelSize; j++) {
						for (int k = 0; k < this.levelSize; k++) {
							if (this.pieces.get(j).get(k).randomIndex == p.randomIndex + (this.levelSize * m)) {
								this.groupPieces.add(this.pieces.get(j).get(k));
							}
						}
					}
				}
			}
			_canMove = true;

		}
		return _canMove;
	}

	/**
	 * Runs after onUp has snapped the group's x/y but before any cell changes, so p.randomIndex is
	 * still the tapped piece's old cell, which the empty piece takes. Without a group the two swap
	 * cells; otherwise each group piece shifts one cell toward the old empty cell. E.g. levelSize
	 * 3, RIGHT, p in 3, empty in 5: the empty goes to 3, and pieces in 3 and 4 go to 4 and 5.
	 */
	void movedPiece(SlidePiece p, SlidePiece.Direction dir) {
		if (this.groupPieces.size() == 0) {
			int r = this.emptyPiece.randomIndex;
			this.emptyPiece.randomIndex = p.randomIndex;
			p.randomIndex = r;
		} else {
			if (dir == SlidePiece.Direction.LEFT) {
				this.emptyPiece.randomIndex = p.randomIndex;
				for (int i = 0; i < this.groupPieces.size(); i++) {
					this.groupPieces.get(i).randomIndex = this.groupPieces.get(i).randomIndex - 1;
				}
			} else if (dir == SlidePiece.Direction.RIGHT) {
				this.emptyPiece.randomIndex = p.randomIndex;
				for (int i = 0; i < this.groupPieces.size(); i++) {
					this.groupPieces.get(i).randomIndex = this.groupPieces.get(i).randomIndex + 1;

				}
			} else if (dir == SlidePiece.Direction.UP) {
				this.emptyPiece.randomIndex = p.randomIndex;
				for (int i = 0; i < this.groupPieces.size(); i++) {
					this.groupPieces.get(i).randomIndex = this.groupPieces.get(i).randomIndex - this.levelSize;
				}
			} else if (dir == SlidePiece.Direction.DOWN) {
				this.emptyPiece.randomIndex = p.randomIndex;
				for (int i = 0; i < this.groupPieces.size(); i++) {
					this.groupPieces.get(i).randomIndex = this.groupPieces.get(i).randomIndex + this.levelSize;
				}
			}
		}

		// The empty piece is never dragged, so its pixel position is rebuilt from its new cell.
		this.emptyPiece.setX((this.emptyPiece.randomIndex % this.levelSize) * this.pieceSize);
		this.emptyPiece.setY((this.emptyPiece.randomIndex / this.levelSize) * this.pieceSize);

		this.groupPieces.clear();

		checkBoard();
	}

	/**
	 * Solved when every piece's cell equals its home index; the break leaves only the inner loop,
	 * but success stays false. Each successful check fires onPuzzleSolved.
	 */
	boolean checkBoard() {
		boolean success = true;

		for (int i = 0; i < this.levelSize; i++) {
			for (int j = 0; j < this.levelSize; j++) {
				SlidePiece p = this.pieces.get(i).get(j);
				if (p.index != p.randomIndex) {
					success = false;
					break;
				}
			}
		}

		if (success) {
			if (SlidePuzzle.puzzleStateChangedListener != null) {
				SlidePuzzle.puzzleStateChangedListener.onPuzzleSolved();
			}
		}

		return success;

	}

	/**
	 * Needed after a release without a move, when movedPiece never ran to clear the group.
	 */
	void removeGroupPieces() {
		if (this.groupPieces != null) {
			if (this.groupPieces.size() > 0) {
				this.groupPieces.clear();
			}
		}
	}

	/**
	 * No effect on a solved board, since swapPieces ignores a pair with a missing piece.
	 */
	public void useHint() {
		this.swapPieces(getPiecesForSwap());
	}

	// Returns pieces that needs to be swaped to resolve problem
	SlidePiece[] getPiecesForSwap() {
		// Both loops and swapPieces read index -1 as no piece found; these placeholders are
		// returned as they are when nothing is found.
		SlidePiece hintResolveProblemPiece = new SlidePiece();
		SlidePiece pieceToChange = new SlidePiece();

		// The outer condition stops the scan after the inner break, giving the first misplaced
		// piece in home-index order.
		for (int i = 0; i < this.levelSize && hintResolveProblemPiece.index == -1; i++) {
			for (int j = 0; j < this.levelSize; j++) {
				SlidePiece p = this.pieces.get(i).get(j);

				// Get first piece that is not on right location
				if (p.index != p.randomIndex) {
					hintResolveProblemPiece = p;
					break;
				}
			}
		}

		// Skipped on a solved board; the found piece can be the empty piece when the blank sits in
		// that home cell.
		for (int i = 0; i < this.levelSize && pieceToChange.index == -1 && hintResolveProblemPiece.index != -1; i++) {
			for (int j = 0; j < this.levelSize; j++) {
				SlidePiece p = this.pieces.get(i).get(j);

				// Get the piece currently occupying that piece's correct location
				if (hintResolveProblemPiece.index == p.randomIndex) {
					pieceToChange = p;

					break;
				}
			}
		}

		return new SlidePiece[] { hintResolveProblemPiece, pieceToChange };
	}

	/**
	 * Stores the pair for onDraw and runs a 300 ms CustomAnimation on this view; only when it ends
	 * are the cells swapped and the board checked.
	 */
	void swapPieces(final SlidePiece[] pieces) {

		if (pieces[0].index != -1 && pieces[1].index != -1) {

			arrayOfCurrentAnimatedPieces = pieces;

			CustomAnimation ca = new CustomAnimation(SlidePuzzle.this, pieces);
			ca.setDuration(300);

			ca.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					swapIndexes(pieces[0], pieces[1]);
					
					arrayOfCurrentAnimatedPieces = null;
					checkBoard();
					SlidePuzzle.lockedForHintAnimation = false;
				}
			});
			this.startAnimation(ca);
		}
	}

	/**
	 * piece1 is the misplaced piece, and piece2 sits in piece1's home cell. Order matters: piece2
	 * must copy piece1's old cell before piece1 is set to its own home index. Both startingPoints
	 * copy the pieces' current x/y, so later drags measure from there.
	 */
	void swapIndexes(SlidePiece piece1, SlidePiece piece2) {

		for (int i = 0; i < this.levelSize; i++) {
			for (int j = 0; j < this.levelSize; j++) {
				if (piece2.index == this.pieces.get(i).get(j).index) {
					this.pieces.get(i).get(j).randomIndex = piece1.randomIndex;
					this.pieces.get(i).get(j).startingPoint.setX(this.pieces.get(i).get(j).x);
					this.pieces.get(i).get(j).startingPoint.setY(this.pieces.get(i).get(j).y);
					break;
				}
			}
		}

		for (int i = 0; i < this.levelSize; i++) {
			for (int j = 0; j < this.levelSize; j++) {
				if (piece1.index == this.pieces.get(i).get(j).index) {
					this.pieces.get(i).get(j).randomIndex = piece1.index;
					this.pieces.get(i).get(j).startingPoint.setX(this.pieces.get(i).get(j).x);
					this.pieces.get(i).get(j).startingPoint.setY(this.pieces.get(i).get(j).y);
					break;
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Both branches draw the piece, so every piece is drawn once here; the animated pair is
		// drawn again afterwards so it stays above the rest.
		for (int i = 0; i < this.pieces.size(); i++) {
			ArrayList<SlidePiece> a = this.pieces.get(i);

			for (int j = 0; j < a.size(); j++) {
				if (this.arrayOfCurrentAnimatedPieces != null
						&& this.arrayOfCurrentAnimatedPieces.length == 2
						&& !a.get(j).equals(this.arrayOfCurrentAnimatedPieces[0])
						&& !a.get(j).equals(this.arrayOfCurrentAnimatedPieces[1])) {
					a.get(j).draw(canvas);
				} else {
					a.get(j).draw(canvas);
				}
			}
		}

		if (this.arrayOfCurrentAnimatedPieces != null) {
			this.arrayOfCurrentAnimatedPieces[0].draw(canvas);
			this.arrayOfCurrentAnimatedPieces[1].draw(canvas);
		}
	}

	/**
	 * Subtracting the frame offset turns touch coordinates into board pixels before hit-testing;
	 * the labelled break keeps only the first hit. Tapping the empty piece still sets tapped, but
	 * all its flags are false, so it cannot be dragged.
	 */
	private void onDown(MotionEvent event) {

		final int x = (int) (event.getX() - SlidePuzzle.frameOffset);
		final int y = (int) (event.getY() - SlidePuzzle.frameOffset);

		found: {
			for (int i = 0; i < this.pieces.size(); i++) {
				for (int j = 0; j < this.pieces.get(i).size(); j++) {
					SlidePiece p = pieces.get(i).get(j);
					if (p.inMe(x, y)) {

						if (!p.isEmptyPiece) {
							this.beginMove = true;
						}

						this.tapped = p;

						startMoveX = this.tapped.x;
						startMoveY = this.tapped.y;

						mLastTouchX = (int) event.getX();
						mLastTouchY = (int) event.getY();

						// Running all four checks also fills groupPieces for the one allowed
						// direction before the first move event.
						this.tapped.canMoveDown = canMoveDown(this.tapped);
						this.tapped.canMoveUp = canMoveUp(this.tapped);
						this.tapped.canMoveLeft = canMoveLeft(this.tapped);
						this.tapped.canMoveRight = canMoveRight(this.tapped);

						break found;
					}
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK strips the pointer index bits from the action.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			Log.d("--------", "ACTION__DOWN");
			this.isForced = false;
			onDown(event);
			break;
		}
		
		case MotionEvent.ACTION_MOVE: {

			// If the tracked pointer isn't in this event, the index is negative and nothing moves,
			// though the view still redraws.
			int pointerIndex = event.findPointerIndex(mActivePointerId);
			int dx, dy;
			if (this.tapped != null) {
				if (pointerIndex >= 0) {
					final float x = event.getX(pointerIndex);
					final float y = event.getY(pointerIndex);

					dx = (int) (x - mLastTouchX);
					dy = (int) (y - mLastTouchY);

					// Where the tapped piece would land without limits; each allowed direction
					// clamps the delta so the piece stays between its press position and one cell
					// toward the empty cell.
					Coordinate suggestiveMove = new Coordinate(this.tapped.x + dx, this.tapped.y + dy);

					// Keeps x within [startMoveX, startMoveX + pieceSize]. E.g. pieceSize 100,
					// start 0, x 80, dx 50: 130 passes 100, so dx becomes 20. The whole group
					// takes the same dx and moves as one block.
					if (this.tapped.canMoveRight) {
						if (suggestiveMove.x > (this.startMoveX + this.pieceSize))
							dx = (this.startMoveX + this.pieceSize) - this.tapped.x;
						if (suggestiveMove.x <= (this.startMoveX))
							dx = this.startMoveX - this.tapped.x;
						for (SlidePiece s : this.groupPieces) {
							s.translate(dx, 0);
						}
					}

					if (this.tapped.canMoveLeft) {
						if (suggestiveMove.x >= (this.startMoveX))
							dx = this.startMoveX - this.tapped.x;
						if (suggestiveMove.x < (this.startMoveX - this.pieceSize))
							dx = (this.startMoveX - this.pieceSize) - this.tapped.x;
						for (SlidePiece s : this.groupPieces) {
							s.translate(dx, 0);
						}

					}

					// Keeps y within [startMoveY - pieceSize, startMoveY], the vertical mirror of
					// the left case.
					if (this.tapped.canMoveUp) {
						if (suggestiveMove.y >= (this.startMoveY))
							dy = this.startMoveY - this.tapped.y;
						if (suggestiveMove.y < (this.startMoveY - this.pieceSize))
							dy = (this.startMoveY - this.pieceSize) - this.tapped.y;
						for (SlidePiece s : this.groupPieces) {
							s.translate(0, dy);
						}
					}

					if (this.tapped.canMoveDown) {
						if (suggestiveMove.y >= (this.startMoveY + this.pieceSize))
							dy = (this.startMoveY + this.pieceSize) - this.tapped.y;
						if (suggestiveMove.y < (this.startMoveY))
							dy = this.startMoveY - this.tapped.y;

						for (SlidePiece s : this.groupPieces) {
							s.translate(0, dy);
						}
					}

					// The last touch only advances when the piece may move, so for an immovable
					// piece deltas keep measuring from the press point. The first applied move of
					// a press on a non-empty piece sets isMoving.
					if (this.tapped.canMoveRight || this.tapped.canMoveLeft || this.tapped.canMoveUp || this.tapped.canMoveDown) {
						mLastTouchX = x;
						mLastTouchY = y;

						if (this.beginMove) {
							this.beginMove = false;
							isMoving = true;
						}
					}
				}
				this.invalidate();
			}
			break;
		}
		// Cancel ends the drag like a lift, so pieces still snap.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			Log.i("OVO", "Regularan UP");
			onUp();
			break;
		
		}

		// Returning true keeps this gesture's move and up events coming to this listener.
		return true;
	}

	/**
	 * The starting value of dir only matters when no flag is set, and then the piece cannot have
	 * moved.
	 */
	public void onUp() {

		SlidePiece.Direction dir = SlidePiece.Direction.DOWN;

		boolean shouldPlayPieceSnappedToBoardSound = false;
		
		if (this.tapped != null) {

			if (isMoving) {
				isMoving = false;

				if(!isForced) {
					SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_connect);
				}
			}

			// Each group piece is clamped to one cell of travel and rounded to the nearest
			// multiple of pieceSize, so a drag past half a cell commits and a shorter one springs
			// back. E.g. pieceSize 100, start 0: x 60 rounds to 100, x 40 to 0.
			if (this.tapped.canMoveRight) {
				
				for (int i = 0; i < this.groupPieces.size(); i++) {
					int x = this.groupPieces.get(i).x;

					if (x < groupPieces.get(i).startingPoint.x) {
						x = groupPieces.get(i).startingPoint.x;
					}

					if ((x + this.pieceSize) > (groupPieces.get(i).startingPoint.x + this.pieceSize * 2)) {
						x = groupPieces.get(i).startingPoint.x + this.pieceSize;
					}
					
					// Math.round of a double returns a long, hence the cast back to int.
					int toX = ((int) (Math.round((double) x / this.pieceSize)) * this.pieceSize);
					this.groupPieces.get(i).setX(toX);
				}

				dir = SlidePiece.Direction.RIGHT;
			}

			if (this.tapped.canMoveLeft) {
				for (int i = 0; i < this.groupPieces.size(); i++) {
					int x = this.groupPieces.get(i).x;

					if (x < groupPieces.get(i).startingPoint.x - this.pieceSize) {
						x = groupPieces.get(i).startingPoint.x - this.pieceSize;
					}

					if ((x + this.pieceSize) > (groupPieces.get(i).startingPoint.x + this.pieceSize)) {
						x = groupPieces.get(i).startingPoint.x;
					}
					
					int toX = ((int) (Math.round((double) x / this.pieceSize)) * this.pieceSize);
					this.groupPieces.get(i).setX(toX);
				}

				dir = SlidePiece.Direction.LEFT;
			}

			if (this.tapped.canMoveUp) {
				for (int i = 0; i < this.groupPieces.size(); i++) {
					int y = this.groupPieces.get(i).y;

					if (y < groupPieces.get(i).startingPoint.y - this.pieceSize) {
						y = groupPieces.get(i).startingPoint.y - this.pieceSize;
					}

					if ((y + this.pieceSize) > (groupPieces.get(i).startingPoint.y + this.pieceSize)) {
						y = groupPieces.get(i).startingPoint.y;
					}
					
					
					int toY = ((int) (Math.round((double) y / this.pieceSize)) * this.pieceSize);
					this.groupPieces.get(i).setY(toY);
				}

				dir = SlidePiece.Direction.UP;
			}

			if (this.tapped.canMoveDown) {
				for (int i = 0; i < this.groupPieces.size(); i++) {
					int y = this.groupPieces.get(i).y;

					if (y < groupPieces.get(i).startingPoint.y - this.pieceSize) {
						y = groupPieces.get(i).startingPoint.y - this.pieceSize;
					}

					if ((y + this.pieceSize) > (groupPieces.get(i).startingPoint.y + this.pieceSize * 2)) {
						y = groupPieces.get(i).startingPoint.y + this.pieceSize;
					}
					
					int toY = ((int) (Math.round((double) y / this.pieceSize)) * this.pieceSize);
					this.groupPieces.get(i).setY(toY);
				}

				dir = SlidePiece.Direction.DOWN;
			}

			// A piece that snapped back to its startingPoint made no move, so nothing is
			// committed; otherwise the new positions become the resting points before movedPiece
			// updates cells.
			if (this.tapped.startingPoint != null) {
				if (!(this.tapped.startingPoint.x == this.tapped.x && this.tapped.startingPoint.y == this.tapped.y)) {
					
					//New point position
					if (groupPieces != null && groupPieces.size() > 0) {
						for (int i = 0; i < this.groupPieces.size(); i++) {
							this.groupPieces.get(i).startingPoint.x = this.groupPieces.get(i).x;
							this.groupPieces.get(i).startingPoint.y = this.groupPieces.get(i).y;
						}
					} else {
						this.tapped.startingPoint.x = this.tapped.x;
						this.tapped.startingPoint.y = this.tapped.y;
					}
					
					// The flag only decides whether movedPiece runs; no sound is played for it
					// here.
					shouldPlayPieceSnappedToBoardSound = true;
				}
			}
		}

		if(shouldPlayPieceSnappedToBoardSound) {
			movedPiece(this.tapped, dir);
		}

		this.invalidate();
		removeGroupPieces();
		// Clearing tapped ends the gesture, so later move events are ignored until the next press.
		this.tapped = null;
	}

	/**
	 * When a puzzle is selected, the chronometer text is turned into milliseconds and stored with
	 * the puzzle and list item state. The layout is then written in home-index order as cell+x+y|
	 * per piece; e.g. a piece in cell 4 at 100,100 gives 4+100+100|.
	 */
	public void savePuzzle() {
		if (UIApplication.currentSelectedPuzzle != null) {
			UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()] = Utils.getElipsedTimeInMilliSec(PlaySlideActivity.chronometer.getText().toString());

			if (UIApplication.currentSelectedPuzzle != null) {
				UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, 6, UIApplication.gameElipsedTime[UIApplication.PUZZLE_MODE.getValue()], PuzzleMode.SLIDE);
				UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, 6);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pieces.size(); i++) {

			for (int j = 0; j < pieces.get(i).size(); j++) {
				sb.append(String.valueOf(pieces.get(i).get(j).randomIndex) + "+" + String.valueOf(pieces.get(i).get(j).x + "+" + String.valueOf(pieces.get(i).get(j).y) + "|"));
			}
		}

		// The key joins puzzleID and levelSize, so each board size keeps its own layout; apply()
		// updates the in-memory preferences at once and writes to disk in the background.
		UIApplication.editor.putString(this.puzzleID + "_" + this.levelSize, sb.toString());
		UIApplication.editor.apply();
	}

	/**
	 * Reverses savePuzzle: entry i is the i-th piece in home-index order, matching index
	 * i*levelSize+j in generatePuzzle, and holds {cell, x, y}. Returns null when nothing is
	 * stored. split drops the empty text after the last bar, and a malformed number makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private HashMap<Integer, Integer[]> loadPuzzleInfo() {

		String s = UIApplication.prefs.getString(this.puzzleID + "_" + this.levelSize, null);

		if (s != null) {
			HashMap<Integer, Integer[]> m = new HashMap<Integer, Integer[]>();

			String[] sA = s.split("\\|");

			for (int i = 0; i < sA.length; i++) {
				String[] a = sA[i].split("\\+");

				m.put(i, new Integer[] { Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]) });

			}

			return m;
		} else {
			return null;
		}
	}

	/**
	 * Recycles the shared bitmaps and every piece's image; Android throws when a recycled bitmap
	 * is drawn, so the view must not draw after this.
	 */
	public void freePuzzleResources() {
		if (this.puzzleImage != null && !this.puzzleImage.isRecycled())
			this.puzzleImage.recycle();
		this.puzzleImage = null;

		if (this.glowImage != null && !this.glowImage.isRecycled())
			this.glowImage.recycle();
		this.glowImage = null;

		if (this.frame != null && !this.frame.isRecycled())
			this.frame.recycle();
		this.frame = null;

		if (this.blackBgd != null && !this.blackBgd.isRecycled())
			this.blackBgd.recycle();
		this.blackBgd = null;

		for (int i = 0; i < this.pieces.size(); i++) {
			ArrayList<SlidePiece> a = this.pieces.get(i);
			for (int j = 0; j < a.size(); j++) {
				if (a.get(j) != null && a.get(j).image != null && !a.get(j).image.isRecycled())
					a.get(j).image.recycle();
			}
		}
	}

	/**
	 * Marks the release as forced so onUp skips the connect sound; the next ACTION_DOWN resets
	 * isForced.
	 */
	@Override
	public void onForceUpEvent() {
		if(!this.isForced)
			this.isForced = true;
		onUp();
	}
	
	
}
