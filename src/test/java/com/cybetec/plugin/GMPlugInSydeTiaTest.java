/*
 * Tests the media-service plug-in: offers priced from the billing store, remote video URLs, login
 * through a link the service redirects to, logout after a confirm dialog, and purchase receipts.
 * setUp installs PaidBillingClient with one subscription and opens page 6. logIn() creates a stub
 * account, takes the login redirect, hands its Location to the plug-in URL parser and returns the
 * session that lands in EDIT_1. The purchase test first buys without a session, then logs in and
 * buys again.
 */
package com.cybetec.plugin;

import static com.cybetec.plugin.GMPlugInActivateSQLTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.billing.PaidBillingClient;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchResult;
import com.cybetec.ui.container.UIContainerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GMPlugInSydeTiaTest extends TestApp
{
    private UIContainerView mUI;
    private GMPlugInSydeTia mPlugIn;
    private PaidBillingClient mStore;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        // The billing client is installed before page 6 opens, so the offers listed there can take
        // their prices from it.
        mStore = PaidBillingClient.install();
        mStore.add("kids.monthly", BillingClient.SkuType.SUBS, "$4.99");
        mUI = NewManager.getInstance().getTemplateUIContainer();
        mPlugIn = ExternalManagers.getPlugIn(GMPlugInSydeTia.class);
        mUI.openPage(6, null);
    }

    private List<Data> offers() throws Exception
    {
        Data list = NewManager.getInstance().getModel().getData("61");
        // The offers load asynchronously, so the test waits until list 61 has data.
        TestApp.waitFor(() -> mPlugIn.getArticles(new Article(list.id, list.m)).hasData());
        return mPlugIn.getArticles(new Article(list.id, list.m)).datas;
    }

    // logs in on the media service's page; its answer is a gayafieldset: link for the app
    private String logIn() throws Exception
    {
        StubServer.mediaAccounts.put("dana", "pw");
        HttpURLConnection login = (HttpURLConnection) new URL("https://api.media-service.example/accounts/login?name=dana&password=pw").openConnection();
        // Redirects are not followed, so the Location header with the app link is kept.
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());
        // A hyperlink page and a message box are opened first, so the test can check that handling
        // the link closes both and returns to page 6.
        mUI.openHyperlink("https://api.media-service.example/accounts/login", 0);
        mUI.openMessageBox(com.cybetec.model.AppMessage.DOWNLOAD_FAILED, null);

        assertTrue(ExternalManagers.parsePluginUrlString(login.getHeaderField("Location")));
        return FieldManager.getInstance().getCommonField(FieldName.EDIT_1).getString();
    }

    private void confirm() throws Exception
    {
        // After the positive button is clicked, the main looper is idled so the work the click
        // posted runs before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTheOffersWithTheStoresPriceAndGivesRemoteVideos() throws Exception
    {
        List<Data> offers = offers();
        assertEquals(2, offers.size());
        // Tag 3 holds the title, tag 18 the store product id and tag 17 the price. Only the offer
        // whose product the store knows gets a price.
        assertEquals("Yearly plan", offers.get(0).getTagValue(3));
        assertEquals("kids.monthly", offers.get(1).getTagValue(18));
        assertEquals("$4.99", offers.get(1).getTagValue(17));
        assertNull(offers.get(0).getTagValue(17));

        // The first lookup has no URL yet, only a fetch request whose second argument is true.
        GMPlugIn.RemoteVideoResult video = mPlugIn.getRemoteVideoArticles("6", "v100");
        assertNull(video.url);
        assertEquals(true, video.fetchRequest.args[1]);
        List<FetchResult> fetched = new ArrayList<FetchResult>();
        ExternalManagers.fetchData(video.fetchRequest, fetched::add);
        ExternalManagers.fetchData(mPlugIn.getRemoteVideoArticles("6", "v999").fetchRequest, fetched::add);
        // Both fetches must report before the lookups are repeated: v100 then resolves to its
        // stream URL and v999 stays null.
        TestApp.waitFor(() -> fetched.size() == 2);

        assertEquals("https://cdn.media-service.example/vod/v100/master.m3u8", mPlugIn.getRemoteVideoArticles("6", "v100").url);
        assertNull(mPlugIn.getRemoteVideoArticles("6", "v999").url);
    }

    @Test
    public void logsInByLinkThenLogsOutOnConfirm() throws Exception
    {
        // The action button stays hidden until a session exists.
        assertFalse(mPlugIn.showActionButton(null, null).show);
        String session = logIn();

        assertEquals("dana", StubServer.mediaSessions.get(session));
        assertEquals("dana", FieldManager.getInstance().getCommonField(FieldName.EDIT_2).getString());
        assertEquals(6, mUI.getPageStack().getOpenedPage().pageId);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(mPlugIn.showActionButton(null, null).show);

        click(mUI, "Log out");
        assertEquals("Log out?", TestApp.message());
        confirm();
        // Logout clears the session field asynchronously and removes the session from the stub.
        TestApp.waitFor(() -> FieldManager.getInstance().getCommonField(FieldName.EDIT_1).getValue() == null);
        assertNull(FieldManager.getInstance().getCommonField(FieldName.EDIT_2).getValue());
        assertFalse(StubServer.mediaSessions.containsKey(session));

        // A session the stub does not know makes logout fail with the network error message.
        FieldManager.getInstance().getCommonField(FieldName.EDIT_1).setValue("expired");
        click(mUI, "Log out");
        confirm();
        TestApp.waitFor(() -> TestApp.message() != null);
        assertEquals("Network error", TestApp.message());
    }

    @Test
    public void aPurchaseSendsItsReceiptAndIsFinishedOrShowsTheError() throws Exception
    {
        offers();
        // purchaseProduct returns true without a session, but the purchase ends in an error
        // message and the store acknowledges nothing.
        assertTrue(mPlugIn.purchaseProduct("kids.monthly"));
        TestApp.waitFor(() -> TestApp.message() != null);
        assertEquals("Network error\nPlease log in", TestApp.message());
        assertTrue(mStore.acknowledged.isEmpty());

        String session = logIn();
        // The offers are loaded again after login, before the second purchase.
        offers();
        mPlugIn.purchaseProduct("kids.monthly");
        // The test waits for the store's acknowledgement; by then the stub is expected to hold
        // this purchase's receipt under the session.
        TestApp.waitFor(() -> !mStore.acknowledged.isEmpty());

        assertNotNull(StubServer.receipts.get(session));
        assertEquals("kids.monthly", new org.json.JSONObject(StubServer.receipts.get(session).get(0)).getString("productId"));
    }
}
