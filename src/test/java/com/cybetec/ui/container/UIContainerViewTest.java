/*
 * Checks hyperlink pages on the template container. openHyperlink adds a MyWebView as the last
 * child, and script calls made before that page finishes are held back and run on onPageFinished,
 * while later calls load at once. backPage then returns to page 1 and removes that web view from
 * the top.
 */
package com.cybetec.ui.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.ui.container.view.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIContainerViewTest extends TestApp
{
    @Test
    public void hyperlinkOpensInTheWebViewWhichRunsQueuedScriptOnceLoaded() throws Exception
    {
        TestApp.start();
        UIContainerView ui = NewManager.getInstance().getTemplateUIContainer();
        String page = "http://localhost:8765/payment/add-payment-response.php";

        ui.openHyperlink(page, 0);
        MyWebView web = (MyWebView) ui.getChildAt(ui.getChildCount() - 1);
        web.callJSFunction("javascript:first()");
        // The queued call has not loaded yet, so the last load is still the page URL.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // The test fires onPageFinished itself through the shadow's client, and the queued call is
        // loaded then.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertEquals("javascript:first()", shadowOf(web).getLastLoadedUrl());
        web.callJSFunction("javascript:second()");
        assertEquals("javascript:second()", shadowOf(web).getLastLoadedUrl());

        assertEquals(UIContainerView.HYPERLINK_PAGE, ui.getPageStack().getOpenedPage().pageId);
        ui.backPage();
        assertEquals(1, ui.getPageStack().getOpenedPage().pageId);
        assertTrue(ui.getChildAt(ui.getChildCount() - 1) != web);
    }
}
