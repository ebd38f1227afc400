package com.cybetec.services.media;

/**
 * Interface definition for a callback to be invoked when a player use a progress slider
 */
public interface PlayListener {

    /**
     * Calls when we know size of playing content. Set initial state of ui or update one every new item
     * @param itemId Id of a play item
     * @param progress Current lenght of player slider
     * @param duration Duration of playing video
     */
    void onProgressChanged(String itemId, float progress, int duration);
    /**
     * Calls with when we know size of buffered content. Set initial state of ui or update one every new item
     * @param itemId Id of a play item
     * @param progress Current lenght of player slider for buffered
     */
    void onSecondaryProgressChanged(String itemId, float progress);
    /**
     * Remove a condition for slider if we have already loaded ad.
     * @param itemId Id of a play item
     */
    void unlockSlider(String itemId);
    /**
     * Add a condition for blocking slider if we have to load ad. Actually for ui it simple stop slider
     * @param itemId Id of a play item
     */
    void lockSlider(String itemId);
    /**
     * Calls when the progress of the playing ad changes.
     * @param itemId Id of a play item
     * @param progress Ad progress
     */
    void onAdProgressChanged(String itemId, float progress);
}
