/*
 * Connects pages to the KIDS_TV SydeTiaManager for offer lists, remote video URLs, logout, in-app
 * purchases and a login callback URL. getArticles and getRemoteVideoArticles return cached manager
 * data, or a fetch request when the manager has none. The video fetch also carries whether the
 * page's data marks the user as logged in. parseUrl copies the query pairs of a gayafieldset URL
 * into matching static fields, and calls onLogined when that changes the manager's session.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.cybetec.billing.Billing;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.SydeTiaManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.net.URI;
import java.util.List;

public class GMPlugInSydeTia extends GMPlugIn
{
	@Override
	public GetArticlesResult getArticles(Article article)
	{
		GetArticlesResult result = new GetArticlesResult();

		SydeTiaManager manager = (SydeTiaManager)getExternalManager(ExternalManagers.KIDS_TV);
		List<Data> datas = manager.getOffers();
		
		// Null offers trigger a background fetch that carries the article's plugInParameter.
		// setData still receives the null list.
		if (datas == null)
			result.fetchRequest = new FetchRequest(ExternalManagers.KIDS_TV, SydeTiaManager.FETCH_OFFERS, TaskRunMode.BG, article.m.plugInParameter);
		
		result.setData(datas);

		return result;
	}

	@Override
	public RemoteVideoResult getRemoteVideoArticles(String pageId, String articleId)
	{
		RemoteVideoResult result = new RemoteVideoResult();
		SydeTiaManager manager = (SydeTiaManager)getExternalManager(ExternalManagers.KIDS_TV);
		result.url = manager.getVideo(articleId);
		
		if (result.url == null)
		{
			// Logged-in is true only when tag 17 of the page's data equals a fixed marker. No page
			// data means not logged in.
			boolean isLogined = false;
	
			Data data = mTemplate.getData(pageId);
			if (data != null)
			{
				String loginPage = data.getTagValue(17);
				isLogined = (loginPage != null) && loginPage.equals("~~~");
			}
			
			// The video fetch uses DIM mode, unlike the BG offer fetch.
			result.fetchRequest = new FetchRequest(ExternalManagers.KIDS_TV, SydeTiaManager.FETCH_VIDEO, TaskRunMode.DIM, articleId, isLogined);
		}
		
		return result;
	}

	@Override
	public CheckButtonResult showActionButton(String plugInTag, String plugInParam)
	{
		FieldManager fieldManager =  FieldManager.getInstance();
		// The button shows only while EDIT_1 has a value.
		boolean button = fieldManager.getCommonField(FieldName.EDIT_1).getValue() != null;
		return new CheckButtonResult(button);
	}

	@Override
	public void action(String tag, String param, int flags)
	{
		// Every action asks for confirmation and logs out only when confirmed. tag and param are
		// not used.
		getUI().openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable()
		{
			@Override
			public void run()
			{
				SydeTiaManager sydeTiaManager = (SydeTiaManager)getExternalManager(ExternalManagers.KIDS_TV);
				sydeTiaManager.logout();
			}
		});
	}

	@Override
	public boolean purchaseProduct(String productId)
	{
		// Returns true once the purchase flow is started. A completed purchase is passed to the
		// manager's handlePurchase from the listener.
		Billing.getInstance().purchaseProduct(getManager().getContext(), productId, new Billing.PurchaseListener()
		{
			@Override
			public void onProductPurchased(Purchase purchase)
			{
				SydeTiaManager sydeTiaManager = (SydeTiaManager)getExternalManager(ExternalManagers.KIDS_TV);
				sydeTiaManager.handlePurchase(purchase, false);
			}
		});
		return true;
	}

	@Override
	public boolean parseUrl(String url)
	{
		try
		{
			URI link = new URI(url);
			// A URL without a scheme gives null here, and the resulting exception is caught below,
			// so the method returns false as for any other URL.
			if (link.getScheme().equals("gayafieldset"))
			{
				SydeTiaManager sydeTiaManager = (SydeTiaManager)getExternalManager(ExternalManagers.KIDS_TV);
				
				String session = sydeTiaManager.getSession();
	
				String query = link.getQuery();
				// Each name=value pair targets the static field named $name$. Pairs without '='
				// and names with no FieldCommon field are skipped. Example: "a=1&b" sets $a$ to
				// "1" and ignores b.
				String[] fields = query.split("&");
				for (int i = 0; i < fields.length; i++)
				{
					int pos = fields[i].indexOf("=");
					if (pos < 0)
						continue;
					String name = "$" + fields[i].substring(0, pos) + "$";
					String value = fields[i].substring(pos + 1, fields[i].length());
					
					FieldBase field = FieldManager.getInstance().getStaticField(name);
					if ((field == null) || !(field instanceof FieldCommon))
						continue;
	
					((FieldCommon)field).setValue(value);
				}
	
				// The session is read before and after the field updates, and onLogined runs only
				// if the updates changed it.
				String newSession = sydeTiaManager.getSession();
				if (!TextUtils.equals(session, newSession))
					sydeTiaManager.onLogined();

				// Any gayafieldset URL is reported as handled, even one that set no field.
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();  
		}

		return false;
	}

	@Override
	public boolean isRemoteVideoPlugin()
	{
		return true;
	}
}
