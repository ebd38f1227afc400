/*
 * Starts the app against the stub server and checks what it built from the template: its guid, the
 * first opened page, and that every plug-in the model names can be created. The second test stops
 * the server, restarts the app so that it loads the kept template, then deletes that file and
 * restarts again, expecting no model and the download-failed message.
 */
package com.cybetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.UIContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestApp
{
    @Test
    public void startsFromTheServersTemplate() throws Exception
    {
        TestApp.start();

        Template model = NewManager.getInstance().getModel();
        UIContainerView ui = NewManager.getInstance().getTemplateUIContainer();
        assertEquals("b7dd6749-b75a-4c58-9764-ecbd8d57e552", model.guid);
        assertEquals(1, ui.getPageStack().getOpenedPage().pageId);
        for (String name : model.plugIns) {
            GMPlugIn plugIn = ExternalManagers.createPlugIn(name);
            assertNotNull(name, plugIn);
        }
        // Printed for whoever runs the tests; nothing is checked here.
        System.out.println("Template " + model.guid + " from " + NewManager.getInstance().getTemplate().getUrl().getTemplateUrl());
        System.out.println("Pages " + model.pages + ", plugins " + model.plugIns);
    }

    @Test
    public void withTheServerDownStartsFromTheKeptTemplateElseShowsTheError() throws Exception
    {
        TestApp.start();
        StubServer.stop();
        try {
            GaiaApp app = (GaiaApp) RuntimeEnvironment.getApplication();
            // Runs start-up again while the server is down; the wait below still expects a model,
            // read from the template kept on disk.
            app.onCreate();
            TestApp.waitFor(() -> NewManager.getInstance().getModel() != null);

            File kept = NewManager.getInstance().getTemplate().getFile("template.xml");
            assertTrue(kept.delete());
            app.onCreate();
            Robolectric.buildActivity(MainActivity.class).setup();
            TestApp.waitFor(() -> TestApp.message() != null);
            assertNull(NewManager.getInstance().getModel());
            assertEquals(app.getString(R.string.download_failed), TestApp.message());
        }
        finally {
            // Restarts the server even when an assertion fails, so later tests in the run find it
            // up.
            StubServer.start();
        }
    }
}
