/*
 * Tests the SMS sign-in plug-in on page 2: sending a code, rejecting a wrong one, accepting the
 * right one and logging the user in, plus the messages for missing fields and a failed send.
 * step() clears the page's saved scroll entries, clicks a button and waits until an entry under
 * the STEPS key appears. The page number of that entry tells which step the plug-in moved to.
 */
package com.cybetec.plugin;

import static com.cybetec.plugin.GMPlugInActivateSQLTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.ScrollPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GMPlugInSMSAuthTest extends TestApp
{
    private static final int STEPS = 8626342;

    private UIContainerView mUI;
    private MainPageStackItem mPage;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        mUI = NewManager.getInstance().getTemplateUIContainer();
        mUI.openPage(2, null);
        mPage = mUI.getPageStack().getOpenedPage();
    }

    private void set(FieldName name, String value)
    {
        FieldManager.getInstance().getCommonField(name).setValue(value);
    }

    private int step(String button) throws Exception
    {
        // Clearing first means the wait ends only on an entry written after this click, not one
        // left over from the previous step.
        mPage.scrolls.clear();
        click(mUI, button);
        TestApp.waitFor(() -> mPage.scrolls.containsKey(STEPS));
        return mPage.scrolls.get(STEPS).page;
    }

    @Test
    public void sendsTheCodeThenVerifiesItAndLogsIn() throws Exception
    {
        set(FieldName.FIRST_NAME, "Dana");
        set(FieldName.LAST_NAME, "Levi");
        set(FieldName.EDIT_5, "050-123-4567");

        // The expected step numbers are 2 after the send, 4 after a wrong code and 3 after the
        // right one.
        assertEquals(2, step("Send code"));
        // The stub stores the code under the phone in international form, with the dashes removed:
        // 050-123-4567 becomes 972501234567.
        String code = StubServer.otps.get("972501234567");
        assertNotNull(code);

        set(FieldName.NUMBER_9, code.equals("0000") ? "1111" : "0000");
        // The wrong code is chosen to differ from the real one, whatever the stub generated.
        assertEquals(4, step("Verify code"));
        set(FieldName.NUMBER_9, code);
        assertEquals(3, step("Verify code"));

        assertEquals("972501234567", FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString());
        // After login, the user name holds the international number and the subscriber id holds
        // the id the stub assigned.
        assertEquals(StubServer.subscribers.get("972501234567").id, FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).getString());
    }

    @Test
    public void missingFieldsStopItAndAFailedSendSaysSo() throws Exception
    {
        set(FieldName.FIRST_NAME, "Dana");
        set(FieldName.LAST_NAME, null);
        click(mUI, "Send code");
        // The missing field names follow a newline, and no scroll entry is written, so the step
        // does not change.
        assertEquals("Please fill in:\nLastName", TestApp.message());
        assertTrue(mPage.scrolls.isEmpty());
        // Dismissing the dialog lets the next message check see only the new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        set(FieldName.LAST_NAME, "Levi");
        set(FieldName.EDIT_5, "12");
        click(mUI, "Send code");
        TestApp.waitFor(() -> TestApp.message() != null);
        // A two-digit phone number is expected to make the send fail, showing the download-failed
        // message.
        assertEquals("Download failed", TestApp.message());
    }
}
