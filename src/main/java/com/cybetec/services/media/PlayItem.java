/*
 * Drives playback of one media item through a Playlist whose state is 0 before open, 1 while an ad
 * loads, 2 while it plays and 3 for content. Each step builds a fresh MyMediaPlayer through
 * setNewPlayer, which destroys the previous one. initPlaylist creates the first player, so it must
 * run before open or playPause. Player events come back through the PlayerCallbacks methods, which
 * store positions in the playlist and push progress, saved positions, analytics and watch time to
 * PlayerItemCallback. Audio focus is taken on open, and VideoHolderCallback supplies the surface
 * and the ad container.
 */
package com.cybetec.services.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInVideoWatchLimit;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.media.model.AdInfo;
import com.cybetec.services.media.model.Playlist;
import com.cybetec.util.LogSystem;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

class PlayItem implements PlayerCallbacks, VideoTagsLoader.AdCallbacks, AudioManager.OnAudioFocusChangeListener {

    private Context context;
    private MediaListener mediaCallback;
    private PlayerItemCallback callback;

    private MyMediaPlayer player;
    /**
     * isVideo decides whether lifecycle pause and resume apply and whether an item with unknown
     * duration counts as a live stream.
     */
    boolean isVideo, fromFavorites, fromDownloads, playInBackground;
    String id, collection, playUrl;
    Playlist playlist;

    /**
     * Set only when setVast gets a non-null tag; its presence makes open go through the ad loading
     * state.
     */
    private VideoTagsLoader adLoader;
    int tagId;
    private ViewGroup adContainer;
    private VideoHolderCallback holderCallback;
    /**
     * Kept so that a holder attached later through setHolderCallback starts with the current icon
     * state.
     */
    boolean showLoadingIcon;

    /**
     * Progress bands for analytics; AT_0 maps to no event.
     */
    private static final int AT_0 = 0, AT_25 = 1, AT_50 = 2, AT_75 = 3, AT_95 = 4;
    /**
     * -1 means no watch-time window has started yet; both values are content positions in
     * milliseconds.
     */
    private int startCountPosition = -1, lastCountPosition;

    PlayItem(Context context, MediaListener mediaCallback, PlayerItemCallback callback, String itemId, int tagId, Uri uri, String collection) {
        this.context = context;
        this.mediaCallback = mediaCallback;
        this.callback = callback;
        id = itemId;
        this.tagId = tagId;
        this.collection = collection;
        playlist = new Playlist(uri);
        playUrl = uri.toString();
    }

    /**
     * -1 asks for the position saved for this id and URL; any other negative value is clamped, so
     * -5 becomes 0.
     */
    void initStartPosition(int position) {
        if (position == -1) position = callback.getSavedPosition(id, playUrl);
        else if (position < 0) position = 0;

        playlist.content.currentPosition = position;
    }

    /**
     * A null tag leaves adLoader null, so open plays the content directly.
     */
    void setVast(String vast) {
        if (vast != null) adLoader = new VideoTagsLoader(vast);
    }

    /**
     * Only forwards actual changes to the holder.
     */
    private void showLoadingIcon(boolean show) {
        if (showLoadingIcon != show) {
            showLoadingIcon = show;
            if (holderCallback != null) holderCallback.showLoadingIcon(id, showLoadingIcon);
        }
    }

    /**
     * A tag of 0 or below matches any tagId; for example, is("a", 0) is true whatever tagId is.
     */
    boolean is(String itemId, int tag) {
        return id.equals(itemId) && (tag <= 0 || tagId == tag);
    }

    /**
     * States 0 and 1 rebuild the content player at the stored position without opening it, and
     * state 1 marks it to play once opened. State 3 resumes content, and any other state replays
     * the current ad from its stored position.
     */
    void initPlaylist() {
        if (adLoader != null) adLoader.init(this);

        if (playlist.getState() == 0
                || playlist.getState() == 1) {
            callback.unlockSlider(id);
            MyMediaPlayer p = new MyMediaPlayer(context, playlist.content.uri);
            // Resets the slider to zero before the new player reports positions.
            callback.postProgress(id, 0, 0);
            p.seekToTime(playlist.content.currentPosition);
            setNewPlayer(p);
            if (playlist.getState() == 1) p.setShouldPlay(true);
        } else if (playlist.getState() == 3)
            resumeContent();
        else
            playAd(playlist.currentAd);
    }

    void recreate() {
        LogSystem.d("Media PlayItem recreate");
        initPlaylist();
    }

    void postProgressToListener(PlayListener listener) {
        listener.onProgressChanged(id, playlist.content.currentProgress, playlist.content.duration);
    }

    /**
     * autoplay comes from the last reported play mode, so the ad starts playing or paused to match
     * the previous player.
     */
    private void playAd(AdInfo info) {
        boolean autoplay = playlist.isPlaying;
        // Locked so the user cannot seek during the ad; resumeContent unlocks it.
        callback.lockSlider(id);
        playlist.currentAd = info;
        MyMediaPlayer p = new MyMediaPlayer(context, info.uri);
        p.setShouldPlay(autoplay);
        p.seekToTime(info.currentPosition);
        setNewPlayer(p);
        p.open();
        p.setShouldPlay(autoplay);
        showController();
    }

    private void resumeContent() {
        boolean autoplay = playlist.isPlaying;
        callback.unlockSlider(id);
        callback.postProgress(id, playlist.content.currentProgress, playlist.content.duration);
        MyMediaPlayer p = new MyMediaPlayer(context, playlist.content.uri);
        p.setShouldPlay(autoplay);
        p.seekToTime(playlist.content.currentPosition);
        setNewPlayer(p);
        p.open();
        p.setShouldPlay(autoplay);
        showController();
    }

    private void finishAd() { // drop the current ad and go back to the content
        playlist.currentAd = null;
        playlist.setState(3);
        resumeContent();
    }

    /**
     * Only one player exists at a time. The surface is attached only if the holder already has
     * one; setHolderCallback attaches it later otherwise.
     */
    private void setNewPlayer(MyMediaPlayer p) {
        removePlayer();
        player = p;
        if (holderCallback != null && holderCallback.getHolder(id) != null)
            p.setHolder(holderCallback.getHolder(id));
        p.setCallback(this);
    }

    private void removePlayer() {
        if (player != null) {
            // Callbacks are removed before destroy so events from the dying player do not reach
            // this item.
            player.removeCallbacks();
            player.destroy();
            player = null;
        }
    }

    /**
     * Acts only from state 0 and only when audio focus is granted. With an ad tag, the content
     * player is marked to play and the ad load starts into a new container; onAdLoaded or
     * onAdError decides the next state. Without one, content opens at once.
     */
    void open() {
        if (playlist.getState() == 0 && takeFocus()) {
            if (adLoader != null) {
                playlist.setState(1);
                player.setShouldPlay(true);
                adContainer = new FrameLayout(context);
                adLoader.load(context, adContainer);
            } else {
                playlist.setState(3);
                player.open();
            }
        }
    }

    private boolean takeFocus() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int result = manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void freeFocus() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.abandonAudioFocus(this);
    }

    /**
     * Only video items give up focus and pause here, so audio keeps playing through the activity
     * lifecycle.
     */
    public void onPause() {
        if (!isVideo || player == null) return;
        freeFocus();
        player.onPause();
    }

    public void onResume() {
        if (!isVideo || player == null) return;
        if (takeFocus()) player.onResume();
    }

    /**
     * Player state 0 means not yet opened. A live stream is stopped rather than paused.
     */
    void playPause() {
        if (player.getState() == 0) open();
        else if (isLiveStream()) callback.stopMedia(id);
        else player.playPause();
    }

    /**
     * Rebuilds the player from the reset playlist without opening it.
     */
    void stop() {
        playlist.reset();
        initPlaylist();
    }

    void destroy() {
        freeFocus();
        playlist.destroy();
        if (adLoader != null) adLoader.destroy();
        removePlayer();
        if (adContainer != null) {
            adContainer = null;
        }
    }

    void seekToProgress(float p) {
        if (player != null) player.seekToProgress(p);
    }

    /**
     * playlist.isPlaying is later read as the autoplay flag when a player is rebuilt.
     */
    @Override
    public void playModeChanged(boolean isPlaying) {
        playlist.isPlaying = isPlaying;
        if (mediaCallback != null) mediaCallback.updatePlayPauseButton();

        if (adLoader != null && adLoader.videoAdCallback != null) {
            if (isPlaying) adLoader.videoAdCallback.onResume();
            else adLoader.videoAdCallback.onPause();
        }
    }

    @Override
    public void showController() {
    }

    @Override
    public void bufferingUpdated(int percent) {
        // Converts a 0 to 100 percentage into a fraction, so 40 becomes 0.4.
        callback.onBufferingUpdated(id, percent / 100f);
    }

    @Override
    public void positionUpdated(int current, int duration) {
        // Updates at position 0 or below are dropped entirely, including watch-time counting.
        if (current > 0) showLoadingIcon(false);
        else return;

        float progress;
        // For example, 30000 of 120000 ms gives 0.25.
        if (duration > 0) progress = current / (float) duration;
        else progress = 0;
        // Position is stored even while duration is unknown, so a rebuilt player can seek back to
        // it.
        if (playlist.getState() == 3) {
            playlist.content.currentPosition = current;
            playlist.content.duration = duration;
            if (duration > 0) {
                int newLevel = getIntervalByProgress(progress);
                int prevLevel = getIntervalByProgress(playlist.content.currentProgress);
                // The event sent is the one for the band being entered. For example, 0.20 to 0.26
                // sends PLAYER_AT_25, while a seek back below 0.25 sends nothing because AT_0 has
                // no event.
                if (newLevel != prevLevel) trackEvent(getEventByInterval(newLevel));

                playlist.content.currentProgress = progress;
                callback.postProgress(id, progress, duration);
                callback.savePosition(id, playUrl, current);
            }

            // Counts watched time in windows. A jump of 1000 ms or more between updates is a seek:
            // the time up to the position before the jump is posted, so the skipped span is not
            // counted. Otherwise time is posted every 3000 ms. For example, from a start of 10000
            // an update at 13000 posts 3 seconds.
            if (startCountPosition == -1) {
                lastCountPosition = current;
                startCountPosition = current;
            } else if (Math.abs(current - lastCountPosition) >= 1000) {
                // seek handler
                postPositionToPlugin();
                lastCountPosition = current;
                startCountPosition = current;
            } else if (current - startCountPosition >= 3000) {
                lastCountPosition = current;
                postPositionToPlugin();
                startCountPosition = current;
            } else {
                lastCountPosition = current;
            }
        } else if (playlist.getState() == 2) {
            playlist.currentAd.currentPosition = current; // for player recreate after background
            if (duration > 0) {
                playlist.currentAd.currentProgress = progress;
                callback.postAdProgress(id, progress);
            }
        }
    }

    private void postPositionToPlugin() {
        // Milliseconds, cut to whole seconds below: 3000 gives 3 and 2999 gives 2. Zero or
        // negative spans are not posted.
        int difference = (lastCountPosition - startCountPosition);

        GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInVideoWatchLimit.class);
        if (difference > 0 && plugIn != null) {
            ((GMPlugInVideoWatchLimit) plugIn).decreaseWatchLimit(difference / 1000);
        }
    }

    @Override
    public void onStateChanged(int state) {
        if (state == 4) {
            // playback failed - restart the content or skip the ad
            if (adLoader != null && adLoader.videoAdCallback != null) adLoader.videoAdCallback.onError();

            // Failed content is reset and rebuilt, and a failed ad is dropped in favour of
            // content.
            if (playlist.getState() == 3) {
                playlist.reset();
                initPlaylist();
            } else if (playlist.getState() == 2) {
                finishAd();
            }
        } else if (state == 0) {
            showController();
            showLoadingIcon(false);
        } else if(state == 1) {
            showLoadingIcon(true);
        }
    }

    @Override
    public void onCompletion() {
        if (adLoader != null && adLoader.videoAdCallback != null) adLoader.videoAdCallback.onEnded();

        // Ad completion changes no state here; the ad is left through resumeContentForAdPlayback
        // or on error.
        if (playlist.getState() == 3) {
            onContentCompletion();
        }
    }

    private void onContentCompletion() {
        // Saved as 0 so the item starts from the beginning next time.
        callback.savePosition(id, playUrl, 0);
        if (!callback.playNextMedia(id, false)) { // if there is no next media
            stop(); // reset the playlist to its start
            if (mediaCallback != null) mediaCallback.onMediaPlayCompletion();
        }
    }

    @Override
    public void resumeContentForAdPlayback() {
        // Ignored unless an ad is playing, so a repeated call cannot restart content twice.
        if (playlist.getState() == 2) finishAd();
    }

    @Override
    public void pauseContentForAdPlayback() {
    }

    @Override
    public void onAdLoaded(AdInfo info) {
        // A load that arrives after the item left the loading state is ignored.
        if (playlist.getState() == 1) {
            playlist.setState(2);
            playAd(info);

            if (adLoader.videoAdCallback != null) adLoader.videoAdCallback.onPlay();
        }
    }

    @Override
    public VideoProgressUpdate getAdProgress() {
        // Duration comes from the live player, which is the ad player while an ad plays.
        if (player == null) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        int duration = player.getDuration();
        if (duration <= 0) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        int position = playlist.currentAd != null ? playlist.currentAd.currentPosition : playlist.content.currentPosition;
        return new VideoProgressUpdate(position, duration);
    }
    @Override
    public VideoProgressUpdate getContentProgress() {
        if (player == null) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        // The content's own position and duration, also while an ad plays.
        int duration = playlist.content.duration;
        if (duration <= 0) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        return new VideoProgressUpdate(playlist.content.currentPosition, duration);
    }

    @Override
    public void onAdError() {
        // An ad error while loading falls straight through to content.
        if (playlist.getState() == 1) {
            playlist.setState(3);
            resumeContent();
        }
    }

    @Override
    public void onAdTapped(String url) {
        // Links open only while an ad is showing; a failure to start an activity is printed and
        // ignored.
        if (isVastOpened()) try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onVideoSizeKnown() {
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (player == null) return;

        // Gain resumes at full volume, permanent loss stops and resets, transient loss pauses, and
        // ducking drops volume to 10 percent.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                player.onResume();
                player.setVolume(1f, 1f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stop();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                player.onPause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                player.setVolume(.1f,.1f);
        }
    }

    /**
     * A null callback only detaches the ad container. A non-null one receives the icon state and
     * surface, and the container is moved into its ad view to fill it. A view can have only one
     * parent, so the old one is removed first.
     */
    void setHolderCallback(VideoHolderCallback c) {
        holderCallback = c;
        if (c != null) {
            c.showLoadingIcon(id, showLoadingIcon);
            if (player != null && c.getHolder(id) != null) player.setHolder(c.getHolder(id));
            if (adContainer != null) {
                LogSystem.d("Player add adContainer");
                if (adContainer.getParent() != null)
                    ((ViewGroup)adContainer.getParent()).removeView(adContainer);
                holderCallback.getAddContainer(id).addView(adContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else if (adContainer != null){
            LogSystem.d("Player remove adContainer");
            if (adContainer.getParent() != null)
                ((ViewGroup)adContainer.getParent()).removeView(adContainer);
        }
    }

    /**
     * 0 when there is no player.
     */
    public int getWidth() {
        return player != null ? player.getWidth() : 0;
    }

    public int getHeight() {
        return player != null ? player.getHeight() : 0;
    }

    void trackEvent(AnalyticsEventInfo info) {
        // AT_0 yields no event, so nothing is tracked for it.
        if (info != null) callback.trackEvent(id, info);
    }

    boolean isVastOpened() {
        return playlist.getState() == 2 && playlist.currentAd != null;
    }

    void seekToStart() {
        if (player != null) {
            // forcePlay comes before the seek so playback continues from 0.
            player.forcePlay();
            player.seekToTime(0);
        }
    }

    private boolean isLiveStream() {
        // A non-video item with no known duration counts as live.
        return !isVideo && playlist.content.duration <= 0;
    }

    private static AnalyticsEventInfo getEventByInterval(int interval) {
        switch (interval) {
            case AT_25:
                return MediaManager.PLAYER_AT_25;
            case AT_50:
                return MediaManager.PLAYER_AT_50;
            case AT_75:
                return MediaManager.PLAYER_AT_75;
            case AT_95:
                return MediaManager.PLAYER_AT_95;
        }
        return null;
    }

    private static int getIntervalByProgress(float p) {
        // For example, 0.5 gives AT_50, 0.949 gives AT_75 and 0.95 gives AT_95.
        if (p * 100 < 25) return AT_0;
        else if (p * 100 < 50) return AT_25;
        else if (p * 100 < 75) return AT_50;
        else if (p * 100 < 95) return AT_75;
        return AT_95;
    }
}
