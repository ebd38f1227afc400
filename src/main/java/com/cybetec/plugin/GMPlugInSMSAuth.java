/*
 * Runs a one-time-password sign-in flow across pages of the opened stack page. Command 1 sends the
 * name and the normalized cell number in a send_otp request and scrolls to page 2, or shows a
 * download-failed message box if the request fails. Command 2 sends the entered code in a
 * verify_otp request, copies the returned account name and password into the common login fields
 * and logs in through Portal. It then scrolls to page 3 on success, or to page 4 on any failure.
 * Both requests open a dimmed waiting dialog, and every result path closes it.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.template.article.Article;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpJsonListener;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.ScrollPosition;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GMPlugInSMSAuth extends GMPlugIn
{
	private static final int COMMAND_GET_OTP = 1;
	private static final int COMMAND_VERIFY_OTP = 2;
	
	@Override
	public void action(String tag, String param, int flags)
	{
		switch (ParseUtils.parseInteger(param, 0))
		{
		case COMMAND_GET_OTP:
			sendOtp();
			break;

		case COMMAND_VERIFY_OTP:
			verifyOtp();
			break;
		}
	}

	private void sendOtp()
	{
		// checkFields gates both commands. When it fails, nothing is sent and no waiting dialog
		// opens.
		if (!getUI().checkFields(3, 2))
			return;

		String firstName = FieldManager.getInstance().getCommonField(FieldName.FIRST_NAME).getString();
		String lastName = FieldManager.getInstance().getCommonField(FieldName.LAST_NAME).getString();
		String phone = getCellNumber();

		RequestGet request = Portal.getInstance().getIndexRequest("send_otp");
		request.addParam("from_name", "SampleBrand");
		request.addParam("first_name", firstName);
		request.addParam("last_name", lastName);
		request.addParam("cell_number", phone);

		// Opened before the request starts, and closed by each callback.
		getManager().showWaitingDialog(TaskRunMode.DIM);

		HttpClientTask task = new HttpClientTask(request);
		task.useCredentials("API_USER", "API_PASSWORD");
		task.start(new HttpStatusListener() {
			@Override
			public void onHttpTaskSuccess()
			{
				getManager().closeWaitingDialog();
				scrollToPage(2);
			}

			@Override
			public void onHttpTaskFailure(int status, String error)
			{
				getManager().closeWaitingDialog();
				getUI().openMessageBox(AppMessage.DOWNLOAD_FAILED, null);
			}
		});
	}

	private void verifyOtp()
	{
		if (!getUI().checkFields(3, 2))
			return;

		String otp = FieldManager.getInstance().getCommonField(FieldName.NUMBER_9).getString();
		String phone = getCellNumber();

		RequestGet request = Portal.getInstance().getIndexRequest("verify_otp");
		request.addParam("from_name", "SampleBrand");
		request.addParam("otp_code", otp);
		request.addParam("cell_number", phone);

		getManager().showWaitingDialog(TaskRunMode.DIM);

		HttpClientTask task = new HttpClientTask(request);
		task.useCredentials("API_USER", "API_PASSWORD");
		task.start(new HttpJsonListener() {
			@Override
			public void onHttpTaskSuccess(JSONObject json)
			{
				try
				{
					// Any missing key throws JSONException, which is handled like a failed
					// verification and goes to page 4.
					JSONObject account = json.getJSONObject("subscriber");
					String login = account.getString("user_name");
					String password = account.getString("user_password");
					
					// The waiting dialog stays open through the login and is closed only in this
					// callback.
					login(login, password, new Portal.ActionListener() {
						@Override
						public void onFinished(boolean success)
						{
							getManager().closeWaitingDialog();
							scrollToPage(success ? 3 : 4);
						}
					});
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					getManager().closeWaitingDialog();
					scrollToPage(4);
				}
			}
			
			@Override
			public void onHttpTaskFailure(int status, String error)
			{
				getManager().closeWaitingDialog();
				scrollToPage(4);
			}
		});
	}

	
	/**
	 * Keeps digits only, drops one leading zero and prefixes "972". Example: "(03) 45-6" becomes
	 * "03456", then "3456", then "9723456".
	 */
	private String getCellNumber()
	{
		String phone = FieldManager.getInstance().getCommonField(FieldName.EDIT_5).getString();
		phone = phone.replaceAll("[^0-9]", "");
		if (phone.startsWith("0"))
			phone = phone.substring(1);
		phone = "972" + phone;
		
		return phone; 
	}
	
	/**
	 * The credentials are placed in the common USER_NAME and PASSWORD fields before Portal.login
	 * runs.
	 */
	private void login(String name, String password, Portal.ActionListener listener)
	{
		FieldManager.getInstance().getCommonField(FieldName.USER_NAME).setValue(name);
		FieldManager.getInstance().getCommonField(FieldName.PASSWORD).setValue(password);
		Portal.getInstance().login(false, listener);
	}
	
	/**
	 * Takes the opened page before refreshAll, then saves on it a scroll position for the given
	 * page index.
	 */
	private void scrollToPage(int page)
	{
		MainPageStackItem item = getPageStack().getOpenedPage();
		getUI().refreshAll();
		item.saveScroll(item.pageId, 8626342, item.article, ScrollPosition.create(page));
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
}
