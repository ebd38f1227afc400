/*
 * Fills articles from URL-fetched data and runs URL actions through the shared UrlDataManager.
 * getArticles expands the article model's plugInParameter with the article's fields into a URL and
 * returns the data cached for it. When nothing is cached, it returns a background fetch request
 * for that URL instead. action either invokes a field-expanded URL, showing a plugin message box
 * if that fails, or, with a null URL, clears the cache and refreshes the whole UI.
 */
package com.cybetec.plugin;

import com.cybetec.model.AppMessage;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.UrlDataManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.TaskRunMode;

public class GMPlugInActivateSQL extends GMPlugIn
{
	@Override
	public GetArticlesResult getArticles(Article article)
	{
		GetArticlesResult result = new GetArticlesResult();

		ArticleModel model = article.m;
		String url = mTemplate.formatStringWithFields(model.plugInParameter, article.id, null, false);
		UrlDataManager manager = (UrlDataManager)getExternalManager(ExternalManagers.URL);
		
		result.datas = manager.getData(url);

		if (result.datas == null)
			result.fetchRequest = new FetchRequest(ExternalManagers.URL, UrlDataManager.FETCH_URL, TaskRunMode.BG, url);

		return result;
	}

	@Override
	public void action(String id, String url, int flags)
	{
		UrlDataManager manager = (UrlDataManager)getExternalManager(ExternalManagers.URL);
		
		if (url != null)
		{
			url = mTemplate.formatStringWithFields(url, id, null, false);
			manager.invokeUrl(url, flags, new Portal.ActionListener()
			{
				@Override
				public void onFinished(boolean success)
				{
					if (!success)
						getUI().openMessageBox(AppMessage.PLUGIN_MESSAGE, null);
				}
			});
		}
		else
		{
			manager.clearCache();
			getUI().refreshAll();
		}
	}
}
