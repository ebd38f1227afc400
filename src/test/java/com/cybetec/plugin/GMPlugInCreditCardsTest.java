/*
 * Tests the credit-card plug-in end to end: adding cards through the stub gateway's form and
 * redirect, listing them, moving the default, removing one, and ordering the cart. setUp registers
 * subscriber 700 with both the stub server and the common fields, then opens page 3. cards() polls
 * the plug-in's list article until it holds the expected count. addCard() plays the user's part in
 * the web view by reading the gateway page, posting its form and handing the redirect back to the
 * web view client.
 */
package com.cybetec.plugin;

import static com.cybetec.plugin.GMPlugInActivateSQLTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.cart.Cart;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.view.MyWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GMPlugInCreditCardsTest extends TestApp
{
    private UIContainerView mUI;
    private GMPlugInCreditCards mPlugIn;
    private Template mModel;

    // a subscriber of the gateway, logged in
    static void logIn(String id, String phone)
    {
        // The stub server keys subscribers by phone, and the same id and phone go into the
        // subscriber id and user name fields, so both sides describe the same account. The
        // shipping-cost test reuses this method.
        StubServer.Subscriber subscriber = new StubServer.Subscriber();
        subscriber.id = id;
        subscriber.userName = phone;
        subscriber.password = "secret";
        StubServer.subscribers.put(phone, subscriber);
        FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).setValue(id);
        FieldManager.getInstance().getCommonField(FieldName.USER_NAME).setValue(phone);
    }

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        logIn("700", "972500000700");
        mModel = NewManager.getInstance().getModel();
        mUI = NewManager.getInstance().getTemplateUIContainer();
        mPlugIn = ExternalManagers.getPlugIn(GMPlugInCreditCards.class);
        mUI.openPage(3, null);
    }

    private List<Data> cards(int count) throws Exception
    {
        Data list = mModel.getData("31");
        // Waits for a non-null list of exactly this size; checking the size alone would pass on
        // the old list right after an add or remove.
        TestApp.waitFor(() -> {
            List<Data> datas = mPlugIn.getArticles(new Article(list.id, list.m)).datas;
            return datas != null && datas.size() == count;
        });
        // Returns the plug-in's current list. The first test later waits on tag changes in this
        // returned list, so it relies on the plug-in updating these rows in place.
        return mPlugIn.getArticles(new Article(list.id, list.m)).datas;
    }

    private MyWebView webView()
    {
        // Only direct children of the container are checked; null means no web view is currently
        // attached.
        for (int i = 0; i < mUI.getChildCount(); i++) {
            if (mUI.getChildAt(i) instanceof MyWebView) {
                return (MyWebView) mUI.getChildAt(i);
            }
        }
        return null;
    }

    // the user fills in the gateway's page in the web view; it answers with a redirect
    private void addCard(String number, String type) throws Exception
    {
        click(mUI, "Add a card");
        MyWebView web = webView();
        // Reads the whole gateway page from the URL the web view last loaded. The \A delimiter
        // makes Scanner return the full stream as a single token.
        String page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The form's action path is taken from the page's HTML and posted directly to the stub
        // server, in place of the user pressing submit.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());

        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:8765" + action.group(1)).openConnection();
        // Redirects are not followed, so the test can check the 302 and pass its Location to the
        // web view client as the gateway's return link.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("cc_number=" + number + "&cc_type=" + type).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        // The client must claim the return URL by returning true. Afterwards page 3 is expected
        // open again and the web view removed.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765" + post.getHeaderField("Location")));
        assertEquals(3, mUI.getPageStack().getOpenedPage().pageId);
        assertNull(webView());
    }

    @Test
    public void addsCardsThroughTheGatewayThenSelectsAndRemoves() throws Exception
    {
        assertEquals(0, cards(0).size());
        // The first number contains spaces and the second does not; both are expected to be
        // accepted.
        addCard("4111 1111 1111 1111", "visa");
        cards(1);
        addCard("5500000000000004", "mastercard");

        List<Data> cards = cards(2);
        // Tag 3 holds the last four digits, tag 5 the type with a card_ prefix, and tag 9 "1"
        // marks the default. The first card added becomes the default and the second has no mark.
        assertEquals("1111", cards.get(0).getTagValue(3));
        assertEquals("card_visa", cards.get(0).getTagValue(5));
        assertEquals("1", cards.get(0).getTagValue(9));
        assertEquals("card_mastercard", cards.get(1).getTagValue(5));
        assertNull(cards.get(1).getTagValue(9));

        // Action "2" on the second card is expected to move the default mark to it and clear the
        // first card's mark.
        mPlugIn.action(cards.get(1).id, "2", 0);
        TestApp.waitFor(() -> "1".equals(cards.get(1).getTagValue(9)));
        assertNull(cards.get(0).getTagValue(9));

        // Action "3" removes the default card: the list drops to one row, while the rows read
        // earlier show the old order with the mark back on the first card. The stub keeps the
        // removed card and sets its is_active to 0.
        mPlugIn.action(cards.get(1).id, "3", 0);
        cards(1);
        assertEquals("1", cards.get(0).getTagValue(9));
        assertNull(cards.get(1).getTagValue(9));
        assertEquals(0, StubServer.cards.get("700").get(1).get("is_active"));
    }

    @Test
    public void ordersTheCartAndEmptiesItOrSaysTheOrderFailed() throws Exception
    {
        Cart.getInstance().addProduct(mModel.getDataByBaseId("!Pizza"), "Pizza", "pz", 2);
        // Records how many orders the stub already holds, so the new order is found at that index.
        int orders = StubServer.orders.size();

        click(mUI, "Order");
        TestApp.waitFor(() -> TestApp.message() != null);

        assertEquals("Thank you for your order", TestApp.message());
        assertTrue(Cart.getInstance().isEmpty());
        assertEquals(1, mUI.getPageStack().getOpenedPage().pageId);
        JSONObject order = new JSONObject(StubServer.orders.get(orders));
        // The sent order is JSON with a 72.0 total for the two pizzas and the quantity as a
        // string.
        assertEquals("72.0", order.getString("OrderTotal"));
        assertEquals("2", order.getJSONArray("Items").getJSONObject(0).getString("Quantity"));

        // Closes the thank-you dialog so the next message check sees only the dialog from the
        // following action.
        mUI.closeDialogs(false);
        // Action "4" sends an order. The cart was emptied by the first order, and this attempt is
        // expected to report that the order could not be sent.
        mPlugIn.action(null, "4", 0);
        TestApp.waitFor(() -> TestApp.message() != null);
        assertEquals("The order could not be sent", TestApp.message());
    }
}
