package com.cybetec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the app as the launcher does, against the stub server, and waits on its background work.
 * The tests extend it, so that the server is up before their app starts.
 */
public abstract class TestApp
{
    // before the app of the first test starts
    @BeforeClass
    public static void startServer() throws Exception
    {
        StubServer.start();
    }

    public static MainActivity start() throws Exception
    {
        StubServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> NewManager.getInstance().getModel() != null);
        return activity;
    }

    // runs the main looper until the condition holds, for 10 seconds at most
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    // the text of the message box shown last, or null (the waiting dialog is none)
    public static String message()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
