/*
 * Runs a step-by-step checkout in a bottom sheet. show() looks at the stored product, quantity,
 * phone, customer id, address and courier and picks one screen: the empty-address prompt, quantity
 * entry, phone and customer id entry, the saved-address list or the order summary. Each step
 * writes its answer into fields and calls refresh(), which replaces this sheet with a new
 * CheckoutDialog carrying those fields, so show() decides again what comes next. Choosing an
 * address fetches courier costs from the "get" endpoint, and choosing a courier refreshes into the
 * summary, whose buy button posts to the "order" endpoint and can wait for a token broadcast
 * before re-sending. The nested ProductChoicesDialog lists server-supplied choices, posts the
 * picked one to a url and polls while the answer carries no result.
 */
package app.checkout;

import helper.ApiClient;
import helper.DatabaseHelper;
import helper.ToastHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.IniKonter.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.ColorCompat;
import dialogs.LoadingDialog;
import widget.BottomSheetBuilder;
import data.AppSession;
import data.Courier;
import data.PaymentOption;
import data.ProductDetail;
import data.ProductInfo;
import data.ShippingAddress;
import util.KeyboardUtil;

/**
 * Multi-step checkout sheet whose screen is chosen anew on every show(). Callers set the product
 * with setProductInfo, plus any known phone, customer id or listener, before calling show(). Each
 * step passes its result forward through refresh() instead of swapping content in place, and
 * outcomes go to an OrderListener when one is set, otherwise to a message dialog or the
 * transaction details screen.
 */
public class CheckoutDialog extends BottomSheetDialog {

    private final Activity activity;
    private final AppSession session;
    private ProductInfo productInfo;
    private ProductDetail productDetail;
    /**
     * Listens for token broadcasts while an order is pending. The first postOrder call registers
     * it, and it is set back to null whenever the order ends, so later postOrder calls made by the
     * receiver itself do not register it twice.
     */
    private BroadcastReceiver tokenReceiver;
    /**
     * Created once on demand and reused by submitOrder and postOrder; fetchShippingCosts uses its
     * own local loading dialog instead.
     */
    private LoadingDialog loadingDialog;
    private OrderListener listener;
    /**
     * Holds whichever courier or payment picker sheet is open, since both pickers assign it and
     * their row clicks dismiss it.
     */
    private AlertDialog dialog;

    private Drawable endIcon;
    private Drawable productImage;
    /**
     * Starts as "" and setCustomerId turns null into "", so show() can call isEmpty() on it
     * without a null check.
     */
    private String customerId = "";
    /**
     * Text to prefill the customer id field with; only showPhoneDialog reads it, and refresh()
     * does not pass it on.
     */
    private String customerIdInput;
    /**
     * Like customerId it defaults to "", and setPhone never stores null, which show() relies on.
     */
    private String phone = "";
    /**
     * Payment option id sent as "payment". showOrderDetails resets it to "balance" each time the
     * summary is built, and the payment picker overwrites it.
     */
    private String paymentMethod;
    /**
     * Text to prefill the phone field with, taking precedence over the last_phone preference;
     * refresh() does not pass it on.
     */
    private String phoneInput;
    private ShippingAddress shippingAddress;
    private Courier courier;
    /**
     * 0 means no quantity chosen yet, and orders and shipping-cost requests then send "1". show()
     * skips the quantity screen for 0 only when 0 lies within the product's limits or the maximum
     * is 1 or less.
     */
    private int quantity;

    /**
     * Readable database opened once per dialog; show() counts the rows of shipping_address and
     * showShippingDialog lists them.
     */
    private final SQLiteDatabase database;

    /**
     * Binds the dialog to the host activity, which is also used to start screens, register the
     * token receiver and check the location permission.
     */
    public CheckoutDialog(@NonNull Activity activity) {
        super(activity);
        this.activity = activity;
        session = AppSession.getInstance(activity);
        quantity = 0;
        database = new DatabaseHelper(activity).getReadableDatabase();
    }

    /**
     * Replaces this sheet with a fresh CheckoutDialog carrying quantity, product, customer id,
     * phone, image, courier, address and listener, then shows it so its show() picks the next
     * screen from those values. Fields not copied, such as endIcon, customerIdInput, phoneInput
     * and paymentMethod, start at their defaults in the new dialog. setProductInfo runs before
     * show() there, as show() requires.
     */
    private void refresh() {
        // Dismissing first keeps a single checkout sheet on screen. isShowing skips the dismiss
        // when this sheet is already closed, as on the address path, where selecting an address
        // dismisses the sheet before the courier pick calls refresh().
        if (super.isShowing())
            super.dismiss();
        var checkoutDialog = new CheckoutDialog(activity);
        checkoutDialog.setQuantity(quantity);
        checkoutDialog.setProductInfo(productInfo);
        checkoutDialog.setCustomerId(customerId);
        checkoutDialog.setPhone(phone);
        checkoutDialog.setProductImage(productImage);
        checkoutDialog.setCourier(courier);
        checkoutDialog.setShippingAddress(shippingAddress);
        checkoutDialog.setListener(listener);
        checkoutDialog.show();
    }

    /**
     * Turns the "results" array of the shipping-cost answer into Courier objects and shows them in
     * a picker sheet. Each entry needs id, name, cost, cost_str, etd, payment_amount and
     * payment_amount_str. A JSONException ends the loop, so the picker lists only the couriers
     * parsed before the bad entry.
     */
    private void showCourierOptions(JSONArray results) {
        var estimationFormat = getContext().getResources().getString(R.string._estimation_);
        var couriers = new ArrayList<Courier>();
        try {
            for (int i = 0; i < results.length(); i++) {
                var item = results.getJSONObject(i);
                Courier courier = new Courier();
                courier.setId(item.getString("id"));
                courier.setName(item.getString("name"));
                courier.setCost(item.getInt("cost"));
                courier.setCostStr(item.getString("cost_str"));
                // The estimation is the _estimation_ string resource with its {EST} placeholder
                // replaced by the etd value, so an etd of "2-3" appears wherever {EST} sits in
                // that template.
                courier.setEstimation(estimationFormat.replace("{EST}",
                        item.getString("etd")));
                courier.setPaymentAmount(item.getInt("payment_amount"));
                courier.setPaymentAmountStr(item.getString("payment_amount_str"));
                couriers.add(courier);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        View detailsDialog = View.inflate(getContext(), R.layout.order_courier_dialog, null);
        RecyclerView recyclerView = detailsDialog.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<CourierViewHolder>() {
            // Picking a courier closes the picker, stores the choice and refreshes. With both
            // address and courier set, the new dialog's show() goes to the order summary.
            private void onCourierSelected(ArrayList<Courier> list, int position, View view) {
                dialog.dismiss();
                courier = list.get(position);
                refresh();
            }

            @Override
            public void onBindViewHolder(@NonNull CourierViewHolder holder, int position) {
                // Only the first row shows its divider.
                holder.divider.setVisibility(position == 0 ? View.VISIBLE :
                        View.GONE);
                holder.name.setText(couriers.get(position).getName());
                holder.estimation.setText(couriers.get(position).getEstimation());
                holder.cost.setText(couriers.get(position).getCostStr());
                // The click handler captures the bound position, which stays valid because the
                // courier list does not change after the adapter is made.
                holder.itemView.setOnClickListener(v -> onCourierSelected(couriers, position, v));
            }

            @NonNull
            @Override
            public CourierViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                        int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_courier_list, parent, false);
                return new CourierViewHolder(itemView);
            }

            @Override
            public int getItemCount() {
                return couriers.size();
            }
        });

        BottomSheetBuilder builder = new BottomSheetBuilder(getContext());
        builder.setCancelable(true);
        builder.setView(detailsDialog);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens a picker over the session's payment options. paymentView is the summary's
     * selected-payment label, and a choice updates it in place without a refresh, so the summary
     * stays open beneath.
     */
    private void showPaymentOptions(ArrayList<PaymentOption> paymentOptions, TextView paymentView) {
        var detailsDialog = View.inflate(getContext(), R.layout.order_payment_dialog, null);
        var recyclerView = detailsDialog.<RecyclerView>findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<PaymentViewHolder>() {
            // Stores the option's id as paymentMethod for prepareOrder and shows its name in the
            // summary label.
            private void onPaymentSelected(ArrayList<PaymentOption> options, int position, TextView selectedView,
                                           View view) {
                dialog.dismiss();
                paymentMethod = options.get(position).getId();
                selectedView.setText(options.get(position).getName());
            }

            @Override
            public void onBindViewHolder(@NonNull PaymentViewHolder holder, int position) {
                holder.divider.setVisibility(position == 0 ? View.VISIBLE :
                        View.GONE);
                holder.name.setText(paymentOptions.get(position).getName());
                // Disabled options are grayed, show the extra icon and get a disabled row with no
                // click handler set here. Enabled ones are black, hide the icon and become
                // selected on tap.
                if (paymentOptions.get(position).isDisabled()) {
                    holder.name.setTextColor(holder.name.getContext().getResources().getColor(R.color.gray));
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.itemView.setEnabled(false);
                } else {
                    holder.name.setTextColor(holder.name.getContext().getResources().getColor(R.color.black));
                    holder.icon.setVisibility(View.GONE);
                    holder.itemView.setEnabled(true);
                    holder.itemView.setOnClickListener(v -> onPaymentSelected(paymentOptions, position,
                            paymentView, v));
                }
            }

            @NonNull
            @Override
            public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                var itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_payment_list,
                        parent, false);
                return new PaymentViewHolder(itemView);
            }

            @Override
            public int getItemCount() {
                return paymentOptions.size();
            }
        });
        BottomSheetBuilder builder = new BottomSheetBuilder(getContext());
        builder.setCancelable(true);
        builder.setView(detailsDialog);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the order parameters from the dialog's state and hands them on. The map returned by
     * getBaseParams is filled in place. Phone, customer id and payment fall back to "", and
     * quantity 0 is sent as "1".
     */
    private void prepareOrder() {
        Map<String, String> params = session.getBaseParams();
        params.put("voucher_id", String.valueOf(productInfo.getVoucherId()));
        params.put("id_plgn", (customerId == null || customerId.isEmpty()) ?
                "" : customerId);
        params.put("phone", phone == null ? "" : phone);
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        // With a shipping address the top-level "phone" is replaced by the address's phone, and
        // the address fields go in under shipping[...] keys.
        if (shippingAddress != null) {
            params.put("phone", shippingAddress.getPhone());
            params.put("shipping[name]", shippingAddress.getReceiver());
            params.put("shipping[phone]", shippingAddress.getPhone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            params.put("shipping[postal_code]", shippingAddress.getPostalCode());
            params.put("shipping[address]", shippingAddress.getAddress());
        }
        if (courier != null) {
            params.put("shipping[courier_id]", courier.getId());
        }
        // A null paymentMethod is sent as an empty string.
        params.put("payment", paymentMethod != null ? paymentMethod : "");
        // On API 23 and later without fine location permission the params go straight to
        // postOrder. Otherwise submitOrder shows the loading dialog and then calls postOrder, so
        // both branches end in the same request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            postOrder(params);
        } else {
            submitOrder(params);
        }
    }

    /**
     * Posts the order and handles the outcome. The same params map is reused across attempts, so a
     * token the receiver adds stays in it for the next post. Each final outcome unregisters the
     * receiver, clears it and dismisses the loading dialog before reporting, while a need_token
     * answer leaves all three in place.
     */
    private void postOrder(Map<String, String> params) {
        var orderPhone = params.get("phone");
        // An empty phone is filled from the user_phone preference; a null one is left as it is.
        if (orderPhone != null && orderPhone.isEmpty()) {
            orderPhone = session.getUserPreferences().getString("user_phone", "");
            params.put("phone", orderPhone);
        }
        // Built lazily and kept, so repeated calls from the receiver reuse one dialog, and the
        // isShowing check avoids showing it twice.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                    .setMessage(getContext()
                            .getString(R.string.processing))
                    .setCancelable(false).build();
        }
        if (!loadingDialog.isShowing())
            loadingDialog.show();
        // Registration happens only on the first call for an order; calls made from the receiver
        // find it set and only send the request.
        if (tokenReceiver == null) {
            // Resends the order once a token is broadcast
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    var token = intent.getStringExtra("token");
                    // A broadcast with a token re-sends the order carrying that token. One without
                    // a token stops waiting and hides the loading dialog without any message.
                    if (token != null) {
                        params.put("token", intent.getStringExtra("token"));
                        postOrder(params);
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        loadingDialog.dismiss();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.w38s.TOKEN_RECEIVER");
            // RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other apps.
            ContextCompat.registerReceiver(activity, tokenReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        new ApiClient(activity).request(session.getUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(@NonNull String message) {
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;
                loadingDialog.dismiss();
                showMessage(message);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    var json = new JSONObject(response);
                    // "success" says whether the request was handled and "status" whether the
                    // order was made; only when both are true does the created-order path run.
                    if (json.getBoolean("success")) {
                        if (json.getBoolean("status")) {
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            loadingDialog.dismiss();
                            // last_phone is saved from the phone field, not from params, so a
                            // phone taken from user_phone or from the shipping address is not
                            // stored.
                            session.getPreferences().edit().putString("last_phone", phone != null ? phone : "").apply();
                            var id = json.getJSONObject("results").getInt("id");
                            // Without a listener, the new transaction's id opens the details
                            // screen and the host activity finishes; with one, the listener
                            // receives the id instead.
                            if (listener == null) {
                                var intent = new Intent(getContext(),
                                        TransactionDetailsActivity.class);
                                intent.putExtra("id", id);
                                getContext().startActivity(intent);
                                activity.finish();
                            } else {
                                listener.onOrderCreated(id);
                            }
                        } else {
                            // With need_token true, the loading dialog and receiver stay up until
                            // a token broadcast re-sends the order. A false value, or no
                            // need_token key, falls through to showing the message.
                            if (json.has("need_token")) {
                                var needToken = true;
                                if (json.has("need_token")) {
                                    needToken = json.getBoolean("need_token");
                                }
                                // Keep waiting for the token broadcast
                                if (needToken)
                                    return;
                            }
                            activity.unregisterReceiver(tokenReceiver);
                            tokenReceiver = null;
                            loadingDialog.dismiss();
                            showMessage(json.getString("message"));
                        }
                    } else {
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;
                        loadingDialog.dismiss();
                        showMessage(json.getString("message"));
                    }
                } catch (JSONException e) {
                    activity.unregisterReceiver(tokenReceiver);
                    tokenReceiver = null;
                    loadingDialog.dismiss();
                    showMessage(e.getMessage());
                }
            }
        });
    }

    /**
     * Used by refresh() to carry the chosen courier into the new dialog.
     */
    private void setCourier(Courier courier) {
        this.courier = courier;
    }

    /**
     * Sends messages to the listener when there is one; otherwise shows them through
     * DialogUtil.show.
     */
    private void showMessage(String message) {
        if (listener == null) {
            DialogUtil.show(getContext(), message, false);
        } else {
            listener.onMessage(message);
        }
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    private void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Shown when the product needs shipping but no address is stored. Add closes this sheet and
     * opens ShippingAddressActivity with the "add" extra set, and the close button only dismisses.
     */
    private void showEmptyShipping() {
        var detailsDialog = View.inflate(getContext(), R.layout.order_empty_shipping_dialog, null);
        detailsDialog.findViewById(R.id.close).setOnClickListener(this::onEmptyCloseClicked);
        detailsDialog.findViewById(R.id.button).setOnClickListener(this::onEmptyAddClicked);
        super.setContentView(detailsDialog);
        // The peek height is set once the sheet is shown, when the content has a measured height,
        // so the sheet opens at the content's full height.
        super.setOnShowListener(dialog -> {
            expandEmptyShippingSheet(detailsDialog, dialog);
        });
    }

    /**
     * Builds the order summary from product, product detail, address, courier and quantity. It
     * also sets up payment selection and the buy button, then installs the view as this sheet's
     * content.
     */
    private void showOrderDetails() {
        var detailsDialog = View.inflate(getContext(), R.layout.order_details_dialog, null);
        var imageView = detailsDialog.<ImageView>findViewById(R.id.imageView);
        // With no product image, the image view is removed from the layout.
        if (productImage != null) {
            imageView.setImageDrawable(productImage);
        } else {
            imageView.setVisibility(View.GONE);
        }

        detailsDialog.<TextView>findViewById(R.id.productName).setText(productDetail.getName());
        detailsDialog.<TextView>findViewById(R.id.providerName).setText(productInfo.getProviderName());
        detailsDialog.<TextView>findViewById(R.id.labelProviderName).setText(productDetail.getProviderLabel());
        detailsDialog.<TextView>findViewById(R.id.voucher).setText(productInfo.getVoucherName());
        detailsDialog.<TextView>findViewById(R.id.labelVoucher).setText(productDetail.getVoucherLabel());
        // The product description comes from the session as HTML keyed by product type and voucher
        // id; when there is none, or it is empty, the description section stays hidden.
        String html = session.getProductDescription(productInfo.getType(), productInfo.getVoucherId());
        if (html != null && !html.isEmpty()) {
            var webView = detailsDialog.<WebView>findViewById(R.id.webView);
            webView.getSettings().setUserAgentString("WebView");
            // A tapped link in the description closes the checkout and opens through
            // session.openUrl; returning true stops the WebView from loading the link itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    dismiss();
                    session.openUrl(url);
                    return true;
                }
            });
            // The HTML is wrapped in a full page with a fixed viewport, a stylesheet and the
            // OpenSans font from app assets, using the asset folder as the base URL for relative
            // references.
            webView.loadDataWithBaseURL("file:///android_asset/",
                    "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, " +
                            "initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" " +
                            "href=\"https://stackpath.bootstrapcdn" +
                            ".com/bootstrap/3.4.1/css/bootstrap.min.css\" " +
                            "integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" " +
                            "crossorigin=\"anonymous\"><style type=\"text/css\">" +
                            "@font-face{font-family: 'OpenSans-Regular'; " +
                            "src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}body{font-family: " +
                            "'OpenSans-Regular';}</style></head><body>" + html + "</body></html>", "text/html", "UTF-8"
                    , null);
            detailsDialog.findViewById(R.id.descriptionLayout).setVisibility(View.VISIBLE);
        }
        // The shipping section needs courier as well as shippingAddress; the address-then-courier
        // path sets both before the refresh that leads here. The amount to pay is the courier's
        // payment_amount_str, in place of the product price text used without shipping.
        if (shippingAddress != null) {
            detailsDialog.<TextView>findViewById(R.id.shippingReceiver).setText(shippingAddress.getReceiver());
            detailsDialog.<TextView>findViewById(R.id.shippingPhone).setText(shippingAddress.getPhone());
            var shippingAddressText = shippingAddress.getAddress() + " " + shippingAddress.getCity() + " - " +
                    shippingAddress.getProvince() + " " + shippingAddress.getPostalCode();
            detailsDialog.<TextView>findViewById(R.id.shippingAddress).setText(shippingAddressText);
            detailsDialog.<TextView>findViewById(R.id.courierName).setText(courier.getName());
            detailsDialog.<TextView>findViewById(R.id.courierCost).setText(courier.getCostStr());
            // Only the estimation text after its first five characters is shown in this row.
            detailsDialog.<TextView>findViewById(R.id.etd).setText(courier.getEstimation().substring(5));
            detailsDialog.<TextView>findViewById(R.id.paymentAmount).setText(courier.getPaymentAmountStr());
        } else {
            detailsDialog.findViewById(R.id.shipment).setVisibility(View.GONE);
            detailsDialog.<TextView>findViewById(R.id.paymentAmount).setText(productInfo.getPriceText());
        }
        // Shipping mode 0 means no delivery. The customer id row then appears only when the
        // product type has a customer id label, and the phone row only when a phone is required.
        // Products with shipping hide both rows.
        if (productInfo.getShippingMode() == 0) {
            if (productDetail.getCustomerIdLabel() != null) {
                detailsDialog.<TextView>findViewById(R.id.customerId).setText(customerId);
                detailsDialog.<TextView>findViewById(R.id.labelCustomerId).setText(productDetail.getCustomerIdLabel());
            } else {
                detailsDialog.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
                detailsDialog.findViewById(R.id.customerIdDivider).setVisibility(View.GONE);
            }
            if (productDetail.isPhoneRequired()) {
                detailsDialog.<TextView>findViewById(R.id.phoneNumber).setText(phone);
            } else {
                detailsDialog.findViewById(R.id.layoutPhone).setVisibility(View.GONE);
                detailsDialog.findViewById(R.id.phoneDivider).setVisibility(View.GONE);
            }
        } else {
            detailsDialog.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
            detailsDialog.findViewById(R.id.customerIdDivider).setVisibility(View.GONE);
            detailsDialog.findViewById(R.id.layoutPhone).setVisibility(View.GONE);
            detailsDialog.findViewById(R.id.phoneDivider).setVisibility(View.GONE);
        }
        // For more than one unit, the price line shows unit price, count and total. For example, a
        // price value of 5000 and quantity 3 gives formatPrice(5000) + " x 3 = " +
        // formatPrice(15000). Quantity 0 or 1 shows the product's own price text.
        if (quantity > 1) {
            var price = session.formatPrice(productInfo.getPriceValue()) + " x " + quantity + " = " + session.formatPrice(productInfo.getPriceValue() * quantity);
            detailsDialog.<TextView>findViewById(R.id.price).setText(price);
        } else {
            detailsDialog.<TextView>findViewById(R.id.price).setText(productInfo.getPriceText());
        }
        // Holds both id-to-name and name-to-id entries in one map; the code below reads the name
        // stored under the id "balance".
        var paymentMethodMap = new HashMap<String, String>();
        detailsDialog.findViewById(R.id.close).setOnClickListener(this::onDetailsCloseClicked);
        var paymentOptions = session.getPaymentOptions();
        // With no payment options the order pays by "balance", and the selector row and its
        // divider are hidden.
        if (paymentOptions.size() == 0) {
            paymentMethod = "balance";
            detailsDialog.findViewById(R.id.selectedPaymentLayout).setVisibility(View.GONE);
            detailsDialog.findViewById(R.id.selectedPaymentDivider).setVisibility(View.GONE);
        } else {
            var enabledPaymentMethods = new ArrayList<String>();
            for (int i = 0; i < paymentOptions.size(); i++) {
                var paymentOption = paymentOptions.get(i);
                paymentMethodMap.put(paymentOption.getId(), paymentOption.getName());
                paymentMethodMap.put(paymentOption.getName(), paymentOption.getId());
                if (!paymentOption.isDisabled())
                    enabledPaymentMethods.add(paymentOption.getName());
            }
            // The selection always starts at "balance" whatever options exist, and the label shows
            // the name of the option with that id.
            paymentMethod = "balance";
            var paymentName = detailsDialog.<TextView>findViewById(R.id.selectedPaymentName);
            paymentName.setText(paymentMethodMap.get("balance"));
            // Nothing to choose when balance is the only enabled payment method
            if (enabledPaymentMethods.size() == 1 && enabledPaymentMethods.get(0).equals(paymentMethodMap.get("balance"))) {
                detailsDialog.findViewById(R.id.selectedPaymentLayout).setVisibility(View.GONE);
                detailsDialog.findViewById(R.id.selectedPaymentDivider).setVisibility(View.GONE);
            } else {
                // Tapping the row opens the payment picker, which updates paymentMethod and this
                // label.
                detailsDialog.findViewById(R.id.selectedPaymentLayout)
                        .setOnClickListener(v -> onPaymentSelectorClicked(paymentOptions, paymentName, v));
            }
        }
        var buyNow = detailsDialog.<MaterialButton>findViewById(R.id.buttonBuy);
        // The button text depends first on the product type prefix and then on the lowercased
        // voucher name. The first matching check wins, and any other product keeps the layout's
        // text.
        if (productInfo.getType().startsWith("rental") || productInfo.getType().startsWith("sewa")) {
            buyNow.setText(R.string.rent_now);
        } else if (productInfo.getType().startsWith("donasi")) {
            buyNow.setText(R.string.donation_now);
        } else if (productInfo.getVoucherName().toLowerCase().startsWith("cek")) {
            buyNow.setText(R.string.cek_now);
        } else if (productInfo.getVoucherName().toLowerCase().startsWith("bayar")) {
            buyNow.setText(R.string.bayar_now);
        }
        buyNow.setOnClickListener(this::onBuyClicked);
        super.setContentView(detailsDialog);
        super.setOnShowListener(dialog -> {
            expandDetailsSheet(detailsDialog, dialog);
        });
    }

    /**
     * Builds the step that collects customer id and phone number. Each field is shown only when
     * the product detail asks for it, fields are prefilled, and input is validated on the next
     * button or keyboard Done.
     */
    private void showPhoneDialog() {
        var phoneDialog = View.inflate(getContext(), R.layout.order_phone_number_dialog, null);
        var customerId = phoneDialog.<TextInputEditText>findViewById(R.id.customerId);
        // The TextInputLayout is reached as the edit text's grandparent, so the layout must keep
        // that nesting for the cast to hold.
        var layoutCustomerId = (TextInputLayout) customerId.getParent().getParent();
        // The customer id field appears only when the product type has a label for it. It then
        // takes focus first and uses endIcon when set, tinted with the primary color either way.
        if (productDetail.getCustomerIdLabel() != null) {
            layoutCustomerId.setHint(productDetail.getCustomerIdLabel());
            layoutCustomerId.setVisibility(View.VISIBLE);
            if (endIcon != null)
                layoutCustomerId.setEndIconDrawable(endIcon);
            layoutCustomerId.setEndIconTintList(ColorCompat.getColorStateList(activity, R.color.colorPrimary));
            customerId.requestFocus();
        }
        var phoneNumber = phoneDialog.<TextInputEditText>findViewById(R.id.phoneNumber);
        var layoutPhoneNumber = (TextInputLayout) phoneNumber.getParent().getParent();
        // Without a required phone, the phone field is hidden and the customer id field's keyboard
        // action becomes Done. Otherwise the phone field takes focus unless the customer id field
        // already has it.
        if (!productDetail.isPhoneRequired()) {
            layoutPhoneNumber.setVisibility(View.GONE);
            if (productDetail.getCustomerIdLabel() != null)
                customerId.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else if (!customerId.isFocused()) {
            phoneNumber.requestFocus();
        }
        // End icons pass their edit text to the listener and get no handler when there is no
        // listener.
        if (listener != null) {
            layoutCustomerId.setEndIconOnClickListener(v -> onCustomerIdIconClicked(customerId, v));
            layoutPhoneNumber.setEndIconOnClickListener(v -> onPhoneIconClicked(phoneNumber, v));
        }
        var lastPhone = session.getPreferences().getString("last_phone", null);
        // The phone is prefilled from phoneInput first, then from the saved last_phone, else left
        // empty; the cursor goes to the end of any prefilled text.
        if (customerIdInput != null) {
            customerId.setText(customerIdInput);
            customerId.setSelection(customerIdInput.length());
        }
        if (phoneInput != null) {
            phoneNumber.setText(phoneInput);
            phoneNumber.setSelection(phoneInput.length());
        } else if (lastPhone != null) {
            phoneNumber.setText(lastPhone);
            phoneNumber.setSelection(lastPhone.length());
        }
        phoneNumber.setOnEditorActionListener((textView, actionId, event) -> onPhoneEditorAction(customerId,
                phoneNumber, layoutCustomerId, layoutPhoneNumber, textView, actionId, event));
        var fab = phoneDialog.<FloatingActionButton>findViewById(R.id.next);
        fab.setColorFilter(Color.WHITE);
        // The next button hides while the soft keyboard is visible and shows again when it closes.
        KeyboardUtil.addKeyboardListener(activity, visible -> setPhoneNextVisibility(fab, visible));
        fab.setOnClickListener(v -> onPhoneNextClicked(customerId, phoneNumber, layoutCustomerId,
                layoutPhoneNumber, v));
        // Keeps the keyboard open and lets the window resize above it while this step is shown.
        if (getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.setContentView(phoneDialog);
        super.setOnShowListener(dialog -> {
            expandPhoneSheet(phoneDialog, dialog);
        });
    }

    /**
     * Builds the quantity step, prefilled with the product's minimum, and accepts only values from
     * that minimum to the maximum.
     */
    private void showQuantityDialog() {
        var quantityDialog = View.inflate(getContext(), R.layout.order_quantity_dialog, null);
        var quantity = quantityDialog.<TextInputEditText>findViewById(R.id.quantity);
        quantity.setText(String.valueOf(productInfo.getMinQuantity()));
        // Places the cursor after the first character. String.valueOf never returns an empty
        // string, so index 1 always exists, and for a one-digit minimum that is the end of the
        // text.
        quantity.setSelection(1);
        var inputQuantity = (TextInputLayout) quantity.getParent().getParent();
        // The helper text has {MIN} and {MAX} replaced, so with limits 1 and 10 it names 1 and 10.
        // It also serves as the error for empty or out-of-range input.
        var message = activity.getString(R.string.quantity_helper)
                .replace("{MIN}", String.valueOf(productInfo.getMinQuantity()))
                .replace("{MAX}", String.valueOf(productInfo.getMaxQuantity()));
        // Keyboard Done and the next button run the same check.
        quantity.setOnEditorActionListener((textView, actionId, event) -> onQuantityEditorAction(quantity, inputQuantity
                , message, textView, actionId, event));
        var fab = quantityDialog.<FloatingActionButton>findViewById(R.id.next);
        fab.setColorFilter(Color.WHITE);
        KeyboardUtil.addKeyboardListener(activity, visible -> setQuantityNextVisibility(fab, visible));
        fab.setOnClickListener(v -> onQuantityNextClicked(quantity, inputQuantity, message, v));
        if (getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.setContentView(quantityDialog);
        super.setOnShowListener(dialog -> {
            expandQuantitySheet(quantityDialog, dialog);
        });
    }

    /**
     * Lists the stored shipping addresses, newest id first, and on a pick fetches courier costs
     * for that address.
     */
    private void showShippingDialog() {
        var shippingDialog = View.inflate(getContext(), R.layout.order_shipping_dialog, null);
        RecyclerView recyclerView = shippingDialog.findViewById(R.id.recyclerView);
        var shippingAddresses = new ArrayList<ShippingAddress>();
        // Reads every row of shipping_address. show() only reaches this screen when the table has
        // rows, since an empty table leads to the empty-shipping prompt.
        var cursor = database.rawQuery("select * from shipping_address order by id desc", null);
        var count = cursor.getCount();
        cursor.moveToFirst();
        // Walks exactly getCount() rows from the first, looking up each column index by name for
        // every field.
        for (int i = 0; i < count; i++) {
            var shippingAddress = new ShippingAddress();
            shippingAddress.setId(cursor.getInt(cursor.getColumnIndex("id")));
            shippingAddress.setReceiver(cursor.getString(cursor.getColumnIndex("name")));
            shippingAddress.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            shippingAddress.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
            shippingAddress.setProvince(cursor.getString(cursor.getColumnIndex("province")));
            shippingAddress.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
            shippingAddress.setCity(cursor.getString(cursor.getColumnIndex("city")));
            shippingAddress.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
            shippingAddress.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            shippingAddresses.add(shippingAddress);
            cursor.moveToNext();
        }
        cursor.close();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(new RecyclerView.Adapter<ShippingViewHolder>() {
            // The address is stored on this dialog before it is dismissed, because
            // fetchShippingCosts and the courier picker read it from here and refresh() carries it
            // forward.
            private void onAddressSelected(ShippingAddress address, View view) {
                shippingAddress = address;
                dismiss();
                fetchShippingCosts();
            }

            @Override
            public void onBindViewHolder(@NonNull ShippingViewHolder holder, int position) {
                var shippingAddress = shippingAddresses.get(position);
                holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                holder.receiver.setText(shippingAddress.getReceiver());
                holder.phone.setText(shippingAddress.getPhone());
                // Shown as "address, city, province postal code", while the summary joins city and
                // province with " - ".
                var address = shippingAddress.getAddress() + ", " +
                        shippingAddress.getCity() + ", " +
                        shippingAddress.getProvince() + " " +
                        shippingAddress.getPostalCode();
                holder.address.setText(address);
                holder.itemView.setOnClickListener(v -> onAddressSelected(shippingAddress, v));
            }

            @NonNull
            @Override
            public ShippingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                var itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list,
                        parent, false);
                return new ShippingViewHolder(itemView);
            }

            @Override
            public int getItemCount() {
                return shippingAddresses.size();
            }
        });
        shippingDialog.findViewById(R.id.close).setOnClickListener(this::onShippingCloseClicked);
        shippingDialog.findViewById(R.id.button).setOnClickListener(this::onShippingAddClicked);
        super.setContentView(shippingDialog);
        super.setOnShowListener(dialog -> {
            expandShippingSheet(shippingDialog, dialog);
        });
    }

    /**
     * Shows the shared loading dialog, creating it if needed, then posts the order.
     */
    @SuppressLint("MissingPermission")
    private void submitOrder(Map<String, String> params) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                    .setMessage(getContext().getString(R.string.processing))
                    .setCancelable(false).build();
        }
        if (!loadingDialog.isShowing())
            loadingDialog.show();
        postOrder(params);
    }

    /**
     * Asks the "get" endpoint for the shipping costs of the chosen voucher to the chosen address
     * and shows couriers from the answer. The loading dialog here is local, separate from the
     * order's field, and is dismissed before any outcome is handled.
     */
    private void fetchShippingCosts() {
        var loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getContext().getString(R.string.processing))
                .setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = session.getBaseParams();
        params.put("requests[shipping_costs][voucher_id]", String.valueOf(productInfo.getVoucherId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
        // As with orders, quantity 0 is sent as 1.
        params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        new ApiClient(activity).request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(@NonNull String message) {
                loadingDialog.dismiss();
                showMessage(message);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    var json = new JSONObject(response);
                    // The answer nests a second result: the top-level success covers the request,
                    // and shipping_costs.success covers the cost lookup. Either one being false
                    // shows its own message.
                    if (json.getBoolean("success")) {
                        json = json.getJSONObject("shipping_costs");
                        if (json.getBoolean("success")) {
                            showCourierOptions(json.getJSONArray("results"));
                        } else {
                            showMessage(json.getString("message"));
                        }
                    } else {
                        showMessage(json.getString("message"));
                    }
                } catch (JSONException e) {
                    showMessage(e.getMessage());
                }
            }
        });
    }

    /**
     * CheckoutDialog does not override dismiss, so super.dismiss() closes the sheet the same way
     * dismiss() would.
     */
    private void onEmptyCloseClicked(View view) {
        super.dismiss();
    }

    /**
     * Closes the checkout and opens ShippingAddressActivity with "add" set to true.
     */
    private void onEmptyAddClicked(View view) {
        dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    /**
     * Finds the material bottom sheet container and sets its peek height to the content height, so
     * the whole content shows when the sheet opens; a missing container leaves the default peek.
     */
    private static void expandEmptyShippingSheet(View detailsDialog, DialogInterface dialog) {
        var bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(detailsDialog.getHeight());
        }
    }

    /**
     * Closes the summary without ordering.
     */
    private void onDetailsCloseClicked(View view) {
        super.dismiss();
    }

    /**
     * Opens the payment picker on top of the summary.
     */
    private void onPaymentSelectorClicked(ArrayList<PaymentOption> paymentOptions, TextView paymentName, View v) {
        showPaymentOptions(paymentOptions, paymentName);
    }

    /**
     * Starts the order from the summary's current state.
     */
    private void onBuyClicked(View view) {
        prepareOrder();
    }

    /**
     * Same peek-height adjustment as the other sheets, applied to the summary content.
     */
    private static void expandDetailsSheet(View detailsDialog, DialogInterface dialog) {
        var bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(detailsDialog.getHeight());
        }
    }

    /**
     * Hides the next button while the keyboard is visible and shows it when the keyboard is
     * hidden.
     */
    private static void setPhoneNextVisibility(FloatingActionButton fab, boolean visible) {
        fab.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Validates the phone step, customer id first and then phone, and on success stores both and
     * refreshes into the next step. The last_phone preference is written before validation, so
     * even rejected input becomes the next prefill.
     */
    private void onPhoneNextClicked(TextInputEditText customerId, TextInputEditText phoneNumber,
                                    TextInputLayout layoutCustomerId, TextInputLayout layoutPhoneNumber,
                                    View view) {
        var editable = customerId.getText();
        var phoneEditable = phoneNumber.getText();
        if (phoneEditable != null) {
            session.getPreferences().edit().putString("last_phone", phoneEditable.toString()).apply();
        }
        // The customer id error is set without setErrorEnabled, while the phone error below also
        // enables error display on its layout.
        if (productDetail.getCustomerIdLabel() != null && (editable == null || editable.length() == 0)) {
            layoutCustomerId.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", productDetail.getCustomerIdLabel()));
        } else if (productDetail.isPhoneRequired() && (phoneEditable == null || phoneEditable.length() == 0)) {
            layoutPhoneNumber.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", getContext().getString(R.string.phone_number)));
            layoutPhoneNumber.setErrorEnabled(true);
        } else {
            // The phone is kept as raw text, and only when the product requires it. refresh()
            // passes it through setPhone on the new dialog, which normalizes it there.
            if (productDetail.isPhoneRequired())
                phone = phoneEditable != null ? phoneEditable.toString() : "";
            if (editable != null)
                this.customerId = editable.toString();
            refresh();
        }
    }

    /**
     * Same peek-height adjustment, applied to the phone step.
     */
    private static void expandPhoneSheet(View phoneDialog, DialogInterface dialog) {
        var bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(phoneDialog.getHeight());
        }
    }

    /**
     * Passes the field to the listener; this handler is only wired when a listener exists.
     */
    private void onCustomerIdIconClicked(TextInputEditText customerId, View v) {
        listener.onCustomerIdIconClicked(customerId);
    }

    private void onPhoneIconClicked(TextInputEditText phoneNumber, View v) {
        listener.onPhoneIconClicked(phoneNumber);
    }

    /**
     * Keyboard Done counterpart of onPhoneNextClicked, with the same checks in the same order.
     * Returning false leaves the event unconsumed, so the editor still runs its default Done
     * handling.
     */
    private boolean onPhoneEditorAction(TextInputEditText customerId, TextInputEditText phoneNumber,
                                        TextInputLayout layoutCustomerId, TextInputLayout layoutPhone,
                                        TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            var editable = customerId.getText();
            var phoneEditable = phoneNumber.getText();
            if (phoneEditable != null) {
                session.getPreferences().edit().putString("last_phone", phoneEditable.toString()).apply();
            }
            if (productDetail.getCustomerIdLabel() != null && (editable == null || editable.length() == 0)) {
                layoutCustomerId.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", productDetail.getCustomerIdLabel()));
            } else if (productDetail.isPhoneRequired() && (phoneEditable == null || phoneEditable.length() == 0)) {
                layoutPhone.setError(getContext().getString(R.string.error_field_empty).replace("{FIELD}", getContext().getString(R.string.phone_number)));
                layoutPhone.setErrorEnabled(true);
            } else {
                if (productDetail.isPhoneRequired())
                    phone = phoneEditable != null ? phoneEditable.toString() : "";
                if (editable != null)
                    this.customerId = editable.toString();
                refresh();
            }
        }
        return false;
    }

    /**
     * Keyboard Done handler for the quantity field, with the same check as onQuantityNextClicked;
     * returning false leaves the action unconsumed.
     */
    private boolean onQuantityEditorAction(TextInputEditText quantityText, TextInputLayout inputQuantity,
                                           String message, TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            var editable = quantityText.getText();
            if (editable == null || editable.length() == 0) {
                inputQuantity.setError(message);
                inputQuantity.setErrorEnabled(true);
            } else {
                // parseInt throws NumberFormatException for text that is not an int, such as a
                // number past the int range.
                var q = Integer.parseInt(editable.toString());
                // Both bounds are inclusive. With a minimum of 1 and a maximum of 10, 0 and 11
                // show the helper as an error, while 5 becomes the quantity and refreshes, after
                // which show() moves past the quantity step.
                if (q < productInfo.getMinQuantity() || q > productInfo.getMaxQuantity()) {
                    inputQuantity.setError(message);
                    inputQuantity.setErrorEnabled(true);
                } else {
                    quantity = q;
                    refresh();
                }
            }
        }
        return false;
    }

    /**
     * Same keyboard-based visibility rule as the phone step's button.
     */
    private static void setQuantityNextVisibility(FloatingActionButton fab, boolean visible) {
        fab.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Validates the typed quantity against the product limits. Empty or out-of-range input shows
     * the helper message as the error; a valid value is stored and the dialog refreshes.
     */
    private void onQuantityNextClicked(TextInputEditText quantityText, TextInputLayout inputQuantity, String message,
                                       View view) {
        var editable = quantityText.getText();
        if (editable == null || editable.length() == 0) {
            inputQuantity.setError(message);
            inputQuantity.setErrorEnabled(true);
        } else {
            var q = Integer.parseInt(editable.toString());
            if (q < productInfo.getMinQuantity() || q > productInfo.getMaxQuantity()) {
                inputQuantity.setError(message);
                inputQuantity.setErrorEnabled(true);
            } else {
                quantity = q;
                refresh();
            }
        }
    }

    /**
     * Same peek-height adjustment, applied to the quantity step.
     */
    private static void expandQuantitySheet(View quantityDialog, DialogInterface dialog) {
        var bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(quantityDialog.getHeight());
        }
    }

    /**
     * Closes the address list without choosing one.
     */
    private void onShippingCloseClicked(View view) {
        dismiss();
    }

    /**
     * Same as the empty-shipping add button: closes the checkout and opens the address screen in
     * add mode.
     */
    private void onShippingAddClicked(View view) {
        dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
    }

    /**
     * Same peek-height adjustment, applied to the address list.
     */
    private static void expandShippingSheet(View shippingDialog, DialogInterface dialog) {
        var bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(shippingDialog.getHeight());
        }
    }

    /**
     * null becomes "" so show() and prepareOrder can treat the value as a string.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId == null ? "" : customerId;
    }

    /**
     * Only prefills the customer id field of the phone step.
     */
    public void setCustomerIdInput(String customerIdInput) {
        this.customerIdInput = customerIdInput;
    }

    /**
     * Replaces the end icon of the phone step's customer id field; the primary-color tint is
     * applied either way.
     */
    public void setEndIcon(Drawable endIcon) {
        this.endIcon = endIcon;
    }

    public void setProductImage(Drawable productImage) {
        this.productImage = productImage;
    }

    /**
     * With a listener set, messages, created orders and field icon taps go to it instead of the
     * built-in dialog and screens.
     */
    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * Input under three characters is kept unchanged, and null becomes "". For example, "+62
     * 812-3456" becomes "628123456" and then "08123456", while "+6" stays "+6".
     */
    public void setPhone(String phone) {
        // Keeps digits only and turns a leading 628 into the local 08 form
        phone = (phone == null || phone.length() < 3) ? (phone == null ? "" : phone) :
                phone.replaceAll("[\\D]", "");
        if (phone.startsWith("628"))
            phone = "08" + phone.substring(3);
        this.phone = phone;
    }

    public void setPhoneInput(String phoneInput) {
        this.phoneInput = phoneInput;
    }

    /**
     * Also loads the product detail for the product's type from the session, so it must be called
     * before show(), which reads both.
     */
    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = productInfo;
        productDetail = session.getProductDetail(productInfo.getType());
    }

    /**
     * Picks the screen for the current state before showing. A product with shipping and no stored
     * address gets the empty prompt. Otherwise, if the quantity lies within the product's limits
     * or the maximum is 1 or less, the next gap decides: without shipping, a missing required
     * phone or customer id opens the phone step; with shipping, a missing address opens the
     * address list; and with nothing missing the summary opens. Any other quantity opens the
     * quantity step, so limits 1 to 5 with quantity 0 ask for a quantity first.
     */
    @Override
    public void show() {
        if (productInfo.getShippingMode() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
            showEmptyShipping();
        } else if ((productInfo.getMinQuantity() <= quantity && quantity <= productInfo.getMaxQuantity()) || productInfo.getMaxQuantity() <= 1) {
            if (((phone.isEmpty() && productDetail.isPhoneRequired()) || (productDetail.getCustomerIdLabel() != null && customerId.isEmpty())) && productInfo.getShippingMode() == 0) {
                showPhoneDialog();
            } else if (productInfo.getShippingMode() != 0 && shippingAddress == null) {
                showShippingDialog();
            } else {
                showOrderDetails();
            }
        } else {
            showQuantityDialog();
        }
        super.show();
    }

    /**
     * Lets a host take over the dialog's outputs. Icon taps hand over the field to fill, onMessage
     * replaces the message dialog, and onOrderCreated replaces opening the details screen and
     * finishing the activity.
     */
    public interface OrderListener {
        void onPhoneIconClicked(TextInputEditText textInputEditText);

        void onCustomerIdIconClicked(TextInputEditText textInputEditText);

        void onMessage(String message);

        void onOrderCreated(int id);
    }

    /**
     * Caches the views of one courier row.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final TextView estimation;
        private final TextView cost;

        CourierViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            name = itemView.findViewById(R.id.name);
            estimation = itemView.findViewById(R.id.estimation);
            cost = itemView.findViewById(R.id.cost);
        }
    }

    /**
     * Caches one payment row's views; the icon marks disabled options.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView name;
        private final ImageView icon;

        PaymentViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            name = itemView.findViewById(R.id.name);
            icon = itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Caches the views of one address row.
     */
    static class ShippingViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView receiver;
        private final TextView phone;
        private final TextView address;

        ShippingViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            receiver = itemView.findViewById(R.id.shippingReceiver);
            phone = itemView.findViewById(R.id.shippingPhone);
            address = itemView.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Shows a sheet of choices described by a JSON object and submits the picked one. The JSON
     * supplies items with id, name, description and price, a title, an optional message, button
     * labels and the url to post to; every post also carries the transaction id.
     */
    public static class ProductChoicesDialog {

        private final Activity activity;
        private final int transactionId;
        private final JSONObject json;
        private LoadingDialog loadingDialog;
        private BottomSheetDialog dialog;

        /**
         * Only stores its inputs; nothing is built until show().
         */
        public ProductChoicesDialog(Activity activity, int transactionId, JSONObject json) {
            this.activity = activity;
            this.transactionId = transactionId;
            this.json = json;
        }

        private void onCancelClicked(View view) {
            dialog.dismiss();
        }

        /**
         * Without a selection, a fixed toast appears and nothing is sent; otherwise the item and
         * url go to submitChoice.
         */
        private void onChoiceSelected(ChoiceAdapter adapter, String url, View view) {
            var selectedItem = adapter.getSelectedItem();
            if (selectedItem == null)
                ToastHelper.make(activity, "Silakan pilih item terlebih dahulu!",
                        Toast.LENGTH_SHORT, ToastHelper.STYLE_DEFAULT).show();
            else
                submitChoice(url, selectedItem);
        }

        /**
         * Runs once the sheet is visible: sets the peek height to the content, wires the cancel
         * button and reads "url" from the JSON. A missing url shows the JSON error as a toast and
         * leaves the positive button with no handler.
         */
        private void onDialogShown(View productChoicesDialogView, MaterialButton negativeButton,
                                   MaterialButton positiveButton, ChoiceAdapter adapter, DialogInterface dialog) {
            var bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setPeekHeight(productChoicesDialogView.getHeight());
            }
            negativeButton.setOnClickListener(this::onCancelClicked);
            try {
                var url = json.getString("url");
                positiveButton.setOnClickListener(v -> onChoiceSelected(adapter, url, v));
            } catch (JSONException e) {
                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT,
                        ToastHelper.STYLE_DEFAULT).show();
            }
        }

        /**
         * Posts the choice and polls. A success answer without transaction id, redirect url or
         * message is retried after 5 seconds. Polling ends on one of those results, on an error,
         * or after dismissLoading(), which clears loadingDialog so neither the next answer nor a
         * pending retry goes on.
         */
        private void submitChoice(String url, ChoiceAdapter.ChoiceItem item) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                        .setMessage(activity.getString(R.string.processing))
                        .setCancelable(false).build();
            }
            if (!loadingDialog.isShowing())
                loadingDialog.show();
            // The post carries the session's base params plus this transaction id and the chosen
            // item's id.
            var session = AppSession.getInstance(activity);
            var params = session.getBaseParams();
            params.put("transaction_id", String.valueOf(transactionId));
            params.put("id", item.getId());
            new ApiClient(activity).request(url, params, new ApiClient.ApiCallback() {
                @Override
                public void onError(@NonNull String error) {
                    // The loading dialog is dismissed but kept, so isLoading() still reports true
                    // afterwards.
                    loadingDialog.dismiss();
                    ToastHelper.make(activity, error, Toast.LENGTH_SHORT,
                            ToastHelper.STYLE_DEFAULT).show();
                }

                @Override
                public void onSuccess(String response) {
                    Log.d("xxxx", response);
                    try {
                        var json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            var redirectUrl = json.has("redirect_url") ?
                                    json.getString("redirect_url") : "";
                            // message is an array whose first element is the toast text and whose
                            // second is the toast style passed to ToastHelper.
                            var message = json.has("message") ? json.getJSONArray("message") : null;
                            // Shadows the field; 0 means the answer held no transaction id.
                            var transactionId = json.has("transaction_id") ? json.getInt("transaction_id") : 0;
                            if (loadingDialog == null)
                                return;
                            // Checked in order: a transaction id opens its details, then a
                            // redirect url opens through the session, then a message is shown as a
                            // toast. Each branch closes both the loading dialog and the choices
                            // sheet.
                            if (transactionId != 0) {
                                loadingDialog.dismiss();
                                dialog.dismiss();
                                var intent = new Intent(activity, TransactionDetailsActivity.class);
                                intent.putExtra("id", transactionId);
                                activity.startActivity(intent);
                            } else if (!redirectUrl.isEmpty()) {
                                loadingDialog.dismiss();
                                dialog.dismiss();
                                session.openUrl(redirectUrl);
                            } else if (message != null) {
                                loadingDialog.dismiss();
                                dialog.dismiss();
                                ToastHelper.make(activity, message.getString(0),
                                        Toast.LENGTH_SHORT, message.getInt(1)).show();
                            } else {
                                // No result yet: ask again after five seconds
                                new Handler(Looper.getMainLooper()).postDelayed(() -> activity.runOnUiThread(() -> {
                                    if (loadingDialog != null)
                                        submitChoice(url, item);
                                }), 5000);
                            }
                        } else {
                            if (loadingDialog == null)
                                return;
                            loadingDialog.dismiss();
                            ToastHelper.make(activity, json.getString("message"),
                                    Toast.LENGTH_SHORT, ToastHelper.STYLE_DEFAULT).show();
                        }
                    } catch (JSONException e) {
                        if (loadingDialog == null)
                            return;
                        loadingDialog.dismiss();
                        ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT,
                                ToastHelper.STYLE_DEFAULT).show();
                    }
                }
            });
        }

        /**
         * Reads the button.show_list label from the JSON and falls back to a fixed label when it
         * is missing.
         */
        public String getShowListLabel() {
            try {
                return json.getJSONObject("button").getString("show_list");
            } catch (JSONException e) {
                return "TAMPILKAN DAFTAR";
            }
        }

        /**
         * Reports whether a loading dialog exists, not whether it is showing. It stays true after
         * a finished or failed submission dismisses the dialog, until dismissLoading clears it.
         */
        public boolean isLoading() {
            return loadingDialog != null;
        }

        /**
         * Builds and shows the choices sheet and returns this for chaining. It throws
         * JSONException before any sheet appears when items, an item's fields, the title or the
         * button labels are missing.
         */
        public ProductChoicesDialog show() throws JSONException {
            var productChoicesDialogView = View.inflate(activity, R.layout.product_choices_dialog, null);
            var recyclerView = productChoicesDialogView.<RecyclerView>findViewById(R.id.recyclerView);
            var adapter = new ChoiceAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            // Taps go straight to selectItem, so the adapter keeps its own single selection.
            adapter.setListener(adapter::selectItem);
            var items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                var item = items.getJSONObject(i);
                var choiceItem = new ChoiceAdapter.ChoiceItem();
                choiceItem.setId(item.getString("id"));
                choiceItem.setName(item.getString("name"));
                choiceItem.setDescription(item.getString("description"));
                choiceItem.setPrice(item.getString("price"));
                adapter.addItem(choiceItem);
            }
            productChoicesDialogView.<TextView>findViewById(R.id.title).setText(json.getString("title"));
            // The message line appears only for a present, non-empty message.
            if (json.has("message") && !json.getString("message").isEmpty()) {
                var textView = productChoicesDialogView.<TextView>findViewById(R.id.message);
                textView.setText(json.getString("message"));
                textView.setVisibility(View.VISIBLE);
            }
            var negativeButton = productChoicesDialogView.<MaterialButton>findViewById(R.id.sButton2);
            negativeButton.setText(json.getJSONObject("button").getString("order_negative"));
            var positiveButton = productChoicesDialogView.<MaterialButton>findViewById(R.id.sButton1);
            positiveButton.setText(json.getJSONObject("button").getString("order_positive"));
            dialog = new BottomSheetDialog(activity);
            dialog.setContentView(productChoicesDialogView);
            dialog.setOnShowListener(d -> onDialogShown(productChoicesDialogView, negativeButton, positiveButton, adapter, d));
            dialog.show();
            return this;
        }

        /**
         * Hides and drops the loading dialog; any pending submitChoice retry or answer then finds
         * it null and stops.
         */
        public void dismissLoading() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        /**
         * Single-selection list of choices. The selected flag lives on each ChoiceItem, and rows
         * are redrawn through notifyItemChanged.
         */
        static class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder> {
            OnChoiceSelectedListener listener;
            ArrayList<ChoiceItem> items = new ArrayList<>();

            private void onItemClicked(int position, View v) {
                listener.onItemSelected(position);
            }

            /**
             * Notifies only the new last position, so existing rows are not rebound.
             */
            public void addItem(ChoiceItem item) {
                items.add(item);
                notifyItemInserted(items.size() - 1);
            }

            /**
             * Returns the first selected item, or null when none is selected.
             */
            public ChoiceItem getSelectedItem() {
                for (int i = 0; i < items.size(); i++) {
                    var item = items.get(i);
                    if (item.isSelected())
                        return item;
                }
                return null;
            }

            /**
             * A selected card gets fixed highlight stroke and background colors and shows its
             * description rendered from HTML when that is non-empty. An unselected card gets a
             * gray stroke on white with the body hidden. Icon tint and divider follow the stroke
             * color in both cases.
             */
            @Override
            public void onBindViewHolder(ChoiceViewHolder holder, int position) {
                var item = items.get(position);
                holder.nameText.setText(item.getName());
                holder.priceText.setText(item.getPrice());
                var cardView = (MaterialCardView) holder.itemView;
                int strokeColor;
                if (item.isSelected()) {
                    strokeColor = Color.parseColor("#2196f3");
                    cardView.setStrokeColor(strokeColor);
                    cardView.setCardBackgroundColor(Color.parseColor("#c5e5ff"));
                    if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                        // FROM_HTML_MODE_LEGACY needs API 24, so older versions use the
                        // one-argument fromHtml.
                        holder.descriptionText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY) :
                                Html.fromHtml(item.getDescription()));
                        holder.body.setVisibility(View.VISIBLE);
                    } else {
                        holder.descriptionText.setText("");
                        holder.body.setVisibility(View.GONE);
                    }
                } else {
                    strokeColor = holder.itemView.getContext().getResources().getColor(R.color.gray);
                    cardView.setStrokeColor(strokeColor);
                    cardView.setCardBackgroundColor(Color.WHITE);
                    holder.descriptionText.setText("");
                    holder.body.setVisibility(View.GONE);
                }
                holder.icon.setImageTintList(ColorStateList.valueOf(strokeColor));
                holder.divider.setBackgroundColor(strokeColor);
                // The handler captures the bound position, which stays valid because this class
                // only appends items and updates them in place.
                if (listener != null)
                    holder.itemView.setOnClickListener(v -> onItemClicked(position, v));
            }

            @Override
            public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                var view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_choices_list_item,
                        parent, false);
                return new ChoiceViewHolder(view);
            }

            public void setListener(OnChoiceSelectedListener listener) {
                this.listener = listener;
            }

            /**
             * Clears every selected item, remembering the last index cleared, then selects index
             * unless that index was just cleared. Integer.MAX_VALUE never matches a real index, so
             * with nothing selected the tapped item is always selected. For example, with item 2
             * selected, tapping 4 clears 2 and selects 4.
             */
            public void selectItem(int index) {
                int position = Integer.MAX_VALUE;
                for (int i = 0; i < items.size(); i++) {
                    var item = items.get(i);
                    if (item.isSelected()) {
                        item.setSelected(false);
                        items.set(i, item);
                        notifyItemChanged(i);
                        position = i;
                    }
                }
                // Tapping the selected item again only clears the selection
                if (position != index) {
                    var item = items.get(index);
                    item.setSelected(true);
                    items.set(index, item);
                    notifyItemChanged(index);
                }
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            interface OnChoiceSelectedListener {
                void onItemSelected(int index);
            }

            /**
             * Plain holder for one choice's JSON fields plus its selection flag.
             */
            static class ChoiceItem {
                private String id;
                private String name;
                private String description;
                private String price;
                private boolean selected;

                public String getDescription() {
                    return description;
                }

                public String getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }

                public String getPrice() {
                    return price;
                }

                public boolean isSelected() {
                    return selected;
                }

                public void setDescription(String description) {
                    this.description = description;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public void setPrice(String price) {
                    this.price = price;
                }

                public void setSelected(boolean selected) {
                    this.selected = selected;
                }
            }

            /**
             * Caches a choice card's views; body wraps the description and is shown only for a
             * selected card.
             */
            static class ChoiceViewHolder extends RecyclerView.ViewHolder {
                private final TextView nameText;
                private final TextView priceText;
                private final ImageView icon;
                private final LinearLayout body;
                private final View divider;
                private final TextView descriptionText;

                ChoiceViewHolder(View itemView) {
                    super(itemView);
                    nameText = itemView.findViewById(R.id.name);
                    priceText = itemView.findViewById(R.id.price);
                    icon = itemView.findViewById(R.id.icon);
                    body = itemView.findViewById(R.id.body);
                    divider = itemView.findViewById(R.id.divider);
                    descriptionText = itemView.findViewById(R.id.description);
                }
            }
        }
    }
}
