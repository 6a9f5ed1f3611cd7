/*
 * Exercises the client metadata reporter with a synchronous executor, an owner factory that reads
 * the current token field, and a sender that records each snapshot or throws while offline. The
 * tests cover nested pauses, skipping an unchanged snapshot across a restart through shared
 * preferences, retrying after a failed send, and refusing owners retired by a pause or a token
 * change.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppClientMetadataReporterTest {
    private final List<JSONObject> sent = new ArrayList<>();
    private String token = "token-1";
    private boolean offline;
    private SharedPreferences prefs;
    private AppClientMetadataReporter reporter;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("client_metadata_test", Context.MODE_PRIVATE);
        // Clearing with a synchronous commit keeps one test's recorded report from leaking into
        // the next.
        prefs.edit().clear().commit();
        reporter = newReporter();
    }

    private AppClientMetadataReporter newReporter() {
        // Runnable::run makes each report execute on the calling thread, so sent can be checked
        // right after every call.
        return new AppClientMetadataReporter(
                Runnable::run,
                generation -> new AppClientMetadataReporter.Owner(
                        "https://api.test/api/v1", 1L, "user-1", token, generation),
                (owner, snapshot) -> {
                    // Mirrors AppIdentityClient.putClientMetadata: a retired owner never sends.
                    assertTrue(reporter.ownerCurrent(owner));
                    if (offline) throw new IOException("offline");
                    sent.add(snapshot);
                    return new JSONObject();
                });
    }

    @Test
    public void pausedSendsNothingUntilTheLastPauseEndsThenOncePerSnapshot() throws Exception {
        // Two pauses hand out two tokens. Resuming only the first, or with 0L, leaves the reporter
        // paused, so the start made during the pause sends nothing.
        long signIn = reporter.pause();
        long signOut = reporter.pause();
        reporter.start(prefs);
        reporter.resume(signIn);
        reporter.resume(0L);
        assertEquals(0, sent.size());

        // Once the last outstanding pause ends, exactly one report goes out; appLanguage is sent
        // as JSON null.
        reporter.resume(signOut);
        assertEquals(1, sent.size());
        JSONObject snapshot = sent.get(0);
        assertEquals("android", snapshot.getString("platform"));
        assertEquals(BuildConfig.VERSION_CODE, snapshot.getInt("appVersionCode"));
        assertTrue(snapshot.isNull("appLanguage"));

        // An unchanged snapshot for the same user is not sent again, also after a restart.
        reporter.requestReport();
        reporter = newReporter();
        reporter.start(prefs);
        assertEquals(1, sent.size());
    }

    @Test
    public void aFailedReportIsNotRecordedAndGoesOutOnTheNextRequest() {
        offline = true;
        reporter.start(prefs);
        // A failed send leaves REPORTED_KEY empty, so the next request does not treat the snapshot
        // as already reported.
        assertEquals("", prefs.getString(AppClientMetadataReporter.REPORTED_KEY, ""));
        offline = false;
        reporter.requestReport();
        assertEquals(1, sent.size());
    }

    @Test
    public void ownersCapturedBeforeAPauseOrForAnotherSessionAreRefused() throws Exception {
        AppClientMetadataReporter.Owner before = reporter.currentOwner();
        assertNotNull(before);
        // A pause retires every owner captured before it, and resuming does not make that owner
        // current again; a new owner must be fetched.
        long pause = reporter.pause();
        assertFalse(reporter.ownerCurrent(before));
        assertNull(reporter.currentOwner());
        reporter.resume(pause);
        assertFalse(reporter.ownerCurrent(before));

        AppClientMetadataReporter.Owner after = reporter.currentOwner();
        assertTrue(reporter.ownerCurrent(after));
        // Changing the token that the factory reads makes the owner fetched after the resume stale
        // as well.
        token = "token-2";
        assertFalse(reporter.ownerCurrent(after));

        // The app's own path refuses an owner that is not current before building a request.
        try {
            AppIdentityClient.putClientMetadata(after, new JSONObject());
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Retired metadata owner", expected.getMessage());
        }
    }
}
