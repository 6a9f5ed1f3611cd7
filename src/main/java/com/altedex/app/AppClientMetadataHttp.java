/*
 * Performs the PUT of one JSON snapshot to the owner's API base under its bearer token and returns
 * the parsed reply. put() checks the owner and serialises the snapshot to UTF-8 up front so it can
 * stream a fixed length. It reads the body from the error or input stream depending on status.
 * Only then does it raise a StatusException carrying the code, which callers such as the 401 retry
 * inspect. read() caps any body at 64 KiB.
 */
package com.altedex.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Sends one client-metadata snapshot with PUT /app/client-metadata under the owner's session. */
final class AppClientMetadataHttp {
    static final String PATH = "/app/client-metadata";
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /**
     * Carries the HTTP status so callers can branch on it, for example retrying only on 401.
     */
    static final class StatusException extends IOException {
        final int statusCode;

        StatusException(int statusCode) {
            super("Client metadata request failed (HTTP " + statusCode + ").");
            this.statusCode = statusCode;
        }
    }

    private final AppIdentityHttp.Connections connections;

    AppClientMetadataHttp(AppIdentityHttp.Connections connections) {
        this.connections = connections;
    }

    JSONObject put(AppClientMetadataReporter.Owner owner, JSONObject snapshot) throws Exception {
        // An empty base or token fails before any connection is opened.
        if (owner.apiBase.isEmpty() || owner.sessionToken.isEmpty()) {
            throw new IllegalStateException("The App API is unavailable.");
        }
        byte[] bytes = snapshot.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = connections.open(new URL(owner.apiBase + PATH));
        try {
            // Redirects are not followed, so the bearer token only goes to the API origin.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("PUT");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + owner.sessionToken);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // Fixed-length mode sends the exact byte count as Content-Length, for example 120 for
            // a 120-byte snapshot. It has to be set before getOutputStream().
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = new BufferedOutputStream(connection.getOutputStream())) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which can be null;
            // read() then returns "".
            InputStream input = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            // The body is drained before the status check, so an oversized error body raises the
            // size IOException instead of a StatusException.
            String text = read(input);
            if (status < 200 || status >= 300) throw new StatusException(status);
            // An empty 2xx body counts as an empty object; a body that is not an object throws.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream input = new BufferedInputStream(stream);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[2048];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // Comparing against the remaining room keeps the sum from overflowing. With 65,536
                // allowed and 65,000 already buffered, a 2,048-byte chunk exceeds the 536 bytes
                // left and throws.
                if (read > MAX_RESPONSE_BYTES - output.size()) {
                    throw new IOException("Client metadata response exceeded the client limit.");
                }
                output.write(chunk, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
