/*
 * Loads JSON rows from URLs with HTTP credentials and exposes them to the template as
 * ExternalData, also copying each row's values into static "$key$" fields. getData creates and
 * caches one fetch task per URL, and fetchData starts a fetch only for a URL already registered
 * that way. invokeUrl runs a one-off request whose rows only fill fields, then drops every cached
 * URL task and refreshes the page. Both paths expect a top-level "result" array of objects.
 */
package com.cybetec.services.data;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.Tag;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.client.HttpJsonListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlDataManager extends BaseDataManager
{
    /**
     * fetchData does not look at methodId; every request is treated as a URL fetch.
     */
    public static int FETCH_URL = 0;

    /**
     * One fetch task per URL string, created by getData.
     */
    private Map<String, UrlDataTask> mList = new HashMap<String, UrlDataTask>();

    @Override
    public void clearCache()
    {
        // Each task is cleared before the map is emptied.
        for (UrlDataTask task : mList.values()) {
            task.clear();
        }

        mList.clear();
    }

    @Override
    protected List<Data> onTemplateModelUpdated()
    {
        // Only the map is emptied, the tasks themselves are not cleared; the next getData builds
        // new tasks for the new model.
        mList.clear();
        return null;
    }

    @Override
    public void fetchData(FetchRequest request, FetchListener callback)
    {
        // Argument 0 is the URL; a URL never passed to getData starts no fetch and the callback is
        // never called.
        UrlDataTask task = mList.get(request.getStringArg(0));
        if (task != null) {
            task.fetchData(callback);
        }
    }

    /**
     * The first call for a URL registers its task; the fetch itself runs only through fetchData.
     */
    public List<Data> getData(String url)
    {
        UrlDataTask task = mList.get(url);
        if (task == null) {
            task = new UrlDataTask(url);
            
            mList.put(url, task);
        }

        return task.getData();
    }

    // copies every json value into the static field named "$key$", if there is one
    private void parseJsonToFields(JSONObject root) throws JSONException
    {
        Iterator<String> keys = root.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            // Example: key "city" looks up field "$city$"; fields that are missing or not
            // FieldCommon are skipped, and values are set as strings.
            FieldBase field = FieldManager.getInstance().getStaticField('$' + key + '$');
            if (field instanceof FieldCommon) {
                String value = ParseUtils.optString(root, key);

                ((FieldCommon) field).setValue(value);
            }
        }
    }

    public void invokeUrl(String url, int link, final Portal.ActionListener listener)
    {
        getManager().showWaitingDialog(TaskRunMode.DIM);

        LogSystem.d("SQL request " + url);

        HttpClientTask task = new HttpClientTask(new RequestGet(url));
        task.useCredentials("<api-user>", "<api-password>");

        HttpJsonListener callback = new HttpJsonListener()
        {
            @Override
            public void onHttpTaskSuccess(JSONObject result) throws JSONException
            {
                getManager().closeWaitingDialog();

                if (result != null) {
                    LogSystem.d("SQL response " + result);

                    // Without a "result" array no field changes, but the cache is still cleared
                    // and the page refreshed. Example: {"result":[{"a":"1"}]} with link 5 sets $a$
                    // to "1" and opens page 5, while {"ok":1} with link 5 only refreshes.
                    JSONArray list = result.optJSONArray("result");

                    boolean hasResult = (list != null);
                    if (hasResult) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject root = list.getJSONObject(i);

                            parseJsonToFields(root);
                        }
                    }

                    clearCache();
                    getUI().refreshNormalPage();

                    if (hasResult && link > 0) {
                        getUI().openPage(link, null);
                    }
                }

                // The listener hears true whenever this callback is reached, even for a null
                // result, and false on HTTP failure.
                if (listener != null) {
                    listener.onFinished(true);
                }
            }

            @Override
            public void onHttpTaskFailure(int error, String message)
            {
                getManager().closeWaitingDialog();

                if (listener != null) {
                    listener.onFinished(false);
                }
            }
        };

        task.start(callback);
    }

    /**
     * Fetches one URL and turns each row of its "result" array into ExternalData.
     */
    class UrlDataTask extends BaseDataManager.FetchDataTask implements HttpContentListener
    {
        private final String mUrl;

        public UrlDataTask(String url)
        {
            mUrl = url;
        }

        @Override
        protected void doFetchData()
        {
            LogSystem.d("SQL article request " + mUrl);

            HttpClientTask task = new HttpClientTask(new RequestGet(mUrl));
            task.useCredentials("<api-user>", "<api-password>");
            task.start(this);
        }

        @Override
        public void onHttpTaskSuccess(String result)
        {
            try {
                LogSystem.d("SQL article response " + result);

                JSONArray list = new JSONObject(result).optJSONArray("result");

                List<Data> resultList = new ArrayList<Data>();

                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        final JSONObject root = list.getJSONObject(i);

                        // Rows also write to fields, so after several rows the shared keys hold
                        // the last row's values.
                        parseJsonToFields(root);

                        String id = ExternalManagers.getNextArticleId();

                        ExternalData data = new ExternalData(id)
                        {
                            @Override
                            public String getExternalTagData(int tagId)
                            {
                                String result = null;

                                // The tag id is mapped to its name at read time and that name is
                                // looked up in the row; an unknown tag gives null.
                                Tag tag = UrlDataManager.this.mModel.findTagById(tagId);
                                if (tag != null) {
                                    result = ParseUtils.optString(root, tag.name);
                                }

                                return result;
                            }
                        };

                        UrlDataManager.this.mModel.addExternalData(data);

                        resultList.add(data);
                    }
                }

                // A response without the array yields an empty list, while malformed JSON yields
                // null.
                onFetchFinished(resultList);
            }
            catch (JSONException e) {
                e.printStackTrace();

                onFetchFinished(null);
            }
        }

        @Override
        public void onHttpTaskFailure(int error, String message)
        {
            onFetchFinished(null);
        }
    }
}
