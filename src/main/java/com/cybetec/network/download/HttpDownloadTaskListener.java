/*
 * Gets the download's outcome; HttpDownloadClientTask calls it on the main thread.
 */
package com.cybetec.network.download;

public interface HttpDownloadTaskListener
{
	void onDownloadFinished(DownloadResult result);
}
