package com.cybetec.ui.stack;

/**
 * Where a scrolling container of a page stands: the step page it shows.
 */
public class ScrollPosition
{
    public final int page;

    private ScrollPosition(int page)
    {
        this.page = page;
    }

    public static ScrollPosition create(int page)
    {
        return new ScrollPosition(page);
    }
}
