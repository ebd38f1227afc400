/*
 * Callback variant of HttpTaskListener that receives a successful response as a JSONArray.
 */
package com.cybetec.network.client;

import org.json.JSONArray;
import org.json.JSONException;

public interface HttpJsonArrayListener extends HttpTaskListener
{
	void onHttpTaskSuccess(JSONArray response) throws JSONException;
}
