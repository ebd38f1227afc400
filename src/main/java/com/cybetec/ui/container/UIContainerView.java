/*
 * Holds a vertical page list that is rebuilt from the model and, once a link is opened, a web view
 * added over it. The PageStack decides what shows: openPage and openHyperlink push, backPage pops,
 * and refreshNormalPage redraws the list for the top item. During a redraw it asks each article's
 * plugin for a command button or extra articles, and it redraws again when a plugin's fetch brings
 * an update. Message boxes go through showDialog so closeDialogs can dismiss every one it tracks.
 */
package com.cybetec.ui.container;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cybetec.NewManager;
import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.article.Article;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.ui.container.view.MyWebView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.PageStack;

import java.util.ArrayList;
import java.util.List;

/**
 * The template's UI: shows the opened page (its articles, the articles of its plugins and the
 * plugins' commands), web pages, and the message boxes.
 */
public class UIContainerView extends FrameLayout
{
    // the page id of a web page opened by openHyperlink
    public static final int HYPERLINK_PAGE = -1;

    /**
     * Its top item is the page on screen; HYPERLINK_PAGE items stand for the web view.
     */
    private final PageStack mPageStack = new PageStack();
    private final LinearLayout mPageView;
    private MyWebView mWebView;
    /**
     * Every dialog shown since the last closeDialogs, whether still open or not.
     */
    private final List<Dialog> mDialogs = new ArrayList<Dialog>();

    public UIContainerView(Context context)
    {
        super(context);

        mPageView = new LinearLayout(context);
        mPageView.setOrientation(LinearLayout.VERTICAL);
        addView(mPageView);
    }

    public PageStack getPageStack()
    {
        return mPageStack;
    }

    private Template getModel()
    {
        return NewManager.getInstance().getModel();
    }

    public void openMessageBox(AppMessage message, String text)
    {
        showDialog(createMessageBox(message, text).setPositiveButton(android.R.string.ok, null));
    }

    public void openConfirmMessageBox(AppMessage message, String text, final Runnable action)
    {
        showDialog(createMessageBox(message, text).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Runs only on OK; Cancel or dismissing the box does nothing.
                action.run();
            }
        }));
    }

    // the CART_FILL message with the names of what is still to be filled
    public void openCartFillMessageBox(List<String> names)
    {
        openMessageBox(AppMessage.CART_FILL, TextUtils.join(", ", names));
    }

    private AlertDialog.Builder createMessageBox(AppMessage message, String text)
    {
        String displayText = message.getDisplayText(getModel());
        if (text != null) {
            // Example: a message text "Fill in:" and text "Name" give "Fill in:\nName"; with no
            // message text the extra text shows alone, and a null text leaves the message as is.
            displayText = (displayText == null) ? text : displayText + "\n" + text;
        }
        return new AlertDialog.Builder(getContext()).setMessage(displayText);
    }

    private void showDialog(AlertDialog.Builder builder)
    {
        Dialog dialog = builder.create();
        // Tracked so closeDialogs can dismiss it later.
        mDialogs.add(dialog);
        dialog.show();
    }

    public void closeDialogs(boolean animated)
    {
        for (Dialog dialog : mDialogs) {
            dialog.dismiss();
        }
        // Emptied after dismissing, so a later closeDialogs won't touch these again.
        mDialogs.clear();
    }

    public void openPage(int pageId, String articleId)
    {
        mPageStack.push(new MainPageStackItem(pageId, articleId));
        refreshAll();
    }

    public void backPage()
    {
        // Short-circuits: with one item or none nothing is popped, so backPage never empties the
        // stack, and only a popped HYPERLINK_PAGE removes the web view.
        if (mPageStack.size() > 1 && mPageStack.pop().pageId == HYPERLINK_PAGE) {
            closeWebView();
        }
        refreshAll();
    }

    private void closeWebView()
    {
        removeView(mWebView);
        mWebView = null;
    }

    // closes the page opened over the pages, a web page
    public void backFloatingPage(Runnable onClosed)
    {
        MainPageStackItem item = mPageStack.getOpenedPage();
        // Only a web page is closed; a normal page on top stays, and onClosed still runs.
        if (item != null && item.pageId == HYPERLINK_PAGE) {
            backPage();
        }
        if (onClosed != null) {
            onClosed.run();
        }
    }

    public void resetToFirstPage()
    {
        if (mWebView != null) {
            closeWebView();
        }
        // Cleared after the web view goes, so no HYPERLINK_PAGE item outlives its view; the
        // model's first pages entry must be a numeric page id, or get or parseInt throws.
        mPageStack.clear();
        openPage(Integer.parseInt(getModel().pages.get(0)), null);
    }

    public void refreshAll()
    {
        refreshNormalPage();
    }

    public void refreshDialogPage()
    {
        refreshNormalPage();
    }

    public void refreshNormalPage()
    {
        // Rebuilt from scratch on each call, so earlier buttons and texts don't stay behind.
        mPageView.removeAllViews();

        MainPageStackItem item = mPageStack.getOpenedPage();
        Template model = getModel();
        // On a web page the list stays empty and the web view, added later and so drawn on top, is
        // what shows.
        if (item == null || model == null || item.pageId == HYPERLINK_PAGE) {
            return;
        }
        String pageId = String.valueOf(item.pageId);
        Data page = model.getData(pageId);
        if (page != null) {
            addText(page.getTagValue(3));
        }
        for (final Data data : model.getChildArticles(pageId)) {
            // A null plugin, from a missing m or from createPlugIn, shows the article's tag-3
            // text.
            final GMPlugIn plugIn = (data.m == null) ? null : ExternalManagers.createPlugIn(data.m.plugIn);

            if (plugIn == null) {
                addText(data.getTagValue(3));
            }
            else if (data.m.command) {
                Button button = new Button(getContext());
                button.setText(data.getTagValue(3));
                button.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // data and plugIn are captured per article, so each button runs its own
                        // article's command.
                        plugIn.action(data.id, data.m.plugInParameter, data.m.flags);
                    }
                });
                mPageView.addView(button);
            }
            else {
                // A null result shows nothing for this article; datas and fetchRequest may both be
                // set, showing what is there now and fetching more.
                GMPlugIn.GetArticlesResult result = plugIn.getArticles(new Article(data.id, data.m));
                if (result == null) {
                    continue;
                }
                if (result.datas != null) {
                    for (Data child : result.datas) {
                        addText(child.getTagValue(3));
                    }
                }
                if (result.fetchRequest != null) {
                    ExternalManagers.fetchData(result.fetchRequest, new FetchListener()
                    {
                        @Override
                        public void onFetchFinished(FetchResult result)
                        {
                            // Only an update redraws; an error or cancel leaves the page as drawn.
                            if (result.update) {
                                refreshNormalPage();
                            }
                        }
                    });
                }
            }
        }
    }

    private void addText(String text)
    {
        TextView view = new TextView(getContext());
        view.setText(text);
        mPageView.addView(view);
    }

    // opens the page in the web view; a URL that a plugin takes isn't loaded
    public void openHyperlink(String url, int flags)
    {
        // Checked before the web view exists, so a URL a plugin takes pushes no stack item.
        if (ExternalManagers.parsePluginUrlString(url)) {
            return;
        }
        if (mWebView == null) {
            mWebView = new MyWebView(getContext());
            mWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Returning true keeps the WebView from loading a link the plugin took; false
                    // lets it load in place, with no new stack item.
                    return ExternalManagers.parsePluginUrlString(url);
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    ((MyWebView) view).onPageFinished();
                }
            });
            // Added once and reused; later links push a new HYPERLINK_PAGE item but load in the
            // same view.
            addView(mWebView);
        }
        mPageStack.push(new MainPageStackItem(HYPERLINK_PAGE, url));
        mWebView.loadHttpUrl(url);
    }

    // true when every field that the opened page requires holds a value; else names the first that doesn't
    public boolean checkFields(int level, int flags)
    {
        MainPageStackItem item = mPageStack.getOpenedPage();
        Data page = (item == null) ? null : getModel().getData(String.valueOf(item.pageId));

        if (page != null) {
            // Fields are checked in the page's order, and only a FieldCommon with an empty or null
            // string blocks; other field types always pass.
            for (String key : page.requiredFields) {
                FieldBase field = FieldManager.getInstance().getStaticField(key);

                if (field instanceof FieldCommon && TextUtils.isEmpty(((FieldCommon) field).getString())) {
                    // Returns at the first gap, so at most one message box opens per check.
                    openMessageBox(AppMessage.CART_FILL, field.name.name);
                    return false;
                }
            }
        }
        return true;
    }
}
