/*
 * Puts its parameters in a url-encoded form body; with none it gives an empty body, which
 * HttpClientTask still sends as a POST.
 */
package com.cybetec.network.request;

import java.nio.charset.StandardCharsets;

public class RequestPost extends RequestAbstract
{
	private final StringBuilder mForm = new StringBuilder();

	public RequestPost(String url)
	{
		super(url);
	}

	@Override
	public void addParam(String name, String value)
	{
		append(mForm, name, value);
	}

	@Override
	public byte[] getBody()
	{
		return mForm.toString().getBytes(StandardCharsets.UTF_8);
	}
}
