/*
 * Loads a promotion campaign from a URL and, once it has loaded, shows its screen on the UI thread
 * unless ads have been disallowed. The _promotion field holds the latest request: callbacks from
 * an older Promotion are ignored, and the field is cleared once the current request finishes or
 * fails.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

public class CrossSell {

    /**
     * Checked only when a load completes, so changing it while a load is pending still decides
     * whether that promotion is shown.
     */
    boolean _allowAd = true;
    public void SetAllowAd(boolean allowAd){
        _allowAd = allowAd;
    }
    Promotion _promotion;
    public String ShowCrossSell(final Activity activity, final String campaignUrl){
        _promotion = new Promotion(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _promotion.loadCampaign(campaignUrl);
            }
        });

        _promotion.setListener(new Promotion.Listener() {

            @Override
            public void onPromotionLoaded(final Promotion promotion) {
                Log.d("Game", "onPromotionLoaded");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A later ShowCrossSell call replaces _promotion, so a callback from an
                        // earlier instance stops here.
                        if (promotion != _promotion) return;
                        if (_allowAd) {
                            if (promotion.hasPromotion()) {
                                promotion.show();
                            }
                        } else {
                            Log.d("Game", "Promotion display not allowed, skipping");
                        }
                        _promotion = null;
                    }
                });
            }

            @Override
            public void onPromotionFailedToLoad(Promotion promotion, int error) {
                Log.d("Game", "onPromotionFailedToLoad");
                if (promotion == _promotion) _promotion = null;
            }
        });
        return campaignUrl;
    }
}
