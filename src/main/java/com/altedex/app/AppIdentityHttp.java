/*
 * Sends one JSON request to an identity endpoint and returns its status with the body as text.
 * Every step runs under an operation that is checked between stages, limits both timeouts to its
 * remaining time, and is attached to the connection for the call's duration. Redirects are not
 * followed. Error responses are read from the error stream, and any body is capped at 64 KiB. The
 * connection is detached and disconnected in finally once the try block has been entered.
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

final class AppIdentityHttp {
    /**
     * The cap is 65,536 bytes and applies to success and error bodies alike.
     */
    static final int MAX_RESPONSE_BYTES = 64 * 1024;

    interface Connections {
        HttpURLConnection open(URL url) throws IOException;
    }

    static final class Response {
        final int status;
        /**
         * The body is decoded as UTF-8 and is empty when there is no response stream.
         */
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Connections connections;

    AppIdentityHttp(Connections connections) {
        this.connections = connections;
    }

    Response request(
            String origin,
            String method,
            String path,
            JSONObject body,
            String bearerToken,
            String anonymousId,
            AppAccountAuthOperation operation
    ) throws Exception {
        operation.check();
        HttpURLConnection connection =
                connections.open(new URL(origin + path));
        // Attaching happens before the try, so detach and disconnect run only for a connection
        // that was attached.
        operation.attach(connection);
        try {
            operation.check();
            // A redirect status is returned to the caller as it stands; being below 400, its body
            // is read from the input stream.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            // Each timeout is the shorter of its fixed cap (5 s to connect, 8 s to read) and the
            // operation's remaining time.
            connection.setConnectTimeout(
                    (int) Math.min(5_000L, operation.remainingMillis()));
            connection.setReadTimeout(
                    (int) Math.min(8_000L, operation.remainingMillis()));
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null && !bearerToken.isEmpty()) {
                connection.setRequestProperty(
                        "Authorization", "Bearer " + bearerToken);
            }
            // The anonymous id is sent only if it is 1 to 128 letters, digits, underscores or
            // hyphens; any other value is silently left off.
            if (anonymousId != null && anonymousId.matches("[A-Za-z0-9_-]{1,128}")) {
                connection.setRequestProperty("X-Anonymous-Id", anonymousId);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type", "application/json; charset=utf-8");
                operation.check();
                // For the register and password paths only, the operation is marked before the
                // body is written, so it records that this mutating request may have reached the
                // server.
                if (path.equals("/app-auth/register")
                        || path.equals("/app-auth/password")) {
                    operation.markMutationDispatched();
                }
                try (OutputStream output =
                             new BufferedOutputStream(connection.getOutputStream())) {
                    output.write(body.toString()
                            .getBytes(StandardCharsets.UTF_8));
                    operation.check();
                }
            }
            operation.check();
            int status = connection.getResponseCode();
            operation.check();
            // Statuses of 400 and above read the error stream, which may be null; in that case the
            // body stays empty.
            InputStream input = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            String raw = "";
            if (input != null) {
                try (InputStream closing = new BufferedInputStream(input);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[2048];
                    while (true) {
                        operation.check();
                        int read = closing.read(chunk);
                        operation.check();
                        if (read == -1) {
                            break;
                        }
                        // Checks the remaining room before writing. For example, with 65,000 bytes
                        // buffered a 2,048-byte read throws, while a body of exactly 65,536 bytes
                        // is accepted.
                        if (read > MAX_RESPONSE_BYTES - output.size()) {
                            throw new IOException(
                                    "Identity response exceeded the client limit.");
                        }
                        output.write(chunk, 0, read);
                    }
                    // Decoding happens only after every chunk is collected, so a multi-byte
                    // character split across reads is still decoded correctly.
                    raw = new String(
                            output.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            operation.check();
            return new Response(status, raw);
        } finally {
            operation.detach(connection);
            connection.disconnect();
        }
    }
}
