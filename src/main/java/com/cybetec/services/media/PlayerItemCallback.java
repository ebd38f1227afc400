/*
 * Receives a play item's progress, buffering, saved positions, slider locks, analytics and stop
 * requests, all keyed by item id.
 */
package com.cybetec.services.media;

import com.cybetec.model.template.analytics.AnalyticsEventInfo;

interface PlayerItemCallback {
    void savePosition(String itemId, String playUrl, int position);
    void postProgress(String itemId, float progress, int duration);
    void postAdProgress(String itemId, float progress);
    void onBufferingUpdated(String itemId, float progress);
    void stopMedia(String itemId);
    void unlockSlider(String itemId);

    /**
     * Returns false when there is no next media; PlayItem then resets and reports completion.
     */
    boolean playNextMedia(String oldId, boolean swipe);
    int getSavedPosition(String itemId, String url);
    void trackEvent(String itemId, AnalyticsEventInfo info);
    void lockSlider(String id);
}
