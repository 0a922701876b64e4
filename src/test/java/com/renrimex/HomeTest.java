package com.renrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrimex.models.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends TestSupport {

    @Test
    public void homeShowsBundledCategoriesWhenServerIsGone() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rvContent);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        assertTrue(activity.getApplication() instanceof UIApplication);
        assertEquals(2, UIApplication.listOfAllCategories.size());
        Category first = UIApplication.listOfAllCategories.get(0);
        assertEquals("Shapes", first.categoryName);
        TextView title = grid.getChildAt(0).findViewById(R.id.txtCategoryTitle);
        assertEquals("Shapes", title.getText().toString());
    }
}
