package com.renrimex.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Grid spacing item decoration class
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private ArrayList<Integer> itemRealPositions;
    private ArrayList<Object> mData;
    private boolean includeEdge;
    private int headerNum;

    /**
     * itemRealPositions maps each data position to its grid slot; a negative value marks a
     * full-width row such as a native ad.
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int headerNum, ArrayList<Integer> itemRealPositions, ArrayList<Object> mData) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.headerNum = headerNum;
        this.itemRealPositions = itemRealPositions;
        this.mData = mData;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int originAdapterPos = parent.getChildAdapterPosition(view);
        // Header rows come before the data, so the adapter position is shifted back by headerNum.
        int dataPos = originAdapterPos - headerNum; // item position
        // A header row, or a view with no adapter position while it is removed, gets no spacing.
        if (dataPos < 0) {
            return;
        }

        int itemRealPos = itemRealPositions.get(dataPos);

        if(itemRealPos >= 0){

            int column = itemRealPos % spanCount; // item column

            if (includeEdge) {
                // The edge mode spreads spacing so every cell gets equal width; with spanCount 3
                // and spacing 30, columns get left/right of 30/10, 20/20 and 10/30.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (itemRealPos < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                if (itemRealPos >= spanCount) {
                    outRect.top = spacing;
                }
            }
        } else {

            // Full-width rows get half spacing on each side; only native ads get a top gap.
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;

            outRect.top = ((mData != null && mData.get(dataPos) != null) && (mData.get(dataPos) instanceof AdapterWithNative.NativeAdItem))? spacing : 0;
            outRect.bottom = 0;
        }
    }
}
