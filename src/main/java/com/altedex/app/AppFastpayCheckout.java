/*
 * Reads and checks the JSON body of a payment order response, and opens the checkout page. Every
 * method that extracts a field checks the order reference first, so a body with a malformed
 * reference is rejected even when its link or status is well formed. open asks AppFastpayClient to
 * create the order, hands the reference to the caller, then opens the payment link in a Custom
 * Tab; the result arrives on the main thread because the client posts it there.
 */
package com.altedex.app;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import java.net.URI;

import org.json.JSONObject;

final class AppFastpayCheckout {
    private AppFastpayCheckout() {}

    /**
     * Any failure is rethrown as one IllegalStateException with the cause attached, whether it is
     * a missing field, non-JSON text or a reference outside 6 to 64 letters, digits, underscores
     * or hyphens.
     */
    static String outTradeNo(String body) {
        try {
            String reference = new JSONObject(body).getString("outTradeNo");
            if (!reference.matches("[A-Za-z0-9_-]{6,64}")) {
                throw new IllegalStateException("Invalid order reference");
            }
            return reference;
        } catch (Exception error) {
            throw new IllegalStateException("Invalid FastPay order reference", error);
        }
    }

    /**
     * Accepts the link only when it parses as a URI with the https scheme, the one fixed payment
     * host (case-insensitive) and no user-info part; for example, a link with a username before
     * the host is refused.
     */
    static String payUrl(String body) {
        try {
            outTradeNo(body);
            String url = new JSONObject(body).getString("payUrl");
            URI parsed = new URI(url);
            if (!"https".equalsIgnoreCase(parsed.getScheme())
                || !"pay.fastpay.example".equalsIgnoreCase(parsed.getHost())
                || parsed.getUserInfo() != null) {
                throw new IllegalStateException("Invalid FastPay payment link");
            }
            return url;
        } catch (Exception error) {
            throw new IllegalStateException("Invalid FastPay payment link", error);
        }
    }

    static String orderStatus(String body) {
        try {
            outTradeNo(body);
            String status = new JSONObject(body).getString("status").trim();
            if (status.isEmpty()) throw new IllegalStateException("Invalid order status");
            return status;
        } catch (Exception error) {
            throw new IllegalStateException("Invalid FastPay order status", error);
        }
    }

    /**
     * Returns whether payUrl would accept the body, turning its exception into false.
     */
    static boolean isTrustedPayUrl(String body) {
        try {
            payUrl(body);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean containsPrivateMaterial(String body) {
        String normalized = body == null ? "" : body.toUpperCase();
        return normalized.contains("PRIVATE KEY") || normalized.contains("FASTPAY_PRIVATE_KEY");
    }

    static void open(Context context, AppFastpayClient client, String productCode) {
        open(context, client, productCode, ignored -> {});
    }

    /**
     * On failure the error message is shown as a toast and the callback is not called; on success
     * the callback gets the reference before the tab opens.
     */
    static void open(Context context, AppFastpayClient client, String productCode, OrderCallback callback) {
        client.createOrder(productCode, (reference, url, error) -> {
            if (error != null) {
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            callback.onCreated(reference);
            new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .build()
                    .launchUrl(context, Uri.parse(url));
        });
    }

    static boolean grantMembershipFromReturnUrl() {
        return false;
    }

    interface OrderCallback {
        void onCreated(String outTradeNo);
    }
}
