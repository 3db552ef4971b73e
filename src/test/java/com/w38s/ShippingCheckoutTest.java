/*
 * Covers checkout of the shipped product, list position 2, together with ShippingAddressActivity
 * and the shipping_address table. Addresses reach the table either through the form or by direct
 * insert with saveAddress. The addresses helper opens the product at quantity 2 and returns the
 * saved address list, and tapping a row leads on to the courier list and the summary. The tests
 * check the summary totals, the shipping fields sent with the order, form validation, newest-first
 * order and a refused destination city.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.IniKonter.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import helper.DatabaseHelper;

public class ShippingCheckoutTest extends StubTestCase {

    /**
     * Writes a row straight into the app database without the form; only the name and the city id
     * vary, and refusedShippingCostsShowMessage uses city 999 to get a refusal.
     */
    private static void saveAddress(String name, int cityId) {
        var values = new ContentValues();
        values.put("name", name);
        values.put("phone", "0811");
        values.put("province_id", 2);
        values.put("province", "Jawa Barat");
        values.put("city_id", cityId);
        values.put("city", "Bandung");
        values.put("postal_code", "40111");
        values.put("address", "Jl. Asia Afrika 8");
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("shipping_address", null, values);
    }

    /**
     * Waits for the dropdown's adapter, sets the text without filtering, then calls the item click
     * listener, if one is set, at position 0 with null views, because setText alone does not fire
     * it.
     */
    private static void pick(Activity activity, int id, String name) {
        AutoCompleteTextView view = activity.findViewById(id);
        waitFor(() -> view.getAdapter() != null);
        view.setText(name, false);
        if (view.getOnItemClickListener() != null)
            view.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /** Opens the shipped product with quantity 2 and returns its address list. */
    private static RecyclerView addresses(Activity main) {
        var sheet = openProduct(main, 2);
        // Quantity 2 doubles the goods price on the summary.
        type(sheet, R.id.quantity, "2");
        return next(sheet).findViewById(R.id.recyclerView);
    }

    @Test
    public void addsAddressThenOrdersShippedProduct() {
        var main = startMain();
        // The button on the address step starts the address form with the extra add set to true.
        openProduct(main, 2).findViewById(R.id.button).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("add", false));
        var form = Robolectric.buildActivity(ShippingAddressActivity.class, add).setup().get();
        ((TextView) form.findViewById(R.id.receiver)).setText("Rina");
        ((TextView) form.findViewById(R.id.phone)).setText("0821000111");
        // Province is picked before city, and pick waits for each dropdown's adapter before
        // choosing.
        pick(form, R.id.province, "Jawa Timur");
        pick(form, R.id.city, "Malang");
        ((TextView) form.findViewById(R.id.postalCode)).setText("65111");
        ((TextView) form.findViewById(R.id.address)).setText("Jl. Ijen 5");
        form.findViewById(R.id.save).performClick();
        // A fully filled form saves and finishes.
        assertTrue(form.isFinishing());

        // The new address is row 0, the newest.
        clickRow(addresses(main), 0);
        // The courier list comes in a new dialog after the cost request, so the wait is for that
        // dialog to show its RecyclerView.
        waitFor(() -> dialog().findViewById(R.id.recyclerView) != null && dialog().isShowing());
        RecyclerView couriers = dialog().findViewById(R.id.recyclerView);
        clickRow(couriers, 0);
        var summary = dialog();
        assertEquals("Rina", text(summary, R.id.shippingReceiver));
        assertEquals("0821000111", text(summary, R.id.shippingPhone));
        assertEquals("Jl. Ijen 5 Malang - Jawa Timur 65111", text(summary, R.id.shippingAddress));
        assertEquals("JNE Reguler", text(summary, R.id.courierName));
        assertEquals("Rp54.000", text(summary, R.id.courierCost));
        assertEquals("2-3 hari", text(summary, R.id.etd));
        // The total is goods plus courier: Rp84.000 minus the Rp54.000 shipping leaves Rp30.000
        // for the two units.
        assertEquals("Rp84.000", text(summary, R.id.paymentAmount));

        summary.findViewById(R.id.buttonBuy).performClick();
        waitFor(main::isFinishing);
        var order = server.transactions.get(shadowOf(main).getNextStartedActivity().getIntExtra("id", 0)).fields;
        // 3 and 302 are the ids sent for the province and city picked, and jne is the courier id
        // of the JNE Reguler row.
        assertEquals("Rina 0821000111 3 302 65111 Jl. Ijen 5 jne", String.join(" ", order.get("shipping[name]"),
                order.get("shipping[phone]"), order.get("shipping[province_id]"), order.get("shipping[city_id]"),
                order.get("shipping[postal_code]"), order.get("shipping[address]"), order.get("shipping[courier_id]")));
        // Paid from balance: the starting 100000 less the 84000 total.
        assertEquals(100000 - 84000, server.balance);
    }

    @Test
    public void emptyAddressFieldsShowErrors() {
        var form = Robolectric.buildActivity(ShippingAddressActivity.class).setup().get();
        ((TextView) form.findViewById(R.id.receiver)).setText("Rina");
        // Only the receiver is filled before saving.
        form.findViewById(R.id.save).performClick();
        assertFalse(form.isFinishing());
        // The filled receiver has no error, while the empty postal code gets its message.
        assertEquals(null, ((TextInputLayout) form.findViewById(R.id.receiver).getParent().getParent()).getError());
        assertEquals("Kode Pos tidak boleh kosong",
                ((TextInputLayout) form.findViewById(R.id.postalCode).getParent().getParent()).getError().toString());
        var db = new DatabaseHelper(form).getReadableDatabase();
        // A failed form stores no row.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "shipping_address"));
    }

    @Test
    public void addressesAreListedNewestFirst() {
        // Both rows have the same city and are inserted Lama then Baru, so Baru gets the higher
        // id.
        saveAddress("Lama", 201);
        saveAddress("Baru", 201);
        var list = addresses(startMain());
        // Waits until both rows are bound before reading them.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("Baru", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shippingReceiver)).getText());
        assertEquals("Lama", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.shippingReceiver)).getText());
    }

    @Test
    public void refusedShippingCostsShowMessage() {
        saveAddress("Rina", 999);
        clickRow(addresses(startMain()), 0);
        // The cost refusal for city 999 shows its text in a message dialog.
        assertEquals("Kota tujuan tidak dikenal", message());
    }
}
