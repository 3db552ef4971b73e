/*
 * Stand-in for the app's API server: the get, order, choice and page/NAME calls that the app makes,
 * answered from the catalogue in stubs/catalogue.json, a balance, and the orders, transactions and
 * tokens it keeps in memory. Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=stub.ApiServer [-Dexec.args=PORT]; tests start it on a free loopback port.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private static final Pattern PART = Pattern.compile("requests\\[(\\w+)](?:\\[(\\w+)])?");
    private final HttpServer server;
    /** The catalogue data; tests may change it. */
    public final JSONObject catalogue;
    private final Random random = new Random();
    private int nextId = 1001;
    public long balance;
    /** Transactions by id, each with the order fields that created it. */
    public final Map<Integer, Transaction> transactions = new HashMap<>();
    /** Tokens sent (outside the app) for orders that need one, by phone. */
    public final Map<String, String> tokens = new HashMap<>();
    /** The path of every request, in order. */
    public final List<String> paths = new ArrayList<>();

    public class Transaction {
        final int id = nextId++;
        public final Map<String, String> fields;
        final JSONObject product;
        public final JSONArray details = new JSONArray();
        String choice;
        boolean bought;

        Transaction(Map<String, String> fields, JSONObject product) {
            this.fields = fields;
            this.product = product;
            details.put(new JSONArray().put("ID Transaksi").put(String.valueOf(id)));
            transactions.put(id, this);
        }
    }

    public ApiServer(int port) throws IOException, JSONException {
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8));
        balance = catalogue.getLong("balance");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        var server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stub on " + server.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        var path = exchange.getRequestURI().getPath();
        paths.add(path);
        var fields = new HashMap<String, String>();
        for (var pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            var i = pair.indexOf('=');
            if (i > 0)
                fields.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        var base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String body;
        var type = "application/json";
        var status = 200;
        try {
            if (path.equals("/get")) {
                body = get(fields, base).toString();
            } else if (path.equals("/order")) {
                body = order(fields).toString();
            } else if (path.equals("/choice")) {
                body = choice(fields, base).toString();
            } else if (path.startsWith("/page/") && catalogue.getJSONObject("pages").has(path.substring(6))) {
                type = "text/html; charset=utf-8";
                body = "<!DOCTYPE html><html><body>" + catalogue.getJSONObject("pages").getString(path.substring(6)) + "</body></html>";
            } else {
                status = 404;
                body = "{\"success\": false, \"message\": \"Not found\"}";
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"success\": false, \"message\": \"Server error\"}";
        }
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    static String rupiah(long value) {
        var symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        return "Rp" + new DecimalFormat("#,##0", symbols).format(value);
    }

    private JSONObject product(String voucherId) throws JSONException {
        var products = catalogue.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (String.valueOf(products.getJSONObject(i).getInt("voucher_id")).equals(voucherId))
                return products.getJSONObject(i);
        }
        return null;
    }

    /** The province with that id and, inside it, the city with that id; null where either is unknown. */
    private JSONObject[] place(String provinceId, String cityId) throws JSONException {
        var provinces = catalogue.getJSONArray("provinces");
        for (int i = 0; i < provinces.length(); i++) {
            var province = provinces.getJSONObject(i);
            var cities = province.getJSONArray("cities");
            for (int j = 0; String.valueOf(province.getInt("id")).equals(provinceId) && j < cities.length(); j++) {
                if (String.valueOf(cities.getJSONObject(j).getInt("id")).equals(cityId))
                    return new JSONObject[]{province, cities.getJSONObject(j)};
            }
        }
        return null;
    }

    private static int number(String value, int fallback) {
        try {
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JSONObject get(Map<String, String> fields, String base) throws JSONException {
        var answer = new JSONObject().put("success", true);
        for (var field : fields.entrySet()) {
            Matcher m = PART.matcher(field.getKey());
            if (!m.matches())
                continue;
            var part = m.group(2) == null ? field.getValue() : m.group(1);
            if (answer.has(part))
                continue;
            if (part.equals("products")) {
                answer.put(part, new JSONObject().put("results", catalogue.getJSONArray("products"))
                        .put("details", catalogue.getJSONObject("details")).put("payments", catalogue.getJSONArray("payments")));
            } else if (part.equals("tos")) {
                answer.put(part, new JSONObject().put("content", catalogue.getJSONObject("pages").getString("tos")));
            } else if (part.equals("provinces")) {
                answer.put(part, catalogue.getJSONArray("provinces"));
            } else if (part.equals("testimonial")) {
                var all = catalogue.getJSONArray("testimonials");
                var size = catalogue.getInt("testimonial_page_size");
                var pages = (all.length() + size - 1) / size;
                var page = number(fields.get("requests[testimonial][page]"), 1);
                if (page < 1 || page > pages)
                    return refusal("Halaman " + page + " tidak ada");
                var results = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(all.length(), page * size); i++)
                    results.put(all.getJSONObject(i));
                answer.put(part, new JSONObject().put("pages", pages).put("results", results));
            } else if (part.equals("shipping_costs")) {
                answer.put(part, shippingCosts(fields));
            } else if (part.equals("transaction")) {
                var transaction = transactions.get(number(fields.get("requests[transaction][id]"), 0));
                if (transaction == null)
                    return refusal("Transaksi tidak ditemukan");
                var json = new JSONObject().put("id", transaction.id).put("details", transaction.details);
                if (transaction.product.has("choices"))
                    json.put("choices", new JSONObject(transaction.product.getJSONObject("choices").toString()).put("url", base + "choice"));
                answer.put(part, json);
            } else {
                return refusal("Permintaan " + part + " tidak dikenal");
            }
        }
        return answer;
    }

    /** Cost per courier: its rate per item, times one plus the provinces between origin and destination. */
    private JSONObject shippingCosts(Map<String, String> fields) throws JSONException {
        var product = product(fields.get("requests[shipping_costs][voucher_id]"));
        if (product == null || product.getInt("shipping_mode") == 0)
            return refusal("Produk ini tidak dikirim");
        var place = place(fields.get("requests[shipping_costs][province_id]"), fields.get("requests[shipping_costs][city_id]"));
        if (place == null)
            return refusal("Kota tujuan tidak dikenal");
        var quantity = number(fields.get("requests[shipping_costs][quantity]"), 1);
        var couriers = catalogue.getJSONArray("couriers");
        var results = new JSONArray();
        for (int i = 0; i < couriers.length(); i++) {
            var courier = couriers.getJSONObject(i);
            long cost = courierCost(courier, place[0], quantity);
            long amount = product.getLong("price_value") * quantity + cost;
            results.put(new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                    .put("cost", cost).put("cost_str", rupiah(cost)).put("etd", courier.getString("etd"))
                    .put("payment_amount", amount).put("payment_amount_str", rupiah(amount)));
        }
        return new JSONObject().put("success", true).put("results", results);
    }

    private long courierCost(JSONObject courier, JSONObject province, int quantity) throws JSONException {
        return courier.getLong("rate") * quantity * (1 + Math.abs(province.getInt("id") - catalogue.getInt("origin_province_id")));
    }

    private JSONObject order(Map<String, String> fields) throws JSONException {
        var product = product(fields.get("voucher_id"));
        if (product == null)
            return refusal("Produk tidak ditemukan");
        var detail = catalogue.getJSONObject("details").getJSONObject(product.getString("type"));
        var quantity = number(fields.get("quantity"), 1);
        var phone = fields.getOrDefault("phone", "");
        var customerId = fields.getOrDefault("id_plgn", "");
        long amount = product.getLong("price_value") * Math.max(quantity, 0);
        String error = null;
        JSONObject courier = null;
        JSONObject[] place = null;
        if (quantity < product.getInt("min_quantity") || quantity > product.getInt("max_quantity"))
            error = "Jumlah harus antara " + product.getInt("min_quantity") + " dan " + product.getInt("max_quantity");
        else if (!detail.isNull("customer_id_label") && customerId.isEmpty())
            error = detail.getString("customer_id_label") + " wajib diisi";
        else if (detail.getBoolean("phone_required") && phone.isEmpty())
            error = "Nomor HP wajib diisi";
        if (error == null && product.getInt("shipping_mode") != 0) {
            for (var key : new String[]{"name", "phone", "postal_code", "address", "courier_id"}) {
                if (fields.getOrDefault("shipping[" + key + "]", "").isEmpty())
                    error = "Data pengiriman belum lengkap";
            }
            place = place(fields.get("shipping[province_id]"), fields.get("shipping[city_id]"));
            var couriers = catalogue.getJSONArray("couriers");
            for (int i = 0; i < couriers.length(); i++) {
                if (couriers.getJSONObject(i).getString("id").equals(fields.get("shipping[courier_id]")))
                    courier = couriers.getJSONObject(i);
            }
            if (error == null && place == null)
                error = "Kota tujuan tidak dikenal";
            else if (error == null && courier == null)
                error = "Kurir tidak dikenal";
            else if (error == null)
                amount += courierCost(courier, place[0], quantity);
        }
        JSONObject payment = null;
        var payments = catalogue.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            if (payments.getJSONObject(i).getString("id").equals(fields.get("payment")))
                payment = payments.getJSONObject(i);
        }
        if (error == null && (payment == null || payment.getBoolean("disabled")))
            error = "Metode pembayaran tidak tersedia";
        else if (error == null && payment.getString("id").equals("balance") && amount > balance)
            error = "Saldo tidak cukup";
        if (error == null && product.optBoolean("need_token")) {
            var token = fields.getOrDefault("token", "");
            if (token.isEmpty()) {
                tokens.put(phone, String.format("%06d", random.nextInt(1000000)));
                return new JSONObject().put("success", true).put("status", false).put("need_token", true)
                        .put("message", "Masukkan token yang dikirim ke " + phone);
            }
            if (!token.equals(tokens.remove(phone)))
                error = "Token salah";
        }
        if (error != null)
            return new JSONObject().put("success", true).put("status", false).put("message", error);

        var paid = payment.getString("id").equals("balance");
        if (paid)
            balance -= amount;
        var transaction = new Transaction(fields, product);
        transaction.details.put(new JSONArray().put("Produk").put(product.getString("voucher_name")))
                .put(new JSONArray().put(detail.getString("provider_label")).put(product.getString("provider_name")));
        if (!customerId.isEmpty())
            transaction.details.put(new JSONArray().put(detail.optString("customer_id_label", "ID")).put(customerId));
        if (!phone.isEmpty())
            transaction.details.put(new JSONArray().put("Nomor HP").put(phone));
        transaction.details.put(new JSONArray().put("Jumlah").put(String.valueOf(quantity)));
        if (courier != null) {
            transaction.details.put(new JSONArray().put("Penerima").put(fields.get("shipping[name]")))
                    .put(new JSONArray().put("Alamat").put(fields.get("shipping[address]") + ", " + place[1].getString("name")
                            + ", " + place[0].getString("name") + " " + fields.get("shipping[postal_code]")))
                    .put(new JSONArray().put("Kurir").put(courier.getString("name")));
        }
        transaction.details.put(new JSONArray().put("Total").put(rupiah(amount)))
                .put(new JSONArray().put("Pembayaran").put(payment.getString("name")))
                .put(new JSONArray().put("Status").put(paid ? "Sukses" : "Menunggu pembayaran"));
        return created(transaction);
    }

    private static JSONObject created(Transaction transaction) throws JSONException {
        return new JSONObject().put("success", true).put("status", true).put("results", new JSONObject().put("id", transaction.id));
    }

    /**
     * The first call records the item picked; the next one for that item buys it from the balance,
     * or answers with the top-up page when the balance is too low.
     */
    private JSONObject choice(Map<String, String> fields, String base) throws JSONException {
        var transaction = transactions.get(number(fields.get("transaction_id"), 0));
        if (transaction == null || !transaction.product.has("choices"))
            return refusal("Transaksi tidak ditemukan");
        var items = transaction.product.getJSONObject("choices").getJSONArray("items");
        JSONObject item = null;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(fields.get("id")))
                item = items.getJSONObject(i);
        }
        if (item == null)
            return refusal("Item tidak ditemukan");
        if (transaction.bought)
            return new JSONObject().put("success", true).put("message", new JSONArray().put("Paket tambahan sudah dibeli").put(3));
        if (!item.getString("id").equals(transaction.choice)) {
            transaction.choice = item.getString("id");
            return new JSONObject().put("success", true);
        }
        transaction.choice = null;
        if (item.getLong("price_value") > balance)
            return new JSONObject().put("success", true).put("redirect_url", base + "page/topup");
        balance -= item.getLong("price_value");
        transaction.bought = true;
        var bought = new Transaction(fields, new JSONObject());
        bought.details.put(new JSONArray().put("Produk").put(item.getString("name")))
                .put(new JSONArray().put("Total").put(item.getString("price")))
                .put(new JSONArray().put("Pembayaran").put("Saldo"))
                .put(new JSONArray().put("Status").put("Sukses"));
        return new JSONObject().put("success", true).put("transaction_id", created(bought).getJSONObject("results").getInt("id"));
    }
}
