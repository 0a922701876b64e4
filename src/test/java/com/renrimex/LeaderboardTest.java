/*
 * Robolectric tests of the leaderboard. play sets up a solved 4 x 4 jigsaw with a given best time,
 * opens LeaderboardActivity, fills in the name dialog it shows and waits for rows. The first test
 * registers a player, renames them, then clears local data and registers a faster player against
 * the same running server, so the second board's ranking cannot come from prefs. The second test
 * runs without a server and expects the register error toast and a closed screen.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest extends TestSupport {

    /** A player whose best 4 x 4 jigsaw time is bestMillis opens the board and gives a name. */
    private LeaderboardActivity play(String name, long bestMillis) {
        UIApplication.PUZZLE_MODE = PuzzleMode.JIGSAW;
        UIApplication.currentChosenDimension = 4;
        UIApplication.currentSelectedPuzzle = new PuzzleGame(1, "Red triangle", "i", "m", PuzzleMode.JIGSAW);
        // Index 1 with state 7 marks the 4 x 4 game as solved; bestMillis is the time that ranks
        // the player.
        UIApplication.currentSelectedPuzzle.savePuzzleState(1, 7, bestMillis, PuzzleMode.JIGSAW);
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        // With no saved name the screen asks for one; the wait ends when the name dialog is the
        // latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ChangeNameDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtUserName)).setText(name);
        dialog.findViewById(R.id.btnOk).performClick();
        RecyclerView rows = board.findViewById(R.id.rvContent);
        waitFor(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        return board;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void playersGetANameAndRankByBestTime() throws Exception {
        startServer("src/main/assets");
        LeaderboardActivity first = play("Ana", 125000);
        assertEquals("Ana", UIApplication.prefs.getString("registerUser", null));
        RelativeLayout pinned = first.findViewById(R.id.rlLocalUserHolder);
        assertEquals(View.VISIBLE, pinned.getVisibility());
        assertEquals("1", text(pinned, R.id.txtUserPosition));
        assertEquals("Ana", text(pinned, R.id.txtUserName));
        // 125000 ms is 2 min 5 s, shown as 02:05.
        assertEquals("02:05", text(pinned, R.id.txtUserBestTime));

        // a new name from the button replaces the pinned row
        idle(600);
        first.findViewById(R.id.btnChangeName).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtUserName)).setText("Anna");
        rename.findViewById(R.id.btnOk).performClick();
        waitFor(() -> "Anna".equals(text(pinned, R.id.txtUserName)));
        // The pinned holder still has one child, so the renamed row replaced the old one rather
        // than being added beside it.
        assertEquals(1, pinned.getChildCount());

        // a second player on another device, faster
        first.getSharedPreferences("ellavia", 0).edit().clear().commit();
        UIApplication.prefs.edit().remove("registerUser").commit();
        LeaderboardActivity second = play("Bo", 60000);
        RecyclerView rows = second.findViewById(R.id.rvContent);
        // Both rows come from the server: Bo at 60000 ms (01:00) ranks above Anna at 125000 ms,
        // and Bo's pinned row also shows position 1.
        assertEquals(2, rows.getChildCount());
        assertEquals("1", text(rows.getChildAt(0), R.id.txtUserPosition));
        assertEquals("Bo", text(rows.getChildAt(0), R.id.txtUserName));
        assertEquals("01:00", text(rows.getChildAt(0), R.id.txtUserBestTime));
        assertEquals("2", text(rows.getChildAt(1), R.id.txtUserPosition));
        assertEquals("Anna", text(rows.getChildAt(1), R.id.txtUserName));
        assertEquals("1", text(second.findViewById(R.id.rlLocalUserHolder), R.id.txtUserPosition));
    }

    @Test
    public void serverDownGivesTheErrorAndCloses() {
        // No server is started here, so registering the player fails.
        UIApplication.currentSelectedPuzzle = new PuzzleGame(1, "Red triangle", "i", "m", PuzzleMode.JIGSAW);
        UIApplication.currentChosenDimension = 4;
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        waitFor(board::isFinishing);
        assertEquals(board.getString(R.string.registerUserError), ShadowToast.getTextOfLatestToast());
    }
}
