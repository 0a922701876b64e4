/*
 * Shows a full-screen shop dialog with a vertical list of shop rows and a footer for collecting a
 * timed daily reward. onCreate sizes the content panel from the screen's width, height and size in
 * inches, choosing one of two layouts depending on whether the enableInApps string resource equals
 * "YES". It then fills the list through fillShopListWitItems, whose ShopItem type codes the inner
 * adapter turns into row looks and actions. The dialog implements DRObserver and hands itself to
 * DRManager in onStart and onStop; the tick and finish callbacks switch the footer between its
 * countdown and collect states. The selected tab lives in the static UIApplication.SHOP_TAB_HINTS,
 * so it carries over to later dialogs, and dismissal notifies an optional listener.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.adapters.VerticalSpaceItemDecoration;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.ShopItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ShopDialog extends
        CustomPopupDialog implements View.OnClickListener, DRObserver{

    ImageView imgBluredBgd;
    RelativeLayout rlContentHolder;
    RecyclerView rvContent;
    RelativeLayout rlFooter;


    ImageView btnHints;
    ImageView btnPuzzles;
    ImageView btnClose;
    RelativeLayout rlPuzzlesTabTitle;

    TextView txtInAppTitle;
    TextView txtNoInAppTitle;

    AutoResizeTextView txtDailyRewardTimer;
    TextView txtNumOfHints;

    /**
     * Rebuilt on every tab switch and handed to a fresh adapter, which reads it by position.
     */
    ArrayList<ShopItem> listOfShopItems;
    ArrayList<?> listOfInApps;

    /**
     * The Activity resolved from the constructor's context; used for colours and passed to the
     * adapter, while getContext() serves strings and resources.
     */
    Activity context;

    public ShopDialog(Context context) {
        super(context);
        this.context = Utils.getActivity(context);
    }

    IOnShopDialogChanges onShopDialogChangesListener;

    /**
     * Casts the given context to the listener interface, so a context that does not implement
     * IOnShopDialogChanges throws ClassCastException here.
     */
    public void setShopDialogChangesListener(Context context) {
        this.onShopDialogChangesListener = (IOnShopDialogChanges)
                context;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the onStop call below, so DRManager deals with this observer only while the
        // dialog is started.
        DRManager.getInstance().onResume(this);

    }

    @Override
    protected void onStop() {
        super.onStop();

        DRManager.getInstance().onStop(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_dialog_layout);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        imgBluredBgd = findViewById(R.id.imgBluredBgd);

        rlContentHolder = findViewById(R.id.rlContentHolder);
        rlFooter = findViewById(R.id.rlFooter);

        btnHints = findViewById(R.id.btnHints);
        btnPuzzles = findViewById(R.id.btnPuzzles);

        rvContent = findViewById(R.id.rvContent);

        txtInAppTitle = findViewById(R.id.txtInAppTitle);
        if (txtInAppTitle != null) {
            txtInAppTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.inappTitleColor));
        }
        txtNoInAppTitle = findViewById(R.id.txtNoInAppTitle);
        if (txtNoInAppTitle != null) {
            txtNoInAppTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.inappTitleColor));
        }

        // Edited in place and applied with setLayoutParams at the end of either branch, so the new
        // size takes effect.
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) rlContentHolder.getLayoutParams();
        // Without in-apps, zero weights collapse the hints and puzzles tabs and both spacer views,
        // and the no-in-app title takes the row with weight 206.
        if (!getContext().getString(R.string.enableInApps).equalsIgnoreCase("YES")) {

            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)findViewById(R.id.rlHints).getLayoutParams();
            llp.weight = 0f;
            llp = (LinearLayout.LayoutParams)findViewById(R.id.rlPuzzles).getLayoutParams();
            llp.weight = 0f;
            findViewById(R.id.rlPuzzlesTabTitle).setVisibility(View.GONE);
            llp = (LinearLayout.LayoutParams)findViewById(R.id.viewShopDialogEmpty1).getLayoutParams();
            llp.weight = 0f;
            llp = (LinearLayout.LayoutParams)findViewById(R.id.viewShopDialogEmpty2).getLayoutParams();
            llp.weight = 0f;

            llp = (LinearLayout.LayoutParams)findViewById(R.id.rlInNoAppHintsTitle).getLayoutParams();
            llp.weight = 206f;
            // Example: a 1080 px wide screen gives 972 px; above 6.5 inches it is 864 px, and
            // above 9 inches 756 px. The height is four footer heights, or 3.5 on larger screens,
            // so footerHeight 200 px gives 800 or 700 px.
            rllp.width = (UIApplication.screenWidth * 9 / 10);
            rllp.height = ((int)getContext().getResources().getDimension(R.dimen.footerHeight) * 4);
            if (UIApplication.screenInches > 6.5) {
                rllp.width = (UIApplication.screenInches > 9) ? (UIApplication.screenWidth * 7 / 10) : (UIApplication.screenWidth * 8 / 10);
                rllp.height = ((int)getContext().getResources().getDimension(R.dimen.footerHeight) * 350 / 100);
                // The dimension is already in pixels. Above 9 inches, a further 100 px is added.
                rvContent.getLayoutParams().height =
                        (int)getContext().getResources().getDimension(R.dimen.headerHeight)
                                + ((UIApplication.screenInches > 9) ? 100 : 0);
            } else {
                // Smaller screens size the list to one footer height plus 20 dp.
                rvContent.getLayoutParams().height =
                        (int)getContext().getResources().getDimension(R.dimen.footerHeight) + Utils.convertDipToPixels(20, getContext());
            }


            findViewById(R.id.rlContentHolder).setLayoutParams(rllp);
        } else {

            // With in-apps enabled, the panel is wider on small screens and always 80% of screen
            // height.
            findViewById(R.id.rlInNoAppHintsTitle).setVisibility(View.VISIBLE);

            // A size of exactly 9 inches fails both tests and takes the 90% width of the final
            // branch.
            if (UIApplication.screenInches > 9) {
                rllp.width = (UIApplication.screenWidth * 7 / 10);
            } else if (UIApplication.screenInches > 6.5 && UIApplication.screenInches < 9) {
                rllp.width = (UIApplication.screenWidth * 7 / 10);
            } else
                rllp.width = ((UIApplication.screenWidth * 9 / 10));
            // Example: a 1920 px tall screen gives 1536 px.
            rllp.height = ((UIApplication.screenHeight * 8 / 10));
            findViewById(R.id.rlContentHolder).setLayoutParams(rllp);

            // The tab buttons get click handling only in this branch, so without in-apps the list
            // stays on its single row.
            btnHints.setOnClickListener(this);
            btnPuzzles.setOnClickListener(this);
        }

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);

        txtDailyRewardTimer = findViewById(R.id.txtDailyRewardTimer);
        txtDailyRewardTimer.setTextColor(ContextCompat.getColor(context,
                R.color.dailyRewardTimerColor));

        txtNumOfHints = findViewById(R.id.txtNumOfHints);
        txtNumOfHints.setTextColor(ContextCompat.getColor(context,
                R.color.dailyRewardRewardColor));
        // Shows how many hints the daily reward grants, taken from the bonusHints integer
        // resource.
        txtNumOfHints.setText("" + getContext().getResources().getInteger(R.integer.bonusHints));

        // The blurred background bitmap is shared through UIApplication; when it is null the
        // layout's own image stays.
        if (UIApplication.bluredBgdImage != null) {
            imgBluredBgd.setImageBitmap(UIApplication.bluredBgdImage);
            imgBluredBgd.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Starts the footer in its collect state when the reward is ready; otherwise the footer is
        // not clickable until onTimeFinish arms it.
        if (DRManager.getInstance().isDailyRewardAvailable(getContext())) {
            dailyRewardAvailable();
        } else {
            rlFooter.setOnClickListener(null);
        }

        rvContent.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        rvContent.setHasFixedSize(true);
        rvContent.addItemDecoration(new VerticalSpaceItemDecoration(Utils.convertDipToPixels(5f, getContext())));

        // Opens on whichever tab the static flag last held.
        fillShopListWitItems(UIApplication.SHOP_TAB_HINTS);
    }

    private void fillShopListWitItems(boolean tabHints) {
        // Clears the previous list, which the previous adapter still holds, before a new one
        // replaces it.
        if (listOfShopItems != null) {
            listOfShopItems.clear();
        }

        listOfShopItems = new ArrayList<>();
            // With in-apps, the hints tab yields six rows of types 4, 1, 1, 0, 2 and 3, and the
            // puzzles tab one type 4 row; the tab images mark the selected tab. Without in-apps
            // there is one type 4 row.
            if (getContext().getString(R.string.enableInApps).equalsIgnoreCase("YES")) {
                if (tabHints) {
                    btnHints.setImageResource(R.drawable.hints_tab_sel);
                    btnPuzzles.setImageResource(R.drawable.puzzles_tab);
                    listOfShopItems.add(new ShopItem(4, -1));
                    listOfShopItems.add(new ShopItem(1, -1));
                    listOfShopItems.add(new ShopItem(1, -1));
                    listOfShopItems.add(new ShopItem(0, -1));

                    listOfShopItems.add(new ShopItem(2, -1));
                    listOfShopItems.add(new ShopItem(3, -1));
                } else {
                    btnPuzzles.setImageResource(R.drawable.puzzles_tab_sel);
                    btnHints.setImageResource(R.drawable.hints_tab);

                    listOfShopItems.add(new ShopItem(4, -1));
                }
            } else {
                listOfShopItems.add(new ShopItem(4, -1));
            }

        // A new adapter is set on every call, so the RecyclerView rebinds every row from the new
        // list.
        rvContent.setAdapter(new ShopRecyclerAdapter(context, listOfShopItems, listOfInApps));
    }

    @Override
    public void onTimeTick(long millisUntilFinished) {
        if (txtDailyRewardTimer != null) {
            txtDailyRewardTimer.setVisibility(View.VISIBLE);
            // Utils.displayTimer writes the remaining milliseconds into the timer text, and the
            // text is made visible on each tick.
            Utils.displayTimer(millisUntilFinished, txtDailyRewardTimer, true);
        }
    }

    @Override
    public void onTimeFinish() {
        // When the countdown ends, the footer switches to its collect state.
        dailyRewardAvailable();
    }

    /**
     * Reverses the look set by collectDailyReward: it hides the timer and hint count, shows the
     * collect background and arms the footer's click listener.
     */
    private void dailyRewardAvailable() {
        if (txtDailyRewardTimer != null) {
            txtDailyRewardTimer.setVisibility(View.GONE);
        }

        if (txtNumOfHints != null) {
            txtNumOfHints.setVisibility(View.GONE);
        }

        if (rlFooter != null) {
            rlFooter.setBackgroundResource(R.drawable.collect_reward_shop);
            rlFooter.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                dismiss();
                break;
            case R.id.btnHints:
            case R.id.btnPuzzles:
                {
                    // Both tab buttons flip the flag rather than select a tab, so tapping the
                    // already selected tab also switches it. The flag is static, so later dialogs
                    // open on the same tab.
                    UIApplication.SHOP_TAB_HINTS = !UIApplication.SHOP_TAB_HINTS;
                    fillShopListWitItems(UIApplication.SHOP_TAB_HINTS);
                }
                break;
            case R.id.rlFooter:
                // Availability is checked again at tap time; if the reward is no longer available
                // the tap does nothing.
                if (DRManager.getInstance().isDailyRewardAvailable(getContext())) {
                    collectDailyReward();
                }
                break;
        }
    }

    /**
     * Plays a sound, puts the footer in its counter look, adds bonusHints hints and reports the
     * collection to DRManager, then disarms the footer until dailyRewardAvailable runs again.
     */
    void collectDailyReward() {
        SoundManager.getInstance(getContext()).playSounds(R.raw.collect_reward);

        if (rlFooter != null) {
            rlFooter.setBackgroundResource(R.drawable.reward_counter_shop);
        }

        if (txtNumOfHints != null) {
            txtNumOfHints.setVisibility(View.VISIBLE);
        }
        txtDailyRewardTimer.setVisibility(View.VISIBLE);

        Utils.addRewardHints(getContext(), false,
                getContext().getResources().getInteger(R.integer.bonusHints));

        // bonusTime is in seconds and becomes milliseconds, so 86400 is passed as 86,400,000.
        DRManager.getInstance().
                rewardCollected(getContext(), (getContext().getResources().getInteger(R.integer.bonusTime) * 1000));

        rlFooter.setOnClickListener(null);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listener is told after the dialog has been dismissed, and only if one was set.
        if (onShopDialogChangesListener != null) {
            onShopDialogChangesListener.onShopDialogDismiss();
        }
    }

    /**
     * Implemented by the context given to setShopDialogChangesListener.
     */
    public interface IOnShopDialogChanges {
        public void onShopDialogDismiss();
    }

    /**
     * An inner class: onBindViewHolder reads the dialog's listOfShopItems and getContext(), while
     * getItemCount reads its own listOfItems, which is the same list passed in by
     * fillShopListWitItems.
     */
    class ShopRecyclerAdapter extends RecyclerView.Adapter<ShopRecyclerAdapter.ItemHolder> {

        ArrayList<?> listOfItems;
        LayoutInflater layoutInflater;
        Activity context;

        DisplayImageOptions options;

        public ShopRecyclerAdapter(Activity context,
                                   ArrayList<ShopItem>	listOfItems,
                                   ArrayList<?> listOfInApps) {
            this.context = context;
            this.layoutInflater = LayoutInflater.from(context);
            this.listOfItems = listOfItems;

            // Rows loading an image show the launcher icon while loading, for an empty URI and on
            // failure, decode it as RGB_565 and draw it with 8 dp rounded corners.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_launcher)
                    .showImageForEmptyUri(R.drawable.ic_launcher)
                    .showImageOnFail(R.drawable.ic_launcher)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new RoundedBitmapDisplayer(Utils.convertDipToPixels(8f, context)))
                    .build();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(layoutInflater.inflate(R.layout.shop_item,
                    parent, false));
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, int position) {

            // Reset on every bind because holders are recycled. A type 4 row hides the price and
            // sets a click listener, and a type 3 row removes the price and reweights the columns,
            // so a reused holder would otherwise keep that state.
            holder.rlInAppPrice.setVisibility(View.VISIBLE);
            holder.rlInAppItemRoot.setOnClickListener(null);
            ((LinearLayout.LayoutParams) holder.rlInAppTitle.getLayoutParams()).weight = 85f;
            ((LinearLayout.LayoutParams) holder.rlInAppPrice.getLayoutParams()).weight = 30f;

            // Text colours are reset on every bind so that the remove-ads price colour does not
            // carry over to a recycled holder.
            holder.txtInAppPrice.setTextColor(ContextCompat.getColor(context, R.color.packPriceColor));
            holder.txtInAppTitle.setTextColor(ContextCompat.getColor(context, R.color.nameTextColor));
            // Type 4 is the reward-video row: it has no visible price, and its title combines the
            // bonus hint count with two string resources.
            if (listOfShopItems.get(position).shopItemType == 4) {
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.watch_video_tab);
                holder.rlInAppPrice.setVisibility(View.INVISIBLE);
                holder.txtInAppTitle.setText("" + getContext().getResources().getInteger(R.integer.bonusHints) + " "
                        + getContext().getString(R.string.txtHints)
                        + " " + getContext().getString(R.string.txtAD));

                // Only type 4 rows get a click listener here.
                holder.rlInAppItemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If CMSMain reports the reward video for the cms_reward action ID as
                        // shown, the static isRewardVideoStarted flag is set; otherwise a short
                        // toast says the video is unavailable.
                        if (CMSMain.showVideoRewardlForActionID(context,
                                context.getString(R.string.cms_reward))) {
                            UIApplication.isRewardVideoStarted = true;

                        } else {
                            Toast.makeText(context,
                                    getContext().getString(R.string.rewardVideoUnavailable),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (listOfShopItems.get(position).shopItemType == 1) {
                // Type 1 rows set only their background drawable.
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.shop_tab_1);
            } else if (listOfShopItems.get(position).shopItemType == 2) {
                // Type 2 is the remove-ads row, and it overrides the default price colour set
                // above.
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.remove_ads);
                holder.txtInAppTitle.setText(getContext().getString(R.string.inAppRemoveAds));
                holder.txtInAppPrice.setTextColor(ContextCompat.getColor(context, R.color.removeAdsPriceColor));
            } else if (listOfShopItems.get(position).shopItemType == 3) {
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.restore_inapp);
                // The restore row gives the price column's space to the title by setting its
                // weight to 0. The reset above restores the weights for other rows.
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)holder.rlInAppTitle.getLayoutParams();
                llp.weight = 115f;
                holder.rlInAppTitle.setLayoutParams(llp);

                llp = (LinearLayout.LayoutParams)holder.rlInAppPrice.getLayoutParams();
                llp.weight = 0f;
                holder.rlInAppPrice.setLayoutParams(llp);

                holder.rlInAppPrice.setVisibility(View.GONE);

                holder.txtInAppTitle.setText(getContext().getString(R.string.inAppRestore));
            } else if (listOfShopItems.get(position).shopItemType == 0) {
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.shop_tab_2);

                // Type 0 rows take their icon and name from the entry at index 1 of
                // UIApplication.listOfPuzzles, so that list needs at least two entries or get
                // throws IndexOutOfBoundsException.
                ImageLoader.getInstance()
                        .displayImage(UIApplication.listOfPuzzles.get(1).icon,
                                holder.imgInAppImage, options);

                holder.txtInAppTitle.setText(UIApplication.listOfPuzzles.get(1).name);
            }
        }

        @Override
        public int getItemCount() {
            // The row count comes from the list given to the constructor, which is the list
            // onBindViewHolder indexes.
            return listOfItems.size();
        }

        /**
         * Looks up the row's views once per inflated row so that binding a recycled row needs no
         * further lookups.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            RelativeLayout rlInAppItemRoot;
            RelativeLayout rlInAppImage;
            RelativeLayout rlInAppTitle;
            RelativeLayout rlInAppPrice;
            ImageView imgInAppImage;
            TextView txtInAppTitle;
            TextView txtInAppPrice;

            public ItemHolder(View itemView) {
                super(itemView);

                rlInAppItemRoot = itemView.findViewById(R.id.rlInAppItemRoot);
                rlInAppImage = itemView.findViewById(R.id.rlInAppImage);
                rlInAppTitle = itemView.findViewById(R.id.rlInAppTitle);
                rlInAppPrice = itemView.findViewById(R.id.rlInAppPrice);

                imgInAppImage = itemView.findViewById(R.id.imgInAppImage);
                txtInAppTitle = itemView.findViewById(R.id.txtInAppTitle);
                txtInAppPrice = itemView.findViewById(R.id.txtInAppPrice);
            }
        }
    }
}
