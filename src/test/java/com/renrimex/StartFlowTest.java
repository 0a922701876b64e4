/*
 * Robolectric tests of a first start. They check the defaults set at startup, then drive
 * MainActivity through the loading screen and the consent question. CMSMain asks that question
 * when its own preferences hold no consent. The tests then try the withdraw link and a category
 * click, and finally send time-tick broadcasts to the service the application starts.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.renrimex.helpers.UpdateService;
import com.renrimex.models.PuzzleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends TestSupport {

    @Test
    public void newPlayerStartsWithSettingsAndUsableHomeAfterTheAdStartAndConsent() {
        assertEquals(3, UIApplication.numOfHints);
        assertEquals(PuzzleMode.COMBINATION, UIApplication.PUZZLE_MODE);
        assertEquals(8, Constants.MAX_DIMENSION);
        // TestSupport resets this base address after each test, and startup appends the package's
        // categories path to it, giving this full URL.
        assertEquals("http://localhost:8089/com.renrimex/categories.xml", Constants.XML_URL);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.rvContent);
        // The grid gets children once the categories are loaded.
        waitFor(() -> grid.getChildCount() > 0);
        idle(300);
        // the loading screen is gone and the consent question is asked once
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof ProgressDialog));
        AlertDialog consent = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && !(d instanceof ProgressDialog)).findFirst().get();
        assertEquals(home.getString(R.string.txtAgree), consent.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        View withdraw = home.findViewById(R.id.txtWithdrawConsent);
        // The withdraw link stays hidden until consent is given, as CMSMain.shouldShowWithdraw
        // requires.
        assertEquals(View.GONE, withdraw.getVisibility());

        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle runs the work the click posts to the main looper.
        idle(10);
        assertTrue(CMSMain.hasConsent(home));
        assertEquals(View.VISIBLE, withdraw.getVisibility());
        // Withdrawing clears the stored consent and hides the link again.
        withdraw.performClick();
        assertFalse(CMSMain.hasConsent(home));
        assertEquals(View.GONE, withdraw.getVisibility());

        grid.getChildAt(0).performClick();
        assertEquals(PuzzlesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appStartsTheMinutesServiceWhichCountsTimeTicks() {
        Application app = RuntimeEnvironment.getApplication();
        // The application starts UpdateService by itself when it is created, so this is the next
        // started service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start but does not run the service, so the service is created by
        // hand before the ticks are sent.
        Robolectric.buildService(UpdateService.class, started).create();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(10);
        // Two ticks give a count of two.
        assertEquals(2, UIApplication.prefs.getInt("minutesCounter", 0));
    }
}
