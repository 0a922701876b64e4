/*
 * Robolectric tests for the pause dialog and the hint shop of the game screens. Each test starts a
 * game or the home screen and clicks through its dialogs, moving the main looper's clock with
 * idle. It then checks the timer text, the shared preferences and the hint count in UIApplication.
 * Games come from the helpers in JigsawGameTest and SlideGameTest, and ad and video calls go to
 * the com.cms classes, whose show calls return false.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrimex.customComponents.ShopDialog;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopAndPauseTest extends TestSupport {

    @Test
    public void pauseStopsTheClockAndItsSoundSwitchPersists() {
        PlayPuzzleActivity game = JigsawGameTest.startGame(JigsawGameTest.playIntent(PuzzleMode.JIGSAW, 0, R.id.btnPlay));
        // The 4.5 s before the pause and the 1.1 s after resume are the only play time; the 10 s
        // idled while paused must not reach the clock.
        idle(4500);
        game.findViewById(R.id.btnPause).performClick();
        idle(10000);
        Switch sound = game.pausedGameDialog.findViewById(R.id.swSound);
        assertTrue(sound.isChecked());
        sound.setChecked(false);
        // Unchecking the switch on its own writes soundOn to the preferences and turns the
        // SoundManager off, with no separate save step.
        assertFalse(UIApplication.prefs.getBoolean("soundOn", true));
        assertFalse(SoundManager.getInstance(game).isSoundOn());

        game.pausedGameDialog.findViewById(R.id.btnResume).performClick();
        idle(1100);
        assertFalse(game.pausedGameDialog.isShowing());
        long shown = Utils.getElipsedTimeInMilliSec(PlayPuzzleActivity.chronometer.getText().toString());
        // With the pause honoured, the timer reads about 4500 + 1100 = 5600 ms; had it run through
        // the pause it would be near 15600 and fail the 6000 bound.
        assertTrue(shown >= 4000 && shown <= 6000);
        // Turns sound back on so the stored preference ends as the test found it.
        sound.setChecked(true);
    }

    @Test
    public void noHintsLeftOpensTheShopWhoseVideoRowHasNoVideoAndVideoRewardsAddHints() {
        // With no hints, a hint click opens the shop instead of using one.
        UIApplication.numOfHints = 0;
        PlaySlideActivity game = SlideGameTest.startSlide(R.id.btnPlay);
        game.findViewById(R.id.llHints).performClick();
        idle(100);
        Dialog shop = ShadowDialog.getLatestDialog();
        assertTrue(shop instanceof ShopDialog && shop.isShowing());
        RecyclerView rows = shop.findViewById(R.id.rvContent);
        // The first row is the video reward; CMSMain.showVideoRewardlForActionID returns false, so
        // the game shows the unavailable toast.
        rows.getChildAt(0).performClick();
        assertEquals(game.getString(R.string.rewardVideoUnavailable), ShadowToast.getTextOfLatestToast());

        // No video can play, so the reward callback is called directly with the reward action ID;
        // 0 hints become 2, both in memory and in preferences.
        game.videoRewardedForActionID(game.getString(R.string.cms_reward));
        assertEquals(2, UIApplication.numOfHints);
        assertEquals(2, UIApplication.prefs.getInt("numOfHints", 0));
    }

    @Test
    public void dailyRewardIsCollectedOnceThenCountsDownUntilAvailableAgain() {
        MainActivity home = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        int hints = UIApplication.numOfHints;
        home.findViewById(R.id.btnShop).performClick();
        idle(100);
        ShopDialog shop = (ShopDialog) ShadowDialog.getLatestDialog();
        View footer = shop.findViewById(R.id.rlFooter);
        TextView timer = shop.findViewById(R.id.txtDailyRewardTimer);
        // A hidden countdown means the daily reward is ready to collect.
        assertEquals(View.GONE, timer.getVisibility());
        footer.performClick();
        // The second click right after the first adds nothing: the asserts below show that only
        // one reward of 2 hints is collected.
        footer.performClick();
        assertEquals(hints + 2, UIApplication.numOfHints);
        assertEquals(hints + 2, UIApplication.prefs.getInt("numOfHints", 0));
        idle(2000);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The idle lets the countdown refresh; since the wall clock has barely moved, it reads
        // just under 24 hours.
        assertTrue(timer.getText().toString().startsWith("23:59:5"));

        // a day later (the reward clock is the wall clock, which Robolectric does not move)
        home.getSharedPreferences("daily_reward", 0).edit().putLong("nextRewardTime", System.currentTimeMillis()).commit();
        // One idle second lets the countdown see that the reward is due and hide itself.
        idle(1100);
        assertEquals(View.GONE, timer.getVisibility());
        footer.performClick();
        assertEquals(hints + 4, UIApplication.numOfHints);
        shop.dismiss();
        idle(100);
        // Dismissing the shop refreshes the home screen's hint counter to the new total.
        assertEquals(String.valueOf(hints + 4), ((TextView) home.findViewById(R.id.txtNumOfHints)).getText().toString());
    }
}
