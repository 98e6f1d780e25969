/*
 * Fetches a campaign URL into memory through Utils.download and, back on the UI thread, decodes
 * the bytes as UTF-8 and builds a Campaign from them. The listener then gets either
 * onCampaignLoaded or onCampaignFailedToLoad with the URL and the cause, whether a network
 * IOException or a parse JSONException.
 */
package com.veldanix.promotion;

import android.app.Activity;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a campaign's JSON off the UI thread and parses it into a {@link Campaign}.
 */
class CampaignLoader {

    interface Listener {
        void onCampaignLoaded(Campaign campaign);

        void onCampaignFailedToLoad(String campaignUrl, Exception error);
    }

    private final Activity activity;
    private final String campaignUrl;
    private final Listener listener;

    CampaignLoader(Activity activity, String campaignUrl, Listener listener) {
        this.activity = activity;
        this.campaignUrl = campaignUrl;
        this.listener = listener;
    }

    void load() {
        final ByteArrayOutputStream json = new ByteArrayOutputStream();
        Utils.download(activity, campaignUrl, json, new Utils.DownloadListener() {
            @Override
            public void onDownloaded(IOException error) {
                try {
                    // Rethrowing the download error lets one catch handle both kinds of failure
                    // the same way.
                    if (error != null) throw error;
                    // The buffer is complete here because download closes it before calling back.
                    listener.onCampaignLoaded(new Campaign(activity,
                            new String(json.toByteArray(), StandardCharsets.UTF_8)));
                } catch (IOException | JSONException e) {
                    listener.onCampaignFailedToLoad(campaignUrl, e);
                }
            }
        });
    }
}
