/*
 * Gets the body of a 2xx answer as plain UTF-8 text, unparsed.
 */
package com.cybetec.network.client;

public interface HttpContentListener extends HttpTaskListener
{
	void onHttpTaskSuccess(String content);
}
