/*
 * Encodes params as a form body and POSTs it on a new thread for each call. Every outcome is
 * posted back through a main-looper Handler, so the callbacks can touch views. A non-2xx status
 * becomes error_server with the code appended, and any IOException, whether from connecting,
 * writing or reading, becomes error_connecting.
 */
package helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.IniKonter.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts form fields to the API off the main thread and answers on the main thread: the body of a
 * 2xx answer to onSuccess, a readable message for anything else to onError.
 */
public class ApiClient {

    private final Context context;
    /**
     * Bound to the main looper, so the callbacks run on the main thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
        this.context = context;
    }

    public void request(String url, Map<String, String> params, ApiCallback callback) {
        new Thread(() -> {
            try {
                var body = new StringBuilder();
                for (var param : params.entrySet()) {
                    // The ampersand goes only between pairs. For example, a=1 and b="x y" give
                    // "a=1&b=x+y", in the map's own iteration order.
                    if (body.length() > 0)
                        body.append('&');
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                var connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // 15 s to connect and 30 s to read. A timeout throws an IOException and ends in
                // the catch below.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Integer division keeps only the hundreds digit, so 204 passes while 302 and 404
                // give 3 and 4 and fail.
                if (code / 100 != 2) {
                    // The message is built on the worker thread, and it ends with the status in
                    // brackets, such as " (500)".
                    var message = context.getString(R.string.error_server) + " (" + code + ")";
                    handler.post(() -> callback.onError(message));
                    return;
                }
                var response = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    in.transferTo(response);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                handler.post(() -> callback.onSuccess(response.toString(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // Only the generic string reaches the callback; the exception's own message is
                // dropped.
                handler.post(() -> callback.onError(context.getString(R.string.error_connecting)));
            }
        }).start();
    }

    public interface ApiCallback {
        void onError(@NonNull String message);

        void onSuccess(String response);
    }
}
