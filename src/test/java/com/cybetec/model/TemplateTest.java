/*
 * Checks that message text is looked up in the loaded template, and how TemplateUrl builds
 * download URLs and file names, both from the default settings and from a link opened from HTML.
 */
package com.cybetec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.model.data.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest extends TestApp
{
    @Test
    public void messageTextComesFromTheTemplatesArticle() throws Exception
    {
        TestApp.start();
        Template model = NewManager.getInstance().getModel();

        assertEquals("Please add a credit card", AppMessage.NO_CREDIT_CARD.getDisplayText(model));
        // A message with no text in the template gives null.
        assertNull(AppMessage.EPUB_PAGE.getDisplayText(model));
    }

    @Test
    public void templateUrlBuildsItsUrls() throws Exception
    {
        TestApp.start();
        TemplateUrl url = TemplateUrl.createDefault();
        // The shared prefix of the published template's data URLs; the template and collection
        // URLs are built onto it.
        String data = "http://localhost:8765/services/devices/sydetia/kids/b7dd6749-b75a-4c58-9764-ecbd8d57e552/1/published";

        assertEquals(data + "/template.zip", url.getTemplateUrl());
        assertEquals("template.xml", url.getTemplateFilename());
        // With a number, the collection file name gets the number as a suffix; without one, it
        // carries only the collection id.
        assertEquals(data + "/c1/collection-c1-2.zip", url.getCollectionUrl("c1", 2));
        assertEquals(data + "/c1/collection-c1.zip", url.getCollectionUrl("c1"));
        // Picture paths leave out the version and published segments; with true, the id ab1 sits
        // under small/a.
        assertEquals("http://localhost:8765/services/devices/sydetia/kids/b7dd6749-b75a-4c58-9764-ecbd8d57e552/small/a/ab1.zip", url.getPicPath("ab1", true));
        assertEquals("/b7dd6749-b75a-4c58-9764-ecbd8d57e552/1", url.getPathSuffix());
    }

    @Test
    public void htmlLinksGiveDraftOrPublishedTemplates()
    {
        // A link with the app's own scheme gives an https template URL with the same host and
        // path, and its draft- file name makes isDraft true, unlike the plain template.zip link
        // below.
        TemplateUrl draft = TemplateUrl.fromHtmlLink("cybetec://host.example/devices/app/g1/3/published/draft-template.zip");
        assertTrue(draft.isDraft());
        assertEquals("g1", draft.guid);
        assertEquals("host.example", draft.host);
        assertEquals("https://host.example/devices/app/g1/3/published/draft-template.zip", draft.getTemplateUrl());

        TemplateUrl published = TemplateUrl.fromHtmlLink("https://host.example/devices/app/g1/3/published/template.zip");
        assertFalse(published.isDraft());
    }
}
