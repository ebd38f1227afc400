/*
 * Talks to a remote media service: it fetches playback URLs for videos and a list of purchasable
 * offers, logs the user out, and posts store purchases for server checking. fetchData routes by
 * the request's method id. It goes either to a one-shot video task that caches the URL in mVideos,
 * or to the Offers task, which loads offers from the path in mOfferLink, registers their SKUs with
 * Billing and turns each into ExternalData. The session id read from the EDIT_1 common field is
 * added where needed, and every request passes through sendSydeTiaRequest for device headers.
 * handlePurchase depends on the SKU-to-link map filled by the last offers fetch.
 */
package com.cybetec.services.data;

import com.android.billingclient.api.Purchase;
import com.cybetec.NewManager;
import com.cybetec.billing.Billing;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.client.HttpTaskListener;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.uri.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SydeTiaManager extends BaseDataManager
{
    /**
     * Compared with FetchRequest.methodId in fetchData.
     */
    public static int FETCH_VIDEO = 0;
    public static int FETCH_OFFERS = 1;

    /**
     * Path appended to the service host when offers are fetched; set by each FETCH_OFFERS request
     * just before the fetch starts.
     */
    private String mOfferLink;

    /**
     * Remote id to playback URL, filled by successful video fetches and emptied by clearCache.
     */
    private Map<String, String> mVideos = new HashMap<String, String>();

    private Offers mOffers = new Offers();

    /**
     * EDIT_1 is also where getSession reads the session, so clearing these ends the session
     * locally.
     */
    private static final FieldName[] CLEAR_ON_LOGOUT = new FieldName[]{ FieldName.EDIT_1, FieldName.EDIT_2, FieldName.EDIT_3 };

    /**
     * Package-private; instances come from ExternalManagers.create.
     */
    SydeTiaManager()
    {
    }

    public String getSession()
    {
        // logout and each request test the result for null before using it as a session.
        return FieldManager.getInstance().getCommonField(FieldName.EDIT_1).getString();
    }

    @Override
    protected List<Data> onTemplateModelUpdated()
    {
        // The offers task needs the model to register its ExternalData; returning null adds
        // nothing to the ExternalManagers list.
        mOffers.updateModel(mModel);

        return null;
    }

    @Override
    public void fetchData(FetchRequest request, FetchListener callback)
    {
        // Argument 0 is the remote video id for FETCH_VIDEO and the offers path for FETCH_OFFERS;
        // any other method id is ignored and the callback is never called.
        if (request.methodId == FETCH_VIDEO) {
            new NewFetchVideoTask(request.getStringArg(0), callback);
        }
        else if (request.methodId == FETCH_OFFERS) {
            mOfferLink = request.getStringArg(0);
            mOffers.fetchData(callback);
        }
    }

    @Override
    public void clearCache()
    {
        mOffers.clear();
        mVideos.clear();
    }

    public String getVideo(String remoteId)
    {
        return mVideos.get(remoteId);
    }

    public List<Data> getOffers()
    {
        return mOffers.getData();
    }

    public void logout()
    {
        // Without a session nothing is sent and no dialog is shown.
        String session = getSession();

        if (session != null) {
            getManager().showWaitingDialog(TaskRunMode.DIM);

            String url = String.format("https://api.media-service.example/accounts/logout/?sid=%s", UriUtils.encodeURLComponent(session));

            HttpStatusListener callback = new HttpStatusListener()
            {
                @Override
                public void onHttpTaskSuccess()
                {
                    getManager().closeWaitingDialog();

                    // Only on success are the cache and the login fields cleared; on failure the
                    // local session stays as it was.
                    clearCache();

                    FieldManager fieldManager = FieldManager.getInstance();

                    for (FieldName fieldName : CLEAR_ON_LOGOUT) {
                        fieldManager.getField(fieldName).clear();
                    }

                    getUI().closeDialogs(true);
                    getUI().refreshAll();
                }

                @Override
                public void onHttpTaskFailure(int error, String message)
                {
                    getManager().closeWaitingDialog();

                    getUI().closeDialogs(true);
                    showNetworkError(null);
                }
            };

            sendSydeTiaRequest(new RequestGet(url), callback);
        }
    }

    public void onLogined()
    {
        // Drops offers and videos cached under the previous session so the next fetch uses the new
        // one.
        clearCache();

        NewManager.getInstance().getTemplateUIContainer().closeDialogs(true);
        NewManager.getInstance().getTemplateUIContainer().backFloatingPage(null);
    }

    public void handlePurchase(final Purchase purchase, final boolean isConsumable)
    {
        // The link comes from the last offers response for this SKU. If offers were never fetched
        // or the SKU was not listed, nothing is sent, and the waiting dialog a caller may have
        // opened is closed.
        String link = mOffers.links.get(purchase.getSku());
        if (link == null) {
            getManager().closeWaitingDialog();

            showNetworkError(null);
            return;
        }

        getManager().showWaitingDialog(TaskRunMode.DIM);

        RequestGet request = new RequestGet("https://api.media-service.example" + link);
        // The store receipt JSON and signature go as URL parameters, plus sid when logged in.
        request.addUrlParam("receipt", purchase.getOriginalJson());
        request.addUrlParam("signature", purchase.getSignature());

        String session = getSession();
        if (session != null) {
            request.addUrlParam("sid", session);
        }

        HttpContentListener callback = new HttpContentListener()
        {
            @Override
            public void onHttpTaskSuccess(String result)
            {
                getManager().closeWaitingDialog();

                String error = null;
                boolean parsed = false;

                try {
                    JSONObject root = new JSONObject(result);
                    if (root.has("error")) {
                        String value = root.getString("error");

                        // An "error" value that is empty or the literal text "null" counts as no
                        // error. Example: {"error":""} or {"ok":1} finishes the purchase,
                        // {"error":"denied"} shows "denied", and a non-JSON body leaves parsed
                        // false and shows a generic error.
                        if (value.length() > 0 && !value.equals("null")) {
                            error = value;
                        }
                    }
                    parsed = true;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (parsed && error == null) {
                    // The store purchase is finished only after the server accepts it; the cache
                    // is then cleared so offers and their state are reloaded.
                    Billing.getInstance().finishPurchase(purchase, isConsumable);

                    getUI().closeDialogs(true);
                    
                    clearCache();
                    
                    getUI().refreshAll();
                }
                else {
                    showNetworkError(error);
                }
            }

            @Override
            public void onHttpTaskFailure(int error, String message)
            {
                getManager().closeWaitingDialog();

                showNetworkError(null);
            }
        };

        sendSydeTiaRequest(request, callback);
    }

    private void sendSydeTiaRequest(RequestAbstract request, HttpTaskListener listener)
    {
        // Every request to the service carries the device id plus a Device-Info header built from
        // package name, device name, app version, OS and language, in that order.
        request.addProperty("Udid", DeviceUtils.sDeviceId);
        request.addProperty("Device-Info", String.format("%1$s, %2$s, AppVersion: %3$s, %4$s, Language: %5$s", "com.example.mediaapp",
                DeviceUtils.getDeviceName(), DeviceUtils.sVersion, DeviceUtils.getDeviceOS(), DeviceUtils.getLanguage()));

        HttpClientTask task = new HttpClientTask(request);
        task.start(listener);
    }

    private void showNetworkError(String message)
    {
        // A null message is passed through unchanged to the message box.
        getUI().openMessageBox(AppMessage.DOWNLOAD_ZIP, message);
    }

    /**
     * Each instance sends its request from the constructor and handles exactly one response.
     */
    class NewFetchVideoTask implements HttpContentListener
    {
        private String mRemoteId;

        private FetchListener mListener;

        public NewFetchVideoTask(String remoteId, FetchListener callback)
        {
            mRemoteId = remoteId;
            mListener = callback;

            String url = String.format("http://metadata.video-service.example/vod/vod/%s/HLS/playback_url?urls_count=1", remoteId);

            sendSydeTiaRequest(new RequestGet(url), this);
        }

        @Override
        public void onHttpTaskSuccess(String result)
        {
            try {
                // the response body is the playback url itself
                new URI(result);

                // A body the URI parser rejects is reported as failure and not cached.
                mVideos.put(mRemoteId, result);

                callback(true);
            }
            catch (URISyntaxException e) {
                callback(false);
            }
        }

        @Override
        public void onHttpTaskFailure(int error, String message)
        {
            callback(false);
        }

        private void callback(boolean result)
        {
            if (mListener != null) {
                // The outcome is wrapped by FetchResult.createUpdate; a null listener means nobody
                // is told.
                mListener.onFetchFinished(FetchResult.createUpdate(result));
            }
        }
    }

    /**
     * Fetch task for the offers list; also records each SKU's purchase link for handlePurchase.
     */
    class Offers extends BaseDataManager.FetchDataTask implements HttpContentListener
    {
        private Map<String, String> links = new HashMap<String, String>();

        @Override
        protected void doFetchData()
        {
            // mOfferLink must have been set by fetchData, since it forms the path.
            RequestGet request = new RequestGet("https://api.media-service.example" + mOfferLink);

            String session = getSession();
            if (session != null) {
                request.addUrlParam("sid", session);
            }

            sendSydeTiaRequest(request, this);
        }

        @Override
        public void clear()
        {
            // Links go with the base data so a purchase can't use a link from a cleared offers
            // list.
            super.clear();

            links.clear();
        }

        @Override
        public void onHttpTaskSuccess(String result)
        {
            List<String> skus = new ArrayList<String>();

            List<Offer> offers = new ArrayList<Offer>();

            try {
                JSONArray offersNode = new JSONObject(result).getJSONArray("offers");

                // Walks offers from last to first, so the data comes out reversed: JSON order A,
                // B, C yields C, B, A. If two offers share a SKU, the earlier JSON entry is
                // written last and its link wins.
                for (int i = offersNode.length() - 1; i >= 0; i--) {
                    JSONObject offerNode = offersNode.getJSONObject(i);

                    Offer offer = new Offer();
                    offer.sku = ParseUtils.optString(offerNode, "remote_id");
                    offer.name = ParseUtils.optString(offerNode, "name");

                    offers.add(offer);

                    skus.add(offer.sku);

                    links.put(offer.sku, ParseUtils.optString(offerNode, "link"));
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                // A parse failure reports null; links put before the failure stay in the map.
                onFetchFinished(null);
                return;
            }

            if (skus.size() > 0) {
                // SKUs are registered before the data is built; the price tag reads Billing each
                // time it is asked, not a stored value.
                Billing.getInstance().updateProducts(skus, true);
            }

            List<Data> datas = new ArrayList<Data>();

            for (final Offer offer : offers) {
                // Each offer gets a fresh negative id and is added to the model so the template
                // can find it.
                String id = ExternalManagers.getNextArticleId();

                ExternalData data = new ExternalData(id)
                {
                    @Override
                    public String getExternalTagData(int tagId)
                    {
                        String result;

                        // tag ids: 3 - name, 18 - sku, 17 - price
                        switch (tagId) {
                            case 3:
                                result = offer.name;
                                break;

                            case 18:
                                result = offer.sku;
                                break;

                            case 17:
                                result = Billing.getInstance().getPrice(offer.sku);
                                break;

                            default:
                                result = null;
                        }

                        return result;
                    }
                };

                SydeTiaManager.this.mModel.addExternalData(data);

                datas.add(data);
            }

            onFetchFinished(datas);
        }

        @Override
        public void onHttpTaskFailure(int error, String message)
        {
            onFetchFinished(null);
        }

        /**
         * Plain holder for the two values read from each offer node.
         */
        class Offer
        {
            String sku;
            String name;
        }
    }
}
