/*
 * Binds a mixed list for a RecyclerView grid: category tiles, puzzle tiles and a tile promoting
 * another app, on top of the native-ad handling in AdapterWithNative. View types 5, 6 and 7 pick
 * the holder in createViewHolder and the branch in bind, and getItem maps Category to 5 and Item
 * to 6. Every tile is a square sized from the screen width and grid spacing held in UIApplication.
 * Taps write the choice into UIApplication's static fields and shared preferences before starting
 * the next screen or notifying the hosting activity. Any tap is ignored while
 * HeaderFragment.shopPressedLock is set.
 */
package com.renrimex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renrimex.ChoosePuzzleModeActivity;
import com.renrimex.LevelSetupActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.HeaderFragment;
import com.renrimex.helpers.ObjectSerializerHelper;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Custom RecyclerView Adapter class
 */
public class CustomRecyclerAdapter extends AdapterWithNative {

    /**
     * Set only when categories are generated; otherwise it stays null and category taps do
     * nothing.
     */
    ICategorySelected categorySelectedListener;
    DisplayImageOptions options, originalOptions;
    RelativeLayout.LayoutParams paramsPuzzleImage;
    boolean generateCategories;
    /**
     * When true, category icons come from bundled assets named by category ID instead of from the
     * icon URL.
     */
    boolean readInternal;

    public CustomRecyclerAdapter(Activity context, ArrayList<Object> mData, NativeAdSettings nativeAdSettings,
                                 boolean nativesEnabled,
                                 boolean readInternal,
                                 boolean generateCategories) {
        super(context, mData, nativeAdSettings, nativesEnabled);
        this.generateCategories = generateCategories;

        // For tiles, one placeholder drawable covers loading, an empty URI and failure. RGB_565
        // uses two bytes per pixel instead of four.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading_item)
                .showImageForEmptyUri(R.drawable.loading_item)
                .showImageOnFail(R.drawable.loading_item)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        this.originalOptions = new DisplayImageOptions.Builder().cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        this.readInternal = readInternal;

        // Here the hosting activity must implement ICategorySelected, or the cast throws
        // ClassCastException.
        if(generateCategories)
            categorySelectedListener = (ICategorySelected)context;

        // Three columns share the width left after two gaps. For example, 1080 px with 46 px
        // spacing gives (1080 - 92) / 3 = 329 px per side.
        int width = (UIApplication.screenWidth - (UIApplication.gridCellSpacing * 2)) / 3;

        // A single LayoutParams object is shared by every tile image that bind sizes.
        paramsPuzzleImage = new RelativeLayout.LayoutParams(width, width);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent, int viewType) {
        // Any other type, such as -1 from getItem, gets an empty RelativeLayout holder that bind
        // leaves untouched.
        switch(viewType){
            case 5: // category
                return new CategoryItemHolder(inflater.inflate(R.layout.category_item, parent, false));
            case 6: // puzzle
                return new PuzzleItemHolder(inflater.inflate(R.layout.puzzle_item, parent, false));
            case 7: // master app ad
                return new MasterAppAdItemHolder(inflater.inflate(R.layout.master_app_ad_item, parent, false));
            default:
                return new ItemHolder(new RelativeLayout(mActivity));
        }
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, int position) {
        if(holder.getItemViewType() == 5){

            final CategoryItemHolder categoryItemHolder = (CategoryItemHolder) holder;
            final Category tempCategory = (Category) mData.get(position);

            if(!readInternal)
                ImageLoader.getInstance().displayImage(tempCategory.icon, categoryItemHolder.imgCategory, options, null);
            else {
                //PRILAGODI SMESTANJA KATEGORIJA !!!
                String imagePath = "assets://categories/" + String.valueOf(tempCategory.categoryID) + ".jpg";
                ImageLoader.getInstance().displayImage(imagePath, categoryItemHolder.imgCategory, options);
            }

            categoryItemHolder.imgCategory.setLayoutParams(paramsPuzzleImage);

            categoryItemHolder.txtCategoryTitle.setText(tempCategory.categoryName);

            // The position is stored on the view so the click handler looks up its data through
            // the tag.
            categoryItemHolder.rlCategoryItemRoot.setTag(position);

            categoryItemHolder.rlCategoryItemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(HeaderFragment.shopPressedLock)
                        return;

                    if(categorySelectedListener != null) {
                        // The category ID, not its display name, goes into currentCategoryName and
                        // to the listener.
                        UIApplication.currentCategoryName = ((Category) mData.get((int) v.getTag())).categoryID;
                        categorySelectedListener.onCategorySelected(UIApplication.currentCategoryName);
                    }

                }
            });

        } else if(holder.getItemViewType() == 6){

            final PuzzleItemHolder puzzleItemHolder = (PuzzleItemHolder) holder;
            // Items in mData hold only an index into UIApplication.listOfPuzzles, so that list
            // must be loaded and match those indexes before binding.
            final PuzzleListItem tempPuzzleItem = UIApplication.listOfPuzzles.get(((Item) mData.get(position)).indexInOriginList);

            // Both overlays are hidden when loading starts, so a recycled view does not show the
            // previous puzzle's lock or status. If loading fails or is cancelled, they stay
            // hidden.
            ImageLoader.getInstance().displayImage(tempPuzzleItem.icon, puzzleItemHolder.imgPuzzle, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // 5 = locked
                    if(tempPuzzleItem.initialPuzzleState == 5)
                        puzzleItemHolder.imgLocked.setVisibility(View.GONE);

                    puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // State 5 shows the lock. Otherwise lastPlayedPuzzleGameState 6 shows the
                    // pause icon and 7 the solved icon, each with the last grid size; any other
                    // value leaves the status hidden.
                    if(tempPuzzleItem.initialPuzzleState == 5)
                        puzzleItemHolder.imgLocked.setVisibility(View.VISIBLE);
                    else{
                        puzzleItemHolder.imgLocked.setVisibility(View.GONE);

                        //PREPRAVI ZA SVE MODOVE IGRE !!!!!
                        if(tempPuzzleItem.lastPlayedPuzzleGameState == 6){
                            // Paused in game
                            puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.VISIBLE);

                            puzzleItemHolder.imgPuzzleStatus.setImageResource(R.drawable.pause_btn);

                            // The stored dimension is offset by 3 for display, so 0 shows 3x3 and
                            // 2 shows 5x5.
                            puzzleItemHolder.txtLastPlayedDimension.setText((tempPuzzleItem.lastPlayedDimension + 3) + "x" + (tempPuzzleItem.lastPlayedDimension + 3));

                        } else if(tempPuzzleItem.lastPlayedPuzzleGameState == 7){
                            // Puzzle solved
                            puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.VISIBLE);

                            puzzleItemHolder.imgPuzzleStatus.setImageResource(R.drawable.puzzle_solved);

                            puzzleItemHolder.txtLastPlayedDimension.setText((tempPuzzleItem.lastPlayedDimension + 3) + "x" + (tempPuzzleItem.lastPlayedDimension + 3));
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            puzzleItemHolder.rlPuzzleItemRoot.setTag(position);

            puzzleItemHolder.rlPuzzleItemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(HeaderFragment.shopPressedLock)
                        return;

                    // Ignore taps on a view that has no position tag.
                    if(v.getTag() == null)
                        return;

                    UIApplication.currentChosenIndexInList = ((Item) mData.get((int) v.getTag())).indexInOriginList;

                    final PuzzleListItem tempItem = UIApplication.listOfPuzzles.get(((Item) mData.get((int) v.getTag())).indexInOriginList);

                    // A locked puzzle only shows a toast, although the selection index above has
                    // already been updated.
                    if(tempItem.initialPuzzleState == 5)
                        Toast.makeText(mActivity, mActivity.getString(R.string.puzzleLockedMessage), Toast.LENGTH_SHORT).show();
                    else {

                        UIApplication.currentSelectedListItem = tempItem;
                        // The chosen item is kept in memory and also serialized to preferences;
                        // apply writes it in the background.
                        UIApplication.prefs.edit().putString("currentSelectedListItem", ObjectSerializerHelper.objectToString(tempItem)).apply();

                        // The same rule as UIApplication.onCreate, so any mode set elsewhere is
                        // replaced from the resource flags on each pick.
                        if(mActivity.getResources().getBoolean(R.bool.slide) && mActivity.getResources().getBoolean(R.bool.jigsaw))
                            UIApplication.PUZZLE_MODE = PuzzleMode.COMBINATION;
                        else if(mActivity.getResources().getBoolean(R.bool.slide))
                            UIApplication.PUZZLE_MODE = PuzzleMode.SLIDE;
                        else
                            UIApplication.PUZZLE_MODE = PuzzleMode.JIGSAW;

                        final Intent intent = new Intent(mActivity, UIApplication.PUZZLE_MODE == PuzzleMode.COMBINATION ? ChoosePuzzleModeActivity.class : LevelSetupActivity.class);

                        // For a single mode, the PuzzleGame is built and saved now. In combination
                        // mode, the puzzle fields travel as intent extras to
                        // ChoosePuzzleModeActivity, with the ID as a String.
                        if(UIApplication.PUZZLE_MODE != PuzzleMode.COMBINATION) {
                            UIApplication.currentSelectedPuzzle = new PuzzleGame(tempItem.puzzleID, tempItem.name, tempItem.icon, tempItem.image, UIApplication.PUZZLE_MODE);

                            UIApplication.prefs.edit().putString("currentSelectedPuzzleItem", ObjectSerializerHelper.objectToString(UIApplication.currentSelectedPuzzle)).apply();

                        } else {
                            intent.putExtra("puzzleName", tempItem.name);
                            intent.putExtra("puzzleID", String.valueOf(tempItem.puzzleID));
                            intent.putExtra("puzzleIcon", tempItem.icon);
                            intent.putExtra("puzzleImage", tempItem.image);
                        }

                        mActivity.startActivity(intent);
                        Utils.startActivityAnimation(mActivity);

                    }
                }
            });

            puzzleItemHolder.imgPuzzle.setLayoutParams(paramsPuzzleImage);
            puzzleItemHolder.imgLocked.setLayoutParams(paramsPuzzleImage);
        } else if(holder.getItemViewType() == 7){
            final MasterAppAdItemHolder masterAppAdItemHolder = (MasterAppAdItemHolder)holder;

            masterAppAdItemHolder.imgMasterAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(HeaderFragment.shopPressedLock)
                        return;

                    // Tries the Play Store app URI first. If starting it throws, for example
                    // because no store app is installed, it retries with the web URL and shows
                    // gpError if that also fails.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=" + mActivity.getString(R.string.masterAppAdPackageName)));
                    try {
                        mActivity.startActivity(i);
                    } catch (Exception e) {
                        try {
                            i.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getString(R.string.masterAppAdPackageName)));
                            mActivity.startActivity(i);
                        } catch (Exception e2) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.gpError), Toast.LENGTH_SHORT).show();
                        }
                    }

                }
            });

            masterAppAdItemHolder.imgMasterAd.setLayoutParams(paramsPuzzleImage);
        }
    }

    @Override
    public int getItem(int position) {
        // Category maps to 5, Item to 6 and anything else to -1.
        return mData.get(position) instanceof Category? 5 :
                (mData.get(position) instanceof Item ? 6 : -1);
    }

    class CategoryItemHolder extends ItemHolder {
        ImageView imgCategory;
        TextView txtCategoryTitle;
        RelativeLayout rlCategoryItemRoot;

        public CategoryItemHolder(View itemView) {
            super(itemView);

            // Looks up the category tile views once per holder so bind can reuse them.
            this.imgCategory = itemView.findViewById(R.id.imgCategory);
            this.txtCategoryTitle = itemView.findViewById(R.id.txtCategoryTitle);
            this.rlCategoryItemRoot = itemView.findViewById(R.id.rlCategoryItemRoot);
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    class PuzzleItemHolder extends ItemHolder {
        ImageView imgPuzzle;
        ImageView imgPuzzleStatus;//If this image is visible then txtLastPlayedDimension should be visible too
        TextView txtLastPlayedDimension;
        ImageView imgLocked;
        RelativeLayout rlPuzzleItemRoot;
        RelativeLayout rlPuzzleStatusHolder;

        public PuzzleItemHolder(View itemView) {
            super(itemView);

            this.imgPuzzleStatus = itemView.findViewById(R.id.imgPuzzleStatus);
            this.imgPuzzle = itemView.findViewById(R.id.imgPuzzle);
            this.imgLocked = itemView.findViewById(R.id.imgLocked);
            this.txtLastPlayedDimension = itemView.findViewById(R.id.txtLastPlayedDimension);
            this.rlPuzzleItemRoot = itemView.findViewById(R.id.rlPuzzleItemRoot);
            this.rlPuzzleStatusHolder = itemView.findViewById(R.id.rlPuzzleStatusHolder);
        }
    }

    class MasterAppAdItemHolder extends ItemHolder {
        ImageView imgMasterAd;

        public MasterAppAdItemHolder(View itemView) {
            super(itemView);

            this.imgMasterAd = itemView.findViewById(R.id.imgMasterAd);

            // The image is picked once per holder from PUZZLE_MODE: SLIDE gets its own drawable
            // and every other mode the general one. Holders made earlier keep their image if the
            // mode later changes.
            this.imgMasterAd.setImageResource(UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? R.drawable.main_ad_slide : R.drawable.master_app);
        }
    }

    /**
     * Implemented by the activity that hosts category tiles; it receives the tapped category's ID.
     */
    public interface ICategorySelected {
        void onCategorySelected(String selectedCategoryID);
    }
}
