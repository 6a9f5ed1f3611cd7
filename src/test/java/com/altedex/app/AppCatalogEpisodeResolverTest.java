/*
 * Checks the resolver's ownership guard. When two owners begin for the same episode id, only the
 * later one stays current and only its callback runs. The API base is empty, so the load fails and
 * the delivered value is the final error rather than catalog data.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCatalogEpisodeResolverTest {
    private static final String ID = "2f1c6b8e-4a3d-4c2b-9e8f-1a2b3c4d5e6f";

    @Test
    public void onlyTheLatestOwnerGetsTheResult() throws Exception {
        File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "resolver-test");
        // No API base: the fetch fails without a server, and the final error is what is delivered.
        AppCatalogEpisodeResolver resolver = new AppCatalogEpisodeResolver(
                "", new AppPageDataCache(directory, System::currentTimeMillis));
        // Each begin for an id supersedes the guard returned before it, so stale reports false as
        // soon as current exists.
        AppCatalogEpisodeResolver.OwnerGuard stale = resolver.begin(ID);
        AppCatalogEpisodeResolver.OwnerGuard current = resolver.begin(ID);
        assertFalse(stale.current());
        assertTrue(current.current());

        List<String> delivered = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        resolver.load(stale, "en", false, (body, error, state) -> delivered.add("stale"));
        resolver.load(current, "en", false, (body, error, state) -> {
            delivered.add(state.isFinal ? "current-final" : "current-snapshot");
            errors.add(error);
        });
        // Polls for up to about five seconds, idling the main looper every 10 ms, because the
        // callback is posted there after the background fetch ends.
        for (int waited = 0; delivered.isEmpty() && waited < 5_000; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stale result is posted no later than the current one, so it would show by now.
        shadowOf(Looper.getMainLooper()).idle();
        // A single entry shows that the stale callback was suppressed and that no snapshot came
        // before the final result.
        assertEquals(List.of("current-final"), delivered);
        assertTrue(errors.get(0).getMessage().contains("not configured"));
    }
}
