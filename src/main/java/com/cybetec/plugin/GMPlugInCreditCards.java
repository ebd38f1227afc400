/*
 * Lists saved credit cards and maps numbered button commands to PaymentManager calls. getArticles
 * returns the cached cards or, when it holds none, a background fetch request for them. action
 * reads the command number from param and uses tag as the card id for select and remove. Adding a
 * card clears the card cache and opens the payment-method page as a hyperlink. parseUrl then
 * watches for the good response URL and goes back a page.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.payment.PaymentManager;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInCreditCards extends GMPlugIn
{
	private static final int COMMAND_ADD = 1;
	private static final int COMMAND_SELECT = 2;
	private static final int COMMAND_REMOVE = 3;
	private static final int COMMAND_ORDER = 4;

	@Override
	public GetArticlesResult getArticles(Article article)
	{
		GetArticlesResult result = new GetArticlesResult();

		PaymentManager paymentManager = (PaymentManager)getExternalManager(ExternalManagers.PAYMENT);

		result.setData(paymentManager.getCreditCards());

		if (!result.hasData())
			result.fetchRequest = new FetchRequest(ExternalManagers.PAYMENT, PaymentManager.FETCH_CREDIT_CARDS, TaskRunMode.BG);

		return result;
	}
	
	@Override
	public void action(String tag, String param, int flags)
	{
		// Commands that match no case, including the default 0 for an unparsable param, do
		// nothing.
		switch (ParseUtils.parseInteger(param, 0))
		{
		case COMMAND_ADD:
			addCreditCard();
			break;

		case COMMAND_SELECT:
			selectCreditCard(tag);
			break;

		case COMMAND_REMOVE:
			removeCreditCard(tag);
			break;

		case COMMAND_ORDER:
			doOrder();
			break;
		}
	}

	private void addCreditCard()
	{
		PaymentManager paymentManager = (PaymentManager)getExternalManager(ExternalManagers.PAYMENT);
		// Cleared before leaving, so the card list is fetched again when getArticles next runs.
		paymentManager.clearCreditCardsCache();
		String url = paymentManager.createGetRequest("add_payment_method").getURL();
		getUI().openHyperlink(url, 0);
	}

	private void selectCreditCard(String id)
	{
		PaymentManager paymentManager = (PaymentManager)getExternalManager(ExternalManagers.PAYMENT);
		paymentManager.selectCreditCard(id);
	}

	private void removeCreditCard(String id)
	{
		PaymentManager paymentManager = (PaymentManager)getExternalManager(ExternalManagers.PAYMENT);
		paymentManager.removeCreditCard(id);
	}

	private void doOrder()
	{
		PaymentManager paymentManager = (PaymentManager)getExternalManager(ExternalManagers.PAYMENT);
		paymentManager.doOrder();
	}

	@Override
	public boolean parseUrl(String url)
	{
		// Both substrings must be present. Only a good add-payment response goes back a page and
		// returns true; every other URL returns false.
		if (url.contains("add-payment-response.php") && url.contains("response=good"))
		{
			getUI().backPage();
			return true;
		}

		return false;
	}
}
