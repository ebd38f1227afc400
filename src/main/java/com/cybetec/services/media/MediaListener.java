package com.cybetec.services.media;

/**
 * Interface for notifications about media playing state
 */
public interface MediaListener {
    /**
     * Called when media file download are changed
     */
    void onMediaDownloadsChanged();

    /**
     * Called when play item are changed
     */
    void onPlayItemChanged();

    /**
     * Updates 'Play' Pause button state
     */
    void updatePlayPauseButton();

    /**
     * Move to next/prev media page
     *
     * @param next true is move to next page
     */
    void openSiblingMediaPage(boolean next);

    /**
     * MediaManager keeps a single listener; adding another replaces the previous one, and removal
     * clears only the same instance.
     */
    void onMediaPlayCompletion();
}
