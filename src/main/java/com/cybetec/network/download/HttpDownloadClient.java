/*
 * Fetches a zip with a conditional If-None-Match request and unpacks it into a directory,
 * reporting the outcome in a DownloadResult. setUrl and setPath must be called before download;
 * setEtag is optional. A 304 counts as success with nothing changed. A 200 unpacks the archive and
 * returns the new ETag, any other status comes back as errorCode, and an IOException gives -1.
 */
package com.cybetec.network.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip with the stored etag and unpacks it into the path.
 */
public class HttpDownloadClient
{
	private String mUrl;
	private String mPath;
	private String mEtag;

	public void setUrl(String url)
	{
		mUrl = url;
	}

	public void setPath(String path)
	{
		mPath = path;
	}

	public void setEtag(String etag)
	{
		mEtag = etag;
	}

	public DownloadResult download()
	{
		DownloadResult result = new DownloadResult();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (mEtag != null) {
				connection.setRequestProperty("If-None-Match", mEtag);
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				result.success = true;
			}
			else if (status == HttpURLConnection.HTTP_OK) {
				unzip(connection.getInputStream());
				result.success = true;
				result.changed = true;
				// Read after unpacking; null when the answer carries no ETag header.
				result.etag = connection.getHeaderField("ETag");
			}
			else {
				result.errorCode = status;
			}
			connection.disconnect();
		}
		catch (IOException e) {
			// An IOException inside unzip also ends here, so files written before it stay on disk
			// while the result reports failure.
			result.success = false;
			result.errorCode = -1;
		}
		return result;
	}

	private void unzip(InputStream in) throws IOException
	{
		File dir = new File(mPath);
		dir.mkdirs();
		ZipInputStream zip = new ZipInputStream(in);
		byte[] buffer = new byte[8192];
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			// Keeps only the last segment of the entry name, so every file lands directly in dir:
			// "img/a/logo.png" becomes dir/logo.png, and entries with the same file name overwrite
			// each other.
			File file = new File(dir, new File(entry.getName()).getName());
			if (entry.isDirectory()) {
				continue;
			}
			OutputStream out = new FileOutputStream(file);
			for (int n; (n = zip.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			out.close();
		}
		zip.close();
	}
}
