/*
 * Creates and looks up membership payment orders on the app backend, sending the signed-in
 * session's bearer token. All instances share one background thread, so requests run one at a time
 * in the order they were submitted. Every result is posted back to the main looper through a
 * single Callback type. createOrder sends the chosen product and reads the reference and payment
 * link using AppFastpayCheckout's checks; queryOrder fetches an order by its reference and reports
 * its status.
 */
package com.altedex.app;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppFastpayClient {
    /**
     * The thread is a daemon, so it does not keep the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "streamapp-fastpay");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String apiBaseUrl;

    interface Callback { void complete(String outTradeNo, String payUrl, Exception error); }

    AppFastpayClient(String apiBaseUrl) {
        // Trailing slashes are stripped so that appending a path that starts with "/" gives a
        // single slash; null becomes empty, which request then refuses.
        this.apiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl.trim().replaceAll("/+$", "");
    }

    void createOrder(String productCode, Callback callback) {
        EXECUTOR.execute(() -> {
            String outTradeNo = null;
            String payUrl = null;
            Exception failure = null;
            try {
                // Only the two known product codes are sent; any other code fails before any
                // network call, and the error still reaches the callback.
                if (!"luma-plus-weekly".equals(productCode) && !"luma-plus-lifetime".equals(productCode)) {
                    throw new IllegalArgumentException("Invalid membership product");
                }
                JSONObject request = new JSONObject();
                request.put("productCode", productCode);
                request.put("device", "mobile");
                request.put("returnTarget", "app");
                JSONObject response = request("POST", "/app/memberships/fastpay/orders", request);
                String body = response.toString();
                // If the reference check throws, the link is never read and both callback values
                // stay null; if only the link fails, the callback gets the reference together with
                // the error.
                outTradeNo = AppFastpayCheckout.outTradeNo(body);
                payUrl = AppFastpayCheckout.payUrl(body);
            } catch (Exception error) {
                failure = error;
            }
            // These are effectively final copies, so the main-thread lambda can capture them.
            String result = outTradeNo;
            String url = payUrl;
            Exception problem = failure;
            MAIN.post(() -> callback.complete(result, url, problem));
        });
    }

    void queryOrder(String outTradeNo, Callback callback) {
        EXECUTOR.execute(() -> {
            String url = null;
            Exception failure = null;
            try {
                JSONObject response = request("GET", "/app/memberships/fastpay/orders/" + outTradeNo, null);
                // For queries, the second callback argument carries the order status rather than a
                // link, and the first echoes the reference that was passed in.
                url = AppFastpayCheckout.orderStatus(response.toString());
            } catch (Exception error) { failure = error; }
            String result = url;
            Exception problem = failure;
            MAIN.post(() -> callback.complete(outTradeNo, result, problem));
        });
    }

    /**
     * Fails with "Sign in to continue" before opening a connection when either the base URL or the
     * session token is empty. Redirects are not followed, so a 3xx response is treated as a failed
     * request.
     */
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        String token = AppEventClient.sessionToken();
        if (apiBaseUrl.isEmpty() || token.isEmpty()) {
            throw new IllegalStateException("Sign in to continue");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(apiBaseUrl + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(12000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends a Content-Length header instead of using chunked
                // encoding.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            // Error responses are read from the error stream, which may be null, but their text is
            // discarded; only the status code reaches the exception message.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream == null ? "" : read(stream);
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Payment request failed (HTTP " + status + ")");
            }
            return new JSONObject(text);
        } finally {
            // Disconnect runs on success and on every exception.
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws Exception {
        try (BufferedInputStream reader = new BufferedInputStream(input);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int total = 0;
            for (int read; (read = reader.read(buffer)) != -1;) {
                total += read;
                // The running total is checked before writing, so a response of exactly 262144
                // bytes is accepted and one more byte throws.
                if (total > 262144) throw new IllegalStateException("Payment response too large");
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8);
        }
    }
}
