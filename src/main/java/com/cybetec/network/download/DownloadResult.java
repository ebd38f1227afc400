package com.cybetec.network.download;

public class DownloadResult
{
	public boolean success;
	// false when the server answered that the stored copy is current
	public boolean changed;
	public String etag;
	// the HTTP status of a failure, -1 when the server can't be reached
	public int errorCode;
}
