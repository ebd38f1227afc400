package com.cybetec.ui.stack;

import java.util.HashMap;
import java.util.Map;

/**
 * A page opened in the container, with the article it was opened for and its containers' scroll
 * positions.
 */
public class MainPageStackItem
{
    public final int pageId;
    public final String article;
    // scroll positions by container id
    public final Map<Integer, ScrollPosition> scrolls = new HashMap<Integer, ScrollPosition>();

    public MainPageStackItem(int pageId, String article)
    {
        this.pageId = pageId;
        this.article = article;
    }

    public void saveScroll(int pageId, int containerId, String article, ScrollPosition position)
    {
        scrolls.put(containerId, position);
    }
}
