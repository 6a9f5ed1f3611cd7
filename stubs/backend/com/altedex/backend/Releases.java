// Part of the stand-in for the app's API server, which cannot be had here (see BackendStandIn).
package com.altedex.backend;

import static com.altedex.backend.BackendStandIn.API;

import com.altedex.backend.BackendStandIn.Call;
import com.altedex.backend.BackendStandIn.Fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * App releases: the latest published one (GET /app/releases/latest) and the test-only path that
 * publishes a release. The build the host runs (-Dbackend.release="versionName versionCode") is
 * published from the start.
 */
final class Releases {
    private final List<Map<String, Object>> published = new ArrayList<>();

    void register(BackendStandIn server) throws Fail {
        String[] build = System.getProperty("backend.release", "").trim().split(" ");
        if (build.length == 2) publish(build[0], build[1], "");
        server.on("GET", API + "/app/releases/latest", call -> latest());
        server.on("POST", "/__standin/releases", call ->
                publish(call.query("versionName"), call.query("versionCode"), call.query("url")));
    }

    private Object latest() throws Fail {
        Map<String, Object> latest = null;
        for (Map<String, Object> release : published) {
            if (latest == null || (Long) release.get("versionCode") > (Long) latest.get("versionCode")) {
                latest = release;
            }
        }
        if (latest == null) throw new Fail(404, "release_not_found", "No release is published.");
        return latest;
    }

    private Object publish(String versionName, String versionCode, String url) throws Fail {
        if (versionName.isBlank() || !versionCode.matches("[1-9][0-9]{0,8}")
                || !url.isEmpty() && !url.startsWith("https://")) {
            throw new Fail(400, "invalid_release",
                    "versionName, a positive versionCode and an https url are required.");
        }
        Map<String, Object> release = Json.object("versionName", versionName.trim(),
                "versionCode", Long.parseLong(versionCode), "url", url.isEmpty() ? null : url);
        published.add(release);
        return release;
    }
}
