/*
 * Defines a fixed catalogue of named form and data fields, one enum constant per field, each
 * carrying its display name, a dollar-wrapped key, a label, edit and save flags, type information,
 * an Android keyboard input type and a repeat count. Every constant is declared by chaining calls
 * on a fresh Builder from one of the static factories, which preset the field type and sometimes
 * the data type and save flag. The enum constructor then copies the builder into public final
 * fields, deriving the key and the input type on the way. All fields are final and hold strings,
 * primitives or enum values, so a constant never changes after class initialization.
 */
package com.cybetec.field;

import android.text.InputType;

/**
 * Constants are created in declaration order when the class initializes; each constant's chain
 * runs exactly once, and within a chain a later call for the same setting overwrites an earlier
 * one.
 */
public enum FieldName {
    /**
     * The email flag is OR-ed onto the text class chosen for the default STRING data type, giving
     * TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
     */
    EMAIL(common("Email").desc("Email").edit().save().addInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)),
    FIRST_NAME(common("FirstName").desc("First name").edit().save()),
    MIDDLE_NAME(common("MiddleName").desc("Middle name").edit().save()),
    LAST_NAME(common("LastName").desc("Last name").edit().save()),
    /**
     * picker() presets STRING data but not the save flag, so save() is called explicitly here.
     */
    BIRTHDAY(picker("Birthday").desc("Birthday").save().pickerType(FieldPickerType.DATE)),
    /**
     * radio() alone supplies INTEGER data and the save flag; with no desc call the label stays
     * "?".
     */
    GENDER(radio("Gender")),
    /**
     * setInputType replaces the derived value outright, so the keyboard type is exactly
     * TYPE_CLASS_PHONE with no text class mixed in.
     */
    PHONE(common("Phone").desc("Phone number").edit().save().setInputType(InputType.TYPE_CLASS_PHONE)),
    LOCATION(common("Location").desc("Location").edit().save()),
    ADDRESS(common("Address").desc("Street address").edit().save()),
    CITY(common("City").desc("City").edit().save()),
    STATE(combo("State").desc("State").save()),
    ZIP(common("Zip").desc("Zipcode").edit().save()),
    COUNTRY(common("Country").desc("Country").save()),
    USER_NAME(common("UserName").desc("User name").edit().save()),
    PASSWORD(common("Password").desc("Password").edit().save().addInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)),
    NEW_PASSWORD(common("NewPassword").desc("New Password").edit().addInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)),
    CONFIRM_PASSWORD(common("ConfirmPassword").desc("Confirm Password").edit().addInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)),
    OLD_PASSWORD(common("OldPassword").desc("Old Password").edit().addInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)),
    SHIPPING_FIRST_NAME(common("ShippingFirstName").desc("Shipping first name").edit().save()),
    SHIPPING_LAST_NAME(common("ShippingLastName").desc("Shipping last name").edit().save()),
    SHIPPING_PHONE(common("ShippingPhone").desc("Shipping phone").edit().save().setInputType(InputType.TYPE_CLASS_PHONE)),
    SHIPPING_ADDRESS(common("ShippingAddress").desc("Shipping street address").edit().save()),
    SHIPPING_CITY(common("ShippingCity").desc("Shipping city").edit().save()),
    SHIPPING_STATE(combo("ShippingState").desc("Shipping state").save()),
    SHIPPING_ZIP(common("ShippingZip").desc("Shipping zipcode").edit().save()),
    SHIPPING_COUNTRY(combo("ShippingCountry").desc("Shipping country").save()),
    CARD_FIRST_NAME(common("CardFirstName").edit()),
    CARD_LAST_NAME(common("CardLastName").edit()),
    CARD_TYPE(combo("CardType").desc("Credit card type")),
    /**
     * STRING_INTEGER is not STRING, so the constructor gives this field TYPE_CLASS_NUMBER even
     * though its data type is string-like.
     */
    CARD_NUMBER(common("CardNumber").edit().dataType(FieldDataType.STRING_INTEGER)),
    CARD_MONTH(combo("CardMonth").desc("Credit card expiration month")),
    CARD_YEAR(combo("CardYear").desc("Credit card expiration year")),
    CARD_CVN(common("CardCVN").desc("Credit card SVN").edit().dataType(FieldDataType.STRING_INTEGER)),
    CARD_CVV(common("CardCVV").desc("Credit card SVV").edit().dataType(FieldDataType.STRING_INTEGER)),
    DONATIONS(combo("Donations").desc("Donation organization").save()),
    SHIPMENT_METHOD(combo("ShipmentMethod").desc("Shipment method").save()),
    SHIPMENT(common("Shipment").dataType(FieldDataType.MONEY)),
    TAX(common("Tax").dataType(FieldDataType.MONEY)),
    ORDER_NUMBER(common("OrderNumber")),
    EXPIRATION(picker("Expiration").pickerType(FieldPickerType.EXPIRATION)),

    /**
     * product() sets only the PRODUCT field type; data type stays STRING unless dataType follows,
     * as with SELECTION_SUMMARY.
     */
    FINAL_PRICE(product("FinalPrice").dataType(FieldDataType.MONEY)),
    FINAL_TOTAL(product("FinalTotal").dataType(FieldDataType.MONEY)),
    SELECTION_SUMMARY(product("SelectionSummary")),
    QUANTITY(product("Quantity").dataType(FieldDataType.INTEGER)),
    ADD_QUANTITY(common("AddQuantity").dataType(FieldDataType.INTEGER)),
    SUB_TOTAL(common("SubTotal").dataType(FieldDataType.MONEY)),
    LINE_SUB_TOTAL(product("LineSubTotal").dataType(FieldDataType.MONEY)),
    GRAND_TOTAL(common("GrandTotal").dataType(FieldDataType.MONEY)),
    TOTAL_QUANTITY(common("TotalQuantity").dataType(FieldDataType.INTEGER)),

    NOTES(common("Notes").desc("Notes").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    SEARCH(common("Search").desc("Search").edit().save()),
    COUPON(common("Coupon").desc("Coupon").edit()),
    COUPON_DISCOUNT(common("PromoDiscount").desc("Coupon discount")),

    FACEBOOK_PICTURE(common("FacebookPicture")),
    PROFILE_PICTURE(common("ProfilePicture")),
    /**
     * Only PHOTO, VIDEO, ADDRESS_MULTI and LOCATION_MULTI call count, each with 5; every other
     * constant keeps the builder default of 1.
     */
    PHOTO(common("Photo").count(5)),
    VIDEO(common("Video").count(5)),
    LAST_ERROR(common("LastError")),
    DEVICE_ID(common("DeviceId")),
    URL(common("URL").edit().save().addInputType(InputType.TYPE_TEXT_VARIATION_URI)),
    SID(common("SID").desc("SID").save()),

    COMMENT_TITLE(common("CommentTitle").desc("Comment title").edit()),
    /**
     * Adding the multi-line flag onto the STRING default yields TYPE_CLASS_TEXT |
     * TYPE_TEXT_FLAG_MULTI_LINE, the same value NOTES and the MEMO entries set directly.
     */
    COMMENT(common("Comment").desc("Comment").edit().addInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE)),

    COLLECTION_COUNT(article("CollectionCount").desc("Collection Count")),

    /**
     * The numbered groups below differ only by the suffix in their names, so EDIT_3 has name Edit3
     * and key $Edit3$.
     */
    EDIT_1(common("Edit1").edit().save()),
    EDIT_2(common("Edit2").edit().save()),
    EDIT_3(common("Edit3").edit().save()),
    EDIT_4(common("Edit4").edit().save()),
    EDIT_5(common("Edit5").edit().save()),
    EDIT_6(common("Edit6").edit().save()),
    EDIT_7(common("Edit7").edit().save()),
    EDIT_8(common("Edit8").edit().save()),
    EDIT_9(common("Edit9").edit().save()),
    EDIT_10(common("Edit10").edit().save()),
    EDIT_11(common("Edit11").edit().save()),
    EDIT_12(common("Edit12").edit().save()),
    EDIT_13(common("Edit13").edit().save()),
    EDIT_14(common("Edit14").edit().save()),
    EDIT_15(common("Edit15").edit().save()),
    EDIT_16(common("Edit16").edit().save()),
    EDIT_17(common("Edit17").edit().save()),
    EDIT_18(common("Edit18").edit().save()),
    EDIT_19(common("Edit19").edit().save()),
    EDIT_20(common("Edit20").edit().save()),

    /**
     * Unlike the EDIT and MEMO groups, NUMBER entries have no save flag; their data type stays
     * STRING and only the keyboard is switched to numeric by setInputType.
     */
    NUMBER_1(common("Number1").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_2(common("Number2").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_3(common("Number3").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_4(common("Number4").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_5(common("Number5").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_6(common("Number6").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_7(common("Number7").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_8(common("Number8").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_9(common("Number9").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_10(common("Number10").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_11(common("Number11").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_12(common("Number12").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_13(common("Number13").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_14(common("Number14").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_15(common("Number15").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_16(common("Number16").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_17(common("Number17").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_18(common("Number18").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_19(common("Number19").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),
    NUMBER_20(common("Number20").edit().setInputType(InputType.TYPE_CLASS_NUMBER)),

    /**
     * checkbox() supplies INTEGER data, and through it TYPE_CLASS_NUMBER, plus the save flag.
     */
    CHECKBOX_1(checkbox("Check1")),
    CHECKBOX_2(checkbox("Check2")),
    CHECKBOX_3(checkbox("Check3")),
    CHECKBOX_4(checkbox("Check4")),
    CHECKBOX_5(checkbox("Check5")),
    CHECKBOX_6(checkbox("Check6")),
    CHECKBOX_7(checkbox("Check7")),
    CHECKBOX_8(checkbox("Check8")),
    CHECKBOX_9(checkbox("Check9")),
    CHECKBOX_10(checkbox("Check10")),
    CHECKBOX_11(checkbox("Check11")),
    CHECKBOX_12(checkbox("Check12")),
    CHECKBOX_13(checkbox("Check13")),
    CHECKBOX_14(checkbox("Check14")),
    CHECKBOX_15(checkbox("Check15")),
    CHECKBOX_16(checkbox("Check16")),
    CHECKBOX_17(checkbox("Check17")),
    CHECKBOX_18(checkbox("Check18")),
    CHECKBOX_19(checkbox("Check19")),
    CHECKBOX_20(checkbox("Check20")),

    MEMO_1(common("Memo1").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_2(common("Memo2").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_3(common("Memo3").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_4(common("Memo4").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_5(common("Memo5").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_6(common("Memo6").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_7(common("Memo7").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_8(common("Memo8").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_9(common("Memo9").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_10(common("Memo10").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_11(common("Memo11").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_12(common("Memo12").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_13(common("Memo13").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_14(common("Memo14").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_15(common("Memo15").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_16(common("Memo16").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_17(common("Memo17").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_18(common("Memo18").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_19(common("Memo19").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),
    MEMO_20(common("Memo20").edit().save().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)),

    RADIO_1(radio("Radio1")),
    RADIO_2(radio("Radio2")),
    RADIO_3(radio("Radio3")),
    RADIO_4(radio("Radio4")),
    RADIO_5(radio("Radio5")),
    RADIO_6(radio("Radio6")),
    RADIO_7(radio("Radio7")),
    RADIO_8(radio("Radio8")),
    RADIO_9(radio("Radio9")),
    RADIO_10(radio("Radio10")),
    RADIO_11(radio("Radio11")),
    RADIO_12(radio("Radio12")),
    RADIO_13(radio("Radio13")),
    RADIO_14(radio("Radio14")),
    RADIO_15(radio("Radio15")),
    RADIO_16(radio("Radio16")),
    RADIO_17(radio("Radio17")),
    RADIO_18(radio("Radio18")),
    RADIO_19(radio("Radio19")),
    RADIO_20(radio("Radio20")),

    FREE_MEMORY(common("FreeMemory")),
    DOWNLOAD_SIZE(article("DownloadSize")),
    SLIDER_VALUE(common("SliderValue").save().dataType(FieldDataType.INTEGER)),
    DISTANCE_KM(article("DistanceKm")),
    DISTANCE_MI(article("DistanceMi")),
    SUBSCRIBER_ID(common("SubscriberID").save()),
    SUBSCRIBER_EXTERNAL_ID(common("SubscriberExternalID")),
    PORTAL_DEVICE_ID(common("PortalDeviceId").save()),
    RECORD_ID(common("RecordID")),
    SESSION_ID(common("SESSION_ID").edit()),
    ADVERTISER_ID(common("AdvertiserId")),
    RANDOM_NUMBER(common("RandomNumber").dataType(FieldDataType.INTEGER)),
    MARKETING_MATERIAL(checkbox("MarketingMaterial")),
    HEBREW_DATE(common("HebrewDate")),
    LAST_PAGE_COLLECTION(common("LastPageCollection")),
    STACK_PAGES_COLLECTION(common("StackPagesCollections")),
    /**
     * Shares the name "Address" and therefore the key $Address$ with ADDRESS; the two differ in
     * count (5 against 1), edit flag and label.
     */
    ADDRESS_MULTI(common("Address").save().count(5)),
    /**
     * Shares the name "Location" and key $Location$ with LOCATION, differing in count, edit flag
     * and label.
     */
    LOCATION_MULTI(common("Location").save().count(5)),
    ITEM_NOTES(article("ItemNotes").edit().save()),
    /**
     * INTEGER data makes the constructor choose TYPE_CLASS_NUMBER for this editable field.
     */
    ITEM_PRICE(article("ItemPrice").edit().save().dataType(FieldDataType.INTEGER)),
    APP_VERSION(common("AppVersion")),
    PACKAGE_NAME(common("PackageName")),
    REDIRECT_TO(common("RedirectTo").dataType(FieldDataType.STRING).save()),
    ZOOM_PERCENT(common("ZoomPercent").save().dataType(FieldDataType.INTEGER)),
    USER_TYPE(common("UserType")),

    ;

    /**
     * Holds the factory argument such as FirstName; Enum.name() is unaffected and still returns
     * the Java constant name such as FIRST_NAME.
     */
    public final String name;
    /**
     * Name wrapped in dollar signs, for example $FirstName$.
     */
    public final String key;
    /**
     * Label text, or "?" when the chain never called desc.
     */
    public final String desc;
    public final boolean edit;
    public final boolean save;
    public final FieldType type;
    public final FieldDataType dataType;
    public final FieldPickerType pickerType;
    /**
     * Android InputType bit mask computed in the constructor from the builder's override, added
     * flags and data type.
     */
    public final int inputType;
    /**
     * Builder default is 1; the four constants that call count use 5.
     */
    public final int count;

    /**
     * Each factory starts a new Builder, so constants never share builder state; being static,
     * they run while constants are still being created and must not read static fields of this
     * enum, which are not yet initialized at that point.
     */
    private static Builder common(String name) {
        return new Builder(name).type(FieldType.COMMON);
    }

    /**
     * checkbox and radio differ only in the field type they set.
     */
    private static Builder checkbox(String name) {
        return new Builder(name).type(FieldType.CHECKBOX).dataType(FieldDataType.INTEGER).save();
    }

    private static Builder radio(String name) {
        return new Builder(name).type(FieldType.RADIO).dataType(FieldDataType.INTEGER).save();
    }

    /**
     * picker and combo preset STRING data, the same as the builder default, and leave save false.
     */
    private static Builder picker(String name) {
        return new Builder(name).type(FieldType.PICKER).dataType(FieldDataType.STRING);
    }

    private static Builder combo(String name) {
        return new Builder(name).type(FieldType.COMBO).dataType(FieldDataType.STRING);
    }

    private static Builder product(String name) {
        return new Builder(name).type(FieldType.PRODUCT);
    }

    /**
     * Sets only the ARTICLE type; edit, save and dataType come from any calls chained after it.
     */
    private static Builder article(String name) {
        return new Builder(name).type(FieldType.ARTICLE);
    }

    /**
     * Runs once per constant with that constant's builder, which is discarded afterwards.
     */
    FieldName(Builder builder) {
        this.name = builder.name;
        // Depends on name being assigned on the line above; the char '$' joined with a String
        // yields a String, so "Zip" becomes "$Zip$".
        this.key = '$' + name + '$';
        this.desc = builder.desc;
        this.edit = builder.edit;
        this.save = builder.save;
        this.type = builder.type;
        this.dataType = builder.dataType;
        this.pickerType = builder.pickerType;
        // An explicit input type is used as is; otherwise the default for the data type gets the added flags
        int type;
        if (builder.setInputType != -1) {
            type = builder.setInputType;
        } else {
            // Only STRING selects the text class; INTEGER, MONEY, STRING_INTEGER and any other
            // data type get TYPE_CLASS_NUMBER, so QUANTITY ends up TYPE_CLASS_NUMBER.
            type = dataType == FieldDataType.STRING ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER;
            // Flags are OR-ed onto the class, so PASSWORD becomes TYPE_CLASS_TEXT |
            // TYPE_TEXT_VARIATION_PASSWORD; when setInputType was also given, this branch is
            // skipped and the added flags are dropped.
            if (builder.addInputType != -1) {
                type = type | builder.addInputType;
            }
        }
        this.inputType = type;
        this.count = builder.count;
    }

    /**
     * Mutable, single-use holder of one constant's settings; every setter returns this so calls
     * chain in any order.
     */
    private static class Builder {
        String name;
        /**
         * Defaults apply to anything the chain leaves untouched: "?" label, not editable, not
         * saved, COMMON type, STRING data, DATE picker, count 1.
         */
        String desc = "?";
        boolean edit = false;
        boolean save = false;
        FieldType type = FieldType.COMMON;
        FieldDataType dataType = FieldDataType.STRING;
        FieldPickerType pickerType = FieldPickerType.DATE;
        int count = 1;
        /**
         * -1 means no override; the constructor checks for it before deriving the input type from
         * the data type.
         */
        int setInputType = -1;
        /**
         * -1 means no extra flags; any other value is OR-ed onto the derived class, and only when
         * no override is set.
         */
        int addInputType = -1;

        Builder(String name) {
            this.name = name;
        }

        Builder desc(String desc) {
            this.desc = desc;
            return this;
        }

        Builder edit() {
            edit = true;
            return this;
        }

        Builder save() {
            save = true;
            return this;
        }

        Builder dataType(FieldDataType dataType) {
            this.dataType = dataType;
            return this;
        }

        Builder type(FieldType type) {
            this.type = type;
            return this;
        }

        Builder pickerType(FieldPickerType pickerType) {
            this.pickerType = pickerType;
            return this;
        }

        /**
         * The value is stored as given, with no range check, so zero or a negative count would
         * pass straight to the field.
         */
        Builder count(int count) {
            this.count = count;
            return this;
        }

        /**
         * Stores a full input type that wins over both the data-type default and any added flags.
         */
        Builder setInputType(int inputType) {
            this.setInputType = inputType;
            return this;
        }

        /**
         * Stores flags to combine with the data-type default; calling it twice keeps only the last
         * value rather than merging them.
         */
        Builder addInputType(int inputType) {
            this.addInputType = inputType;
            return this;
        }
    }
}
