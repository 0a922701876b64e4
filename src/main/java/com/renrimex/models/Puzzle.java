/*
 * Holds a jigsaw board as pieces in drawing order, built fresh from a bitmap or from a save
 * folder, and writes it back. Both constructors cut the picture through PuzzleGenerator.cut, which
 * adds pieces in picture order at their solved positions; the loading constructor then reorders
 * them and rebuilds their groups from board.txt. The static current records the last board built
 * and serves solve(null). Loading and saving also update the jigsaw slots of UIApplication's
 * elapsed-time and move-count arrays.
 */
package com.renrimex.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.renrimex.PlayPuzzleActivity;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.IPuzzleStateChanged;
import com.renrimex.customComponents.PuzzleView;
import com.renrimex.helpers.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * A jigsaw board: its pieces in drawing order. A save folder holds the picture (image.png) and the
 * board (board.txt: "dimension elapsedMillis moves", then "row col x y group" per piece).
 */
public class Puzzle {
    /**
     * Fired by loaded(); while it is null no event is sent.
     */
    public static IPuzzleStateChanged puzzleLoadedEvent;
    static Puzzle current;

    public ArrayList<Piece> pieces = new ArrayList<>();
    int dimension;
    Bitmap image;

    Puzzle(Bitmap image, int dimension) {
        this.image = image;
        this.dimension = dimension;
        // Every piece starts at its solved position, and shuffling is a separate call. This
        // constructor does not fire loaded().
        PuzzleGenerator.cut(this, image, dimension);
        current = this;
    }

    /** Rebuilds the board, its time and its moves as savePuzzle left them in saveDir. */
    public Puzzle(Context context, String saveDir) {
        this.image = BitmapFactory.decodeFile(saveDir + "/image.png");
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(saveDir, "board.txt")))) {
            String[] head = reader.readLine().split(" ");
            dimension = Integer.parseInt(head[0]);
            UIApplication.gameElipsedTime[PuzzleMode.JIGSAW.getValue()] = Long.parseLong(head[1]);
            UIApplication.numOfMoves[PuzzleMode.JIGSAW.getValue()] = Integer.parseInt(head[2]);
            // Cutting again rebuilds the pieces and their bitmaps. The copy keeps them in picture
            // order, so the piece at row r, column c sits at r x dimension + c: in a 4 x 4 board,
            // "2 3" picks index 11.
            PuzzleGenerator.cut(this, image, dimension);
            ArrayList<Piece> inPictureOrder = new ArrayList<>(pieces);
            pieces.clear();
            HashMap<Integer, PuzzleGroup> groups = new HashMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] t = line.split(" ");
                Piece p = inPictureOrder.get(Integer.parseInt(t[0]) * dimension + Integer.parseInt(t[1]));
                p.x = Integer.parseInt(t[2]);
                p.y = Integer.parseInt(t[3]);
                int groupIndex = Integer.parseInt(t[4]);
                // The first piece read with a group number lends its own fresh group to that
                // number, and each later piece with the same number is added to that group.
                if (!groups.containsKey(groupIndex)) {
                    groups.put(groupIndex, p.group);
                } else {
                    p.group = groups.get(groupIndex);
                    p.group.group.add(p);
                }
                // Pieces are appended in file order, which restores the saved drawing order.
                pieces.add(p);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        current = this;
        loaded();
    }

    void loaded() {
        if (puzzleLoadedEvent != null) {
            puzzleLoadedEvent.onPuzzleLoaded();
        }
    }

    public ArrayList<Piece> getPieces() {
        return pieces;
    }

    /** Scatters every group at random inside a width x height board. */
    public void shuffle(int width, int height) {
        Random random = new Random();
        int size = pieces.get(0).width;
        for (Piece p : pieces) {
            // Only the piece listed first in its group moves that group. translate subtracts its
            // arguments, so that piece lands on the random spot: x 50 and a draw of 200 give
            // translate(-150), which leaves x at 200. The group's other pieces keep their offsets.
            if (p.group.group.get(0) == p) {
                // Math.max(1, ...) keeps the bound of nextInt positive when the board is no wider
                // than a piece; the coordinate is then 0.
                p.group.translate(p.x - random.nextInt(Math.max(1, width - size)),
                        p.y - random.nextInt(Math.max(1, height - size)));
            }
        }
    }

    public void draw(Canvas canvas) {
        for (Piece p : pieces) {
            // Pieces later in the list are drawn over earlier ones. While a single group is being
            // dragged, its pieces use the thicker yellow-framed bitmap.
            boolean dragged = PuzzleView.drawJustOne && PuzzleView.tapped != null && PuzzleView.tapped.group == p.group;
            canvas.drawBitmap(dragged ? p.dragingBgd : p.display, p.x, p.y, null);
        }
    }

    /**
     * Writes the board to saveDir, and the picture too when withImage is set (a new game). A save
     * during play also keeps the time and state 6 (paused) of the current puzzle.
     */
    public void savePuzzle(Context context, String saveDir, boolean withImage) {
        long elapsed = 0;
        // With withImage set, or without a chronometer, elapsed stays 0 and the header records 0
        // ms.
        if (!withImage && PlayPuzzleActivity.chronometer != null) {
            elapsed = Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString());
            UIApplication.gameElipsedTime[PuzzleMode.JIGSAW.getValue()] = elapsed;
            if (UIApplication.currentSelectedPuzzle != null) {
                UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, 6, elapsed, PuzzleMode.JIGSAW);
                if (UIApplication.currentSelectedListItem != null)
                    UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, 6);
            }
        }
        File dir = new File(saveDir);
        dir.mkdirs();
        try {
            if (withImage) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, "image.png"))) {
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            ArrayList<PuzzleGroup> groups = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            sb.append(dimension).append(' ').append(elapsed).append(' ')
                    .append(UIApplication.numOfMoves[PuzzleMode.JIGSAW.getValue()]).append('\n');
            for (Piece p : pieces) {
                // Group numbers follow first appearance in drawing order: the first piece's group
                // is 0, the next new group is 1, and so on. The loading constructor relies on
                // these numbers to regroup pieces.
                if (!groups.contains(p.group)) {
                    groups.add(p.group);
                }
                sb.append(p.row).append(' ').append(p.col).append(' ').append(p.x).append(' ').append(p.y)
                        .append(' ').append(groups.indexOf(p.group)).append('\n');
            }
            // FileWriter replaces any earlier board.txt in the folder.
            try (FileWriter writer = new FileWriter(new File(dir, "board.txt"))) {
                writer.write(sb.toString());
            }
        } catch (IOException e) {
            // I/O failures leave as an unchecked RuntimeException wrapping the IOException.
            throw new RuntimeException(e);
        }
    }

    /** Puts every piece of the given puzzle (the current one when null) in place, as one group. */
    public static void solve(Puzzle puzzle) {
        Puzzle target = puzzle != null ? puzzle : current;
        Piece first = target.pieces.get(0);
        for (Piece p : target.pieces) {
            // Solved positions are col x width and row x width: with width 100, the piece at row
            // 1, column 2 goes to (200, 100).
            p.x = p.col * p.width;
            p.y = p.row * p.width;
            // Each piece outside the first piece's group moves into it. No onPuzzleSolved event is
            // sent from here.
            if (p.group != first.group) {
                p.group.group.remove(p);
                p.group = first.group;
                first.group.group.add(p);
            }
        }
    }
}
