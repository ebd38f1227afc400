/*
 * Tests the dialer plug-in's call cycle and the small surface of the live-chat plug-in. The first
 * test makes Robolectric's media player accept any source, places a call by clicking, and checks
 * the in-call flag, the call row's mark, button focus and the ringing tone. It then signals that
 * the call was established and hangs up. player() reads the dialer's private tone player by
 * reflection, because the test must know whether a tone is playing or the player was released.
 */
package com.cybetec.plugin;

import static com.cybetec.plugin.GMPlugInActivateSQLTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.model.data.Data;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.UIContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GMPlugInDialerTest extends TestApp
{
    private static MediaPlayer player(GMPlugInDialer dialer) throws Exception
    {
        // The string must match the private field name; renaming the field makes this throw
        // NoSuchFieldException.
        Field field = GMPlugInDialer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(dialer);
    }

    @Test
    public void callsRingsUntilEstablishedAndHangsUp() throws Exception
    {
        // Robolectric's shadow player rejects a data source that has no media info, so a provider
        // giving a 1000 ms clip with no preparation delay is set before the app starts.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TestApp.start();
        UIContainerView ui = NewManager.getInstance().getTemplateUIContainer();
        ui.openPage(7, null);
        GMPlugInDialer dialer = ExternalManagers.getPlugIn(GMPlugInDialer.class);
        Data call = dialer.getArticles(null).datas.get(0);
        assertNull(call.getTagValue(3));

        click(ui, "Call the shop");
        assertTrue(GaiaApp.module().getVoIP().inCall());
        // Tag 3 of the call row is "1" while a call is in progress and null otherwise.
        assertEquals("1", call.getTagValue(3));
        assertTrue(dialer.isButtonFocused(null, null));
        assertTrue(player(dialer).isPlaying());

        dialer.onCallEstablished();
        // Once the call is established, the ringing player is released and the field set to null.
        assertNull(player(dialer));

        // A message box is opened first, so the test can see that hanging up also closes open
        // dialogs.
        ui.openMessageBox(com.cybetec.model.AppMessage.DOWNLOAD_FAILED, null);
        click(ui, "Hang up");
        assertFalse(GaiaApp.module().getVoIP().inCall());
        assertNull(call.getTagValue(3));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void hangUpWithNoCallClosesTheDialogsAndLiveChatOnlyTakesItsAction() throws Exception
    {
        TestApp.start();
        UIContainerView ui = NewManager.getInstance().getTemplateUIContainer();
        ui.openMessageBox(com.cybetec.model.AppMessage.DOWNLOAD_FAILED, null);
        // Action "2" hangs up even with no call in progress, and is still expected to close the
        // dialog.
        ExternalManagers.getPlugIn(GMPlugInDialer.class).action("73", "2", 0);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        GMPlugInLiveChat chat = ExternalManagers.getPlugIn(GMPlugInLiveChat.class);
        // Live chat is expected to accept an action with a value or with null. It offers no
        // articles, is not a data plug-in and overrides click focus.
        chat.action(null, "Dana/Levi", 0);
        chat.action(null, null, 0);
        assertNull(chat.getArticles(null));
        assertFalse(chat.isDataPlugin());
        assertTrue(chat.overrideClickFocus());
    }
}
