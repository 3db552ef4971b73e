/*
 * Start screen: it asks the get endpoint for the products part, stores that part in the session,
 * and turns each results item into both a ProductInfo and a list label. The two lists are filled
 * in the same loop and order, so a tapped row position picks the matching product for the checkout
 * dialog. The testimonial and terms buttons only start their screens.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.IniKonter.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.CheckoutDialog;
import data.ProductInfo;

/**
 * The start screen: loads the catalogue into the session and lists its products; a tap opens the
 * checkout for that product.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        findViewById(R.id.testimonial).setOnClickListener(v -> startActivity(new Intent(this, TestimonialActivity.class)));
        findViewById(R.id.tos).setOnClickListener(v -> startActivity(new Intent(this, TosActivity.class)));

        var params = session.getBaseParams();
        // The key names the part wanted, and the handler reads that part from the answer under the
        // same name, products.
        params.put("requests[0]", "products");
        // load shows its own dialog for a network error or a false success flag, so this handler
        // runs only on success. A JSONException it throws, such as one for a missing products key,
        // is also caught and shown by load.
        load(params, json -> showProducts(json.getJSONObject("products")));
    }

    /**
     * The catalogue is stored before parsing, so it stays in the session even if a later item
     * throws. Every field is read with a get call, so one missing or mistyped field in any item
     * ends the loop, and the list is never set.
     */
    private void showProducts(JSONObject catalogue) throws JSONException {
        session.setCatalogue(catalogue);
        var results = catalogue.getJSONArray("results");
        var products = new ArrayList<ProductInfo>();
        var names = new ArrayList<String>();
        for (int i = 0; i < results.length(); i++) {
            var item = results.getJSONObject(i);
            var product = new ProductInfo();
            product.setVoucherId(item.getInt("voucher_id"));
            product.setType(item.getString("type"));
            product.setProviderName(item.getString("provider_name"));
            product.setVoucherName(item.getString("voucher_name"));
            product.setPriceValue(item.getLong("price_value"));
            product.setPriceText(item.getString("price_text"));
            product.setMinQuantity(item.getInt("min_quantity"));
            product.setMaxQuantity(item.getInt("max_quantity"));
            product.setShippingMode(item.getInt("shipping_mode"));
            products.add(product);
            // Each row shows the voucher name above the price text the server sent.
            names.add(product.getVoucherName() + "\n" + product.getPriceText());
        }
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position indexes products directly, because products and names grew together one item at
        // a time. Each tap builds a new dialog.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            var checkoutDialog = new CheckoutDialog(this);
            checkoutDialog.setProductInfo(products.get(position));
            checkoutDialog.show();
        });
    }
}
