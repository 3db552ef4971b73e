/*
 * Keeps one AppSession for each application context. It gives screens two private preference
 * files, API address building, price formatting, and lookups into the last stored catalogue.
 * getInstance makes a new instance when a different application context asks, and the catalogue
 * then starts empty again. The payment and description lookups return an empty list or null until
 * setCatalogue has run.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.IniKonter.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One per application, so one per process: the app settings, the signed-in user's data, the API addresses and the product
 * catalogue that the start screen loaded. The API base is the api_url string, or the api_url
 * preference where one is set.
 */
public class AppSession {

    /**
     * The singleton, reached only through the synchronized getInstance.
     */
    private static AppSession instance;
    private final Context context;
    /**
     * Empty until setCatalogue runs.
     */
    private JSONObject catalogue = new JSONObject();

    private AppSession(Context context) {
        // The application context is stored instead of the activity, so the singleton does not
        // hold onto a screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized AppSession getInstance(Context context) {
        // The stored application context is compared by identity, and a different one replaces the
        // instance along with its catalogue.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new AppSession(context);
        return instance;
    }

    public SharedPreferences getPreferences() {
        // The settings file holds api_url and the receipt header and footer read by the print
        // dialog.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public SharedPreferences getUserPreferences() {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public Map<String, String> getBaseParams() {
        // A new, empty, mutable map on every call, so each caller can add its own request keys
        // without affecting the others.
        return new HashMap<>();
    }

    public String getUrl(String name) {
        // The name is appended straight to the base. With a base ending in "/api/", get gives
        // "/api/get", so the base must carry its own trailing slash.
        return getPreferences().getString("api_url", context.getString(R.string.api_url)) + name;
    }

    public String getPageUrl(String name) {
        // For example, tos gives the base plus "page/tos".
        return getUrl("page/" + name);
    }

    public void openUrl(String url) {
        // The stored context is the application context, which can start an activity only with
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Rupiah with dots between thousands: 15000 gives "Rp15.000".
     */
    public String formatPrice(long price) {
        var symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        // The pattern "#,##0" has no decimals and at least one digit, so 0 gives "Rp0" and -1500
        // gives "Rp-1.500".
        return "Rp" + new DecimalFormat("#,##0", symbols).format(price);
    }

    /**
     * The products part of the get answer: results, details by type and payments.
     */
    public void setCatalogue(JSONObject catalogue) {
        // The whole object is replaced, not merged with the earlier one.
        this.catalogue = catalogue;
    }

    public ProductDetail getProductDetail(String type) {
        // details is keyed by the product type string.
        var json = catalogue.optJSONObject("details").optJSONObject(type);
        var detail = new ProductDetail();
        detail.setName(json.optString("name"));
        detail.setProviderLabel(json.optString("provider_label"));
        detail.setVoucherLabel(json.optString("voucher_label"));
        // isNull is true both for a JSON null and for a missing key, and either case gives a null
        // label.
        detail.setCustomerIdLabel(json.isNull("customer_id_label") ? null : json.optString("customer_id_label"));
        detail.setPhoneRequired(json.optBoolean("phone_required"));
        return detail;
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        var options = new ArrayList<PaymentOption>();
        var payments = catalogue.optJSONArray("payments");
        // A missing payments array gives an empty list.
        for (int i = 0; payments != null && i < payments.length(); i++) {
            var option = new PaymentOption();
            option.setId(payments.optJSONObject(i).optString("id"));
            option.setName(payments.optJSONObject(i).optString("name"));
            option.setDisabled(payments.optJSONObject(i).optBoolean("disabled"));
            options.add(option);
        }
        return options;
    }

    public String getProductDescription(String type, int voucherId) {
        JSONArray results = catalogue.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            var product = results.optJSONObject(i);
            // The first product matching both type and voucher id wins; the method returns null
            // when none matches.
            if (type.equals(product.optString("type")) && product.optInt("voucher_id") == voucherId)
                return product.optString("description");
        }
        return null;
    }
}
