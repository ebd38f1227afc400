/*
 * Keeps a single current PlayItem and turns play requests from touch nodes into new items,
 * building each from a downloaded file, an explicit URI, a URL stored in a data tag, or a remote
 * video plugin. When a new item starts, the previous one is destroyed, then the one registered
 * MediaListener and BackgroundService are told. Next and previous navigation searches downloads,
 * favorites or the current collection, and may first load more articles. Every PlayItem reports
 * back through one shared callback, which passes progress on to the PlayListeners and keeps resume
 * positions in memory. init must run first, because it sets the context and creates the download
 * manager.
 */
package com.cybetec.services.media;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.BackgroundService;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.media.download.MediaDownloadItem;
import com.cybetec.services.media.download.MediaDownloadManager;
import com.cybetec.services.media.download.MediaDownloads;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.uri.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaManager {
    /**
     * These static event descriptors are not assigned in this class, so they stay null until set
     * from outside; only PLAYER_SKIP_TO_NEXT is used here, when a sibling is played by swipe.
     */
    public static AnalyticsEventInfo PLAYER_SKIP_TO_NEXT;
    public static AnalyticsEventInfo PLAYER_AT_25;
    public static AnalyticsEventInfo PLAYER_AT_50;
    public static AnalyticsEventInfo PLAYER_AT_75;
    public static AnalyticsEventInfo PLAYER_AT_95;

    /**
     * Nothing in this class writes this flag; isActive treats it as activity even when there is no
     * current item.
     */
    public static boolean IS_PLAYING;

    private static MediaManager sInstance;

    /**
     * Creates the instance on the first call without locking; init still has to be called before
     * playback or downloads are used.
     */
    public static MediaManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediaManager();
        }
        return sInstance;
    }

    private Context mContext;
    /**
     * Only one listener is held at a time; each PlayItem also receives the listener that was set
     * when the item was created.
     */
    private MediaListener mMediaListener;
    /**
     * At most one item exists at a time; it is replaced in playNewItem and cleared in stopMedia.
     */
    private PlayItem mPlayItem;
    private List<PlayListener> mPlayListeners = new ArrayList<>();
    private MediaDownloadManager mDownloadManager;
    private VideoHolderCallback mHolderCallback;
    /**
     * Maps a play URL to the last saved position, filled through the player callback.
     */
    private Map<String, Integer> mSavedPositions = new HashMap<>();

    /**
     * Forwards download list changes to the current media listener, if one is set.
     */
    private MediaDownloadManager.OnChangeListener mDownloadListener = new MediaDownloadManager.OnChangeListener() {
        @Override
        public void onDownloadsChanged() {
            if (mMediaListener != null) {
                mMediaListener.onMediaDownloadsChanged();
            }
        }
    };

    private MediaManager() {
    }

    /**
     * Uses the first external cache directory that ContextCompat reports, or the internal cache
     * when the array is empty; downloads are kept in a media_downloads subfolder of that
     * directory.
     */
    public void init(Context context) {
        mContext = context;
        File externalCache;
        File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        if (externalCacheDirs.length > 0) {
            externalCache = externalCacheDirs[0];
        } else {
            externalCache = context.getCacheDir();
        }
        File cacheDir = new File(externalCache, "media_downloads");
        mDownloadManager = new MediaDownloadManager(cacheDir, mDownloadListener);
    }

    /**
     * Replaces any earlier listener instead of adding to a list.
     */
    public void addMediaListener(MediaListener listener) {
        mMediaListener = listener;
    }

    /**
     * Clears the slot only when the same instance is passed, so an old screen that unregisters
     * late does not remove a newer listener.
     */
    public void removeMediaListener(MediaListener listener) {
        if (mMediaListener == listener) {
            mMediaListener = null;
        }
    }

    private NewManager getManager() {
        return NewManager.getInstance();
    }

    private Template getTemplateModel() {
        return getManager().getTemplateModel();
    }

    public void onPause() {
        if (mPlayItem != null) {
            mPlayItem.onPause();
        }
    }

    public void onResume() {
        if (mPlayItem != null) {
            mPlayItem.onResume();
        }
    }

    public void recreateMedia() {
        if (mPlayItem != null) {
            mPlayItem.recreate();
        }
    }

    /**
     * Stops and destroys the current item before shutting down the download manager.
     */
    public void destroy() {
        stopMedia();
        mDownloadManager.destroy();
    }

    public boolean isActive() {
        return mPlayItem != null || IS_PLAYING;
    }

    /**
     * The item gets the media listener as it is at this moment; a listener set later does not
     * reach an item that already exists.
     */
    private PlayItem createPlayItemFromUri(String dataId, int tagId, Uri uri, String tagName) {
        return new PlayItem(mContext, mMediaListener, mPlayerItemCallback, dataId, tagId, uri, tagName);
    }

    /**
     * Returns an AppMessage only when a video is blocked by a lock or the watch limit; every other
     * path returns null, including when nothing is played.
     */
    public AppMessage playMedia(TouchNodeMediaPlay node, String tagName) {
        if (node.articleId == null) {
            return null;
        }
        PlayItem playItem = null;
        if (mPlayItem != null && mPlayItem.is(node.articleId, node.tagId)) {
            playItem = mPlayItem;
        }
        // PLAY_PAUSE and PLAY_RESUME act on whatever item is current, even if the node names
        // another article; each changes state only when the current state is the opposite one.
        if (node.command == Command.PLAY_PAUSE) {
            if (mPlayItem != null && mPlayItem.playlist.isPlaying) {
                mPlayItem.playPause();
            }
        } else if (node.command == Command.PLAY_RESUME) {
            if (mPlayItem != null && !mPlayItem.playlist.isPlaying) {
                mPlayItem.playPause();
            }
        } else if (playItem != null) {
            if (!node.onlyNewPlay) {
                playItem.playPause();
            }
        } else if (node.tagId > 0) {
            if (node.isVideo) {
                AppMessage message = isVideoLocked(node.articleId, node.tagId);
                if (message != null) {
                    return message;
                }
                // A watch limit of exactly zero blocks a new video play, and the plugin message is
                // returned instead.
                if (Preferences.getInstance().getWatchLimit() == 0) {
                    return AppMessage.PLUGIN_MESSAGE;
                }
            }
            // A downloaded entry plays from its local file when there is one; otherwise its URL is
            // taken from the data as audio. With no download entry at all, nothing is played.
            if (node.fromDownloads) {
                MediaDownloadItem item = getDownloads().getItem(node.articleId);
                if (item != null) {
                    if (item.file != null) {
                        playItem = createPlayItemFromUri(node.articleId, node.tagId, Uri.fromFile(item.file), tagName);
                    } else {
                        playItem = createPlayItem(node.articleId, node.tagId, false, tagName);
                    }
                    if (playItem != null) {
                        playItem.fromDownloads = true;
                    }
                }
            } else if (node.uri != null) {
                playItem = createPlayItemFromUri(node.articleId, node.tagId, node.uri, tagName);
            } else {
                playItem = createPlayItem(node.articleId, node.tagId, node.isVideo, tagName);
            }
            // playInBackground becomes true only for the PLAY_BACKGROUND command, and onPageLeaved
            // reads it later.
            if (playItem != null) {
                playItem.isVideo = node.isVideo;
                playItem.playInBackground = node.command == Command.PLAY_BACKGROUND;
                playItem.fromFavorites = node.fromFavorites;
                // Videos get a VAST string from the template if the article has one, plus the
                // node's start position; audio gets neither.
                if (playItem.isVideo) {
                    String vast = getTemplateModel().getArticleVast(playItem.id);
                    if (vast != null) {
                        LogSystem.d("vast for article " + playItem.id + " is " + vast);
                        playItem.setVast(vast);
                    }
                    playItem.initStartPosition(node.startPosition);
                }
                playNewItem(playItem);
            }
        }
        return null;
    }

    /**
     * The geo lock is checked first, so a video that is both geo-locked and secured reports
     * VIDEO_COUNTRY; null means playing is allowed.
     */
    private AppMessage isVideoLocked(String dataId, int tagId) {
        if (getTemplateModel().isArticleGeoLocked(dataId)) {
            return AppMessage.VIDEO_COUNTRY;
        }
        Data data = getTemplateModel().getData(dataId);
        if (data != null && Portal.getInstance().isDataSecured(tagId, data)) {
            return AppMessage.VIDEO_SECURED;
        }
        return null;
    }

    /**
     * Returns null when no URL can be found right away. For a video with no tag URL, the remote
     * plugin is asked using the value of tag 18, or baseId when that is null. If the plugin gives
     * a URL, it is used now. If it gives only a fetch request, a dimmed waiting dialog is shown
     * and null is returned; after a fetch that updates the data, this method runs again and plays
     * the result directly.
     */
    private PlayItem createPlayItem(String dataId, int tagId, boolean isVideo, String tagName) {
        String playUrl = null;
        Data data = getTemplateModel().getData(dataId);
        if (data != null) {
            playUrl = data.getTagValue(tagId);
            //RemoteVideo from remote plugin
            if (playUrl == null && isVideo) {
                GMPlugIn plugin = ExternalManagers.getRemoteVideoPlugin();
                if (plugin != null) {
                    String remoteId = data.getTagValue(18);
                    if (remoteId == null) {
                        remoteId = data.baseId;
                    }
                    if (remoteId != null) {
                        final GMPlugIn.RemoteVideoResult result = plugin.getRemoteVideoArticles(dataId, remoteId);
                        playUrl = result.url;
                        if (result.url == null && result.fetchRequest != null) {
                            getManager().showWaitingDialog(TaskRunMode.DIM);
                            ExternalManagers.fetchData(result.fetchRequest, new FetchListener() {
                                @Override
                                public void onFetchFinished(FetchResult fetchResult) {
                                    getManager().closeWaitingDialog();
                                    if (fetchResult.update) {
                                        // In this delayed path only isVideo and playInBackground
                                        // are set before playing.
                                        PlayItem playItem = createPlayItem(dataId, tagId, true, tagName);
                                        if (playItem != null) {
                                            playItem.isVideo = true;
                                            playItem.playInBackground = false;
                                            playNewItem(playItem);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

            }
        }
        if (playUrl != null) {
            // The raw tag value is encoded with UriUtils.encodeURL before it is parsed into a Uri.
            Uri uri = Uri.parse(UriUtils.encodeURL(playUrl));
            return createPlayItemFromUri(dataId, tagId, uri, tagName);
        }
        return null;
    }

    /**
     * True only when a new item started right away; false also covers a page switch or a pending
     * load of more articles.
     */
    public boolean playNextMedia(boolean swipe) {
        return playSiblingMedia(true, swipe);
    }

    public void playPrevMedia(boolean swipe) {
        playSiblingMedia(false, swipe);
    }

    /**
     * Finds the sibling in one of three places: the downloads list when the current item came from
     * downloads, otherwise favorites, otherwise the collection of the current item. External data
     * hands navigation to the listener instead.
     */
    private boolean playSiblingMedia(boolean next, boolean swipe) {
        if (mPlayItem == null) {
            return false;
        }
        PlayItem playItem = null;
        String nextDataId = null;
        if (mPlayItem.fromDownloads) {
            //try to search next in downloads
            MediaDownloadItem item = next ? getDownloads().getNextAudioItem(mPlayItem.id) : getDownloads().getPrevAudioItem(mPlayItem.id);
            // If the download list returns the current article, no new item is created.
            if (!mPlayItem.id.equals(item.dataId)) {
                if (item.file != null) {
                    playItem = createPlayItemFromUri(item.dataId, item.tagId, Uri.fromFile(item.file), mPlayItem.collection);
                } else {
                    playItem = createPlayItem(item.dataId, mPlayItem.tagId, false, mPlayItem.collection);
                }
                if (playItem != null) {
                    playItem.fromDownloads = true;
                }
            }
        } else {
            //try to search next on current article's page
            Data currentData = getTemplateModel().getData(mPlayItem.id);

            // For external data the listener opens the neighbouring page, and false is returned
            // without playing anything.
            if (currentData != null && currentData instanceof ExternalData) {
                if (mMediaListener != null) {
                    mMediaListener.openSiblingMediaPage(next);
                }
                return false;
            }

            //try to search next in current playing collection
            if (mPlayItem.fromFavorites) {
                nextDataId = next ? getTemplateModel().getFavorites().getNextItem(mPlayItem.id, true)
                        : getTemplateModel().getFavorites().getPrevItem(mPlayItem.id, true);
            } else {
                // With no stored collection, the data's first collection is used; for example, an
                // item started with a null tagName searches currentData.firstCollection.
                String tagName = mPlayItem.collection;
                if (tagName == null && currentData != null) {
                    tagName = currentData.firstCollection;
                }
                nextDataId = next ? getTemplateModel().findNextArticle(mPlayItem.id, tagName, true)
                        : getTemplateModel().findPrevArticle(mPlayItem.id, tagName, true);
                // An empty-string result starts loading more articles for this collection. After a
                // load without error, the same direction and swipe flag are tried again; false is
                // returned now.
                if ("".equals(nextDataId)) {
                    //try to fetch more articles
                    getManager().showWaitingDialog(TaskRunMode.DIM);
                    ((ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS))
                            .loadMoreArticles(tagName, next, new FetchListener() {
                                @Override
                                public void onFetchFinished(FetchResult result) {
                                    getManager().closeWaitingDialog();
                                    if (!result.error) {
                                        playSiblingMedia(next, swipe);
                                    }
                                }
                            });
                    return false;
                }
            }
            // Skips when no sibling was found or it matches the current article and tag. The video
            // checks are the same as in playMedia, but the message goes to the template UI
            // container because this path has no caller to return it to.
            if (nextDataId != null && !mPlayItem.is(nextDataId, mPlayItem.tagId)) {
                if (mPlayItem.isVideo) {
                    AppMessage message = isVideoLocked(nextDataId, mPlayItem.tagId);
                    if (message != null) {
                        getManager().getTemplateUIContainer().onPlayMedia(message);
                        return false;
                    }
                    if (Preferences.getInstance().getWatchLimit() == 0) {
                        getManager().getTemplateUIContainer().onPlayMedia(AppMessage.PLUGIN_MESSAGE);
                        return false;
                    }
                }
                playItem = createPlayItem(nextDataId, mPlayItem.tagId, mPlayItem.isVideo, mPlayItem.collection);
            }
        }

        if (playItem != null) {
            // Tracked on the outgoing item whenever swipe is true, in either direction, and before
            // playNewItem destroys that item.
            if (swipe) {
                mPlayItem.trackEvent(PLAYER_SKIP_TO_NEXT);
            }
            // The new item takes the current item's video, background and favorites flags so that
            // later navigation stays in the same mode; no start position is set.
            playItem.isVideo = mPlayItem.isVideo;
            playItem.playInBackground = mPlayItem.playInBackground;
            playItem.fromFavorites = mPlayItem.fromFavorites;
            if (playItem.isVideo) {
                String vast = getTemplateModel().getArticleVast(playItem.id);
                if (vast != null) {
                    playItem.setVast(vast);
                }
            }
            playNewItem(playItem);
            return true;
        }
        return false;
    }

    /**
     * The previous item is destroyed before the new one is opened, so two players never run at
     * once. The playlist is set up and any video holder is attached before open, and listeners are
     * told only after the new item is current.
     */
    private void playNewItem(PlayItem item) {
        LogSystem.d("playNewItem " + item.playUrl);
        if (mPlayItem != null) {
            mPlayItem.destroy();
        }
        mPlayItem = item;
        mPlayItem.initPlaylist();
        if (mHolderCallback != null) {
            mPlayItem.setHolderCallback(mHolderCallback);
        }
        mPlayItem.open();
        if (mMediaListener != null) {
            mMediaListener.onPlayItemChanged();
        }
        BackgroundService.update();
    }

    /**
     * Does nothing when no item exists, so listeners and the background service are told only
     * about real changes.
     */
    public void stopMedia() {
        if (mPlayItem != null) {
            mPlayItem.destroy();
            mPlayItem = null;
            if (mMediaListener != null) {
                mMediaListener.onPlayItemChanged();
            }
            BackgroundService.update();
        }
    }

    /**
     * A newly added listener gets the current item's progress straight away instead of waiting for
     * the next update.
     */
    public void addPlayListener(PlayListener playListener) {
        mPlayListeners.add(playListener);
        if (mPlayItem != null) {
            mPlayItem.postProgressToListener(playListener);
        }
    }

    public void removePlayListener(PlayListener playListener) {
        mPlayListeners.remove(playListener);
    }

    public void seekToProgress(float p) {
        if (mPlayItem != null) {
            mPlayItem.seekToProgress(p);
        }
    }

    public String getPlayItemId() {
        return mPlayItem != null ? mPlayItem.id : null;
    }

    /**
     * Needs a current item with this id whose playlist is playing; a paused item with the same id
     * gives false.
     */
    public boolean isPlaying(String dataId) {
        return mPlayItem != null && mPlayItem.id.equals(dataId) && mPlayItem.playlist.isPlaying;
    }

    /**
     * A video keeps playing only when the page was left to open the map. Audio keeps playing only
     * when it was started for background play; for example, a PLAY_BACKGROUND audio survives while
     * a PLAY audio stops.
     */
    public void onPageLeaved(boolean mapOpened) {
        if (mPlayItem != null) {
            if (mPlayItem.isVideo) {
                if (!mapOpened) {
                    stopMedia();
                }
            } else {
                if (!mPlayItem.playInBackground) {
                    stopMedia();
                }
            }
        }
    }

    /**
     * Stored so that items created later get the holder in playNewItem, and the current item gets
     * it now.
     */
    public void bindVideoHolder(VideoHolderCallback holderCallback) {
        mHolderCallback = holderCallback;
        if (mPlayItem != null) {
            mPlayItem.setHolderCallback(mHolderCallback);
        }
    }

    /**
     * Ignored unless the same holder is still bound, so a late unbind from an old view keeps a
     * newer holder in place.
     */
    public void unbindVideoHolder(VideoHolderCallback holderCallback) {
        if (mHolderCallback == holderCallback) {
            mHolderCallback = null;
            if (mPlayItem != null) {
                mPlayItem.setHolderCallback(null);
            }
        }
    }

    /**
     * Reports 0 when nothing is loaded; getPlayerHeight works the same way.
     */
    public int getPlayerWidth() {
        return mPlayItem != null ? mPlayItem.getWidth() : 0;
    }

    public int getPlayerHeight() {
        return mPlayItem != null ? mPlayItem.getHeight() : 0;
    }

    public boolean isVastOpened() {
        return mPlayItem != null && mPlayItem.isVastOpened();
    }

    public void seekToStart() {
        if (mPlayItem != null) {
            mPlayItem.seekToStart();
        }
    }

    public void checkDatas(Template template, Set<String> dataIds) {
        mDownloadManager.checkDatas(template, dataIds);
    }

    public MediaDownloads getDownloads() {
        return mDownloadManager.getDownloads();
    }

    /**
     * Passes the current item's tag id to the download manager, or -1 when nothing is loaded.
     */
    public void download(String dataId, int tagId) {
        int playItemTagId = mPlayItem != null ? mPlayItem.tagId : -1;
        mDownloadManager.download(dataId, tagId, playItemTagId);
    }

    public void deleteDownloaded(String dataId) {
        mDownloadManager.deleteDownloaded(dataId);
    }

    public String getDownloadSize(String dataId) {
        return mDownloadManager.getDownloadSize(dataId);
    }

    public boolean isDownloaded(String dataId) {
        return mDownloadManager.isDownloaded(dataId);
    }

    public void addDownloadProgressListener(ProgressListener progressListener) {
        mDownloadManager.addDownloadProgressListener(progressListener);
    }

    public void removeDownloadProgressListener(ProgressListener progressListener) {
        mDownloadManager.removeDownloadProgressListener(progressListener);
    }

    public boolean isDownloadInProgress(String dataId) {
        return mDownloadManager.isDownloadInProgress(dataId);
    }

    public void shuffle() {
        mDownloadManager.shuffle();
    }

    //callback implementation for PlayItems
    private PlayerItemCallback mPlayerItemCallback = new PlayerItemCallback() {
        @Override
        public void postProgress(String dataId, float progress, int duration) {
            for (PlayListener l : mPlayListeners) {
                l.onProgressChanged(dataId, progress, duration);
            }
        }

        @Override
        public void postAdProgress(String dataId, float progress) {
            for (PlayListener l : mPlayListeners) {
                l.onAdProgressChanged(dataId, progress);
            }
        }

        @Override
        public void lockSlider(String dataId) {
            for (PlayListener l : mPlayListeners) {
                l.lockSlider(dataId);
            }
        }

        @Override
        public void unlockSlider(String dataId) {
            for (PlayListener l : mPlayListeners) {
                l.unlockSlider(dataId);
            }
        }

        @Override
        public int getSavedPosition(String dataId, String playUrl) {
            // Positions are keyed by play URL only; dataId is ignored. They live in memory, so
            // they are lost with the process, and 0 is returned for unknown URLs.
            Integer position = mSavedPositions.get(playUrl);
            return position != null ? position : 0;
        }

        @Override
        public void savePosition(String dataId, String playUrl, int position) {
            // A later save for the same URL overwrites the earlier position.
            mSavedPositions.put(playUrl, position);
        }

        @Override
        public void onBufferingUpdated(String dataId, float progress) {
            for (PlayListener listener : mPlayListeners) {
                listener.onSecondaryProgressChanged(dataId, progress);
            }
        }

        @Override
        public void trackEvent(String dataId, AnalyticsEventInfo info) {
            // The data id goes to the analytics call, with null as the third argument.
            getManager().trackEvent(info, dataId, null);
        }

        @Override
        public boolean playNextMedia(String dataId, boolean swipe) {
            // The swipe flag decides whether the skip-to-next event is tracked.
            return MediaManager.this.playNextMedia(swipe);
        }

        @Override
        public void stopMedia(String dataId) {
            MediaManager.this.stopMedia();
        }
    };
}
