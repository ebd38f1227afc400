/*
 * A WebView with JavaScript, DOM storage and database storage enabled that queues JavaScript URLs
 * until the current page has finished loading. loadHttpUrl drops the queue and resets the loaded
 * flag. onPageFinished, which callers must invoke, flushes the queue only once. callJSFunction
 * either runs a script at once or queues it.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cybetec.util.LogSystem;

import java.util.ArrayList;
import java.util.List;

public class MyWebView extends WebView
{

	List<String> postponedJS = new ArrayList<String>();
	boolean isPageLoaded;

	public MyWebView(Context context)
	{


		super(context);

		WebSettings set = getSettings();
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setJavaScriptEnabled(true);
		set.setPluginState(WebSettings.PluginState.ON);
		set.setDatabaseEnabled(true);
		// The database path is built from the app's package name under the app data directory.
		set.setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
		set.setDomStorageEnabled(true);
		set.setLoadWithOverviewMode(true);
		set.setUseWideViewPort(true);
		setInitialScale(1);

	}

	// marks the page as loaded and runs the postponed JS once
	public void onPageFinished()
	{
		if (!isPageLoaded)
		{
			onPageLoaded();
			isPageLoaded = true;
		}
	}

	private void onPageLoaded()
	{
		for(String js : postponedJS)
		{
			loadUrl(js);
			LogSystem.d("call JS after page is loaded: "+js);
		}
		// Clearing after the loop means each queued script runs only once.
		postponedJS.clear();
	}

	public void loadHttpUrl(String url)
	{
		// Scripts queued for the previous page are dropped rather than run on the new one.
		postponedJS.clear();
		isPageLoaded = false;
		LogSystem.d("load URL: " + url);
		loadUrl(url);
	}

	public void callJSFunction(String js)
	{
		if (isPageLoaded)
		{
			// page is loaded - execute immediately
			callJSFunctionImmediately(js);
		}
		else
		{
			// postpone js execution
			postponedJS.add(js);
		}
	}

	public void callJSFunctionImmediately(String js)
	{
		loadUrl(js);
		LogSystem.d("call JS: "+js);
	}
}
