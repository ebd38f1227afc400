package com.cybetec.network.download;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a download off the main thread; the listener runs on the main thread.
 */
public class HttpDownloadClientTask
{
	private final HttpDownloadClient mClient;

	public HttpDownloadClientTask(HttpDownloadClient client)
	{
		mClient = client;
	}

	public void start(final HttpDownloadTaskListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final DownloadResult result = mClient.download();
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onDownloadFinished(result);
					}
				});
			}
		}).start();
	}
}
