package com.w38s;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.IniKonter.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import data.AppSession;
import stub.ApiServer;

/**
 * Starts the stub server on a free port and points the app's API base at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class StubTestCase {

    protected ApiServer server;
    protected AppSession session;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0);
        session = AppSession.getInstance(RuntimeEnvironment.getApplication());
        session.getPreferences().edit().putString("api_url", server.url()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        var end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The message of the newest dialog, once one with a message shows. */
    protected static String message() {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(android.R.id.message) != null);
        return text(dialog(), android.R.id.message);
    }

    /** Taps the sheet's next button and returns the sheet shown then. */
    protected static Dialog next(Dialog sheet) {
        sheet.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    protected static void type(Dialog sheet, int id, String text) {
        ((TextView) sheet.findViewById(id)).setText(text);
    }

    protected static void clickRow(RecyclerView recyclerView, int position) {
        waitFor(() -> recyclerView.findViewHolderForAdapterPosition(position) != null);
        recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MainActivity startMain() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((ListView) activity.findViewById(R.id.listView)).getAdapter() != null);
        return activity;
    }

    /** Opens a product from the start screen, fills its customer id and phone step, and buys. */
    protected static Activity buy(int position, String customerId) {
        var main = startMain();
        var sheet = openProduct(main, position);
        type(sheet, R.id.customerId, customerId);
        type(sheet, R.id.phoneNumber, "081234567890");
        next(sheet).findViewById(R.id.buttonBuy).performClick();
        return main;
    }

    /** Taps the product at that place of the start screen's list and returns the sheet it opens. */
    protected static Dialog openProduct(Activity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }
}
