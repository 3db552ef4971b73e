/*
 * Drives the checkout sheet under Robolectric against StubTestCase's ApiServer, both from the
 * start screen's product list and through a CheckoutDialog built directly. The tests step through
 * quantity, customer id and phone, then the summary with its payment picker, and check what
 * reaches server.transactions, the saved last phone and the validation errors. Other tests cover a
 * refused order, which either shows a dialog message or goes to an OrderListener, and the token
 * step, where the sheet waits for a TOKEN_RECEIVER broadcast before sending the order again.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.IniKonter.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.checkout.CheckoutDialog;
import data.ProductInfo;

public class CheckoutDialogTest extends StubTestCase {

    /**
     * Material puts the EditText in a frame inside the TextInputLayout, so two getParent calls
     * reach the layout that holds the error; a missing error comes back as null rather than as a
     * string.
     */
    private static String error(Dialog sheet, int id) {
        var error = ((TextInputLayout) sheet.findViewById(id).getParent().getParent()).getError();
        return error == null ? null : error.toString();
    }

    /** The pulsa product of the catalogue: phone only, one at a time. */
    private static ProductInfo pulsa() {
        var product = new ProductInfo();
        product.setVoucherId(1);
        product.setType("pulsa");
        product.setVoucherName("Pulsa 10.000");
        product.setPriceText("Rp10.500");
        product.setMinQuantity(1);
        product.setMaxQuantity(1);
        return product;
    }

    @Test
    public void ordersDigitalProductFromStart() {
        var main = startMain();
        var sheet = openProduct(main, 1);
        // Product 1 opens on a quantity step; 2 lies within its 1 to 10 bounds.
        type(sheet, R.id.quantity, "2");
        sheet = next(sheet);
        type(sheet, R.id.customerId, "778899");
        type(sheet, R.id.phoneNumber, "081234567890");
        sheet = next(sheet);
        assertEquals("Voucher Game", text(sheet, R.id.productName));
        assertEquals("Game", text(sheet, R.id.labelProviderName));
        assertEquals("Free Fire", text(sheet, R.id.providerName));
        assertEquals("50 Diamonds", text(sheet, R.id.voucher));
        // Unit price Rp8.000 times quantity 2 gives the Rp16.000 total on the summary line.
        assertEquals("Rp8.000 x 2 = Rp16.000", text(sheet, R.id.price));
        assertEquals("ID Pemain", text(sheet, R.id.labelCustomerId));
        assertEquals("778899", text(sheet, R.id.customerId));
        assertEquals("081234567890", text(sheet, R.id.phoneNumber));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.descriptionLayout).getVisibility());
        // Balance is the payment preselected before the picker is opened.
        assertEquals("Saldo", text(sheet, R.id.selectedPaymentName));

        sheet.findViewById(R.id.selectedPaymentLayout).performClick();
        RecyclerView payments = dialog().findViewById(R.id.recyclerView);
        // Row 2 is a disabled payment: tapping it changes nothing, and its row stays disabled.
        clickRow(payments, 2);
        var recycled = payments.findViewHolderForAdapterPosition(2);
        assertFalse(recycled.itemView.isEnabled());
        ((RecyclerView.Adapter) payments.getAdapter()).onBindViewHolder(recycled, 1);
        assertTrue(recycled.itemView.isEnabled());
        // The selection is still Saldo, which shows the tap on the disabled row was ignored.
        assertEquals("Saldo", text(sheet, R.id.selectedPaymentName));
        clickRow(payments, 1);
        assertEquals("Transfer Bank", text(sheet, R.id.selectedPaymentName));

        // Buying finishes the start screen and opens TransactionDetailsActivity with the new
        // order's id as the extra id.
        sheet.findViewById(R.id.buttonBuy).performClick();
        waitFor(main::isFinishing);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), intent.getComponent().getClassName());
        var order = server.transactions.get(intent.getIntExtra("id", 0)).fields;
        assertEquals("2", order.get("quantity"));
        // The customer id is sent under id_plgn, and the bank transfer choice as transfer.
        assertEquals("778899", order.get("id_plgn"));
        assertEquals("transfer", order.get("payment"));
        // The phone is kept as last_phone and prefilled into the next product's phone field, here
        // product 0 on a fresh start screen.
        assertEquals("081234567890", session.getPreferences().getString("last_phone", null));
        assertEquals("081234567890", text(openProduct(startMain(), 0), R.id.phoneNumber));
    }

    @Test
    public void setPhoneKeepsDigitsInLocalForm() {
        var checkout = new CheckoutDialog(startMain());
        checkout.setProductInfo(pulsa());
        // The +62 prefix with spaces and dashes comes out in local form: 0 followed by the
        // remaining digits, 081234567890.
        checkout.setPhone("+62 812-3456-7890");
        checkout.show();
        assertEquals("081234567890", text(checkout, R.id.phoneNumber));
        checkout.dismiss();
        // Set after dismiss, the new value appears on the next show; a bare 62 is kept as it
        // stands.
        checkout.setPhone("62");
        checkout.show();
        assertEquals("62", text(checkout, R.id.phoneNumber));
    }

    @Test
    public void quantityMustLieWithinBounds() {
        var sheet = openProduct(startMain(), 1);
        // Both inputs fail: empty has no number, and 11 is above the maximum of 10.
        for (var input : new String[]{"", "11"}) {
            ((TextInputLayout) sheet.findViewById(R.id.quantity).getParent().getParent()).setError(null);
            type(sheet, R.id.quantity, input);
            // next returning the same sheet means the step did not advance.
            assertEquals(sheet, next(sheet));
            assertEquals("Jumlah antara 1 dan 10", error(sheet, R.id.quantity));
        }
        // 10, the upper bound itself, is accepted.
        type(sheet, R.id.quantity, "10");
        var phoneStep = next(sheet);
        // Advancing dismisses the quantity sheet and shows a new one holding the phone field.
        assertFalse(sheet.isShowing());
        assertTrue(phoneStep.findViewById(R.id.phoneNumber) instanceof TextInputEditText);
    }

    @Test
    public void customerIdIsCheckedBeforePhoneAndCallerPrefills() {
        var checkout = new CheckoutDialog(startMain());
        var clicked = new ArrayList<String>();
        checkout.setListener(new CheckoutDialog.OrderListener() {
            public void onPhoneIconClicked(TextInputEditText input) {
                clicked.add("phone " + input.getText());
            }

            public void onCustomerIdIconClicked(TextInputEditText input) {
                clicked.add("id " + input.getText());
            }

            public void onMessage(String message) {
            }

            public void onOrderCreated(int id) {
            }
        });
        var game = pulsa();
        // Type game makes the sheet ask for a customer id as well as the phone.
        game.setType("game");
        checkout.setProductInfo(game);
        checkout.setPhoneInput("0811");
        checkout.setCustomerIdInput("");
        checkout.show();
        // Taps each field's end icon, found through its TextInputLayout, customer id first and
        // then phone.
        for (int id : new int[]{R.id.customerId, R.id.phoneNumber})
            ((View) checkout.findViewById(id).getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // The listener gets the field itself, so it sees the prefilled text: an empty id and phone
        // 0811.
        assertEquals("[id , phone 0811]", clicked.toString());
        assertEquals(checkout, next(checkout));
        assertEquals("ID Pemain tidak boleh kosong", error(checkout, R.id.customerId));
        // With the id empty and the phone filled, only the customer id carries an error.
        assertNull(error(checkout, R.id.phoneNumber));
        type(checkout, R.id.customerId, "5");
        // With the id now filled and the phone emptied, the next tap reports the phone instead.
        type(checkout, R.id.phoneNumber, "");
        next(checkout);
        assertEquals("Nomor HP tidak boleh kosong", error(checkout, R.id.phoneNumber));
    }

    @Test
    public void paymentSelectorHiddenWhenOnlyBalanceIsEnabled() throws Exception {
        // Disabling payment 1 in the catalogue leaves balance as the only enabled payment, so the
        // summary hides the picker.
        server.catalogue.getJSONArray("payments").getJSONObject(1).put("disabled", true);
        var sheet = openProduct(startMain(), 0);
        // Product 0 opens straight on the phone step, so one next reaches the summary.
        type(sheet, R.id.phoneNumber, "0812");
        assertEquals(View.GONE, next(sheet).findViewById(R.id.selectedPaymentLayout).getVisibility());
    }

    @Test
    public void refusedOrderShowsMessageOrTellsListener() {
        // A zero balance makes the server refuse the order.
        server.balance = 0;
        buy(0, "");
        // With no listener set, the refusal text appears in a dialog.
        assertEquals("Saldo tidak cukup", message());

        var checkout = new CheckoutDialog(startMain());
        var told = new ArrayList<String>();
        checkout.setListener(new CheckoutDialog.OrderListener() {
            public void onPhoneIconClicked(TextInputEditText input) {
            }

            public void onCustomerIdIconClicked(TextInputEditText input) {
            }

            public void onMessage(String message) {
                told.add(message);
            }

            public void onOrderCreated(int id) {
                told.add("created " + id);
            }
        });
        checkout.setProductInfo(pulsa());
        checkout.setPhone("0812");
        checkout.show();
        checkout.findViewById(R.id.buttonBuy).performClick();
        // Each tap ends in one listener call; waiting for the first before topping up keeps the
        // two orders in sequence.
        waitFor(() -> told.size() == 1);
        server.balance = 100000;
        checkout.findViewById(R.id.buttonBuy).performClick();
        waitFor(() -> told.size() == 2);
        // The only stored transaction is the second order's, so its id must match the one
        // reported.
        assertEquals("[Saldo tidak cukup, created " + server.transactions.keySet().iterator().next() + "]", told.toString());
    }

    @Test
    public void needTokenWaitsThenResendsWithToken() {
        // Product 3 needs a token: after the order the server holds a token for the phone, and a
        // loading dialog stays open until the broadcast comes.
        var main = buy(3, "0123456789");
        waitFor(() -> server.tokens.containsKey("081234567890"));
        shadowOf(Looper.getMainLooper()).idle();
        var loading = dialog();
        assertTrue(loading.isShowing());
        var token = server.tokens.get("081234567890");
        // The broadcast carries the token in the extra named token.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").putExtra("token", token));
        waitFor(main::isFinishing);
        assertFalse(loading.isShowing());
        var id = shadowOf(main).getNextStartedActivity().getIntExtra("id", 0);
        // The order sent again carries that token in its fields.
        assertEquals(token, server.transactions.get(id).fields.get("token"));
    }

    @Test
    public void broadcastWithoutTokenEndsTheWait() {
        var main = buy(3, "0123456789");
        waitFor(() -> server.tokens.containsKey("081234567890"));
        shadowOf(Looper.getMainLooper()).idle();
        var loading = dialog();
        // This broadcast carries no token extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertFalse(main.isFinishing());
        // The loading dialog closes and the screen stays open, and /order was called only once, so
        // no second send happens without a token.
        assertEquals(1, server.paths.stream().filter("/order"::equals).count());
    }
}
