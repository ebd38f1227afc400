/*
 * Handles checkout against a payment web service. It reads order settings from the template model:
 * minimum total, discount percent, delivery fee bands, cities, dates, time slots and branches. It
 * validates the user's delivery choices, builds the order JSON and posts it, and fetches and
 * updates the user's saved credit cards. setTemplateModel must run first, because it loads the
 * discount and minimum total and rewrites each delivery-date article so later lookups find its
 * raw, display and server forms in tags 9, 3 and 13. Form values are read from the FieldManager
 * singleton at call time, and every request gets the same URL parameters from fillRequest.
 */
package com.cybetec.services.data.payment;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpJsonArrayListener;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.request.RequestAbstract;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.fetch.FetchTask;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager extends BaseDataManager {
    /**
     * These formatters use the device's default locale, so the weekday names produced by
     * DATE_FORMAT_OUT follow the device language; DATE_FORMAT_IN is the form dates arrive in and
     * the form kept in tag 9.
     */
    public static final SimpleDateFormat DATE_FORMAT_IN = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat DATE_FORMAT_OUT = new SimpleDateFormat("EEEE d/MM");
    public static final SimpleDateFormat DATE_FORMAT_SERVER = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat TIME_FORMAT_IN = new SimpleDateFormat("HH:mm");

    /**
     * Base ids of template articles; the same strings are used as keys for
     * FieldManager.getSelectedArticle and as entries in the list checkComboBoxes fills.
     */
    private static final String ARTICLE_AMOUNT = "!OrderAmount";

    private static final String ARTICLE_DELIVERY = "!DeliveryFee";
    public static final String ARTICLE_CITIES = "!Cities";
    public static final String ARTICLE_DELIVERY_DATES = "!DeliveryDates";
    public static final String ARTICLE_DELIVERY_TIME = "!DeliveryTime";
    public static final String ARTICLE_BRANCHES = "!Branches";

    public static int FETCH_CREDIT_CARDS = 0;

    /**
     * Fetches the saved-card list over HTTP and stores the result in mCreditCards;
     * clearCreditCardsCache resets both together.
     */
    private CreditCardsTask mCreditCardsTask = new CreditCardsTask();
    private CreditCards mCreditCards = new CreditCards();

    /**
     * Both stay at zero until setTemplateModel reads them from the order-amount article; calcOrder
     * copies them into each summary.
     */
    private int mDiscountPercent;
    private float mMinTotal;

    /**
     * The full delivery address is wrapped with this fixed country prefix before geocoding.
     */
    private static final String ADDRESS_FORMAT = "Israel, %s";

    @Override
    public void setTemplateModel(Template model) {
        super.setTemplateModel(model);

        // Tag 24 holds the discount percent as text and tag 20 the minimum order total; a percent
        // that does not parse becomes 0.
        if (mModel != null) {
            Data dataInfo = mModel.getDataByBaseId(ARTICLE_AMOUNT);

            String percentStr = dataInfo.getTagValue(24);
            mDiscountPercent = ParseUtils.parseInteger(percentStr, 0);

            mMinTotal = dataInfo.getTagFloatValue(20);

            // NUMBER_1 shows the formatted minimum total, NUMBER_3 the discount percent, and
            // NUMBER_4 holds the tip percent read later by calcOrder.
            FieldManager.getInstance().getCommonField(FieldName.NUMBER_1).setValue(mModel.formatMoney(mMinTotal));
            FieldManager.getInstance().getCommonField(FieldName.NUMBER_3).setValue(percentStr);

            FieldCommon tipField = FieldManager.getInstance().getCommonField(FieldName.NUMBER_4);

            // The tip is set to "0" only when it has no value, so a tip the user already chose
            // survives a model reload.
            if (tipField.getString() == null) {
                tipField.setValue(String.valueOf(0));
            }

            // Each delivery-date child is rewritten once here so that getDeliveryDate,
            // filterDeliveryDates and filterDeliveryTime can rely on the tag layout
            // fixDeliveryDateData sets up.
            for (Data date : mModel.getChildArticles(mModel.getArticleIdByBaseId(ARTICLE_DELIVERY_DATES))) {
                fixDeliveryDateData(date);
            }
        }
    }

    @Override
    public void fetchData(FetchRequest request, FetchListener listener) {
        // Only the credit-card fetch is handled; any other method id is ignored and the listener
        // is never called.
        if (request.methodId == FETCH_CREDIT_CARDS) {
            mCreditCardsTask.fetchData(listener);
        }
    }

    @Override
    public void clearCache() {
        clearCreditCardsCache();
    }

    public List<Data> getCreditCards() {
        return mCreditCards.getData();
    }

    public boolean hasDefaultCreditCard() {
        return mCreditCards.hasDefault();
    }

    /**
     * Both the task and the stored list are cleared so the next fetch goes to the server again.
     */
    public void clearCreditCardsCache() {
        mCreditCardsTask.clear();
        mCreditCards.clear();
    }

    /**
     * Sends is_default=1 for the card; the local list is changed and the UI refreshed only after
     * the server reports success, so a failed call leaves the selection as it was.
     */
    public void selectCreditCard(final String id) {
        Map<String, String> properties = new HashMap<>();
        properties.put("is_default", "1");

        updateCreditCard(id, properties, new Portal.ActionListener() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    mCreditCards.selectCard(id);
                    getUI().refreshAll();
                }
            }
        });
    }

    /**
     * Sends is_active=0 instead of deleting the card; the card is dropped locally only after a
     * successful response.
     */
    public void removeCreditCard(final String id) {
        Map<String, String> properties = new HashMap<>();
        properties.put("is_active", "0");

        updateCreditCard(id, properties, new Portal.ActionListener() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    mCreditCards.removeCard(id);
                    getUI().refreshAll();
                }
            }
        });
    }

    /**
     * Looks up the card by id to get its token id, adds each property as a request parameter,
     * shows an hourglass dialog, and reports success or failure to the listener. An unknown id
     * returns at once: no request is made, no dialog is shown and the listener is never called.
     */
    private void updateCreditCard(String id, Map<String, String> properties, final Portal.ActionListener listener) {
        CreditCard card = mCreditCards.getCard(id);
        if (card == null) {
            return;
        }

        RequestGet req = createGetRequest("update_subscriber_token");
        req.addParam("token_id", card.tokenId);

        for (Map.Entry<String, String> entry : properties.entrySet()) {
            req.addParam(entry.getKey(), entry.getValue());
        }

        getManager().showWaitingDialog(TaskRunMode.HOUR_GLASS);

        HttpClientTask task = new HttpClientTask(req);
        task.useCredentials("YOUR_API_USER", "YOUR_API_PASSWORD");
        task.start(new HttpStatusListener() {
            @Override
            public void onHttpTaskSuccess() {
                // The dialog is closed before the listener runs, so a listener that opens its own
                // UI does not sit under the waiting dialog.
                getManager().closeWaitingDialog();
                listener.onFinished(true);
            }

            @Override
            public void onHttpTaskFailure(int status, String message) {
                getManager().closeWaitingDialog();
                listener.onFinished(false);
            }
        });
    }

    /**
     * Builds the order JSON, posts it, and on success clears the cart, returns to the first page
     * and shows the purchase message; on failure it closes open dialogs and shows the
     * upload-failed message.
     */
    public void doOrder() {
        String orderData = getOrderData();
        // An order with no data (its delivery fee can't be found) is not sent.
        if (orderData == null) {
            getUI().openMessageBox(AppMessage.UPLOAD_FAILED, null);
            return;
        }

        RequestPost req = createPostRequest("do_order");
        req.addParam("order_data", orderData);

        getManager().showWaitingDialog(TaskRunMode.DIM);

        HttpClientTask task = new HttpClientTask(req);
        task.useCredentials("YOUR_API_USER", "YOUR_API_PASSWORD");
        task.start(new HttpStatusListener() {
            @Override
            public void onHttpTaskSuccess() {
                getManager().closeWaitingDialog();
                Cart.getInstance().clearProducts();
                getUI().resetToFirstPage();
                getUI().openMessageBox(AppMessage.PURCHASE_DONE, null);
            }

            @Override
            public void onHttpTaskFailure(int status, String message) {
                getManager().closeWaitingDialog();
                getUI().closeDialogs(false);
                getUI().openMessageBox(AppMessage.UPLOAD_FAILED, null);
            }
        });
    }

    /**
     * Collects customer fields, order type, delivery or pickup details, totals from calcOrder and
     * one entry per cart item into one JSON string. It returns null when a delivery's fee band
     * cannot be found or a JSON call throws.
     */
    private String getOrderData() {
        try {
            JSONObject json = new JSONObject();
            json.put("DeviceID", DeviceUtils.sDeviceId);
            json.put("FirstName", FieldManager.getInstance().getCommonField(FieldName.FIRST_NAME).getString());
            json.put("LastName", FieldManager.getInstance().getCommonField(FieldName.LAST_NAME).getString());
            json.put("Phone", FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString());
            // Non-ASCII characters are stripped from the remarks before they are sent.
            json.put("Remarks", StringUtils.removeAllNonASCIICharacters(FieldManager.getInstance().getCommonField(FieldName.MEMO_1).getString()));

            float deliveryPrice;

            // RADIO_1 selected means delivery (OrderType "2"); otherwise the order is a pickup
            // (OrderType "1") with no delivery fee.
            if (((FieldRadioButton) FieldManager.getInstance().getField(FieldName.RADIO_1)).isSelected()) {
                json.put("OrderType", "2");

                // getDeliveryDistance returns -1 when geocoding fails, and getDeliveryFee then
                // returns -1 too, which stops the order here.
                deliveryPrice = getDeliveryFee(getDeliveryDistance());
                if (deliveryPrice < 0) {
                    return null;
                }

                JSONObject jsonDelivery = new JSONObject();
                jsonDelivery.put("DeliveryCost", String.valueOf(deliveryPrice));
                jsonDelivery.put("City", getDeliveryCityName());
                jsonDelivery.put("Address", getDeliveryAddress());
                jsonDelivery.put("Floor", FieldManager.getInstance().getCommonField(FieldName.EDIT_7).getString());
                jsonDelivery.put("Apartment", FieldManager.getInstance().getCommonField(FieldName.EDIT_3).getString());
                jsonDelivery.put("NameOnDoor", FieldManager.getInstance().getCommonField(FieldName.EDIT_2).getString());
                // The date is sent in the yyyy-MM-dd form kept in tag 13.
                jsonDelivery.put("DeliveryDate", getDeliveryDate(true));
                jsonDelivery.put("DeliveryTime", getDeliveryTime());
                jsonDelivery.put("ContactName", FieldManager.getInstance().getCommonField(FieldName.SHIPPING_LAST_NAME).getString());
                jsonDelivery.put("ContactPhone", FieldManager.getInstance().getCommonField(FieldName.SHIPPING_PHONE).getString());

                json.put("DeliveryInfo", jsonDelivery);

                // For delivery the branch is the first one in the selected city's collection; if
                // none matches, getDeliveryBranch returns null, and org.json's put with a null
                // value removes the key, so BranchID is left out.
                json.put("BranchID", getDeliveryBranch(false));
            } else {
                deliveryPrice = 0.0f;

                json.put("OrderType", "1");
                json.put("BranchID", getDeliveryBranch(true));
            }

            // The fee found above goes into the total, so the totals sent always match the
            // delivery price placed in DeliveryInfo.
            OrderSummary calc = calcOrder(deliveryPrice);

            json.put("DiscountSum", String.valueOf(calc.discount));
            json.put("Tip", String.valueOf(calc.tip));
            json.put("SubTotal", String.valueOf(calc.subTotal));
            json.put("OrderTotal", String.valueOf(calc.total));

            JSONArray jsonArticles = new JSONArray();

            List<ProductDataItem> items = Cart.getInstance().getProducts().getItems();

            for (ProductDataItem item : items) {
                jsonArticles.put(getOrderItemJson(item));
            }

            json.put("Items", jsonArticles);

            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Price is the item's total unit price including its options, and SubTotal multiplies it by
     * quantity: a total price of 12.5 with quantity 3 gives "37.5".
     */
    private JSONObject getOrderItemJson(ProductDataItem item) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("ID", item.dataBaseId);
        json.put("Name", item.data.getTagValue(3));
        json.put("Quantity", String.valueOf(item.quantity));
        json.put("Price", String.valueOf(item.getTotalPrice()));
        json.put("SubTotal", String.valueOf(item.getTotalPrice() * item.quantity));
        // Putting null removes the key in org.json, so Remarks never appears in the item JSON.
        json.put("Remarks", null);

        JSONArray jsonOptions = new JSONArray();
        // Options are looked up by the item's dataId, not by dataBaseId, which is what is sent as
        // the item ID.
        fillOrderItemOptions(jsonOptions, item.dataId);

        json.put("Options", jsonOptions);

        return json;
    }

    /**
     * Walks the product's option groups depth-first and appends one entry per group that has a
     * selected option, in tree order, into the single shared array.
     */
    private void fillOrderItemOptions(JSONArray jsonOptions, String productId) throws JSONException {
        List<Data> groups = mModel.getChildArticles(productId);

        for (Data group : groups) {
            Data selectedOption = mModel.getSelectedOption(group);

            if (selectedOption != null) {
                JSONObject json = new JSONObject();

                // The ID is the group's base id, while the name and price come from the chosen
                // option; each option counts once, so Price and SubTotal are equal.
                json.put("ID", group.baseId);
                json.put("Name", selectedOption.getTagValue(3));
                json.put("Quantity", "1");
                json.put("Price", String.valueOf(selectedOption.getPrice()));
                json.put("SubTotal", String.valueOf(selectedOption.getPrice()));
                json.put("Remarks", null);

                jsonOptions.put(json);
            }

            // Nested option groups are walked even when this group has no selection
            fillOrderItemOptions(jsonOptions, group.id);
        }
    }

    /**
     * Discount is taken from the cart total, and the tip is taken from the total after discount.
     * Example: subtotal 200, discount 10% gives 20, tip 15% of 180 gives 27, delivery 25, so the
     * total is 200 + 27 + 25 - 20 = 232.
     */
    public OrderSummary calcOrder(float deliveryPrice) {
        OrderSummary ret = new OrderSummary();

        ret.subTotal = Cart.getInstance().getFinalTotal();

        ret.discountPercent = mDiscountPercent;
        ret.discount = ret.subTotal * ret.discountPercent / 100;

        String tipStr = FieldManager.getInstance().getCommonField(FieldName.NUMBER_4).getString();

        // A tip field that is empty or not a number counts as 0 percent.
        ret.tipPercent = ParseUtils.parseInteger(tipStr, 0);
        ret.tip = (ret.subTotal - ret.discount) * ret.tipPercent / 100;

        ret.total = ret.subTotal + ret.tip + deliveryPrice - ret.discount;

        // minTotal is only passed along in the summary; nothing here compares the total with it.
        ret.minTotal = mMinTotal;

        return ret;
    }

    /**
     * Returns tag 13 (yyyy-MM-dd) for the server or tag 9 (the raw dd/MM/yyyy text) otherwise. It
     * gives an empty string when no date is selected or the selected article is missing.
     */
    private String getDeliveryDate(boolean forServer) {
        String itemId = FieldManager.getInstance().getSelectedArticle(ARTICLE_DELIVERY_DATES);

        if (itemId != null) {
            Data item = mModel.getDataByBaseId(itemId);

            if (item != null) {
                return item.getTagValue(forServer ? 13 : 9);
            }
        }

        return "";
    }

    /**
     * Keeps the raw date in tag 9, shows a readable date in tag 3 and stores the server format in tag 13.
     */
    public static void fixDeliveryDateData(Data item) {
        // Tag 9 is written before parsing, so a parse failure still keeps the raw text there while
        // tags 3 and 13 stay unchanged. A second call would copy the display text into tag 9, and
        // that text no longer parses with DATE_FORMAT_IN.
        try {
            String dateStr = item.getTagValue(3);
            item.putTagValue(9, dateStr);

            Date date = DATE_FORMAT_IN.parse(dateStr);
            item.putTagValue(3, DATE_FORMAT_OUT.format(date));
            item.putTagValue(13, DATE_FORMAT_SERVER.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tag 4 of the selected date holds the latest slot time as HH:mm; null means no date is
     * selected and therefore no limit.
     */
    private String getDeliveryMaxTime() {
        String itemId = FieldManager.getInstance().getSelectedArticle(ARTICLE_DELIVERY_DATES);

        if (itemId != null) {
            Data item = mModel.getDataByBaseId(itemId);

            if (item != null) {
                return item.getTagValue(4);
            }
        }

        return null;
    }

    /**
     * Returns the slot's tag 9 text, the same value filterDeliveryTime parses as HH:mm, or an
     * empty string when nothing is selected.
     */
    private String getDeliveryTime() {
        String itemId = FieldManager.getInstance().getSelectedArticle(ARTICLE_DELIVERY_TIME);

        if (itemId != null) {
            Data item = mModel.getDataByBaseId(itemId);

            if (item != null) {
                return item.getTagValue(9);
            }
        }

        return "";
    }

    /**
     * Returns the fee in tag 20 of the first band whose inclusive range, tag 9 to tag 15, contains
     * the distance. With bands 0–3 and 3–6, a distance of 3 matches whichever is listed first. A
     * negative distance, a missing fee article or no matching band gives -1.
     */
    public float getDeliveryFee(float distance) {
        if (distance >= 0) {
            Data parent = mModel.getDataByBaseId(ARTICLE_DELIVERY);

            if (parent != null) {
                List<Data> items = mModel.getChildArticles(parent.id);

                for (Data item : items) {
                    float distanceFrom = item.getTagFloatValue(9);
                    float distanceTo = item.getTagFloatValue(15);

                    if ((distance >= distanceFrom) && (distance <= distanceTo)) {
                        return item.getTagFloatValue(20);
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Tag 9 of the selected city is scaled down by 1000 before the comparison: a value of 5000
     * allows distances up to 5. When no city is selected or its limit is zero or less, every
     * distance passes.
     */
    public boolean checkDeliveryDistance(float distance) {
        float maxDistance = 0;

        Data dataCity = getDeliveryCity();

        if (dataCity != null) {
            maxDistance = dataCity.getTagFloatValue(9) / 1000;
        }

        return (maxDistance <= 0) || (distance <= maxDistance);
    }

    private Data getDeliveryCity() {
        String itemId = FieldManager.getInstance().getSelectedArticle(ARTICLE_CITIES);

        if (itemId != null) {
            return mModel.getDataByBaseId(itemId);
        }

        return null;
    }

    public String getDeliveryCityName() {
        Data dataCity = getDeliveryCity();

        if (dataCity != null) {
            return dataCity.getTagValue(3);
        }

        return "";
    }

    private String getDeliveryCityCollection() {
        Data dataCity = getDeliveryCity();

        if (dataCity != null) {
            // The city's first collection ties it to the date, time and branch articles that share
            // that collection.
            return dataCity.firstCollection;
        }

        return null;
    }

    /**
     * Joins city, EDIT_6 and EDIT_4 with commas for geocoding, whereas getDeliveryAddress sends
     * EDIT_4 then EDIT_6 separated by a space.
     */
    private String getDeliveryFullAddress() {
        return String.format("%s, %s, %s",
                getDeliveryCityName(),
                FieldManager.getInstance().getCommonField(FieldName.EDIT_6).getString(),
                FieldManager.getInstance().getCommonField(FieldName.EDIT_4).getString());
    }

    private String getDeliveryAddress() {
        return String.format("%s %s",
                FieldManager.getInstance().getCommonField(FieldName.EDIT_4).getString(),
                FieldManager.getInstance().getCommonField(FieldName.EDIT_6).getString());
    }

    /**
     * Geocodes the full address and measures from the city's coordinates in tag 30 to the first of
     * up to three results that has a thoroughfare and a non-negative distance.
     * Geocoder.getFromLocationName blocks the calling thread. Any failure, including a missing
     * city or unreadable coordinates, gives -1.
     */
    public float getDeliveryDistance() {
        String address = String.format(ADDRESS_FORMAT, getDeliveryFullAddress());
        Data dataCity = getDeliveryCity();

        if (dataCity != null) {
            double coord[] = LocationUtils.convertCoordinates(dataCity.getTagValue(30));

            if (coord != null) {
                Geocoder coder = new Geocoder(getManager().getContext(), Locale.getDefault());

                try {
                    List<Address> addresses = coder.getFromLocationName(address, 3);
                    if (addresses != null) {
                        for (Address item : addresses) {
                            // Results without a thoroughfare are skipped, so a match that only
                            // resolves to a city or region is not used for pricing.
                            if (item.getThoroughfare() != null) {
                                float distance = LocationUtils.distanceToObject(coord[0], coord[1], item.getLatitude(), item.getLongitude(), false);

                                if (distance >= 0) {
                                    return distance;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return -1;
    }

    /**
     * Returns the date children left after filtering, the list checkComboBoxes checks the current
     * selection against.
     */
    private List<Data> getDeliveryDates() {
        Data parent = mModel.getDataByBaseId(ARTICLE_DELIVERY_DATES);
        List<Data> items = mModel.getChildArticles(parent.id);
        filterDeliveryDates(parent, items);
        return items;
    }

    /**
     * Keeps dates within the next 14 days that belong to the selected city, up to the limit in tag 27.
     */
    public void filterDeliveryDates(Data parentDates, List<Data> items) {
        // Without a selected city the collection is null, and every date is removed.
        String collection = getDeliveryCityCollection();
        String maxDaysStr = parentDates.getTagValue(27);
        int maxDays = ParseUtils.parseInteger(maxDaysStr, 0);
        Date today = new Date();

        int count = 0;

        // Items are checked in list order, and count grows only for kept items, so the tag 27
        // limit keeps the first maxDays valid dates; a limit of 0 or an unreadable limit means no
        // cap.
        for (Iterator<Data> iter = items.iterator(); iter.hasNext(); ) {
            Data item = iter.next();

            try {
                String dateStr = item.getTagValue(9);
                Date date = DATE_FORMAT_IN.parse(dateStr);

                int days = DateUtils.daysBetween(date, today);

                // A date is also kept when the parent article itself belongs to the city's
                // collection, even if the date does not.
                if ((maxDays > 0) && (count >= maxDays) ||
                        (days < 0) ||
                        (days >= 14) ||
                        (collection == null) || (!parentDates.belongsToCollection(collection) && !item.belongsToCollection(collection))) {
                    iter.remove();
                } else {
                    count++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A date whose tag 9 text does not parse is removed rather than kept.
                iter.remove();
            }
        }
    }

    private List<Data> getDeliveryTimes() {
        Data parent = mModel.getDataByBaseId(ARTICLE_DELIVERY_TIME);
        List<Data> items = mModel.getChildArticles(parent.id);
        filterDeliveryTime(parent, items);
        return items;
    }

    /**
     * Removes slots that are unusable for the selected date and city. All slots go if no date is
     * selected or the date fails to parse. A slot goes if the date is today and its time has
     * passed, if it is at or after the date's max time (with "20:00" a "20:00" slot goes but
     * "19:30" stays), or if it falls outside the city's collection.
     */
    public void filterDeliveryTime(Data parentDateTime, List<Data> items) {
        String collection = getDeliveryCityCollection();
        int currentTime = DateUtils.getMinutes(new Date());

        Date dateDelivery = null;

        try {
            // The raw dd/MM/yyyy text is used here, so the selected date must have gone through
            // fixDeliveryDateData.
            String deliveryDateStr = getDeliveryDate(false);
            dateDelivery = DATE_FORMAT_IN.parse(deliveryDateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String time = getDeliveryMaxTime();

        int maxTime = 0;

        // A max time that is missing or fails to parse leaves maxTime at 0, which turns the limit
        // off.
        if (time != null) {
            try {
                maxTime = DateUtils.getMinutes(TIME_FORMAT_IN.parse(time));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (Iterator<Data> iter = items.iterator(); iter.hasNext(); ) {
            Data item = iter.next();

            try {
                String timeStr = item.getTagValue(9);

                boolean isToday = DateUtils.isToday(dateDelivery);
                int itemTime = DateUtils.getMinutes(TIME_FORMAT_IN.parse(timeStr));

                if ((dateDelivery == null) || (isToday && (itemTime < currentTime)) || ((maxTime > 0) && (itemTime >= maxTime)) || (collection == null) || (!parentDateTime.belongsToCollection(collection) && !item.belongsToCollection(collection))) {
                    iter.remove();
                }
            } catch (Exception e) {
                // Unlike the date filter, a slot whose time fails to parse is kept in the list.
                e.printStackTrace();
            }
        }
    }

    /**
     * Pickup uses tag 9 of the branch the user chose; delivery uses tag 9 of the first branch in
     * the selected city's collection. Null is returned when neither gives a branch.
     */
    private String getDeliveryBranch(boolean selfPickup) {
        if (selfPickup) {
            String itemId = FieldManager.getInstance().getSelectedArticle(ARTICLE_BRANCHES);

            if (itemId != null) {
                Data item = mModel.getDataByBaseId(itemId);

                if (item != null) {
                    return item.getTagValue(9);
                }
            }
        } else {
            String cityCollection = getDeliveryCityCollection();

            if (cityCollection != null) {
                Data parent = mModel.getDataByBaseId(ARTICLE_BRANCHES);
                List<Data> items = mModel.getChildArticles(parent.id);

                for (Data item : items) {
                    if (item.belongsToCollection(cityCollection)) {
                        return item.getTagValue(9);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Adds the base id of each combo box that is unselected, or whose selection is no longer
     * offered after filtering, then turns every entry of the list into that article's display
     * header. Entries the caller put in beforehand are converted too, so the list must hold only
     * article base ids.
     */
    public void checkComboBoxes(List<String> bad) {
        boolean isDeliver = ((FieldRadioButton) FieldManager.getInstance().getField(FieldName.RADIO_1)).isSelected();

        if (isDeliver && FieldManager.getInstance().getSelectedArticle(ARTICLE_CITIES) == null) {
            bad.add(ARTICLE_CITIES);
        }

        if (!isDeliver && FieldManager.getInstance().getSelectedArticle(ARTICLE_BRANCHES) == null) {
            bad.add(ARTICLE_BRANCHES);
        }

        if (isDeliver) {
            // The date is checked before the time because filtering the time slots depends on the
            // currently selected date.
            String deliveryDate = FieldManager.getInstance().getSelectedArticle(ARTICLE_DELIVERY_DATES);

            if (deliveryDate != null) {
                boolean found = false;

                List<Data> dates = getDeliveryDates();
                for (Data date : dates) {
                    if (TextUtils.equals(date.baseId, deliveryDate)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    bad.add(ARTICLE_DELIVERY_DATES);
                }
            } else {
                bad.add(ARTICLE_DELIVERY_DATES);
            }

            String deliveryTime = FieldManager.getInstance().getSelectedArticle(ARTICLE_DELIVERY_TIME);

            if (deliveryTime != null) {
                boolean found = false;

                // A stored slot that the filters now exclude, such as a time that has passed
                // today, counts as invalid, just like an empty selection.
                List<Data> times = getDeliveryTimes();
                for (Data time : times) {
                    if (TextUtils.equals(time.baseId, deliveryTime)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    bad.add(ARTICLE_DELIVERY_TIME);
                }
            } else {
                bad.add(ARTICLE_DELIVERY_TIME);
            }
        }

        // Replace article ids with their display headers
        for (int i = 0; i < bad.size(); i++) {
            bad.set(i, mModel.getDataByBaseId(bad.get(i)).getTagValue(3));
        }
    }

    public RequestGet createGetRequest(String method) {
        String url = Portal.getInstance().getPaymentUrl();
        RequestGet req = new RequestGet(url);
        fillRequest(req, method);
        return req;
    }

    public RequestPost createPostRequest(String method) {
        String url = Portal.getInstance().getPaymentUrl();
        RequestPost req = new RequestPost(url);
        fillRequest(req, method);
        return req;
    }

    /**
     * Every payment request carries the gateway, method, subscriber id, phone and app guid as URL
     * parameters; sandbox=true is added only for a draft template.
     */
    private void fillRequest(RequestAbstract req, String method) {
        req.addUrlParam("gateway", "pelecard20");

        req.addUrlParam("method", method);
        req.addUrlParam("subscriber_id", FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).getString());
        req.addUrlParam("cell_phone", FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString());
        req.addUrlParam("app", NewManager.getInstance().getTemplate().getGuid());

        if (getManager().isDraftTemplate()) {
            req.addUrlParam("sandbox", "true");
        }
    }

    @Override
    protected List<Data> onTemplateModelUpdated() {
        return null;
    }

    /**
     * Loads the user's saved cards; FetchTask drives doFetchData and passes the result on to the
     * waiting listeners through onFetchFinished.
     */
    private class CreditCardsTask extends FetchTask implements HttpJsonArrayListener {
        @Override
        protected void doFetchData() {
            RequestGet req = createGetRequest("get_subscriber_tokens");
            HttpClientTask task = new HttpClientTask(req);
            task.useCredentials("YOUR_API_USER", "YOUR_API_PASSWORD");
            task.start(this);
        }

        @Override
        public void onHttpTaskSuccess(JSONArray jsonArray) throws JSONException {
            // The card list is updated before onFetchFinished, so listeners see the new data;
            // success passes an empty string and failure passes null.
            mCreditCards.update(jsonArray);
            onFetchFinished("");
        }

        @Override
        public void onHttpTaskFailure(int status, String message) {
            onFetchFinished(null);
        }
    }
}
