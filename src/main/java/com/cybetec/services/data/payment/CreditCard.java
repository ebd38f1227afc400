/*
 * Builds one payment card from a JSON object and exposes it to the data model through an
 * ExternalData registered with ExternalManagers under a newly allocated id. The ExternalData
 * answers tag lookups by calling getDataTagValue, so tag values follow the card's current fields.
 * Call destroy to unregister that data when the card is discarded.
 */
package com.cybetec.services.data.payment;

import android.text.TextUtils;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.parser.ParseUtils;

import org.json.JSONObject;

public class CreditCard {
    //==Variables===================================================================================
    public String id;
    public String tokenId;
    public String suffix;
    public String type;
    public boolean isDefault;
    public boolean isActive;

    public ExternalData data;

    //==Constructors================================================================================
    public CreditCard(JSONObject json){
        // The id comes from ExternalManagers, not from the JSON, and serves both as the data's id
        // and as the key CreditCards stores the card under.
        id = ExternalManagers.getNextArticleId();
        data = new ExternalData(id){
            @Override protected String getExternalTagData(int tagId){
                return getDataTagValue(tagId);
            }
        };
        ExternalManagers.addExternalData(data);
        tokenId = ParseUtils.optString(json, "token_id");
        suffix = ParseUtils.optString(json, "cc_suffix");
        type = ParseUtils.optString(json, "cc_type");
        // A flag is true only for the value 1, so a missing key or another number such as 2 gives
        // false.
        isDefault = json.optInt("is_default", 0) == 1;
        isActive = json.optInt("is_active", 0) == 1;
    }

    public void destroy(){
        ExternalManagers.removeExternalData(data);
    }

    //==Private methods=============================================================================
    private String getDataTagValue(int tagId){
        switch (tagId){
            case 3:
                return suffix;

            case 5:
                return getPicture();

            case 9:
                // Tag 9 yields "1" for the default card and null otherwise, never "0".
                return isDefault ? "1" : null;
        }
        return null;
    }

    // Looks up the picture of the card type among the "!CreditCards" child articles
    private String getPicture(){
        for (Data card : data.model.getChildArticles(data.model.getArticleIdByBaseId("!CreditCards")))
            if (TextUtils.equals(type, card.getTagValue(18)))
                return card.getTagValue(5);
        return null;
    }

}
