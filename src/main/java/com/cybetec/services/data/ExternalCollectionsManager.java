/*
 * Downloads collection XML files, one part or the whole collection, using stored ETags, and parses
 * them into the model on a background thread. Three loader paths exist: many collections at once
 * from a map, the next part of one collection, and the previous part of one collection. The
 * previous-part path may load a second part after part 0. Each path reports one fetch result:
 * error if any part failed, otherwise an update flag. Only one loader is kept, and starting
 * another cancels the current one, which reports a cancel result. Template model updates cancel it
 * too.
 */
package com.cybetec.services.data;

import com.cybetec.NewManager;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.DataCollection;
import com.cybetec.module.template.AppTemplate;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.HttpDownloadClientTask;
import com.cybetec.network.download.HttpDownloadTaskListener;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.thread.BackgroundThread;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExternalCollectionsManager extends BaseDataManager {
	public static int FETCH_COLLECTIONS;
	private CollectionsLoader mLoader;

	@Override
	public void clearCache() {
	}

	/**
	 * mLoader is cleared before cancel, so the old loader's callbacks cannot clear a replacement.
	 */
	public void cancelDownloading() {
		if (mLoader != null) {
			CollectionsLoader collectionsLoader = mLoader;
			mLoader = null;
			collectionsLoader.cancel();
		}
	}

	public void loadMoreArticles(String collectionName, boolean fromStart, FetchListener fetchListener) {
		cancelDownloading();
		mLoader = new CollectionsLoader();
		if (fromStart) {
			mLoader.loadMoreArticlesFromStart(collectionName, fetchListener);
		} else {
			mLoader.loadMoreArticlesFromEnd(collectionName, fetchListener);
		}
	}

	@Override
	protected List<Data> onTemplateModelUpdated() {
		cancelDownloading();
		return null;
	}

	@Override
	public void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_COLLECTIONS) {
			cancelDownloading();
			mLoader = new CollectionsLoader();
			// A String argument is a single collection name. Otherwise args[0] must map collection
			// names to a flag that requests the whole collection.
			if (request.args[0] instanceof String) {
				mLoader.loadMoreArticlesFromStart((String) request.args[0], listener);
			} else {
				mLoader.loadMoreArticles((Map<String, Boolean>) request.args[0], listener);
			}
		}
	}

	private class CollectionsLoader {
		private int mCounter;
		private FetchListener mListener;
		private boolean mIsCanceled;
		private boolean mWasCollectionAdded;
		private boolean mWasError;

		void loadMoreArticles(Map<String, Boolean> collections, FetchListener fetchListener) {
			mListener = fetchListener;
			mCounter = collections.size();
			for (Map.Entry<String, Boolean> entry : collections.entrySet()) {
				final String collectionName = entry.getKey();
				final boolean isAll = entry.getValue();
				final CollectionPartLoader partLoader = new CollectionPartLoader();
				// A true flag passes Integer.MAX_VALUE, which downloads the whole collection file;
				// otherwise the model supplies the next part number.
				partLoader.load(collectionName, isAll ? Integer.MAX_VALUE : mModel.getNextCollectionPart(collectionName), new CompleteListener() {
					@Override
					public void complete() {
						// In this path a collection counts as added only if it also yielded at
						// least one article, while the single-collection paths need only a
						// successful update.
						if (partLoader.update && partLoader.count > 0) {
							mWasCollectionAdded = true;
						}
						if (partLoader.error) {
							mWasError = true;
						}
						mCounter--;
						if (mCounter == 0) {
							onFinished();
						}
					}
				});
			}
			if (collections.isEmpty()) {
				onFinished();
			}
		}

		void loadMoreArticlesFromStart(final String collectionName, FetchListener fetchListener) {
			mListener = fetchListener;
			final CollectionPartLoader partLoader = new CollectionPartLoader();
			partLoader.load(collectionName, mModel.getNextCollectionPart(collectionName), new CompleteListener() {
				@Override
				public void complete() {
					if (partLoader.update) {
						mWasCollectionAdded = true;
					}
					if (partLoader.error) {
						mWasError = true;
					}
					onFinished();
				}
			});
		}

		void loadMoreArticlesFromEnd(final String collectionName, FetchListener fetchListener) {
			mListener = fetchListener;
			final CollectionPartLoader partLoader = new CollectionPartLoader();
			final int part = mModel.getPrevCollectionPart(collectionName);
			partLoader.load(collectionName, part, new CompleteListener() {
				@Override
				public void complete() {
					// After part 0 updates, the model is asked again. -1 ends the load, and any
					// other part number is loaded too before one result is reported.
					if (part == 0) {
						if (partLoader.update) {
							int partNumber = mModel.getPrevCollectionPart(collectionName);
							if (partNumber == -1) {
								mWasCollectionAdded = true;
								onFinished();
							} else {
								final CollectionPartLoader prevLoader = new CollectionPartLoader();
								prevLoader.load(collectionName, partNumber, new CompleteListener() {
									@Override
									public void complete() {
										if (prevLoader.update) {
											mWasCollectionAdded = true;
										}
										if (prevLoader.error) {
											mWasError = true;
										}
										onFinished();
									}
								});
							}
						} else {
							if (partLoader.error) {
								mWasError = true;
							}
							onFinished();
						}
					} else {
						if (partLoader.update) {
							mWasCollectionAdded = true;
						}
						if (partLoader.error) {
							mWasError = true;
						}
						onFinished();
					}
				}
			});
		}

		private void onFinished() {
			if (mIsCanceled) {
				return;
			}
			mLoader = null;
			if (mListener != null) {
				// An error from any part outweighs added articles, so the listener gets an error
				// result instead of an update.
				if (mWasError) {
					mListener.onFetchFinished(FetchResult.createError());
				} else {
					mListener.onFetchFinished(FetchResult.createUpdate(mWasCollectionAdded));
				}
			}
		}

		void cancel() {
			mIsCanceled = true;
			mLoader = null;
			if (mListener != null) {
				mListener.onFetchFinished(FetchResult.createCancel());
			}
		}

		private class CollectionPartLoader {
			boolean update;
			boolean error;
			CompleteListener listener;
			int count;

			void load(final String collectionName, final int part, CompleteListener listener) {
				this.listener = listener;
				// A negative part finishes at once with no update and no error, and makes no
				// network call.
				if (part < 0) {
					onFinished(false, false);
					return;
				}
				final AppTemplate template = NewManager.getInstance().getTemplate();
				final String partUrl;
				final String fileName;
				// The id is the MD5 of the lowercased name, so "News" and "news" share files and
				// ETags.
				final String collectionId = StringUtils.md5(collectionName.toLowerCase());
				final String etagKey;
				// Integer.MAX_VALUE requests the whole collection in one file
				if (part == Integer.MAX_VALUE) {
					partUrl = template.getUrl().getCollectionUrl(collectionId);
					fileName = "collection-" + collectionId + ".xml";
					etagKey = collectionId;
				} else {
					// Example: part 2 uses ETag key "<id>-2" and file "collection-<id>-2.xml". The
					// whole-collection request uses the bare id and file name.
					etagKey = collectionId + '-' + part;
					partUrl = template.getUrl().getCollectionUrl(collectionId, part);
					fileName = "collection-" + collectionId + '-' + part + ".xml";
				}
				final File file = template.getFile(fileName);
				LogSystem.d("Fetch collection " + collectionName + " (" + collectionId + "), part " + part);
				HttpDownloadClient client = new HttpDownloadClient();
				client.setUrl(partUrl);
				client.setPath(template.getPath());
				client.setEtag(template.getEtagValue(etagKey));
				new HttpDownloadClientTask(client).start(new HttpDownloadTaskListener() {
					@Override
					public void onDownloadFinished(DownloadResult result) {
						if (result.success) {
							// A new ETag is stored only when the content changed and the server
							// sent one.
							if (result.changed && result.etag != null) {
								template.putEtagValue(etagKey, result.etag);
							}
							onCollectionLoaded(collectionName, part, file);
						} else {
							// When the download fails but a cached file exists, that file is
							// parsed anyway.
							if (file.exists()) {
								onCollectionLoaded(collectionName, part, file);
							} else {
								// A 404 on the first part with no cached file tells the model the
								// collection has no parts. Only error code -1 is reported as an
								// error, and other failures report no update and no error.
								if (result.errorCode == 404 && DataCollection.isFirstPart(part)) {
									mModel.setCollectionNoParts(collectionName);
								}
								onFinished(false, result.errorCode == -1);
							}
						}
					}
				});
			}

			/**
			 * The flags are set before the callback because the outer listener reads update and
			 * error from this object.
			 */
			private void onFinished(boolean isUpdate, boolean isError) {
				this.update = isUpdate;
				this.error = isError;
				if (listener != null) {
					listener.complete();
				}
			}

			/**
			 * Parsing runs off the calling thread and sets count from the model. Any exception
			 * sets error, and the completion then reports update as the opposite of error.
			 */
			private void onCollectionLoaded(final String collectionName, final int part, final File file) {
				new BackgroundThread(new Runnable() {
					@Override
					public void run() {
						try (FileInputStream input = new FileInputStream(file)) {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							XmlPullParser xpp = factory.newPullParser();
							xpp.setInput(input, null);
							count = mModel.addCollectionsData(xpp, collectionName, part);
							LogSystem.d("Collection " + collectionName + " is fetched with " + count + " articles");
						} catch (Exception e) {
							e.printStackTrace();
							error = true;
						}
					}
				}, new CompleteListener() {
					@Override
					public void complete() {
						onFinished(!error, error);
					}
				}).start(true);
			}
		}
	}

}
