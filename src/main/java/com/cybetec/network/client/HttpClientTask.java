/*
 * Sends one request on a new thread and hands the outcome to a listener on the main thread. start
 * builds an HttpURLConnection from the request's URL, headers and optional body, reads the status
 * and the response or error body as UTF-8 text, and posts both to deliver through a main-looper
 * Handler. deliver turns a 2xx into the success call that matches the listener's interface,
 * parsing JSON where that interface asks for it, and anything else into onHttpTaskFailure.
 * useCredentials has to come before start, because the thread reads mCredentials while it builds
 * the connection.
 */
package com.cybetec.network.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.cybetec.network.request.RequestAbstract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a request off the main thread and answers on it, by the listener's type.
 */
public class HttpClientTask
{
	/**
	 * Negative so they can't clash with an HTTP status: -1 when no response was read, -2 when a
	 * 2xx body fails to parse as JSON.
	 */
	public static final int ERROR_CONNECTION = -1;
	public static final int ERROR_PARSE = -2;

	private final RequestAbstract mRequest;
	private String mCredentials;

	public HttpClientTask(RequestAbstract request)
	{
		mRequest = request;
	}

	public void useCredentials(String user, String password)
	{
		// Encodes "user:password" as UTF-8 Base64 without line breaks, the form a Basic
		// Authorization header uses; for example user "a" and password "b" give "YTpi".
		mCredentials = Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public void start(final HttpTaskListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Stays -1 if an IOException ends the attempt before getResponseCode returns, so
				// deliver reports a connection error with the exception text as the message.
				int status = ERROR_CONNECTION;
				String body;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(mRequest.getURL()).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(20000);
					if (mCredentials != null) {
						connection.setRequestProperty("Authorization", "Basic " + mCredentials);
					}
					for (Map.Entry<String, String> property : mRequest.getProperties().entrySet()) {
						connection.setRequestProperty(property.getKey(), property.getValue());
					}
					byte[] content = mRequest.getBody();
					if (content != null) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						// Set after the caller's properties, so it replaces any Content-Type the
						// request gave.
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(content);
						out.close();
					}
					status = connection.getResponseCode();
					// Below 400 the body comes from the input stream; 4xx and 5xx answers keep
					// theirs in the error stream, which may be null, and read then gives an empty
					// string.
					body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
				}
				catch (IOException e) {
					body = e.toString();
				}
				final int finalStatus = status;
				final String finalBody = body;
				// Posting to the main looper makes every listener call run on the UI thread,
				// whatever thread start was called from.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						deliver(listener, finalStatus, finalBody);
					}
				});
			}
		}).start();
	}

	private static void deliver(HttpTaskListener listener, int status, String body)
	{
		// Only 200 to 299 count as success; a 304 or a 404 goes to onHttpTaskFailure with its
		// status, and a connection error with -1 and the exception text.
		if (status < 200 || status >= 300) {
			listener.onHttpTaskFailure(status, body);
			return;
		}
		try {
			// The first matching interface wins, checked in this order; a listener that implements
			// none of the four subtypes gets no call on success.
			if (listener instanceof HttpJsonListener) {
				((HttpJsonListener) listener).onHttpTaskSuccess(new JSONObject(body));
			}
			else if (listener instanceof HttpJsonArrayListener) {
				((HttpJsonArrayListener) listener).onHttpTaskSuccess(new JSONArray(body));
			}
			else if (listener instanceof HttpContentListener) {
				((HttpContentListener) listener).onHttpTaskSuccess(body);
			}
			else if (listener instanceof HttpStatusListener) {
				((HttpStatusListener) listener).onHttpTaskSuccess();
			}
		}
		catch (JSONException e) {
			// An empty or non-JSON body from a 2xx answer lands here as ERROR_PARSE with the
			// parser's message.
			listener.onHttpTaskFailure(ERROR_PARSE, e.getMessage());
		}
	}

	private static String read(InputStream in) throws IOException
	{
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns -1 at the end of the stream, holding the whole body in memory
		// before decoding it as UTF-8.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
