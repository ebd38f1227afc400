/*
 * Builds the model from pull-parser events, one pass per document: the template itself in the
 * constructor, then each collection part through addCollectionsData. Every article read in a
 * collection part is tagged with the collection name, and the part number is recorded. Articles
 * live in one insertion-ordered map keyed by id. Parent links, base ids and the options selected
 * in FieldManager are resolved by scanning that map. Prices add the selected option of every child
 * group recursively, field keys in text are filled from FieldManager, and methods that touch the
 * maps lock on the instance.
 */
package com.cybetec.model.data;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.template.Tag;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.uri.UriUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's template: its tags, articles, pages and plugins, read from template.xml, and the
 * articles that collections and plugins add to it.
 */
public class Template
{
    /**
     * Matches a key such as "$Name$": letters, digits or underscores between two dollar signs.
     */
    private static final Pattern FIELD_KEY = Pattern.compile("\\$[A-Za-z0-9_]+\\$");

    public String guid;
    public String currency = "";
    public String portalUrl;
    public String paymentUrl;
    public final List<String> pages = new ArrayList<String>();
    /**
     * Plugin names in document order; onTemplateLoaded creates one plugin for each.
     */
    public final List<String> plugIns = new ArrayList<String>();

    private final Map<Integer, Tag> mTags = new HashMap<Integer, Tag>();
    /**
     * Insertion order keeps document order, which getChildArticles follows and which makes the
     * first match win in getDataByBaseId.
     */
    private final Map<String, Data> mDatas = new LinkedHashMap<String, Data>();
    /**
     * Only a collection that received a part or was marked as having no parts has an entry.
     */
    private final Map<String, DataCollection> mCollections = new HashMap<String, DataCollection>();

    public Template(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        parse(parser, null);
    }

    // reads <template>, <tag>, <plugin>, <page> and <article> elements; returns the articles read
    private synchronized int parse(XmlPullParser parser, String collection) throws XmlPullParserException, IOException
    {
        int count = 0;
        Data data = null;

        // Starts from the parser's current event and passes over every element not named below.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("template")) {
                guid = parser.getAttributeValue(null, "guid");
                // Currency defaults to the empty string, so formatMoney then prints the number
                // alone.
                currency = attribute(parser, "currency", "");
                portalUrl = parser.getAttributeValue(null, "portal");
                paymentUrl = parser.getAttributeValue(null, "payment");
            }
            else if (name.equals("tag")) {
                // A missing or non-numeric id becomes tag 0.
                int id = ParseUtils.parseInteger(parser.getAttributeValue(null, "id"), 0);
                mTags.put(id, new Tag(id, parser.getAttributeValue(null, "name")));
            }
            else if (name.equals("plugin")) {
                plugIns.add(parser.getAttributeValue(null, "name"));
            }
            else if (name.equals("article") || name.equals("page")) {
                // data stays set after the article's start tag, so each later <value> goes to the
                // most recent article or page until another one starts; values that come before
                // any article are dropped.
                data = readData(parser);
                if (name.equals("page")) {
                    pages.add(data.id);
                }
                // Articles in a collection part also get the collection name, on top of any listed
                // in their collections attribute.
                if (collection != null) {
                    data.addCollection(collection);
                }
                // An article with an id already held replaces the earlier one but keeps its place,
                // because re-inserting a key does not change a LinkedHashMap's order.
                mDatas.put(data.id, data);
                count++;
            }
            else if (name.equals("value") && data != null) {
                int tagId = ParseUtils.parseInteger(parser.getAttributeValue(null, "tag"), 0);
                // nextText reads the element's text and moves to its end tag; a value with no tag
                // attribute goes to tag 0.
                data.putTagValue(tagId, parser.nextText());
            }
        }
        return count;
    }

    private Data readData(XmlPullParser parser)
    {
        Data data = new Data(parser.getAttributeValue(null, "id"));
        data.model = this;
        data.baseId = parser.getAttributeValue(null, "base");
        data.parentId = parser.getAttributeValue(null, "parent");

        // The collections attribute is split on commas and the required attribute on spaces, and
        // empty pieces are skipped, so "a,,b" gives a and b.
        for (String collection : attribute(parser, "collections", "").split(",")) {
            if (collection.length() > 0) {
                data.addCollection(collection);
            }
        }
        for (String key : attribute(parser, "required", "").split(" ")) {
            if (key.length() > 0) {
                data.requiredFields.add(key);
            }
        }

        String plugIn = parser.getAttributeValue(null, "plugin");
        if (plugIn != null) {
            data.m = new ArticleModel();
            data.m.plugIn = plugIn;
            data.m.plugInParameter = parser.getAttributeValue(null, "param");
            // Only the exact value "1" marks a command, and missing flags read as 0.
            data.m.command = "1".equals(parser.getAttributeValue(null, "command"));
            data.m.flags = ParseUtils.parseInteger(parser.getAttributeValue(null, "flags"), 0);
        }
        return data;
    }

    private static String attribute(XmlPullParser parser, String name, String defaultValue)
    {
        String value = parser.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    public synchronized Data getData(String id)
    {
        // A null id returns null without a lookup.
        return id == null ? null : mDatas.get(id);
    }

    public synchronized Data getDataByBaseId(String baseId)
    {
        // A linear scan in template order that returns the first article whose base id matches.
        if (baseId != null) {
            for (Data data : mDatas.values()) {
                if (baseId.equals(data.baseId)) {
                    return data;
                }
            }
        }
        return null;
    }

    public String getArticleIdByBaseId(String baseId)
    {
        Data data = getDataByBaseId(baseId);
        return data == null ? null : data.id;
    }

    public Data getParentData(String articleId)
    {
        Data data = getData(articleId);
        // Null when the article is unknown, has no parent, or names a parent that isn't held.
        return data == null ? null : getData(data.parentId);
    }

    // a new list of the article's children, in template order
    public synchronized List<Data> getChildArticles(String id)
    {
        List<Data> list = new ArrayList<Data>();
        if (id != null) {
            for (Data data : mDatas.values()) {
                if (id.equals(data.parentId)) {
                    list.add(data);
                }
            }
        }
        return list;
    }

    // the option that the user selected in the group, or null
    public Data getSelectedOption(Data group)
    {
        // The selection is stored as a base id, so the option is found by base id; group must not
        // be null.
        return getDataByBaseId(FieldManager.getInstance().getSelectedArticle(group.baseId));
    }

    // the item's price with the prices of its selected options, at every level
    public float findTotalPrice(String dataId)
    {
        Data data = getData(dataId);
        // An unknown id gives 0. For example, an item at 10.00 with a group whose selected option
        // costs 2.50, and whose subgroup has a selected option at 1.00, totals 13.50.
        return data == null ? 0f : data.getPrice() + findOptionsPrice(dataId);
    }

    private float findOptionsPrice(String id)
    {
        float total = 0f;
        // Each child is treated as a group: its selected option is added, then its own children
        // are added recursively, so parent links must not form a cycle.
        for (Data group : getChildArticles(id)) {
            Data option = getSelectedOption(group);
            if (option != null) {
                total += option.getPrice();
            }
            total += findOptionsPrice(group.id);
        }
        return total;
    }

    public Tag findTagById(int id)
    {
        return mTags.get(id);
    }

    public String formatMoney(float value)
    {
        // Always two decimals with a dot, whatever the device locale: currency "$" and 3.5 give
        // "$3.50".
        return currency + String.format(Locale.US, "%.2f", value);
    }

    // replaces each "$Key$" that names a field by the field's value, URL-encoded when asked
    public String formatStringWithFields(String text, String articleId, Data data, boolean encode)
    {
        if (text == null) {
            return null;
        }
        Matcher matcher = FIELD_KEY.matcher(text);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            // A key that names no field, or a field outside FieldCommon, stays in the text
            // unchanged.
            FieldBase field = FieldManager.getInstance().getStaticField(matcher.group());
            String value = matcher.group();

            if (field instanceof FieldCommon) {
                value = ((FieldCommon) field).getString();
                // A null value becomes empty; any other value is encoded only when encode is true.
                value = (value == null) ? "" : (encode ? UriUtils.encodeURLComponent(value) : value);
            }
            // quoteReplacement keeps a "$" or "\" in the value from being read as a group
            // reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // Adds the text after the last match, so "Hi $Name$!" with the value x gives "Hi x!".
        matcher.appendTail(result);

        return result.toString();
    }

    public synchronized void addExternalData(ExternalData data)
    {
        data.model = this;
        // External articles join the same map, so lookups by id, base id and parent find them
        // until removeExternalData runs.
        mDatas.put(data.id, data);
    }

    public synchronized void removeExternalData(ExternalData data)
    {
        mDatas.remove(data.id);
    }

    // the part to fetch after the ones held, 0 when none is held, -1 when the collection has no parts
    public synchronized int getNextCollectionPart(String name)
    {
        DataCollection collection = mCollections.get(name);
        if (collection == null) {
            return 0;
        }
        // For example, with parts 2 and 3 held the next part is 4, and a collection marked as
        // having no parts gives -1.
        return collection.noParts ? -1 : collection.lastPart + 1;
    }

    // the part before the ones held, 0 when none is held, -1 when there is none before them
    public synchronized int getPrevCollectionPart(String name)
    {
        DataCollection collection = mCollections.get(name);
        if (collection == null) {
            return 0;
        }
        // For example, with parts 2 and 3 held the previous part is 1, and with part 0 held it is
        // -1, the same value as for no parts.
        return collection.noParts ? -1 : collection.firstPart - 1;
    }

    public synchronized void setCollectionNoParts(String name)
    {
        // Creates the entry if needed, so a collection that was never fetched can still be marked.
        getCollection(name).noParts = true;
    }

    // adds the articles of a collection part (Integer.MAX_VALUE: the whole collection); returns how many
    public int addCollectionsData(XmlPullParser parser, String name, int part) throws XmlPullParserException, IOException
    {
        // The articles are added first and the part is recorded only after parsing returns, so a
        // parse that throws records no part.
        int count = parse(parser, name);

        synchronized (this) {
            // The whole collection, passed as MAX_VALUE, records no part, so the next and previous
            // parts stay as they were.
            if (part != Integer.MAX_VALUE) {
                getCollection(name).addPart(part);
            }
        }
        return count;
    }

    /**
     * Callers hold the instance lock.
     */
    private DataCollection getCollection(String name)
    {
        DataCollection collection = mCollections.get(name);
        if (collection == null) {
            collection = new DataCollection();
            mCollections.put(name, collection);
        }
        return collection;
    }
}
