package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.stack.PageStack;

import java.util.List;

/**
 * A plugin that the template names: it lists articles on a page and runs the page's commands.
 * ExternalManagers makes it by its class name and tells it of the app's events.
 */
public abstract class GMPlugIn
{
	protected Template mTemplate;

	public static class GetArticlesResult
	{
		public List<Data> datas;
		// set when the data has to be fetched first
		public FetchRequest fetchRequest;

		public GetArticlesResult()
		{
		}

		public GetArticlesResult(List<Data> datas)
		{
			this.datas = datas;
		}

		public void setData(List<Data> datas)
		{
			this.datas = datas;
		}

		public boolean hasData()
		{
			return datas != null;
		}
	}

	public static class RemoteVideoResult
	{
		public String url;
		public FetchRequest fetchRequest;
	}

	public static class CheckButtonResult
	{
		public final boolean show;

		public CheckButtonResult(boolean show)
		{
			this.show = show;
		}
	}

	public NewManager getManager()
	{
		return NewManager.getInstance();
	}

	public UIContainerView getUI()
	{
		return getManager().getTemplateUIContainer();
	}

	public PageStack getPageStack()
	{
		return getUI().getPageStack();
	}

	public BaseDataManager getExternalManager(int type)
	{
		return ExternalManagers.get(type);
	}

	// runs a command of the plugin on the page
	public void action(String tag, String param, int flags)
	{
	}

	public GetArticlesResult getArticles(Article article)
	{
		return null;
	}

	public boolean isDataPlugin()
	{
		return true;
	}

	public boolean overrideClickFocus()
	{
		return false;
	}

	// true when the plugin takes the url, which is then not loaded
	public boolean parseUrl(String url)
	{
		return false;
	}

	public RemoteVideoResult getRemoteVideoArticles(String pageId, String articleId)
	{
		return null;
	}

	public CheckButtonResult showActionButton(String plugInTag, String plugInParam)
	{
		return null;
	}

	public boolean purchaseProduct(String productId)
	{
		return false;
	}

	public boolean isRemoteVideoPlugin()
	{
		return false;
	}

	public boolean isButtonFocused(String tag, String plugInParameter)
	{
		return false;
	}

	public void onTemplateUpdated(Template template)
	{
		mTemplate = template;
	}

	public void onApplicationOpen(boolean isAfterInstallation, String url)
	{
	}

	public void onApplicationClose()
	{
	}

	public void onClick(TouchNode node)
	{
	}

	public String getValue(Data data, int tagId)
	{
		return null;
	}

	public void onPortalLoginChange()
	{
	}

	public void checkBoxChanged(FieldCheckBox checkBox)
	{
	}
}
