/*
 * Extracts a payment order reference from a VIEW intent that matches either the app's
 * custom-scheme return link or its HTTPS return path. Any other intent, a missing out_trade_no
 * parameter, or a reference outside 6 to 64 letters, digits, underscores or hyphens gives an empty
 * string, never null.
 */
package com.altedex.app;

import android.content.Intent;
import android.net.Uri;

final class AppFastpayReturnLink {
    private AppFastpayReturnLink() {}

    static String orderFromIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return "";
        Uri data = intent.getData();
        if (data == null) return "";
        String scheme = data.getScheme();
        String host = data.getHost();
        String path = data.getPath();
        boolean appLink = "streamapp".equalsIgnoreCase(scheme)
                && "fastpay".equalsIgnoreCase(host)
                && "/return".equals(path);
        boolean webLink = "https".equalsIgnoreCase(scheme)
                && "streamapp.example".equalsIgnoreCase(host)
                && "/api/v1/app/memberships/fastpay/return".equals(path);
        if (!appLink && !webLink) return "";
        String ref = data.getQueryParameter("out_trade_no");
        return ref != null && ref.matches("[A-Za-z0-9_-]{6,64}") ? ref : "";
    }
}
