/*
 * Turns an operation label and an exception into a short status line: the trimmed label followed
 * by one bracketed category, chosen by the exception's type in a fixed order.
 */
package com.altedex.app;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

final class AppOperationalPreferenceError {
    private AppOperationalPreferenceError() {
    }

    static String display(String operation, Exception error) {
        final String base = operation == null ? "" : operation.trim();
        if (error instanceof AppOperationalMessageClient.ApiException) {
            final AppOperationalMessageClient.ApiException apiError =
                    (AppOperationalMessageClient.ApiException) error;
            // The server code is shown only if it has 1 to 48 letters, digits, underscores or
            // hyphens. For example, status 404 with code not_found on "Save" gives "Save (HTTP 404
            // · not_found)", while a code containing a space shows only the status.
            final String safeCode = apiError.code.matches("[A-Za-z0-9_-]{1,48}") ? apiError.code : "";
            return base + " (HTTP " + apiError.statusCode + (safeCode.isEmpty() ? "" : " · " + safeCode) + ")";
        }
        // This check must come before the IOException branch because SocketTimeoutException is a
        // subclass of IOException.
        if (error instanceof SocketTimeoutException) {
            return base + " (TIMEOUT)";
        }
        if (error instanceof IOException) {
            return base + " (NETWORK)";
        }
        if (error instanceof IllegalStateException || error instanceof JSONException) {
            return base + " (INVALID_RESPONSE)";
        }
        if (error instanceof IllegalArgumentException) {
            return base + " (INVALID_REQUEST)";
        }
        return base + (error == null ? " (EMPTY_RESPONSE)" : " (ERROR)");
    }
}
