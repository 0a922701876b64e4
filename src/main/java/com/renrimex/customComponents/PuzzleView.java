/*
 * A custom view that draws a single shared puzzle and lets one finger drag groups of pieces across
 * it. A loadPuzzle call must set the static puzzle first, because onDraw and every touch handler
 * use it directly. Touches go from onTouchEvent to onDown, which finds and raises the touched
 * group, then to onScroll, which moves that group within the scroll limits. On release the move is
 * counted and the group tries to snap to a neighbour. The puzzle, the tapped piece, the
 * drawJustOne flag and the scroll limits are static, so all instances and the static helpers share
 * them.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.renrimex.PlayPuzzleActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Piece;
import com.renrimex.models.Puzzle;
import com.renrimex.models.PuzzleGenerator;
import com.renrimex.models.PuzzleGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class PuzzleView extends View implements Animation.AnimationListener {
    /**
     * Shared with the static helpers bringGroupToFront and setScrollLimits, and replaced by each
     * loadPuzzle call.
     */
    public static Puzzle puzzle;
    /**
     * Last position of the active pointer, used to turn the absolute positions of move events into
     * deltas between events.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Set to INVALID_POINTER_ID on release or cancel, so findPointerIndex returns a negative index
     * and later move events are ignored until the next down.
     */
    int mActivePointerId;
    /**
     * Raised when a touch lands on a piece and cleared by the first scroll, so the pickup sound
     * plays once per drag.
     */
    private boolean beginMove;
    /**
     * Stays true only for a newly generated puzzle; loading from a save directory clears it, so a
     * restored layout is not shuffled on its first draw.
     */
    private boolean firstDraw = true;
    /**
     * Pieces whose coordinates onScroll checks against the scroll limits; onDown sets all four to
     * the tapped piece.
     */
    Piece currEndLeft;
    Piece currEndTop;
    Piece currEndRight;
    Piece currEndBottom;
    Piece lastTappedPiece;

    /**
     * Bounds that setScrollLimits computes, which onScroll compares against the tracked piece's x
     * and y.
     */
    public static int maxLeft;
    public static int maxTop;
    public static int maxRight;
    public static int maxBottom;
    public static int pauseX;
    public static int pauseY;

    int currentMaxLeft;
    int currentMaxTop;
    int currentMaxRight;
    int currentMaxBottom;
    /**
     * True only once a drag has really begun moving, so the drop sound on release follows a real
     * drag and not a plain tap.
     */
    private boolean scrooling;

    Activity mActivity;

    /**
     * Touch coordinates and most deltas are divided by this; it stays at 1 in this class.
     */
    private float scale = 1;
    /**
     * Piece under the current drag, or null when the last down missed every piece.
     */
    public static Piece tapped = null;
    public static boolean drawJustOne = false;


    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PuzzleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PuzzleView(Activity activity) {

        super(activity);
        mActivity = activity;
    }

    /**
     * Uses the first piece's width, or PuzzleGenerator.pieceSize if there is no puzzle or the
     * width is not positive. Large pieces may hang half off each edge; small ones must stay fully
     * inside. For example, with screen width 1000 and piece width 240, 120 exceeds 100, so maxLeft
     * is -120 and maxRight is 880. With width 160, 80 does not exceed 100, so maxLeft is 0 and
     * maxRight is 840. The container's height sets the vertical bound.
     */
    public static void setScrollLimits(RelativeLayout containerRL) {
        int topPaddingPortrait = containerRL.getHeight();

        int pieceWidth;
        if (puzzle == null || puzzle.getPieces() == null
                || puzzle.getPieces().get(0) == null || puzzle.getPieces().get(0).getWidth()<=0)
            pieceWidth = PuzzleGenerator.pieceSize;
        else
            pieceWidth = puzzle.getPieces().get(0).getWidth();
        if (pieceWidth / 2 > UIApplication.screenWidth / 10) {
            int maxPuzzleOver = -pieceWidth / 2;
            maxLeft = maxPuzzleOver;
            maxRight = UIApplication.screenWidth - pieceWidth / 2;
            maxTop = maxPuzzleOver;
            maxBottom = topPaddingPortrait - pieceWidth / 2;
        } else {
            maxLeft = 0;
            maxRight = UIApplication.screenWidth - pieceWidth;
            maxTop = 0;
            maxBottom = topPaddingPortrait - pieceWidth;
        }
    }

    /**
     * Generates a fresh puzzle and saves it at once to the directory for this puzzle ID and
     * dimension. Serials are reset afterwards so the next load starts its own numbering.
     */
    public void loadPuzzle(int dimension, String puzzleID) {
        PuzzleGenerator generator = new PuzzleGenerator(getContext());
        puzzle = generator.generatePuzzle(getContext(), dimension, puzzleID);
        if (puzzle != null) {
            String saveDir = Utils.getPuzzleDirectoryLocation(getContext(), puzzleID, dimension);
            puzzle.savePuzzle(getContext(), saveDir, true);
        }
        Piece.resetSerial();
    }


    public void loadPuzzle(String saveDir) {
        puzzle = new Puzzle(getContext(), saveDir);
        firstDraw = false;
        Piece.resetSerial();
    }

    public void savePuzzle(String saveDir) {
        if (puzzle != null) {
            puzzle.savePuzzle(getContext(), saveDir, false);
        }
    }

    /**
     * Shuffling waits for the first draw because the view only has a real width and height once it
     * has been laid out.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (firstDraw) {
            firstDraw = false;
            puzzle.shuffle(getWidth(), getHeight());
        }

        puzzle.draw(canvas);

    }

    private void onDown(MotionEvent event) {
        Piece p = null;
        boolean out = true;

        // Scans from the end of the list, where bringGroupToFront puts the most recently raised
        // groups, so the newest piece under the finger wins.
        for (int i = puzzle.getPieces().size() - 1;
             i >= 0; i--) {
            Piece check = puzzle.getPieces().get(i);
            if (check.inMe((int) (event.getX() / scale),
                    (int) (event.getY() / scale))) {
                out = false;
                p = check;
                drawJustOne = true;
                bringGroupToFront(p);
                beginMove = true;
                scrooling = false;
                invalidate();
                // Touching the piece that is already tapped keeps the current trackers, because p
                // becomes null and the reset below is skipped.
                if (p == tapped) {
                    p = null;
                }
                break;
            }
        }
        if (p != null) {
            tapped = p;
            lastTappedPiece = tapped;

            currEndLeft = tapped;
            currentMaxLeft = currEndLeft.getX();
            currEndTop = tapped;
            currentMaxTop = currEndTop.getY();
            currEndRight = tapped;
            currentMaxRight = currEndRight.getX();
            currEndBottom = tapped;
            currentMaxBottom = currEndBottom.getY();
        }
        // A miss clears tapped, so the following move events do nothing.
        if (out) {
            tapped = null;
        }
    }

    /**
     * Distances are the previous position minus the current one. An axis is frozen when the
     * tracked piece is at or beyond that axis's limit and the motion points further out. For
     * example, with maxLeft 0, a piece at x -3 and a distanceX of 10, only vertical movement is
     * applied.
     */
    private void onScroll(float distanceX, float distanceY) {
        if (tapped != null) {
            if (beginMove) {
                beginMove = false;
                scrooling = true;
                SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_pickup);
            }
            // Read again on every event because the previous translate moved the group.
            currentMaxLeft = currEndLeft.getX();
            currentMaxRight = currEndRight.getX();
            currentMaxTop = currEndTop.getY();
            currentMaxBottom = currEndBottom.getY();

            if (currentMaxLeft <= maxLeft && distanceX >= 0) {
                if ((currentMaxTop <= maxTop && distanceY >= 0) || (currentMaxBottom >= maxBottom && distanceY <= 0)) {
                    tapped.getGroup().translate(
                            0,
                            0);
                } else {
                    tapped.getGroup().translate(
                            0,
                            (int) (distanceY / scale));
                }
            } else if (currentMaxRight >= maxRight && distanceX <= 0) {
                if ((currentMaxTop <= maxTop && distanceY >= 0) || (currentMaxBottom >= maxBottom && distanceY <= 0)) {
                    tapped.getGroup().translate(
                            0,
                            0);
                } else {
                    tapped.getGroup().translate(
                            0,
                            (int) (distanceY / scale));
                }
            } else if ((currentMaxTop <= maxTop && distanceY >= 0) || (currentMaxBottom >= maxBottom && distanceY <= 0)) {
                tapped.getGroup().translate(
                        (int) distanceX,
                        0);
            } else {
                tapped.getGroup().translate(
                        (int) (distanceX / scale),
                        (int) (distanceY / scale));
            }
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the solved animation or the pause runs, touches are consumed and the drag is
        // dropped.
        if (UIApplication.lockForPuzzleSolvedAnimation
                || PlayPuzzleActivity.pausePressedLock) {
            tapped = null;
            return true;
        }
        final int action = ev.getActionMasked();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();

                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = ev.getPointerId(0);

                onDown(ev);

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                // A negative index means no active pointer, as after a cancel or release.
                if (pointerIndex >= 0) {
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    // Deltas are negated to match onScroll's previous-minus-current convention.
                    onScroll(-dx, -dy);

                    // Remember this touch position for the next move event
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // The action was already masked, so this index is always 0, the first pointer.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up.
                    if (tapped != null) {
                        // Counted for any release over a piece, including a tap that did not move
                        // it.
                        UIApplication.numOfMoves[UIApplication.PUZZLE_MODE.getValue()]++;
                    }
                    drawJustOne = false;
                    // Runs even when nothing is tapped; checkSurroundings returns false for null.
                    checkSurroundings(tapped);
                    if (scrooling) {
                        scrooling = false;
                        SoundManager.getInstance(getContext()).playSounds(R.raw.puzzle_drop);
                    }
                    invalidate();
                    mActivePointerId = INVALID_POINTER_ID;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

        }
        return true;
    }

    /**
     * Collects the indexes of every piece in p's group from a clone, then removes those pieces and
     * appends them in their old relative order. For example, with pieces A, B, C, D, where B and D
     * form p's group, the result is A, C, B, D. A group of one just moves p to the end.
     */
    public static void bringGroupToFront(Piece p) {
        ArrayList<Piece> removedPieces = new ArrayList<>();
        ArrayList<Integer> removedInd = new ArrayList<>();

        ArrayList<Piece> pieces = (ArrayList<Piece>) puzzle.getPieces().clone();
        for (Piece piece : pieces) {
            if (p.getGroup().sameGroup(p, piece)) {
                removedInd.add(pieces.indexOf(piece));
            }

        }


        if (removedInd.size() > 1) {
            for (int i = 0; i < pieces.size(); i++) {


                for (int j = 0; j < removedInd.size(); j++) {
                    if (removedInd.get(j) == i) {
                        removedPieces.add(puzzle.pieces.get(i));
                    }
                }
            }
            for (int i = 0; i < removedPieces.size(); i++) {
                puzzle.pieces.remove(removedPieces.get(i));
            }
            puzzle.pieces.addAll(removedPieces);


        } else {
            puzzle.pieces.remove(p);
            puzzle.pieces.add(p);
        }
    }

    /**
     * Returns the leftmost, topmost, rightmost and bottommost pieces of p's group in that order,
     * starting from p. On ties the piece found first is kept.
     */
    Piece[] getEndPieces(Piece p) {
        Piece endPieces[] = new Piece[4];
        int minX = 0;
        int maxX = 0;
        int maxY = 0;
        int minY = 0;
        minX = p.getX();
        maxX = p.getX();
        minY = p.getY();
        maxY = p.getY();

        Piece left = p;
        Piece right = p;
        Piece up = p;
        Piece down = p;

        Iterator<Piece> iter = p.getGroup().group.iterator();
        while (iter.hasNext()) {
            Piece t = iter.next();
            if (t.getX() < minX) {
                minX = t.getX();
                left = t;
            } else if (t.getX() > maxX) {
                maxX = t.getX();
                right = t;
            }
            if (t.getY() < minY) {
                minY = t.getY();
                up = t;

            }
            if (t.getY() > maxY) {
                maxY = t.getY();
                down = t;
            }
        }
        endPieces[0] = left;
        endPieces[1] = up;
        endPieces[2] = right;
        endPieces[3] = down;

        return endPieces;
    }

    /**
     * Works only for unrotated pieces. Each piece of the group is tried in turn against its left,
     * right, top and bottom neighbours. The first neighbour that is in position and belongs to
     * another group gets the piece snapped to it, and the method stops after that one snap.
     */
    boolean checkSurroundings(Piece p) {
        if (p != null) {
            if (p.getOrientation() != 0)
                return false;
            else {
                Iterator<Piece> iter = p.getGroup().group.iterator();
                while (iter.hasNext()) {
                    Piece t = iter.next();
                    if (t.inLeft() && t.getGroup().serial != t.getLeft().getGroup().serial) {
                        t.snap(t.getLeft());
                        return true;
                    } else if (t.inRight() && t.getGroup().serial != t.getRight().getGroup().serial) {
                        t.snap(t.getRight());
                        return true;
                    } else if (t.inTop() && t.getGroup().serial != t.getTop().getGroup().serial) {
                        t.snap(t.getTop());
                        return true;
                    } else if (t.inBottom() && t.getGroup().serial != t.getBottom().getGroup().serial) {
                        t.snap(t.getBottom());
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    // return values: 0 nothing, 1 group close, 2 single piece close
    public int hint() {
        if (puzzle != null) {
            int result = 0;
            // With no piece touched yet, a random piece becomes the hint's subject.
            if (lastTappedPiece == null) {
                Random generator = new Random();
                int n = generator.nextInt(puzzle.pieces.size());
                if (puzzle.pieces != null && puzzle.pieces.size() > 0)
                    lastTappedPiece = puzzle.pieces.get(n);
                else
                    return result;
            }

            // Tries the piece itself first and reports 2. Otherwise it tries each piece of its
            // group and reports 1 on the first that joins.
            if (snapWithPiece(lastTappedPiece)) {
                result = 2;
            } else {
                Iterator<Piece> iter = lastTappedPiece.getGroup().group.iterator();
                while (iter.hasNext()) {
                    Piece t = iter.next();
                    if (snapWithPiece(t)) {
                        result = 1;
                        break;
                    }
                }
            }
            invalidate();
            return result;
        }
        return 0;

    }

    /**
     * Unlike checkSurroundings, this ignores position: the first neighbour in another group is
     * snapped onto p, and p's group is then raised so the merged pieces draw on top.
     */
    boolean snapWithPiece(Piece p) {
        PuzzleGroup group = p.getGroup();
        boolean moved = false;
        if (p.getLeft() != null && (group.getSerial() != p.getLeft().getGroup().getSerial())) {
            p.getLeft().snap(p);
            moved = true;
        } else if (p.getRight() != null && (group.getSerial() != p.getRight().getGroup().getSerial())) {
            p.getRight().snap(p);
            moved = true;
        } else if (p.getTop() != null && (group.getSerial() != p.getTop().getGroup().getSerial())) {
            p.getTop().snap(p);
            moved = true;
        } else if (p.getBottom() != null && (group.getSerial() != p.getBottom().getGroup().getSerial())) {
            p.getBottom().snap(p);
            moved = true;
        }

        if (moved) {
            bringGroupToFront(p);
        }

        return moved;
    }

    /**
     * Scatters the pieces within the view's current size and redraws.
     */
    public void shuffle() {
        puzzle.shuffle(getWidth(), getHeight());
        this.invalidate();
    }

    /**
     * The view fades out over two seconds; the actual solving happens in onAnimationEnd.
     */
    public void solve() {
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(2000);
        fadeOutAnimation.setAnimationListener(this);
        this.startAnimation(fadeOutAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Translates the group of the first piece by that piece's own x and y, then redraws.
        Puzzle.solve(null);
        Piece p = puzzle.getPieces().get(0);
        p.getGroup().translate(p.getX(), p.getY());
        invalidate();
    }

    /**
     * Recycles and clears the three bitmaps of each piece, skipping any already recycled. Nothing
     * happens when there is no puzzle or it has no pieces.
     */
    public void freePuzzleResources() {
        if (puzzle == null || puzzle.pieces == null || puzzle.pieces.size() <= 0)
            return;
        for (Piece piece : puzzle.pieces) {
            if (!piece.display.isRecycled()) {
                piece.display.recycle();
                piece.display = null;
            }
            if (!piece.original.isRecycled()) {
                piece.original.recycle();
                piece.original = null;
            }
            if (!piece.dragingBgd.isRecycled()) {
                piece.dragingBgd.recycle();
                piece.dragingBgd = null;
            }
        }
    }
}
