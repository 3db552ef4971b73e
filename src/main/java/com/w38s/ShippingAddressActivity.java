/*
 * Collects a shipping address. The province list is fetched once through load, and each province
 * pick refills the city drop-down from that province's cities array. save checks each id in
 * FIELDS, marks every empty field on its TextInputLayout, and goes on only when all of them are
 * filled. It then matches the typed province and city back to their JSON items by name to get
 * their ids, and writes the row through DatabaseHelper.
 */
package com.w38s;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.IniKonter.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import helper.DatabaseHelper;

/**
 * Form for a new shipping address: receiver, phone, province and city (from the server's lists),
 * postal code and address. Saving inserts a shipping_address row and closes the screen.
 */
public class ShippingAddressActivity extends BaseActivity {

    /**
     * save walks these ids in order, and each one must sit two parents deep inside a
     * TextInputLayout for the cast there to hold.
     */
    private static final int[] FIELDS = {R.id.receiver, R.id.phone, R.id.province, R.id.city, R.id.postalCode, R.id.address};
    /**
     * It starts as an empty array rather than null, so find and namesAdapter loop zero times if
     * they run before the answer arrives.
     */
    private JSONArray provinces = new JSONArray();
    private AutoCompleteTextView provinceView;
    private AutoCompleteTextView cityView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_address_activity);
        provinceView = findViewById(R.id.province);
        cityView = findViewById(R.id.city);
        // The city list follows the province picked
        provinceView.setOnItemClickListener((parent, view, position, id) -> {
            // Clears a city that may belong to the previous province. Passing false sets the text
            // without filtering, so the drop-down does not pop open.
            cityView.setText("", false);
            // The picked province is found again by its shown name, and its cities array feeds the
            // new adapter.
            cityView.setAdapter(namesAdapter(find(provinces, provinceView).optJSONArray("cities")));
        });
        findViewById(R.id.save).setOnClickListener(v -> save());

        var params = session.getBaseParams();
        params.put("requests[0]", "provinces");
        load(params, json -> {
            provinces = json.getJSONArray("provinces");
            provinceView.setAdapter(namesAdapter(provinces));
        });
    }

    /**
     * Names keep the array order, so adapter position i is element i of items. A missing name key
     * gives an empty string.
     */
    private ArrayAdapter<String> namesAdapter(JSONArray items) {
        var names = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++)
            names.add(items.optJSONObject(i).optString("name"));
        return new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names);
    }

    /**
     * The item of the list whose name the drop-down shows.
     */
    private static JSONObject find(JSONArray items, TextView view) {
        // An exact string match against the current text. With duplicate names, the first item
        // wins.
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optString("name").equals(view.getText().toString()))
                return items.optJSONObject(i);
        }
        // Reached when the text matches no name, for example text typed freely instead of picked
        // from the list.
        return null;
    }

    private String text(int id) {
        // Trimmed, so a field holding only spaces counts as empty in save.
        return this.<TextView>findViewById(id).getText().toString().trim();
    }

    private void save() {
        var complete = true;
        for (int id : FIELDS) {
            // The field sits inside a frame inside its TextInputLayout
            var layout = (TextInputLayout) findViewById(id).getParent().getParent();
            var empty = text(id).isEmpty();
            // The {FIELD} placeholder in the string resource takes the layout's hint. A null error
            // clears a mark left from an earlier failed save.
            layout.setError(empty ? getString(R.string.error_field_empty).replace("{FIELD}", layout.getHint()) : null);
            // The &= does not stop the loop, so every empty field is marked in one pass instead of
            // only the first one.
            complete &= !empty;
        }
        if (!complete)
            return;
        // The stored ids are the server's ids of the matched items, and their names are stored
        // alongside.
        var province = find(provinces, provinceView);
        var city = find(province.optJSONArray("cities"), cityView);
        var values = new ContentValues();
        values.put("name", text(R.id.receiver));
        values.put("phone", text(R.id.phone));
        values.put("province_id", province.optInt("id"));
        values.put("province", province.optString("name"));
        values.put("city_id", city.optInt("id"));
        values.put("city", city.optString("name"));
        values.put("postal_code", text(R.id.postalCode));
        values.put("address", text(R.id.address));
        // The column names are the ContentValues keys above; the screen closes right after the
        // insert.
        new DatabaseHelper(this).getWritableDatabase().insert("shipping_address", null, values);
        finish();
    }
}
