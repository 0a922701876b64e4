/*
 * Robolectric tests of the home screen. startHome builds MainActivity and waits until its category
 * grid has rows or the activity is finishing, and each test then checks where the category list
 * came from and what taps open. The tests cover four sources: the bundled XML when no server is
 * started, the served XML (then cached in prefs under categories_xml), a copy already cached in
 * prefs, and a served XML with no categories, which closes home with a toast. The last test
 * follows category, puzzle list, mode chooser and level setup through the intents each screen
 * starts and the UIApplication statics they set.
 */
package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrimex.models.PuzzleMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity startHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rvContent);
        // Rows are bound after setup, so the test waits for them; the isFinishing branch lets a
        // home that closes itself return without any rows.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0 || activity.isFinishing());
        return activity;
    }

    private static String title(RecyclerView grid, int i) {
        // Reads the title from the i-th attached child view, so i counts rows on screen, not
        // adapter positions.
        return ((TextView) grid.getChildAt(i).findViewById(R.id.txtCategoryTitle)).getText().toString();
    }

    @Test
    public void homeShowsBundledCategoriesWhenServerIsGone() {
        MainActivity activity = startHome();
        RecyclerView grid = activity.findViewById(R.id.rvContent);
        assertTrue(activity.getApplication() instanceof UIApplication);
        // Two categories in this order come from the bundled categories.xml, checked by the titles
        // as displayed.
        assertEquals(2, UIApplication.listOfAllCategories.size());
        assertEquals("Shapes", title(grid, 0));
        assertEquals("Colours", title(grid, 1));
        // a row on its way out has no adapter position and gets no spacing
        android.view.View leaving = new android.view.View(activity);
        leaving.setLayoutParams(new RecyclerView.LayoutParams(10, 10));
        android.graphics.Rect offsets = new android.graphics.Rect();
        grid.getItemDecorationAt(0).getItemOffsets(offsets, leaving, grid, new RecyclerView.State());
        assertEquals(new android.graphics.Rect(), offsets);

        // The privacy link must start an ACTION_VIEW intent whose data is the privacyPolicyUrl
        // string resource.
        activity.findViewById(R.id.txtPrivacyPolicy).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.privacyPolicyUrl), browser.getDataString());
    }

    @Test
    public void homeTakesCategoriesFromServerAndCachesThem() throws Exception {
        startServer("src/main/assets");
        startHome();
        // The icon URL on localhost:8089 shows the list came from the served XML, and the prefs
        // check shows the raw XML was cached under categories_xml, the key PuzzlesParser also
        // reads.
        assertEquals("http://localhost:8089/categories/1.jpg", UIApplication.listOfAllCategories.get(0).icon);
        assertTrue(UIApplication.prefs.getString("categories_xml", "").contains("http://localhost:8089/puzzles/1.jpg"));
    }

    @Test
    public void homeFallsBackToCachedCategories() {
        // The cached XML has one puzzle named "cached", and the grid shows "Cached", so titles are
        // capitalised for display.
        UIApplication.prefs.edit().putString("categories_xml",
                "<puzzles><puzzle name=\"cached\" icon=\"i\" image=\"m\" version=\"1\" id=\"9\"/></puzzles>").commit();
        RecyclerView grid = startHome().findViewById(R.id.rvContent);
        assertEquals(1, UIApplication.listOfAllCategories.size());
        assertEquals("Cached", title(grid, 0));
    }

    @Test
    public void serverWithoutCategoriesClosesHome() throws Exception {
        File assets = folder.newFolder("assets");
        // An empty puzzles element is well-formed XML with no categories; served in place of the
        // real assets, it must make home finish.
        Files.write(new File(assets, "categories.xml").toPath(), "<puzzles></puzzles>".getBytes());
        startServer(assets.getPath());
        MainActivity activity = startHome();
        assertTrue(activity.isFinishing());
        // Only the start of the toast is compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("XML nema"));
    }

    @Test
    public void categoryOpensItsPuzzlesAndAPuzzleOpensModeChoiceThenLevelSetup() {
        MainActivity home = startHome();
        RecyclerView grid = home.findViewById(R.id.rvContent);
        // Child 1 is the second category; its id goes out as the string "2", the kind of value
        // PuzzlesParser compares with each puzzle element's attribute 4.
        grid.getChildAt(1).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzlesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", opened.getStringExtra("selectedCategory"));

        PuzzlesActivity list = Robolectric.buildActivity(PuzzlesActivity.class, opened).setup().get();
        RecyclerView puzzles = list.findViewById(R.id.rvContent);
        // Category 2 has three puzzles, so the wait ends once all three rows are attached.
        waitFor(() -> puzzles.getChildCount() == 3);
        assertEquals("Green triangle", UIApplication.listOfPuzzles.get(0).name);
        puzzles.getChildAt(0).performClick();
        Intent choose = shadowOf(list).getNextStartedActivity();
        assertEquals(ChoosePuzzleModeActivity.class.getName(), choose.getComponent().getClassName());
        // The puzzle's own id, "4", differs from its position 0 in the list, so the intent must
        // carry the id.
        assertEquals("4", choose.getStringExtra("puzzleID"));

        ChoosePuzzleModeActivity chooser = Robolectric.buildActivity(ChoosePuzzleModeActivity.class, choose).setup().get();
        // Choosing slide sets the global PUZZLE_MODE and currentSelectedPuzzle before level setup
        // starts; LevelSetupTest sets the same statics directly.
        chooser.findViewById(R.id.btnSlide).performClick();
        assertEquals(PuzzleMode.SLIDE, UIApplication.PUZZLE_MODE);
        assertEquals("Green triangle", UIApplication.currentSelectedPuzzle.name);
        assertEquals(LevelSetupActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
    }
}
