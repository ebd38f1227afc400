package com.cybetec.network.request;

import com.cybetec.util.uri.UriUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL with its query parameters, form parameters and headers.
 */
public abstract class RequestAbstract
{
	private final String mUrl;
	private final StringBuilder mQuery = new StringBuilder();
	private final Map<String, String> mProperties = new LinkedHashMap<String, String>();

	protected RequestAbstract(String url)
	{
		mUrl = url;
	}

	public void addUrlParam(String name, String value)
	{
		append(mQuery, name, value);
	}

	// a query parameter for GET, a form field for POST
	public abstract void addParam(String name, String value);

	public void addProperty(String name, String value)
	{
		if (value != null) {
			mProperties.put(name, value);
		}
	}

	public Map<String, String> getProperties()
	{
		return mProperties;
	}

	// the form body, or null for a GET
	public byte[] getBody()
	{
		return null;
	}

	public String getURL()
	{
		if (mQuery.length() == 0) {
			return mUrl;
		}
		return mUrl + (mUrl.contains("?") ? "&" : "?") + mQuery;
	}

	static void append(StringBuilder builder, String name, String value)
	{
		if (builder.length() > 0) {
			builder.append('&');
		}
		builder.append(UriUtils.encodeURLComponent(name)).append('=').append(value == null ? "" : UriUtils.encodeURLComponent(value));
	}
}
