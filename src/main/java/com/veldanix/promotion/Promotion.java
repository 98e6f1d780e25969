package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Promotion manager.
 * <p/>
 * Usage:
 * </p>
 * 1. Create a promotion object:
 * <pre>
 * Promotion promotion = new Promotion(activity);
 * promotion.setListener(listener);
 * </pre>
 * <p/>
 * 2. On callback {@link com.veldanix.promotion.Promotion.Listener#onPromotionLoaded(Promotion)} call:
 * <pre>
 * if (promotion.hasPromotion())
 * promotion.show();
 * </pre>
 */
public class Promotion {

    /**
     * Enable this to get debug output from promotions.
     */
    public static final boolean DEBUG_LOG = true;

    /**
     * Used to transmit the name of the package to {@link com.veldanix.promotion.PromotionActivity} via
     * intent. Don't use this intent extra.
     */
    public static final String EXTRA_PACKAGE_NAME = "com.veldanix.EXTRA_PACKAGE_NAME";

    /**
     * Used to transmit the path, on the local file system, of the promotion image to {@link
     * com.veldanix.promotion.PromotionActivity} via intent. Don't use this intent extra.
     */
    public static final String EXTRA_TMP_IMAGE_PATH = "com.veldanix.EXTRA_TMP_IMAGE_PATH";


    /**
     * Promotion listener. Receives two types of callbacks:
     * <ol>
     * <li>{@link #onPromotionLoaded(Promotion)}
     * <li>{@link #onPromotionFailedToLoad(Promotion, int)}
     * </ol>
     */
    public interface Listener {
        /**
         * Called when the loading process has finished.
         *
         * @param promotion the promotion instance.
         */
        void onPromotionLoaded(Promotion promotion);

        /**
         * Called when the load process fails.
         *
         * @param promotion the promotion instance.
         */
        void onPromotionFailedToLoad(Promotion promotion, int error);
    }

    Activity activity;

    Listener listener;
    boolean loaded;

    String tmpImagePath;

    public Promotion(Activity activity) {
        this.activity = activity;
        listener = null;
        loaded = false;
        app = null;
        campaignLoader = null;
        photoLoader = null;
        tmpImagePath = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasPromotion() {
        return loaded && app != null;
    }

    /**
     * Starts the promotion screen and counts the display.
     */
    public void show() {
        Intent intent = new Intent(activity, PromotionActivity.class);
        intent.putExtra(EXTRA_PACKAGE_NAME, app.getPackageName());
        intent.putExtra(EXTRA_TMP_IMAGE_PATH, tmpImagePath);
        activity.startActivity(intent);
        SharedPreferences counts = activity.getSharedPreferences(Campaign.DISPLAY_COUNTS,
                Context.MODE_PRIVATE);
        counts.edit().putInt(app.getPackageName(), counts.getInt(app.getPackageName(), 0) + 1)
                .apply();
    }


    /**
     * A campaign that can't be downloaded or read is reported with error code 1.
     */
    public void loadCampaign(String campaignUrl) {
        campaignLoader = new CampaignLoader(activity, campaignUrl, new CampaignLoader.Listener() {
            @Override
            public void onCampaignLoaded(Campaign campaign) {
                Promotion.this.onCampaignLoaded(campaign);
                campaignLoader = null;
            }

            @Override
            public void onCampaignFailedToLoad(String campaignUrl, Exception error) {
                if (DEBUG_LOG) Log.d("Promotion", "onCampaignFailedToLoad - " + campaignUrl, error);
                if (listener != null) listener.onPromotionFailedToLoad(Promotion.this, 1);
                campaignLoader = null;
            }
        });
        campaignLoader.load();
    }

    CampaignLoader campaignLoader;

    Campaign.App app;

    /**
     * Picks the campaign app to promote, then loads its image before telling the listener.
     */
    final void onCampaignLoaded(Campaign campaign) {
        this.campaign = campaign;
        // Pick the first app still under its display limit and not yet installed
        for (int i = 0; i < campaign.getApps().size(); i++) {
            final Campaign.App app = campaign.getApps().get(i);
            if (app.getDisplayCount() < app.getDisplayLimit() && !Utils.isAppInstalled(activity,
                    app.getPackageName())) {
                this.app = app;
                break;
            }
        }

        // With no eligible app, the listener still gets onPromotionLoaded, but loaded stays false
        // and no image path is set.
        if (this.app != null) {
            // The field is assigned before load() starts, so the callbacks can clear it
            // afterwards.
            photoLoader = new PhotoLoader(activity, this.app.getImageUrl(), new 
            PhotoLoader.Listener() {
                @Override
                public void onPhotoLoaded(String photoUrl, String path) {
                    if (DEBUG_LOG) Log.d("Promotion", "onPhotoLoaded - " + path);
                    Promotion.this.onPhotoLoaded(photoUrl, path);
                    photoLoader = null;
                }

                @Override
                public void onPhotoFailedToLoad(String photoUrl, int error) {
                    if (DEBUG_LOG) Log.d("Promotion", "onPhotoFailedToLoad - " + photoUrl);
                    if (listener != null) {
                        // Image failures are reported to the listener with error code 2.
                        listener.onPromotionFailedToLoad(Promotion.this, 2);
                    }
                    photoLoader = null;
                }
            });
            photoLoader.load();
        } else if (listener != null) {
            listener.onPromotionLoaded(this);
        }
    }

    PhotoLoader photoLoader;

    /**
     * Sets loaded and the path before notifying, so the listener sees a complete promotion.
     */
    private void onPhotoLoaded(String photoUrl, String path) {
        this.loaded = true;
        this.tmpImagePath = path;
        if (listener != null) listener.onPromotionLoaded(this);
    }

    Campaign campaign;

}
