/*
 * Tests the SQL-activation plug-in, which loads rows from a URL into a list, copies row values
 * into common fields and can open a linked page. Each test sets a common field, then refreshes the
 * UI or clicks a button, and waits because results arrive asynchronously. texts() and click() walk
 * the live view tree depth first, and the other plug-in tests import click(). The last test stops
 * the stub server so it can check the failure message, and restarts the server afterwards.
 */
package com.cybetec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.UIContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GMPlugInActivateSQLTest extends TestApp
{
    // the texts that the opened page shows
    static List<String> texts(ViewGroup group)
    {
        // Collects texts in child order and descends into a nested group before moving to that
        // group's next sibling, so the list reads in layout order; the exact list assertion in the
        // first test depends on this order.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view instanceof TextView) {
                list.add(String.valueOf(((TextView) view).getText()));
            }
            else if (view instanceof ViewGroup) {
                list.addAll(texts((ViewGroup) view));
            }
        }
        return list;
    }

    /**
     * Searches depth first for a Button whose text matches exactly and clicks it. A match found
     * inside a nested group returns only from that recursive call, so the caller's loop goes on
     * and a later button with the same text can also be clicked. When nothing matches, nothing
     * happens.
     */
    static void click(ViewGroup group, String text)
    {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            // getText returns a CharSequence, so String.valueOf turns it into a String before
            // equals compares the text content.
            if (view instanceof Button && text.equals(String.valueOf(((Button) view).getText()))) {
                view.performClick();
                return;
            }
            else if (view instanceof ViewGroup) {
                click((ViewGroup) view, text);
            }
        }
    }

    @Test
    public void listsTheUrlsRowsAndCopiesThemIntoFields() throws Exception
    {
        TestApp.start();
        // The city is set before the refresh so the load runs with it; the first row's tag 9 is
        // later expected to hold the same value.
        FieldManager.getInstance().getCommonField(FieldName.EDIT_6).setValue("Northtown");
        UIContainerView ui = NewManager.getInstance().getTemplateUIContainer();
        ui.refreshAll();

        // Waits for the last row's text to appear, because the rows arrive after refreshAll
        // returns.
        TestApp.waitFor(() -> texts(ui).contains("Harbour branch"));
        assertEquals(List.of("Home", "North branch", "Harbour branch", "Find branch"), texts(ui));
        Data row = ExternalManagers.getPlugIn(GMPlugInActivateSQL.class).getArticles(article("11")).datas.get(0);
        assertEquals("Northtown", row.getTagValue(9));
        // The phone field is expected to have been filled from the loaded rows without any click.
        assertEquals("035550103", FieldManager.getInstance().getCommonField(FieldName.PHONE).getString());
    }

    @Test
    public void actionCallsTheUrlFillsFieldsAndOpensTheLinkedPage() throws Exception
    {
        TestApp.start();
        FieldManager.getInstance().getCommonField(FieldName.EDIT_8).setValue("B2");
        UIContainerView ui = NewManager.getInstance().getTemplateUIContainer();

        click(ui, "Find branch");
        // The action is asynchronous, so the test waits until the linked page 5 is open before
        // checking the copied fields.
        TestApp.waitFor(() -> ui.getPageStack().getOpenedPage().pageId == 5);

        assertEquals("085550102", FieldManager.getInstance().getCommonField(FieldName.PHONE).getString());
        assertEquals("Southtown", FieldManager.getInstance().getCommonField(FieldName.CITY).getString());
    }

    @Test
    public void failureShowsTheMessageAndNoUrlClearsTheList() throws Exception
    {
        TestApp.start();
        GMPlugInActivateSQL plugIn = ExternalManagers.getPlugIn(GMPlugInActivateSQL.class);
        // Waits for the first load of list 11 to finish so the following actions do not overlap
        // it.
        TestApp.waitFor(() -> plugIn.getArticles(article("11")).datas != null);

        // With a null URL, the list article is expected to carry a fetch request.
        plugIn.action("12", null, 0);
        assertNotNull(plugIn.getArticles(article("11")).fetchRequest);

        // Stopping the server makes the next call fail. The finally block restarts it even if the
        // wait throws, so later tests still have a server.
        StubServer.stop();
        try {
            plugIn.action("12", "http://localhost:8765/sql/branches", 5);
            TestApp.waitFor(() -> TestApp.message() != null);
        }
        finally {
            StubServer.start();
        }
        // On failure the plug-in message is expected, and page 1 stays open instead of page 5,
        // which was passed to the action.
        assertEquals(AppMessage.PLUGIN_MESSAGE.getDisplayText(NewManager.getInstance().getModel()), TestApp.message());
        assertEquals(1, NewManager.getInstance().getTemplateUIContainer().getPageStack().getOpenedPage().pageId);
    }

    /**
     * Wraps the model's data of the given id in an Article. An id missing from the model throws on
     * data.id.
     */
    private static Article article(String id)
    {
        Data data = NewManager.getInstance().getModel().getData(id);
        return new Article(data.id, data.m);
    }
}
