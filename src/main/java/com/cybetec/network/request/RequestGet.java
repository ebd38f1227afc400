/*
 * Puts every parameter into the URL's query string, so its body stays null.
 */
package com.cybetec.network.request;

public class RequestGet extends RequestAbstract
{
	public RequestGet(String url)
	{
		super(url);
	}

	@Override
	public void addParam(String name, String value)
	{
		addUrlParam(name, value);
	}
}
