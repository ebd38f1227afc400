/*
 * Callback variant of HttpTaskListener that receives a successful response as a JSONObject and may
 * throw JSONException.
 */
package com.cybetec.network.client;

import org.json.JSONException;
import org.json.JSONObject;

public interface HttpJsonListener extends HttpTaskListener
{
	void onHttpTaskSuccess(JSONObject response) throws JSONException;
}
