package com.cybetec.network.client;

public interface HttpTaskListener
{
	// status is the HTTP status, -1 when the server can't be reached, -2 when the body doesn't parse
	void onHttpTaskFailure(int status, String message);
}
