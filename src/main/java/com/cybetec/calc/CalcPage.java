/*
 * Computes the on-screen rectangle of a page and, for a normal page, of its pop pages, then runs
 * PageBuilder on each and wraps the result in a PageUITree whose processing is started. The
 * constructor snapshots the screen size, text zoom and owning magazine page, and sets up free, a
 * rectangle shared with resultData that calcNormalPage shrinks as fixed pops claim the edges.
 * Separate entry points cover a main page with pops, a dialog placed relative to its touch area,
 * and a single pop or main page laid out again. Each call replaces page and main with new objects
 * built from a fresh copy of the stack item's page.
 */
package com.cybetec.calc;

import android.graphics.Rect;
import android.view.Gravity;

import com.cybetec.calc.node.PageUITree;
import com.cybetec.calc.page.PageBuilder;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.page.Page;
import com.cybetec.ui.Environment;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;

import java.util.ArrayList;
import java.util.List;

public class CalcPage {

    private Template model;

    /**
     * Working copy set by the latest calc or recalc call, always taken from makeCopy of a stack
     * item's page.
     */
    private Page page;


    public PageUITree main;

    public List<PageUITree> pops = new ArrayList<>();


    private int width;
    private int height;
    public float textZoom;


    private List<StackItem> mOrderedPopPages;

    public MainPageStackItem mainStackItem;
    /**
     * The page's own id for type 0 pages, otherwise the stack's root page id when that root is a
     * magazine page, else -1.
     */
    public int         magPageId;
    /**
     * Set only by dialog positions 7, 8, 10 and 11, holding the span along one axis and zero on
     * the other.
     */
    public Rect        pageRect;

    public CalcPageResultData resultData;

    /**
     * free is the same object as resultData.freeRect, so shrinking it here shows through
     * resultData; screen keeps the full initial screen rectangle and gives side pops with floating
     * 3 their full height.
     */
    private Rect free, screen;

    /**
     * Offsets from visible pops with floating 3, equal to the pop's size and negative for right
     * and bottom pops; the last such pop processed wins.
     */
    public int startDragX, startDragY;
    public boolean hasWebView;

    private boolean isRefresh;

    private String mHtmlLink;

    public CalcPage(MainPageStackItem mainStackItem){
        this.mainStackItem = mainStackItem;

        width  = Environment.getInstance().width;
        height = Environment.getInstance().height;

        textZoom = Environment.getInstance().getTextZoom(mainStackItem.pageId);

        model = mainStackItem.page.model;
        if (mainStackItem.page.m.type == 0) {
            magPageId = mainStackItem.pageId;
        } else {
            MainPageStackItem lastMagPage = Environment.getInstance().getPageStack().getRootPage();
            magPageId = lastMagPage != null && lastMagPage.isMagazinePage() ?
                    lastMagPage.pageId : -1;
        }

        resultData = new CalcPageResultData();
        free = resultData.freeRect = new Rect(0, 0, width, height);
        screen = new Rect(free);
        screen.top = 0;
    }

    public void setHtmlLink(String htmlLink) {
        this.mHtmlLink = htmlLink;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }

    /**
     * Calculate position and size of the main page and its pop pages. Fixed pops are stacked
     * at the edges and shrink the free area, floating pops are laid over it, and the main
     * page fills the area that is left.
     */
    public void calcNormalPage() {
        page = mainStackItem.page.makeCopy();
        page.b.top = page.b.left = 0;

        if (mHtmlLink != null) {
            page.panel.setUrl(mHtmlLink);
        }

        mOrderedPopPages = new ArrayList<>();

        // fixed pops first, then floating ones
        addPopPagesToList(3, true);
        addPopPagesToList(4, true);
        addPopPagesToList(5, true);
        addPopPagesToList(6, true);
        // Floating pops follow all fixed ones, so they are placed against the already shrunk free
        // area; within each pass the type order decides which pop claims an edge first.
        addPopPagesToList(5, false);
        addPopPagesToList(6, false);
        addPopPagesToList(3, false);
        addPopPagesToList(4, false);

        for (StackItem item : mOrderedPopPages) {
            // Hidden fixed pops are skipped and take no space; floating pops are built even when
            // hidden.
            if (item.page.m.floating == 0 && !item.visible)
                continue;
            Page pop = item.page.makeCopy();
            calcPopPageSize(pop, free);

            // Left and right pops claim their width from free before buildPage runs.
            if (pop.m.type == 5) {
                if (pop.m.floating == 0) {
                    free.left += pop.b.width;
                } else if (pop.m.floating == 3 && item.visible) {
                    startDragX = pop.b.width;
                }
            } else if (pop.m.type == 6) {
                if (pop.m.floating == 0) {
                    free.right -= pop.b.width;
                } else if (pop.m.floating == 3 && item.visible) {
                    startDragX = -pop.b.width;
                }
            }
            buildPage(pop, item);

            // Top and bottom pops get their top and claim height after buildPage, using the height
            // as it stands then. floating 1 anchors to the full screen edge, other values use the
            // current free edge, and only fixed pops move that edge.
            if (pop.m.type == 3) {
                if (pop.m.floating == 1) {
                    pop.b.top = 0;
                } else {
                    pop.b.top = free.top;
                    if (pop.m.floating == 0) {
                        free.top += pop.b.height;
                    } else if (pop.m.floating == 3 && item.visible) {
                        startDragY = pop.b.height;
                    }
                }
            } else if (pop.m.type == 4) {
                if (pop.m.floating == 1) {
                    pop.b.top = height - pop.b.height;
                } else {
                    pop.b.top = free.bottom - pop.b.height;
                    if (pop.m.floating == 0) {
                        free.bottom -= pop.b.height;
                    } else if (pop.m.floating == 3 && item.visible) {
                        startDragY = -pop.b.height;
                    }
                }
            }
            PageUITree popView = new PageUITree(this, pop, item);
            popView.startProcess();
            pops.add(popView);
        }

        // Example: on a 1080 by 1920 screen, a fixed top pop of height 100 makes free.top 100 and
        // a fixed left pop of width 200 then makes free.left 200, so the main page gets left 200,
        // top 100, width 880 and height 1820.
        page.b.left   = free.left;
        page.b.top    = free.top;
        page.b.width  = free.width();
        page.b.height = free.height();

        buildPage(page, mainStackItem);
        initSiblingPages();
        main = new PageUITree(this, page, mainStackItem);
        main.startProcess();
    }

    private void initSiblingPages() {
        int initialDirectionDependOnOrientation = 1;
        // Passes the current working page, and both callers invoke this after that page has been
        // built.
        resultData.siblingPages = SiblingPages.create(model, mainStackItem, page, 15,
                initialDirectionDependOnOrientation);
    }

    private void addPopPagesToList(int popType, boolean first) {
        List<StackItem> pops = mainStackItem.getPopStack(popType, false);
        if (pops != null) {
            for (StackItem item : pops) {
                // With first set only fixed pops (floating 0) are taken, otherwise only the rest;
                // a null pop stack adds nothing.
                if (first && item.page.m.floating == 0 ||
                        !first && item.page.m.floating != 0) {
                    mOrderedPopPages.add(item);
                }
            }
        }
    }

    public void calcDialogPage() {
        page = mainStackItem.page.makeCopy();
        page.b.gravity = Gravity.TOP|Gravity.LEFT;

        // Width is a screen fraction when widthType is 1, the touch area width for combo boxes,
        // else the page's own width; it is then capped to the screen.
        if (page.m.widthType == 1) {
            page.b.width = (int)(page.m.widthPercents * width);
        } else if (page.b.isComboBox) {
            page.b.width = mainStackItem.touchArea.width();
        }
        page.b.width = Math.min(page.b.width, width);

        if (page.m.heightType == 1) {
            page.b.height = (int)(page.m.heightPercents * height);
        } else if (page.m.heightType == 2) {
            if (page.m.position == 8) {
                page.b.height = height - mainStackItem.touchArea.bottom;
            } else if (page.m.position == 7) {
                page.b.height = mainStackItem.touchArea.top;
            } else {
                page.b.height = height;
            }
        }
        page.b.height = Math.min(page.b.height, height);

        calcDialogPosition(page);

        buildPage(page, mainStackItem);
        main = new PageUITree(this, page, mainStackItem);
        main.startProcess();
    }

    public void calcDialogPosition(Page page) {
        Rect touchArea = mainStackItem.touchArea;
        // Cases that return keep their values unclamped and rely on gravity; cases that break go
        // on to the clamp at the end.
        switch (page.m.position) {
            case 0:
                page.b.gravity = Gravity.CENTER;
                return;
            case 1:
                // Centres the page on the touch area, e.g. touch left 100, touch width 200 and
                // page width 400 give left 0.
                page.b.left = touchArea.left + touchArea.width()/2 - page.b.width/2;
                page.b.top = touchArea.top + touchArea.height()/2 - page.b.height/2;
                break;
            case 2:
                page.b.left = 0;
                page.b.top = free.top;
                return;
            case 3:
                page.b.left = 0;
                page.b.top = free.top;
                page.b.gravity = Gravity.RIGHT|Gravity.TOP;
                return;
            case 4:
                page.b.top = page.b.left = 0;
                page.b.gravity = Gravity.BOTTOM|Gravity.LEFT;
                return;
            case 5:
                page.b.top = page.b.left = 0;
                page.b.gravity = Gravity.BOTTOM|Gravity.RIGHT;
                return;
            case 6:
                return;
            case 7: {
                page.b.left = touchArea.left + touchArea.width()/2 - page.b.width/2;
                // Places the page above the touch area, held at 0 when there is no room; this span
                // goes only into pageRect, e.g. touch top 500 and page height 300 give pageRect
                // 0,200,0,500.
                int top = Math.max(touchArea.top - page.b.height, 0);
                pageRect = new Rect(0,
                        top,
                        0,
                        top + page.b.height);
                break;
            }
            case 8: {
                page.b.left = touchArea.left + touchArea.width()/2 - page.b.width/2;
                // Places the page below the touch area, pulled up so it does not pass the screen
                // bottom.
                int top = Math.min(touchArea.bottom, height - page.b.height);
                pageRect = new Rect(0,
                        top,
                        0,
                        top + page.b.height);
                break;
            }
            case 9:
                page.b.left = touchArea.left;
                page.b.top = touchArea.top;
                page.b.width = touchArea.width();
                page.b.height = touchArea.height();
                break;
            case 10: {
                int left = touchArea.left - page.b.width;
                pageRect = new Rect(left,
                        0,
                        left + page.b.width,
                        0);
                page.b.top = touchArea.top + touchArea.height()/2 - page.b.height/2;
                break;
            }
            case 11: {
                int left = touchArea.right;
                pageRect = new Rect(left,
                        0,
                        left + page.b.width,
                        0);
                page.b.top = touchArea.top + touchArea.height()/2 - page.b.height/2;
                break;
            }
        }
        // Keeps the page on screen: with width 1080 and page width 400, a left of 800 becomes 680
        // and -40 becomes 0. calcDialogPage caps the size first, so these bounds stay non-negative
        // there.
        page.b.left = Math.max(0, page.b.left);
        page.b.left = Math.min(width - page.b.width, page.b.left);

        page.b.top = Math.max(0, page.b.top);
        page.b.top = Math.min(height - page.b.height, page.b.top);
    }


    public void calcPopPage(StackItem stackItem, Rect rect) {
        page = stackItem.page.makeCopy();
        calcPopPageSize(page, rect);
        buildPage(page, stackItem);
        main = new PageUITree(this, page, stackItem);
        main.startProcess();
    }

    private void calcPopPageSize(Page page, Rect input) {
        // Percent sizes are fractions of the whole screen, not of input.
        if (page.m.widthType == 1) {
            page.b.width = (int)(page.m.widthPercents * width);
        }
        if (page.m.heightType == 1) {
            page.b.height = (int)(page.m.heightPercents * height);
        }

        Rect rect;
        // Any type other than 3, 5 and 6 is placed at the bottom. The chosen rect overwrites all
        // four bounds, so top and bottom pops take the input or screen width, and side pops the
        // input height or, for floating 1 and 3, the full screen height.
        switch (page.m.type) {
            default: {
                if (page.m.floating == 1) {
                    rect = new Rect(0, height - page.b.height, width, height);
                } else {
                    rect = new Rect(input.left, input.bottom - page.b.height, input.right, input.bottom);
                }
                break;
            }
            case 3: {
                if (page.m.floating == 1) {
                    rect = new Rect(0, 0, width, page.b.height);
                } else {
                    rect = new Rect(input.left, input.top, input.right, input.top + page.b.height);
                }
                break;
            }
            case 5: {
                if (page.m.floating == 1) {
                    rect = new Rect(0, 0, page.b.width, height);
                } else if (page.m.floating == 3) {
                    rect = new Rect(input.left, screen.top, input.left + page.b.width, screen.bottom);
                } else {
                    rect = new Rect(input.left, input.top, input.left + page.b.width, input.bottom);
                }
                break;
            }
            case 6: {
                if (page.m.floating == 1) {
                    rect = new Rect(width - page.b.width, 0, width, height);
                } else if (page.m.floating == 3) {
                    rect = new Rect(input.right - page.b.width, screen.top, input.right, screen.bottom);
                } else {
                    rect = new Rect(input.right - page.b.width, input.top, input.right, input.bottom);
                }
                break;
            }
        }
        page.b.width  = rect.width();
        page.b.height = rect.height();
        page.b.left   = rect.left;
        page.b.top    = rect.top;
    }

    public void recalcPopPage(StackItem stackItem, Page page) {
        // Keeps the given page's geometry but takes everything else from a fresh copy of the stack
        // item's page before building.
        this.page = stackItem.page.makeCopy();
        this.page.b.left = page.b.left;
        this.page.b.top = page.b.top;
        this.page.b.width = page.b.width;
        this.page.b.height = page.b.height;
        buildPage(this.page, stackItem);
        main = new PageUITree(this, this.page, stackItem);
        main.startProcess();
    }

    public void recalcMainPage(Page data, boolean initSiblingPages) {
        this.page = mainStackItem.page.makeCopy();
        if (mHtmlLink != null) {
            this.page.panel.setUrl(mHtmlLink);
        }
        this.page.b.left = data.b.left;
        this.page.b.top = data.b.top;
        this.page.b.width = data.b.width;
        this.page.b.height = data.b.height;
        this.page.b.gravity = data.b.gravity;

        // heightType 2 overrides the copied height with the same edge rule calcDialogPage uses.
        if (this.page.m.heightType == 2) {
            if (this.page.m.position == 8) {
                this.page.b.height = height - mainStackItem.touchArea.bottom;
            } else if (this.page.m.position == 7) {
                this.page.b.height = mainStackItem.touchArea.top;
            } else {
                this.page.b.height = height;
            }
        }

        buildPage(this.page, mainStackItem);
        if (initSiblingPages) {
            initSiblingPages();
        }
        main = new PageUITree(this, this.page, mainStackItem);
        main.startProcess();
    }

    /* PageBuilder does its work in the constructor */
    private void buildPage(Page page, StackItem item){
        new PageBuilder(this, page, item);
    }

}
