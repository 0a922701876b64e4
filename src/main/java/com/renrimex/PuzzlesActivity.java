/*
 * Loads the puzzles of the category named in the intent on a pool thread through PuzzlesParser. On
 * success it shows UIApplication.listOfItems in a three-column grid; on failure it shows a toast
 * and closes. It holds the static LevelSetupActivity.puzzleStateChanged slot, so a game's state
 * change calls back here to rebuild that puzzle's entry and redraw the list.
 */
package com.renrimex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSFragmentActivity;
import com.renrimex.adapters.AdapterWithNative;
import com.renrimex.adapters.CustomRecyclerAdapter;
import com.renrimex.adapters.GridSpacingItemDecoration;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.parsers.PuzzlesParser;

import java.util.ArrayList;

/**
 * The puzzles of one category (extra "selectedCategory"), with the badge of each one's last game.
 */
public class PuzzlesActivity extends CMSFragmentActivity implements LevelSetupActivity.IPuzzleStateChanged {

    RecyclerView rvContent;
    ArrayList<Object> mData = new ArrayList<>();
    /**
     * Position of each row among the real items; here it is always the identity, since no ad rows
     * are added.
     */
    ArrayList<Integer> itemRealPositions = new ArrayList<>();
    CustomRecyclerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzles);
        rvContent = findViewById(R.id.rvContent);
        // Stored app-wide before parsing, since the task reads the category from UIApplication.
        UIApplication.currentCategoryName = getIntent().getStringExtra("selectedCategory");
        LevelSetupActivity.puzzleStateChanged = this;
        new ParsePuzzlesTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static slot holds one callback; registering again on each resume makes this screen
        // the one called while it is in front.
        LevelSetupActivity.puzzleStateChanged = this;
    }

    @Override
    public void onPuzzleStateChanged(int puzzleID) {
        // Nothing to update before the list is loaded.
        if (UIApplication.listOfPuzzles == null) {
            return;
        }
        // The badge is read again from prefs, where the game saved it.
        for (int i = 0; i < UIApplication.listOfPuzzles.size(); i++) {
            PuzzleListItem item = UIApplication.listOfPuzzles.get(i);
            if (item.puzzleID == puzzleID) {
                // Same ID, name, icon and image; building a new item is what rereads the badge.
                UIApplication.listOfPuzzles.set(i, new PuzzleListItem(item.puzzleID, item.name, item.icon, item.image));
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bannerUnavaibleForActionID(String actionID) {
        super.bannerUnavaibleForActionID(actionID);
        // Only the banner's action hides the banner holder, and the match ignores case.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_banner)))
            findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        LoadingManagerNEW.getInstance().onPause(this);
    }

    @Override
    public void onNeedConsent() {
        LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));
    }

    @Override
    public void finish() {
        super.finish();
        Utils.exitActivityAnimation(this);
    }

    class ParsePuzzlesTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The application context passed from onCreate, used for parsing and for the error toast.
         */
        Context context;

        ParsePuzzlesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                return new PuzzlesParser().parseXML(context, UIApplication.currentCategoryName);
            } catch (Exception e) {
                e.printStackTrace();
                // An exception reports 0 items, which onPostExecute treats as failure.
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Zero or fewer items means there is nothing to show.
            if (result <= 0) {
                Toast.makeText(context, getString(R.string.fetchingPuzzlesDialogError), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mData.clear();
            itemRealPositions.clear();
            mData.addAll(UIApplication.listOfItems);
            // e.g. five items give positions [0, 1, 2, 3, 4].
            for (int i = 0; i < mData.size(); i++) {
                itemRealPositions.add(i);
            }
            rvContent.setLayoutManager(new GridLayoutManager(context, 3));
            mAdapter = new CustomRecyclerAdapter(PuzzlesActivity.this, mData, new AdapterWithNative.NativeAdSettings(), false, false, false);
            rvContent.setAdapter(mAdapter);
            // The spacing decoration uses the same column count as the layout manager.
            rvContent.addItemDecoration(new GridSpacingItemDecoration(3, UIApplication.gridCellSpacing, false, 0, itemRealPositions, mData));
        }
    }
}
