package com.altedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.altedex.keystore.AndroidKeyStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part, shared by the start and the tests: the device's keystore, the backend stand-in
 * as its own process, time passing on the main looper, and the stand-in's control paths.
 */
final class AppHost {
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();
    private static Process backend;

    private AppHost() {}

    static synchronized void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        if (backend != null) return;
        // The API host's address from the hosts file the build made (127.0.0.1 unless told).
        String address = InetAddress.getByName("media-app.example").getHostAddress();
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dbackend.release=" + BuildConfig.VERSION_NAME + " " + BuildConfig.VERSION_CODE,
                "-Dbackend.address=" + address, "-cp", "target/test-classes", "com.altedex.backend.BackendStandIn",
                System.getProperty("backend.keystore"), "changeit")
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(
                new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8));
        String line = output.readLine();
        if (!"ready".equals(line)) throw new IllegalStateException("backend stand-in: " + line);
        Thread drain = new Thread(() -> {
            try {
                while (output.readLine() != null) { }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(AppHost::stop));
    }

    static synchronized void stop() {
        if (backend == null) return;
        backend.destroy();
        try {
            backend.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        backend = null;
    }

    /** Opens the app as its launcher (or a link) would. */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Leaves the app at a test's end, so no call of one test lands in the next. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        launched.clear();
    }

    /** The view with this tag in the topmost showing sheet that has one, or null. */
    static View dialogView(String tag) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = shown.get(i).isShowing() ? shown.get(i).getWindow().getDecorView().findViewWithTag(tag) : null;
            if (view != null) return view;
        }
        return null;
    }

    /** Taps the tab bar's tab with this label. */
    static void openTab(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /** Lets the main looper's clock advance while background calls finish, until done or timeout. */
    static boolean settle(long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The stand-in's last record of a saved watch-progress checkpoint, or null. */
    static JSONObject lastCheckpoint() {
        try {
            JSONArray log = control("GET", "/__standin/watch-log").getJSONArray("entries");
            for (int index = log.length() - 1; index >= 0; index--) {
                if ("progress".equals(log.getJSONObject(index).getString("kind"))) return log.getJSONObject(index);
            }
            return null;
        } catch (Exception unavailable) {
            return null;
        }
    }

    /** Calls a control path of the stand-in, e.g. GET /__standin/users/{id}. */
    static JSONObject control(String method, String path) throws Exception {
        return call(method, path, "", null);
    }

    /** A call of another device to the stand-in: with its session (or "") and a JSON body (or null). */
    static JSONObject call(String method, String path, String bearer, JSONObject request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://media-app.example" + path).openConnection();
        connection.setRequestMethod(method);
        if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        if (request != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream input = status < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            input.transferTo(body);
            if (status >= 300) throw new IllegalStateException(status + " " + body);
            return new JSONObject(body.toString(StandardCharsets.UTF_8));
        }
    }
}
