/*
 * Stand-in for the app's API server (https://media-app.example/api/v1), which cannot be had here.
 * A small JDK-only HTTPS server with in-memory state: every answer is computed from the requests
 * it got. It serves only the paths the app calls; later paths get added as the app's jobs need
 * them. Test-only control paths live under /__standin/.
 *
 *   java -cp target/test-classes com.altedex.backend.BackendStandIn <pkcs12-keystore> <password>
 *
 * Listens on -Dbackend.address (127.0.0.1 by default), port -Dbackend.port (443 by default),
 * publishes the release -Dbackend.release ("versionName versionCode") if given,
 * prints "ready" once listening and stops on stdin EOF or SIGTERM.
 */
package com.altedex.backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {
    static final String API = "/api/v1";
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_BODY = 1024 * 1024;

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, Pattern path, Handler handler) {
            this.method = method;
            this.path = path;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: BackendStandIn <pkcs12-keystore> <password>");
            System.exit(2);
        }
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        BackendStandIn backend = new BackendStandIn();
        Identity identity = new Identity();
        identity.register(backend);
        new Notifications(identity).register(backend);
        new Releases().register(backend);
        Membership membership = new Membership(identity);
        membership.register(backend);
        Catalog catalog = new Catalog(identity, membership::member);
        catalog.register(backend);
        Watching watching = new Watching(identity, catalog);
        watching.register(backend);
        new Referrals(identity, membership).register(backend);
        Community community = new Community(identity, catalog::collectionOf);
        community.register(backend);
        new Support(identity, community).register(backend);
        new Ads(identity).register(backend);
        new Library(identity, catalog, watching).register(backend);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(
                InetAddress.getByName(System.getProperty("backend.address", "127.0.0.1")),
                Integer.getInteger("backend.port", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", backend::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() != -1) {
            // Runs until the launcher closes stdin.
        }
        System.exit(0);
    }

    /** Registers a path; {name} segments match one path segment, read back with Call.param. */
    void on(String method, String path, Handler handler) {
        routes.add(new Route(
                method, Pattern.compile(path.replaceAll("\\{[A-Za-z]+\\}", "([^/]+)")), handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            body = dispatch(exchange);
        } catch (Fail fail) {
            status = fail.status;
            body = fail.body;
        } catch (Exception error) {
            error.printStackTrace();
            status = 500;
            body = Json.object("code", "internal_error", "message", String.valueOf(error));
        }
        Reply reply = body instanceof Reply ? (Reply) body : Reply.json(status, body);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Cache-Control", "no-store");
        reply.headers.forEach(headers::set);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Object dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher match = route.path.matcher(path);
            if (!match.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(exchange.getRequestMethod())) continue;
            Call call = new Call(exchange, match, read(exchange.getRequestBody()));
            synchronized (this) {
                return route.handler.handle(call);
            }
        }
        // The 405 answer here carries no Allow header, whereas HTTP requires an origin server to
        // list the methods the path does allow in an Allow header on every 405 response.
        throw pathKnown
                ? new Fail(405, "method_not_allowed", exchange.getRequestMethod() + " is not allowed here.")
                : new Fail(404, "not_found", "No such path: " + path);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            if (out.size() + n > MAX_BODY) throw new Fail(413, "payload_too_large", "Request body too large.");
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String time(long epochMs) {
        return TIME.format(Instant.ofEpochMilli(epochMs));
    }

    static String now() {
        return time(System.currentTimeMillis());
    }

    /** One request as the handlers see it. */
    static final class Call {
        private final HttpExchange exchange;
        private final Matcher match;
        private final byte[] raw;

        Call(HttpExchange exchange, Matcher match, byte[] raw) {
            this.exchange = exchange;
            this.match = match;
            this.raw = raw;
        }

        String param(int group) {
            return match.group(group);
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value.trim();
        }

        String bearer() {
            String value = header("Authorization");
            return value.regionMatches(true, 0, "Bearer ", 0, 7) ? value.substring(7).trim() : "";
        }

        String query(String name) {
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null) return "";
            try {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    if (key.equals(name)) {
                        return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    }
                }
            } catch (IllegalArgumentException badEscape) {
                return "";
            }
            return "";
        }

        /** The body as a JSON object; an empty body reads as {}. */
        @SuppressWarnings("unchecked")
        Map<String, Object> body() throws Fail {
            if (raw.length == 0) return new LinkedHashMap<>();
            try {
                Object value = Json.parse(new String(raw, StandardCharsets.UTF_8));
                if (value instanceof Map) return (Map<String, Object>) value;
            } catch (IllegalArgumentException ignored) {
                // Answered below.
            }
            throw new Fail(400, "invalid_json", "The request body must be a JSON object.");
        }
    }

    /** An answer with its own status and headers: JSON, or bytes such as media and images. */
    static final class Reply {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", contentType);
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=utf-8",
                    Json.write(body).getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An error answer: {"code", "message", ...}. */
    static final class Fail extends Exception {
        final int status;
        final Map<String, Object> body;

        Fail(int status, String code, String message) {
            super(message, null, false, false);
            this.status = status;
            this.body = Json.object("code", code, "message", message);
        }

        Fail with(String key, Object value) {
            body.put(key, value);
            return this;
        }
    }
}
