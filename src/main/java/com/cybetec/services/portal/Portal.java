/*
 * A lazily created singleton that builds portal requests from the current model's portalUrl and
 * runs the login call. getIndexRequest gives a GET whose query starts with the method name. login
 * adds the user name and password to that request and sends it through HttpClientTask. On success
 * it stores the returned subscriber_id and tells ExternalManagers that the login changed. Each
 * outcome reaches the ActionListener once, on the main thread.
 */
package com.cybetec.services.portal;

import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpJsonListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import org.json.JSONObject;

/**
 * The app's portal, at the index URL that the template gives, and the payment gateway's URL.
 */
public class Portal
{
    private static Portal sInstance;

    public interface ActionListener
    {
        void onFinished(boolean success);
    }

    /**
     * Synchronized so two threads calling at once can't create two instances.
     */
    public static synchronized Portal getInstance()
    {
        if (sInstance == null) {
            sInstance = new Portal();
        }
        return sInstance;
    }

    public RequestGet getIndexRequest(String method)
    {
        RequestGet request = new RequestGet(NewManager.getInstance().getModel().portalUrl);
        // Added before any addParam, so the method comes first: for "login" the URL reads
        // portalUrl?method=login&user_name=…&password=…, with & in place of ? when portalUrl
        // already holds a query.
        request.addUrlParam("method", method);
        return request;
    }

    public String getPaymentUrl()
    {
        return NewManager.getInstance().getModel().paymentUrl;
    }

    // logs in with the USER_NAME and PASSWORD fields; the portal gives the subscriber's id
    public void login(final boolean showWaiting, final ActionListener listener)
    {
        RequestGet request = getIndexRequest("login");
        request.addParam("user_name", FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString());
        request.addParam("password", FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString());

        if (showWaiting) {
            // Closed by finish in both callbacks, so it doesn't outlast the answer.
            NewManager.getInstance().showWaitingDialog(TaskRunMode.HOUR_GLASS);
        }

        new HttpClientTask(request).start(new HttpJsonListener()
        {
            @Override
            public void onHttpTaskSuccess(JSONObject response)
            {
                finish();
                // Set before onPortalLoginChange so the managers can read the new subscriber id
                // when they are told.
                FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).setValue(ParseUtils.optString(response, "subscriber_id"));
                ExternalManagers.onPortalLoginChange();
                listener.onFinished(true);
            }

            @Override
            public void onHttpTaskFailure(int status, String message)
            {
                finish();
                listener.onFinished(false);
            }

            private void finish()
            {
                if (showWaiting) {
                    NewManager.getInstance().closeWaitingDialog();
                }
            }
        });
    }
}
