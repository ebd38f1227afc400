/*
 * Downloads batches of pictures on a BackgroundThreadPool and tells registered listeners, on the
 * main thread, when a picture's file is ready. downloadImages wraps each LoadPicture in an
 * ImagePoolTask and hands the list to the pool. The pool's ImagePoolTaskList queue serves static
 * images before tag images, with the most recently requested first. When a task succeeds, the pool
 * listener posts onImageLoaded to the main looper, which notifies each listener whose key equals
 * the picture's hash. Registration and notification share one lock, so the listener set cannot
 * change in the middle of a notification.
 */
package com.cybetec.network.download;

import android.os.Handler;
import android.os.Looper;

import com.cybetec.BuildFlavor;
import com.cybetec.NewManager;
import com.cybetec.model.LoadPicture;
import com.cybetec.util.thread.pool.BackgroundThreadPool;
import com.cybetec.util.thread.pool.PoolTask;
import com.cybetec.util.thread.pool.PoolTaskList;
import com.cybetec.util.thread.pool.PoolTaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImagesDownloader
{
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;

	/**
	 * Guards mListeners across add, remove and iteration. The synchronized set alone does not make
	 * the for-each in onImageLoaded atomic.
	 */
	private final Object mListenerSyncObject = new Object();
	private final Set<ImageUpdateListener> mListeners = Collections.synchronizedSet(new HashSet<ImageUpdateListener>()); 
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whichever pool thread
	 * finished the download.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BackgroundThreadPool<DownloadResult, ImagePoolTask> mPool = new BackgroundThreadPool<DownloadResult, ImagePoolTask>(new ImagePoolTaskList(), 3, true);
	
	public interface DownloadFinishListener
	{
		void onFinished(int result);
	}

	/**
	 * key is assigned by addImageListener and compared with LoadPicture.hash. It is
	 * package-visible so the downloader can set it.
	 */
	public abstract static class ImageUpdateListener
	{
		String key;

		public abstract void onImageUpdated(File file, boolean small);
	}

	public ImagesDownloader()
	{
		mPool.setTaskListener(new PoolTaskListener<DownloadResult, ImagePoolTask>()
		{
			@Override
			public void onTaskFinished(final DownloadResult result, final ImagePoolTask task)
			{
				// Failed downloads are dropped here. Listeners are only called for successful
				// results.
				if (result.success)
				{
					mHandler.post(new Runnable() { @Override public void run() { onImageLoaded(task.image, result.file); } });
				}
			}
		});
	}

	public void addImageListener(String key, ImageUpdateListener listener)
	{
		synchronized(mListenerSyncObject)
		{
			// Overwrites any earlier key. Re-adding the same instance leaves one entry in the set
			// but binds it to the new key.
			listener.key = key;
			mListeners.add(listener);
		}
	}
	
	public void removeImageListener(ImageUpdateListener listener)
	{
		synchronized(mListenerSyncObject)
		{
			mListeners.remove(listener);
		}
	}

	public void onImageLoaded(LoadPicture image, File file)
	{
		synchronized(mListenerSyncObject)
		{
			for (ImageUpdateListener listener : mListeners)
			{
				// Several listeners may share a key, and each one gets the same file and size
				// flag.
				if (listener.key.equals(image.hash))
					listener.onImageUpdated(file, image.isSmall);
			}
		}
	}

	/**
	 * The tasks are queued as one batch so they keep their relative order; see
	 * ImagePoolTaskList.add(List).
	 */
	public void downloadImages(List<LoadPicture> images)
	{
		List<ImagePoolTask> list = new ArrayList<ImagePoolTask>();
		for (LoadPicture image : images)
		{
			list.add(new ImagePoolTask(image));
		}
		mPool.runTaskList(list);
	}

	public void dead()
	{
		mPool.dead();
	}

	public void cancelCurrentTasks()
	{
		mPool.cancelCurrentTasks();
	}
	
	/**
	 * ImagePoolTask.equals accepts a String and compares it with the picture hash, which lets a
	 * bare hash be matched against tasks.
	 */
	public boolean isNowDownloading(String hash)
	{
		return mPool.isNowRunning(hash);
	}

	private static class ImagePoolTask extends PoolTask<DownloadResult> 
	{
		private final LoadPicture image;

		ImagePoolTask(LoadPicture image)
		{
			this.image = image;
		}

		@Override
		public DownloadResult execute()
		{
			// For the AIR_DOCTOR flavor, a 404 triggers one retry against the template picture
			// path for the same hash and size. The retry overwrites image.url, so the new URL
			// stays on the shared LoadPicture.
			DownloadResult result = download(image);

			if (BuildFlavor.AIR_DOCTOR.isCurrent())
			{
				if (!result.success && result.errorCode == 404)
				{
					image.url = NewManager.getInstance().getTemplate().getUrl().getTemplatePicPath(image.hash, image.isSmall);
					result = download(image);
				}
			}
			return result;
		}

		/**
		 * A fresh client is used for each attempt and destroyed afterwards. The file is saved
		 * under image.path with the hash as its name.
		 */
		private DownloadResult download(LoadPicture image)
		{
			HttpDownloadClient client = new HttpDownloadClient();
			client.setUrl(image.url);
			client.setPath(image.path);
			client.setFileName(image.hash);
			DownloadResult result = client.download();
			client.destroy();
			return result;
		}

		/**
		 * Tasks are equal by picture, or by hash when compared with a String. This is what lets
		 * the queue's remove calls drop an earlier task for the same picture.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (obj == null)
				return false;

			if (obj instanceof ImagePoolTask)
			{
				ImagePoolTask task = (ImagePoolTask)obj;
				return image.equals(task.image);
			}
			else if (obj instanceof String)
				return image.hash.equals(obj);
			else
				return false;
		}
	}

	/**
	 * Holds two lists, and popTask drains every static image before any tag image.
	 */
	private static class ImagePoolTaskList extends PoolTaskList<ImagePoolTask>
	{
		List<ImagePoolTask> staticImages = new ArrayList<ImagePoolTask>();
		List<ImagePoolTask> tagImages = new ArrayList<ImagePoolTask>();
		
		/**
		 * Takes from the head of the list and returns null when both lists are empty.
		 */
		@Override
		public ImagePoolTask popTask()
		{
			ImagePoolTask task = null;
			if (staticImages.size() > 0)
			{
				task = staticImages.get(0);
				staticImages.remove(0);
			}
			else if (tagImages.size() > 0)
			{
				task = tagImages.get(0);
				tagImages.remove(0);
			}
			
			return task;
		}

		@Override
		public void add(ImagePoolTask task)
		{
			// Removing an equal task first keeps at most one entry per picture and moves a
			// re-requested picture to the front. Example: tag list [B, A], add A, gives [A, B].
			if (task.image.isStatic)
			{
				staticImages.remove(task);
				staticImages.add(0, task);
			}
			else
			{
				tagImages.remove(task);
				tagImages.add(0, task);
			}
		}

		@Override
		public void add(List<ImagePoolTask> tasks)
		{
			// These local lists shadow the fields. The batch is sorted in its given order, earlier
			// duplicates are removed from the fields, and the batch is inserted at the front as
			// one block. Example: static list [X, A], batch [A, C], gives [X], then [A, C, X].
			List<ImagePoolTask> staticImages = new ArrayList<ImagePoolTask>();
			List<ImagePoolTask> tagImages = new ArrayList<ImagePoolTask>();

			for (ImagePoolTask task : tasks)
			{
				if (task.image.isStatic)
				{
					staticImages.add(task);
					this.staticImages.remove(task);
				}
				else
				{
					tagImages.add(task);
					this.tagImages.remove(task);
				}
			}

			this.staticImages.addAll(0, staticImages);
			this.tagImages.addAll(0, tagImages);
		}

		@Override
		public void clear()
		{
			staticImages.clear();
			tagImages.clear();
		}
		
	}
}
