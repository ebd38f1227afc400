/*
 * Only learns that the answer was 2xx; the body is dropped.
 */
package com.cybetec.network.client;

public interface HttpStatusListener extends HttpTaskListener
{
	void onHttpTaskSuccess();
}
