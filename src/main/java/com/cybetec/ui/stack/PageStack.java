/*
 * Keeps the opened pages in a list whose last element is the top: push adds there, pop removes it,
 * and getOpenedPage reads it without removing it.
 */
package com.cybetec.ui.stack;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages opened in the container, the last one on top.
 */
public class PageStack
{
    private final List<MainPageStackItem> mItems = new ArrayList<MainPageStackItem>();

    public MainPageStackItem getOpenedPage()
    {
        return mItems.isEmpty() ? null : mItems.get(mItems.size() - 1);
    }

    public void push(MainPageStackItem item)
    {
        mItems.add(item);
    }

    public MainPageStackItem pop()
    {
        // Callers must check size first, because on an empty stack ArrayList.remove(-1) throws
        // IndexOutOfBoundsException.
        return mItems.remove(mItems.size() - 1);
    }

    public int size()
    {
        return mItems.size();
    }

    public void clear()
    {
        mItems.clear();
    }
}
