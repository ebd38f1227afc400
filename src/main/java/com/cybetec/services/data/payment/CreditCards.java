/*
 * Keeps the current cards in JSON order, keyed by each card's generated id, and answers lookups
 * and default selection on them. update replaces the whole set: it first destroys every old card
 * so its external data is unregistered, then parses the array. Before any update, or after clear
 * or a null array, the map is null and the queries return null or false.
 */
package com.cybetec.services.data.payment;

import com.cybetec.model.data.Data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CreditCards {
    private Map<String, CreditCard> mMap;

    /**
     * Only active cards are returned, so a removed card disappears here but can still be reached
     * through getCard.
     */
    public List<Data> getData(){
        if (mMap == null)
            return null;
        List<Data> list = new ArrayList<>();
        for (CreditCard card : mMap.values())
            if (card.isActive)
                list.add(card.data);
        return list;
    }

    public boolean hasDefault(){
        if (mMap != null) {
            for (CreditCard card : mMap.values()) {
                if (card.isDefault)
                    return true;
            }
        }
        return false;
    }

    public void clear(){
        if (mMap != null){
            for (CreditCard card : mMap.values())
                card.destroy();
            mMap.clear();
            mMap = null;
        }
    }

    public void update(JSONArray json) throws JSONException {
        clear();
        if (json != null){
            mMap = new LinkedHashMap<>();
            for (int i = 0 ; i < json.length() ; i++) {
                CreditCard card = new CreditCard(json.getJSONObject(i));
                mMap.put(card.id, card);
            }
        }
    }

    public CreditCard getCard(String id){
        return mMap != null ? mMap.get(id) : null;
    }

    public void selectCard(String id){
        if (mMap != null) {
            for (CreditCard card : mMap.values())
                card.isDefault = card.id.equals(id);
        }
    }

    public void removeCard(String id){
        if (mMap != null) {
            CreditCard card = mMap.get(id);
            if (card != null){
                card.isActive = false;
                if (card.isDefault){
                    card.isDefault = false;
                    // Make the first remaining active card the default one
                    for (CreditCard testCard : mMap.values()){
                        if (testCard.isActive) {
                            testCard.isDefault = true;
                            break;
                        }
                    }
                }
            }
        }
    }
}
