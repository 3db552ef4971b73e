/*
 * Exercises the transaction details screen and its sheet of add-on choices against the API server.
 * The details helper buys a product through buy, then opens the transaction that the purchase
 * screen starts. The choices helper opens the sheet once its button appears. Submitting a pick
 * goes through the server's /choice call. The tests count the recorded /choice paths to see how
 * often it was called, including after the screen has been destroyed.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.IniKonter.R;
import com.google.android.material.card.MaterialCardView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TransactionDetailsActivityTest extends StubTestCase {

    /**
     * Kept by details so that submitThenLeave can drive the same activity through pause, stop and
     * destroy.
     */
    private ActivityController<TransactionDetailsActivity> controller;

    /** Buys the data package from the start and opens its transaction. */
    private TransactionDetailsActivity details() {
        var main = buy(4, "");
        waitFor(main::isFinishing);
        // The purchase screen finishes after starting the details screen, and the intent it
        // started carries the transaction to show.
        controller = Robolectric.buildActivity(TransactionDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return controller.get();
    }

    private static Dialog choices(TransactionDetailsActivity details) {
        Button button = details.findViewById(R.id.choices);
        // The button is not visible until the activity shows it, so the test waits before
        // clicking.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // Idling the main looper lets the click's work run, so the sheet is showing when dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog();
    }

    private static RecyclerView items(Dialog sheet) {
        return sheet.findViewById(R.id.recyclerView);
    }

    private long choiceRequests() {
        // Counts the recorded request paths equal to /choice, that is, how many times the activity
        // called the choice endpoint.
        return server.paths.stream().filter("/choice"::equals).count();
    }

    /** Picks an item, submits it, and returns what the outcome starts once the polling ends. */
    private static Intent submit(TransactionDetailsActivity details, int item) {
        var sheet = choices(details);
        clickRow(items(sheet), item);
        sheet.findViewById(R.id.sButton1).performClick();
        waitFor(() -> !dialog().isShowing());
        // getNextStartedActivity returns null when nothing was started, which is how an already
        // bought choice shows up here.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int color(Dialog sheet, int item) {
        return ((MaterialCardView) items(sheet).findViewHolderForAdapterPosition(item).itemView).getStrokeColor();
    }

    @Test
    public void choiceBoughtAfterPollingOpensNewTransaction() {
        var details = details();
        var sheet = choices(details);
        assertEquals(8, ((TableLayout) details.findViewById(R.id.details)).getChildCount());
        assertEquals("Lihat Paket Tambahan", ((Button) details.findViewById(R.id.choices)).getText().toString());
        assertEquals("Paket Tambahan", text(sheet, R.id.title));
        assertEquals("Tambahkan kuota untuk nomor yang sama.", text(sheet, R.id.message));
        sheet.dismiss();
        var intent = submit(details, 1);
        // Two calls, because the server only records the pick on the first call and buys on a
        // second call for the same item.
        assertEquals(2, choiceRequests());
        assertEquals(TransactionDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The new transaction is looked up by the id extra, and its details list the bought item's
        // name.
        assertTrue(server.transactions.get(intent.getIntExtra("id", 0)).details.toString().contains("Extra 3GB"));
    }

    @Test
    public void tapSelectsMovesAndClearsSelection() {
        var sheet = choices(details());
        // A selected card gets this blue stroke and shows its body; unselected cards get grey.
        var blue = Color.parseColor("#2196f3");
        clickRow(items(sheet), 0);
        assertEquals(blue, color(sheet, 0));
        assertEquals(View.VISIBLE, items(sheet).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.body).getVisibility());
        clickRow(items(sheet), 1);
        assertEquals(blue, color(sheet, 1));
        assertEquals(Color.parseColor("#9e9e9e"), color(sheet, 0));
        // Tapping the selected row again clears the selection rather than keeping it.
        clickRow(items(sheet), 1);
        assertEquals(Color.parseColor("#9e9e9e"), color(sheet, 1));
    }

    @Test
    public void submitWithNothingSelectedSendsNothing() {
        var sheet = choices(details());
        sheet.findViewById(R.id.sButton1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Silakan pilih item terlebih dahulu!", ShadowToast.getTextOfLatestToast());
        // The toast is the only effect: no choice request reaches the server.
        assertEquals(0, choiceRequests());
    }

    @Test
    public void lowBalanceOpensTopUpAndBoughtChoiceShowsMessage() {
        var details = details();
        // With zero balance, the second call for the pick answers with the top-up page, whose URL
        // the activity opens. The server also clears its stored pick at that point.
        server.balance = 0;
        assertEquals(server.url() + "page/topup", submit(details, 0).getDataString());
        server.balance = 100000;
        // Because the stored pick was cleared, this submit again takes two calls, and this time it
        // buys the item from the restored balance.
        submit(details, 0);
        // A third submit gets the already-bought answer, which is shown as a toast, and nothing is
        // started.
        assertNull(submit(details, 0));
        assertEquals("Paket tambahan sudah dibeli", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Submits the first item and leaves the screen, while its first answer is in flight or once it
     * has come, then lets the retry time pass.
     */
    private void submitThenLeave(boolean afterAnswer) throws Exception {
        var sheet = choices(details());
        clickRow(items(sheet), 0);
        sheet.findViewById(R.id.sButton1).performClick();
        // With afterAnswer, the first reply is let in before leaving. The request count shows it
        // reached the server, the real-time sleep gives the HTTP reply time to return on its own
        // thread, and idling delivers it to the main looper.
        if (afterAnswer) {
            waitFor(() -> choiceRequests() == 1);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.pause().stop().destroy();
        // The sleeps run in real time because requests run off the main looper. idleFor advances
        // the looper clock by six seconds so that any delayed retry would run. The final idle
        // delivers anything that came back.
        waitFor(() -> choiceRequests() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingWhileLoadingStopsPolling() throws Exception {
        submitThenLeave(false);
        // Still one call, so nothing was sent after the screen was destroyed.
        assertEquals(1, choiceRequests());
    }

    @Test
    public void leavingWhileWaitingToAskAgainStopsPolling() throws Exception {
        submitThenLeave(true);
        assertEquals(1, choiceRequests());
    }

    @Test
    public void unknownTransactionShowsMessage() {
        // The server numbers transactions from 1001, so id 5 never exists, and its lookup is
        // refused with this message.
        Robolectric.buildActivity(TransactionDetailsActivity.class, new Intent().putExtra("id", 5)).setup();
        assertEquals("Transaksi tidak ditemukan", message());
    }
}
