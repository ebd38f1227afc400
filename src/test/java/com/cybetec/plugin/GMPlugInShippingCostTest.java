/*
 * Tests the shipping-cost plug-in's checkout rules for pickup and delivery, with Geocoder lookups
 * answered by the GeocoderHost shadow. setUp adds three delivery-date articles built from today's
 * date, logs in subscriber 800, puts two pizzas in the cart and opens page 4. pay() returns the
 * message a Pay click shows, or null when checkout went through. Each test changes one choice at a
 * time and checks the next message, so the order of steps matters.
 */
package com.cybetec.plugin;

import static com.cybetec.plugin.GMPlugInActivateSQLTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.cart.Cart;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.payment.PaymentManager;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.TaskRunMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderHost.class)
public class GMPlugInShippingCostTest extends TestApp
{
    private UIContainerView mUI;
    private Template mModel;
    /**
     * FieldManager is read once as a singleton and shared by every helper and step.
     */
    private final FieldManager mFields = FieldManager.getInstance();

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        mModel = NewManager.getInstance().getModel();
        mUI = NewManager.getInstance().getTemplateUIContainer();

        // delivery dates from today: today, tomorrow (until 21:00), and one past the 14 days
        StringBuilder xml = new StringBuilder("<dates>");
        // The offsets give ids d0, d1 and d20 with bases !Date0, !Date1 and !Date20 under parent
        // 240, each with 21:00 in tag 4. For example, days = 1 produces id "d1" and base "!Date1".
        // The dates come from the real clock, so they move with the day the test runs.
        for (int days : new int[]{ 0, 1, 20 }) {
            String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days)));
            xml.append("<article id=\"d").append(days).append("\" base=\"!Date").append(days).append("\" parent=\"240\"><value tag=\"3\">")
                    .append(date).append("</value><value tag=\"4\">21:00</value></article>");
        }
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(xml.append("</dates>").toString()));
        // The articles are parsed into the model under the "dates" collection, so selectArticle
        // can pick them by base id.
        mModel.addCollectionsData(parser, "dates", Integer.MAX_VALUE);

        GMPlugInCreditCardsTest.logIn("800", "972500000800");
        Cart.getInstance().addProduct(mModel.getDataByBaseId("!Pizza"), "Pizza", "pz", 2);
        mUI.openPage(4, null);
    }

    // the message that the checkout shows, or null when it opened the page
    private String pay() throws Exception
    {
        // Closes any earlier dialog so message() reports only what this click opened.
        mUI.closeDialogs(false);
        click(mUI, "Pay");
        return TestApp.message();
    }

    private String field(FieldName name)
    {
        return mFields.getCommonField(name).getString();
    }

    @Test
    public void pickupNeedsABranchTheMinimumAndADefaultCard() throws Exception
    {
        // Pickup is the starting mode, and the first check is expected to ask for a branch.
        assertEquals("Please fill in:\nBranch", pay());

        mFields.selectArticle("!Branches", "!BranchNorth");
        // With one pizza the order is under the minimum; the expected field values are $4.00 in
        // NUMBER_2 and $36.00 in NUMBER_10.
        Cart.getInstance().setProductQuantity(Cart.getInstance().getProduct("pz"), 1);
        assertEquals("The order is under the minimum", pay());
        assertEquals("$4.00", field(FieldName.NUMBER_2));
        assertEquals("$36.00", field(FieldName.NUMBER_10));

        Cart.getInstance().setProductQuantity(Cart.getInstance().getProduct("pz"), 2);
        assertEquals("Please add a credit card", pay());

        // Map.of and List.of are immutable, so they are copied into a LinkedHashMap and an
        // ArrayList the stub can change.
        Map<String, Object> card = new LinkedHashMap<String, Object>(Map.of("token_id", "1", "cc_suffix", "4242", "cc_type", "visa", "is_default", 1, "is_active", 1));
        StubServer.cards.put("800", new ArrayList<>(List.of(card)));
        List<FetchResult> fetched = new ArrayList<FetchResult>();
        // The cards are fetched again and the test waits for the callback, so the plug-in knows
        // about the new card before Pay is clicked.
        ExternalManagers.fetchData(new FetchRequest(ExternalManagers.PAYMENT, PaymentManager.FETCH_CREDIT_CARDS, TaskRunMode.BG), fetched::add);
        TestApp.waitFor(() -> !fetched.isEmpty());

        assertNull(pay());
        assertEquals(3, mUI.getPageStack().getOpenedPage().pageId);
    }

    @Test
    public void deliveryNeedsCityDateTimeAndAnAddressInReach() throws Exception
    {
        // RADIO_1 set to "1" selects delivery, after which city, date and time are all required.
        mFields.getCommonField(FieldName.RADIO_1).setValue("1");
        assertEquals("Please fill in:\nCity, Delivery date, Delivery time", pay());

        mFields.selectArticle("!Cities", "!CityNorth");
        mFields.selectArticle("!DeliveryDates", "!Date20");
        mFields.selectArticle("!DeliveryTime", "!Time2");
        // The date 20 days out is expected to be rejected; further on, Time3 is rejected for
        // tomorrow while Time2 is accepted.
        assertEquals("Please fill in:\nDelivery date", pay());
        mFields.selectArticle("!DeliveryDates", "!Date1");
        mFields.selectArticle("!DeliveryTime", "!Time3");
        assertEquals("Please fill in:\nDelivery time", pay());
        mFields.selectArticle("!DeliveryTime", "!Time2");

        // A street and number that no Geocoder entry matches give the not-found message.
        mFields.getCommonField(FieldName.EDIT_6).setValue("Herzl");
        mFields.getCommonField(FieldName.EDIT_4).setValue("10");
        assertEquals("The address was not found", pay());

        // Lookups are keyed by the full "country, city, street, number" string. At this point the
        // fee is expected to be $10.00 and the total $82.00, which is the cart's 72 plus the fee.
        GeocoderHost.put("Israel, Northtown, Herzl, 10", "Herzl", 32.1033, 34.7818);
        assertEquals("Please add a credit card", pay());
        assertEquals("$10.00", field(FieldName.NUMBER_7));
        assertEquals("$82.00", field(FieldName.NUMBER_10));

        // The same address moved 0.054 degrees of latitude further north is expected to be out of
        // reach.
        GeocoderHost.put("Israel, Northtown, Herzl, 10", "Herzl", 32.1573, 34.7818);
        assertEquals("We don't deliver that far", pay());

        mFields.selectArticle("!Cities", "!CitySouth");
        GeocoderHost.put("Israel, Southtown, Herzl, 10", "Herzl", 31.3238, 34.7913);
        // In the southern city this point is still expected to give the not-found message.
        assertEquals("The address was not found", pay());

        // an order whose delivery fee can't be found is not sent
        int orders = StubServer.orders.size();
        mUI.closeDialogs(false);
        // Action "4" of the card plug-in sends the order. Since no delivery fee applies, it is
        // expected to fail, and the stub's order count must stay the same.
        ExternalManagers.getPlugIn(GMPlugInCreditCards.class).action(null, "4", 0);
        TestApp.waitFor(() -> TestApp.message() != null);
        assertEquals("The order could not be sent", TestApp.message());
        assertEquals(orders, StubServer.orders.size());
    }

    @Test
    public void openingTheAppAndPickingACityOrDateClearLaterChoices() throws Exception
    {
        mFields.selectArticle("!Cities", "!CityNorth");
        mFields.selectArticle("!DeliveryDates", "!Date1");
        mFields.selectArticle("!DeliveryTime", "!Time2");

        // Picking the date combo value on page 4 is expected to keep the date and clear the time.
        ExternalManagers.onClick(new TouchNodeSelectPageComboBox(new Rect(), 4, 0, "d1"));
        assertEquals("!Date1", mFields.getSelectedArticle("!DeliveryDates"));
        assertNull(mFields.getSelectedArticle("!DeliveryTime"));

        mFields.selectArticle("!DeliveryTime", "!Time2");
        // Picking the other combo value is expected to clear both date and time while keeping the
        // city.
        ExternalManagers.onClick(new TouchNodeSelectPageComboBox(new Rect(), 4, 0, "221"));
        assertNull(mFields.getSelectedArticle("!DeliveryDates"));
        assertNull(mFields.getSelectedArticle("!DeliveryTime"));
        assertEquals("!CityNorth", mFields.getSelectedArticle("!Cities"));

        mFields.selectArticle("!DeliveryDates", "!Date1");
        // Opening the app is expected to clear a delivery date chosen earlier.
        ExternalManagers.onApplicationOpen(false, null);
        assertNull(mFields.getSelectedArticle("!DeliveryDates"));
    }
}
