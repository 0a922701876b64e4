package com.renrimex.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.renrimex.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter whose data may hold native ad rows (NativeAdItem) and their empty
 * placeholders (EmptyItem) between its own rows. Ad rows show the ad-mediation SDK's native ad
 * view; every other row is made and bound by the subclass.
 */
public abstract class AdapterWithNative extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Must differ from every view type the subclass's getItem returns, or those rows would be
     * bound as ads.
     */
    private static final int NATIVE_AD_TYPE = 100;

    protected Activity mActivity;
    protected ArrayList<Object> mData;
    protected NativeAdSettings nativeAdSettings;
    protected boolean nativesEnabled;

    public AdapterWithNative(Activity activity, ArrayList<Object> data, NativeAdSettings nativeAdSettings, boolean nativesEnabled) {
        this.mActivity = activity;
        // The caller's list is kept, not copied, so its changes show here after a notify.
        this.mData = data;
        this.nativeAdSettings = nativeAdSettings;
        this.nativesEnabled = nativesEnabled;
    }

    public abstract RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    public abstract void bind(RecyclerView.ViewHolder holder, int position);

    /** The view type of the subclass's row at position. */
    public abstract int getItem(int position);

    @Override
    public int getItemViewType(int position) {
        // Only NativeAdItem rows are ads. EmptyItem placeholders go to the subclass like any other
        // row.
        return mData.get(position) instanceof NativeAdItem ? NATIVE_AD_TYPE : getItem(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == NATIVE_AD_TYPE) {
            // Ad rows get a bare RelativeLayout; the ad view is put into it at bind time.
            return new RecyclerView.ViewHolder(new RelativeLayout(mActivity)) {
            };
        }
        return createViewHolder(LayoutInflater.from(mActivity), parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == NATIVE_AD_TYPE) {
            RelativeLayout holderView = (RelativeLayout) holder.itemView;
            // Holders are reused, so the previous ad is removed before a new one is added.
            holderView.removeAllViews();
            // When natives are disabled or the SDK has no ad, the row stays empty.
            View ad = nativesEnabled ? CMSMain.getAdView(mActivity, mActivity.getString(R.string.cms_native)) : null;
            if (ad != null) {
                // Only bgdColor is applied here. If it was never set it is 0, which is fully
                // transparent.
                ad.setBackgroundColor(nativeAdSettings.bgdColor);
                holderView.addView(ad);
            }
        } else {
            bind(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /** Placeholder of a native ad slot that holds no ad yet. */
    public static class EmptyItem {
    }

    /** A native ad slot that holds an ad. */
    public static class NativeAdItem {
    }

    /** Colours and shape of native ad rows. */
    public static class NativeAdSettings {
        /**
         * All fields default to 0 or false until their setters are called.
         */
        int bgdColor, ctaBgdColor, ctaStrokeColor, ctaTextColor, titleColor;
        boolean radius, stroke;

        public void setBgdColor(int bgdColor) {
            this.bgdColor = bgdColor;
        }

        public void setCtaBgdColor(int ctaBgdColor) {
            this.ctaBgdColor = ctaBgdColor;
        }

        public void setCtaStrokeColor(int ctaStrokeColor) {
            this.ctaStrokeColor = ctaStrokeColor;
        }

        public void setCtaTextColor(int ctaTextColor) {
            this.ctaTextColor = ctaTextColor;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public void setRadius(boolean radius) {
            this.radius = radius;
        }

        public void setStroke(boolean stroke) {
            this.stroke = stroke;
        }
    }
}
