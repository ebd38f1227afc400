/*
 * A plugin with no article data: getArticles returns null, isDataPlugin reports false and
 * overrideClickFocus reports true.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;

public class GMPlugInLiveChat extends GMPlugIn
{
	@Override
	public void action(String tag, String param, int flags)
	{
		if (param != null)
		{
			String[] params= param.split("/");
			String firstName = params[0];
			if (params.length > 1)
			{
				String lastName = params[1];
			}
		}
	}

	@Override
	public GetArticlesResult getArticles(Article article)
	{
		return null;
	}

	@Override
	public boolean isDataPlugin()
	{
		return false;
	}

	@Override
	public boolean overrideClickFocus()
	{
		return true;
	}
}
