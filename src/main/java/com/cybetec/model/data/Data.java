package com.cybetec.model.data;

import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An article of the template: its ids, its parent, the collections it belongs to and its tag values.
 */
public class Data
{
    public static final int TAG_PRICE = 20;

    public final String id;
    public String baseId;
    public String parentId;
    public Template model;
    public String firstCollection;
    // the plugin that the article names, or null
    public ArticleModel m;
    // for a page, the keys of the fields that must hold a value
    public List<String> requiredFields = new ArrayList<String>();

    private final Map<Integer, String> mTags = new ConcurrentHashMap<Integer, String>();
    private final List<String> mCollections = new ArrayList<String>();

    public Data(String id)
    {
        this.id = id;
    }

    public String getTagValue(int tagId)
    {
        return mTags.get(tagId);
    }

    public float getTagFloatValue(int tagId)
    {
        return ParseUtils.parseFloat(getTagValue(tagId), 0f);
    }

    public void putTagValue(int tagId, String value)
    {
        if (value == null) {
            mTags.remove(tagId);
        }
        else {
            mTags.put(tagId, value);
        }
    }

    public float getPrice()
    {
        return getTagFloatValue(TAG_PRICE);
    }

    public boolean belongsToCollection(String collection)
    {
        return mCollections.contains(collection);
    }

    void addCollection(String collection)
    {
        if (!mCollections.contains(collection)) {
            mCollections.add(collection);
        }
        if (firstCollection == null) {
            firstCollection = collection;
        }
    }
}
