/*
 * Exercises the HTTP client task and the batch fetch runner against a local stub server on port
 * 8765. fail() starts one authenticated GET, its listener appends an outcome code to a shared
 * list, and the method waits until the list grows before reading that entry. The first test
 * expects an HTTP status, a parse error and a connection error in turn. The second test checks
 * that a mixed batch dims the screen, reports exactly once and then clears the dim.
 */
package com.cybetec.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cybetec.TestApp;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpJsonListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.UrlDataManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTaskTest extends TestApp
{
    /**
     * Outcome of each fail() call in call order: 0 records a success, anything else is the failure
     * status or error code. It is shared across calls within one test, so fail() must index by the
     * size it saw before starting.
     */
    private final List<Integer> mFailures = new ArrayList<Integer>();

    private int fail(String url) throws Exception
    {
        // Taking the size first ties the wait and the read to this call only: after two calls the
        // list holds 2 entries, so the third call waits for size > 2 and returns element 2.
        int count = mFailures.size();
        HttpClientTask task = new HttpClientTask(new RequestGet(url));
        task.useCredentials("<api-user>", "<api-password>");
        task.start(new HttpJsonListener()
        {
            @Override
            public void onHttpTaskSuccess(JSONObject response)
            {
                mFailures.add(0);
            }

            @Override
            public void onHttpTaskFailure(int status, String message)
            {
                mFailures.add(status);
            }
        });
        // The listener runs after start() returns, so without this wait get(count) would read an
        // entry that does not exist yet.
        TestApp.waitFor(() -> mFailures.size() > count);
        return mFailures.get(count);
    }

    @Test
    public void httpErrorsBadBodiesAndNoServerFail() throws Exception
    {
        TestApp.start();

        assertEquals(404, fail("http://localhost:8765/sql/nothing"));
        assertEquals(HttpClientTask.ERROR_PARSE, fail("http://localhost:8765/payment/add-payment-response.php"));
        assertEquals(HttpClientTask.ERROR_CONNECTION, fail("http://localhost:1/"));
    }

    @Test
    public void fetchRunnerWaitsForAllAndTellsOnce() throws Exception
    {
        TestApp.start();
        List<FetchResult> results = new ArrayList<FetchResult>();
        String url = "http://localhost:8765/sql/branches?City=Southtown";
        ExternalManagers.<com.cybetec.services.data.UrlDataManager>get(ExternalManagers.URL).getData(url);

        // One batch with two requests: the URL fetch in DIM mode, which the next assertion expects
        // to show a dialog, and a request for manager id 99, which the test expects to end in an
        // error. results::add counts how many times the runner reports.
        ExternalManagers.fetchData(List.of(new FetchRequest(ExternalManagers.URL, UrlDataManager.FETCH_URL, TaskRunMode.DIM, url), new FetchRequest(99, 0, TaskRunMode.BG)), results::add);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestApp.waitFor(() -> !results.isEmpty());

        // A single result after both requests have ended shows the runner reports once for the
        // whole batch, and that one result carries both the update and the error flag.
        assertEquals(1, results.size());
        assertTrue(results.get(0).update && results.get(0).error);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
