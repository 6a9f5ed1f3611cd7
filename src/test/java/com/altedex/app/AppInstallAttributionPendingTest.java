/*
 * Tests the persisted install-attribution claim against an in-memory store that can be told to
 * fail reads or refuse commits. A first install scans and prepares a claim from a credential, a
 * download token and a hash, then reopens from the store so later checks see only what was
 * committed. The tests follow a claim from a guest request through reservation by a user to a
 * terminal answer. They also keep an unknown outcome open for resending, fall back to the legacy
 * invitation when no token is present, and treat broken storage as unhealthy with nothing claimed.
 */
package com.altedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInstallAttributionPendingTest {
    private static final String CREDENTIAL = "AbSaSrHgJxImDdEvYmMrXfUzPh9061599207_-ngnsw";
    private static final String OTHER_CREDENTIAL = "ZZPtMtJkUaVySnReOgPmQzGvFm6111860233_-inryc";
    private static final String TOKEN = "dl_token-0123456789abcdefghijklmnopqrstuv";
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Holds one state value. When failRead is set, read throws; when refuseCommit is set, commit
     * returns false without storing anything.
     */
    private static final class MemoryStore implements AppInstallAttributionPending.Store {
        AppInstallAttributionPending.State value;
        boolean failRead;
        boolean refuseCommit;

        @Override
        public AppInstallAttributionPending.State read() throws Exception {
            if (failRead) throw new IllegalStateException("unreadable");
            return value;
        }

        @Override
        public boolean commit(AppInstallAttributionPending.State next) {
            if (refuseCommit) return false;
            value = next;
            return true;
        }
    }

    /**
     * Runs scan and prepare with every flag false, then returns a new instance on the same store.
     */
    private static AppInstallAttributionPending firstInstall(MemoryStore store) {
        AppInstallAttributionPending pending = new AppInstallAttributionPending(store);
        assertTrue(pending.shouldScan(false, false, false));
        assertTrue(pending.prepare(false, false, false, false, CREDENTIAL, TOKEN, SHA));
        return new AppInstallAttributionPending(store);
    }

    @Test
    public void firstInstallClaimIsReservedForItsGuestThenEndsOnATerminalAnswer() {
        MemoryStore store = new MemoryStore();
        AppInstallAttributionPending pending = firstInstall(store);
        assertTrue(pending.storageHealthy() && pending.scanComplete());
        assertEquals(AppInstallAttributionPending.Source.INSTALL, pending.snapshot().source);
        assertFalse(pending.shouldScan(false, false, false));
        // The stored credential reconciles and a different one does not; legacy selection is
        // refused because an install claim already exists.
        assertTrue(pending.reconcileCredential(CREDENTIAL));
        assertFalse(pending.reconcileCredential(OTHER_CREDENTIAL));
        assertFalse(pending.selectLegacyIfNone());
        // No request is built for a foreign credential or when the first flag is true; only the
        // matching credential with both flags false gets one.
        assertNull(pending.initialRequest(OTHER_CREDENTIAL, false, false));
        assertNull(pending.initialRequest(CREDENTIAL, true, false));

        AppInstallAttributionPending.Request first = pending.initialRequest(CREDENTIAL, false, false);
        assertEquals(TOKEN, first.downloadToken);
        assertEquals(SHA, first.baseApkSha256);
        // The first request carries the token and hash with an empty owner, which is the guest
        // case.
        assertEquals("", first.ownerUserId);
        assertTrue(pending.isCurrent(first, CREDENTIAL, "", false));
        assertFalse(pending.isCurrent(first, CREDENTIAL, "", true));
        long generation = pending.snapshot().generation;
        // A non-terminal reserved answer assigns owner u1, persists it and raises the generation,
        // so the earlier request stops being current.
        assertTrue(pending.acceptResponse(first, CREDENTIAL, "", false, "u1", "reserved", "market"));
        AppInstallAttributionPending.State reserved = new AppInstallAttributionPending(store).snapshot();
        assertEquals("u1", reserved.ownerUserId);
        assertFalse(reserved.terminal);
        assertTrue(reserved.generation > generation);
        // Sent once: the claim now belongs to u1 and only u1 resumes it.
        assertFalse(pending.isCurrent(first, CREDENTIAL, "", false));
        assertNull(pending.initialRequest(CREDENTIAL, false, false));
        // A resume request needs the owning user and a true flag; another user, or false, yields
        // null.
        assertNull(pending.resumeRequest(CREDENTIAL, "u2", true));
        assertNull(pending.resumeRequest(CREDENTIAL, "u1", false));

        AppInstallAttributionPending.Request resume = pending.resumeRequest(CREDENTIAL, "u1", true);
        assertEquals("u1", resume.ownerUserId);
        // An answer naming a user other than the requester is rejected. The matching attributed
        // answer makes the claim terminal, after which no resume request is issued.
        assertFalse(pending.acceptResponse(resume, CREDENTIAL, "u1", false, "u2", "attributed", ""));
        assertTrue(pending.acceptResponse(resume, CREDENTIAL, "u1", false, "u1", "attributed", ""));
        assertTrue(pending.snapshot().terminal);
        assertNull(pending.resumeRequest(CREDENTIAL, "u1", true));
        assertFalse(pending.isCurrent(resume, CREDENTIAL, "u1", false));
    }

    @Test
    public void unknownOutcomeStaysOpenAndIsSentAgain() {
        MemoryStore store = new MemoryStore();
        AppInstallAttributionPending pending = firstInstall(store);
        AppInstallAttributionPending.Request first = pending.initialRequest(CREDENTIAL, false, false);
        long generation = pending.snapshot().generation;
        // markUncertain persists the uncertain flag and advances the generation by exactly one,
        // from g to g + 1, while the claim can still be sent.
        pending.markUncertain(first, CREDENTIAL, "");
        AppInstallAttributionPending.State uncertain = new AppInstallAttributionPending(store).snapshot();
        assertTrue(uncertain.uncertain);
        assertEquals(generation + 1L, uncertain.generation);

        AppInstallAttributionPending.Request again = pending.initialRequest(CREDENTIAL, false, false);
        assertEquals(TOKEN, again.downloadToken);
        // A guest answer without installAttribution is still unknown: owned, open, re-sent on resume.
        assertTrue(pending.acceptResponse(again, CREDENTIAL, "", false, "u1", "", ""));
        assertTrue(pending.snapshot().uncertain);
        assertFalse(pending.snapshot().terminal);
        assertNotNull(pending.resumeRequest(CREDENTIAL, "u1", true));
    }

    @Test
    public void withoutAnEligibleTokenTheLegacyInvitationIsSelected() {
        MemoryStore store = new MemoryStore();
        AppInstallAttributionPending noToken = new AppInstallAttributionPending(store);
        // With an empty token and hash, prepare still succeeds but records source NONE, so no
        // request can be built.
        assertTrue(noToken.prepare(false, false, false, false, CREDENTIAL, "", ""));
        assertEquals(AppInstallAttributionPending.Source.NONE, noToken.snapshot().source);
        assertNull(noToken.initialRequest(CREDENTIAL, false, false));
        assertTrue(noToken.selectLegacyIfNone());
        assertEquals(AppInstallAttributionPending.Source.LEGACY,
                new AppInstallAttributionPending(store).snapshot().source);
        // Selecting legacy again still returns true once the source is LEGACY.
        assertTrue(noToken.selectLegacyIfNone());

        // An upgrade (credential already attached) never claims the token it finds.
        AppInstallAttributionPending upgrade = new AppInstallAttributionPending(new MemoryStore());
        // With the third flag set there is no scan, and prepare succeeds while leaving the source
        // at NONE even though a valid token is passed.
        assertFalse(upgrade.shouldScan(false, false, true));
        assertTrue(upgrade.prepare(false, false, true, false, CREDENTIAL, TOKEN, SHA));
        assertEquals(AppInstallAttributionPending.Source.NONE, upgrade.snapshot().source);
    }

    @Test
    public void unreadableOrUnwritableStorageIsUnhealthyAndClaimsNothing() {
        MemoryStore broken = new MemoryStore();
        broken.failRead = true;
        // A failed read makes the instance unhealthy with source NONE, and prepare refuses, so the
        // store stays empty.
        AppInstallAttributionPending unreadable = new AppInstallAttributionPending(broken);
        assertFalse(unreadable.storageHealthy());
        assertEquals(AppInstallAttributionPending.Source.NONE, unreadable.snapshot().source);
        assertFalse(unreadable.shouldScan(false, false, false));
        assertFalse(unreadable.prepare(false, false, false, false, CREDENTIAL, TOKEN, SHA));
        assertNull(broken.value);

        MemoryStore refusing = new MemoryStore();
        refusing.refuseCommit = true;
        // A refused commit makes prepare return false and the storage unhealthy, and after that no
        // request is built.
        AppInstallAttributionPending unwritable = new AppInstallAttributionPending(refusing);
        assertFalse(unwritable.prepare(false, false, false, false, CREDENTIAL, TOKEN, SHA));
        assertFalse(unwritable.storageHealthy());
        assertNull(unwritable.initialRequest(CREDENTIAL, false, false));

        try {
            // restore throws IllegalArgumentException for a malformed record instead of returning
            // a state.
            AppInstallAttributionPending.State.restore(
                    "install", true, "short", SHA, "", "", 1L, false, false, "");
            throw new AssertionError("an invalid stored record must not restore");
        } catch (IllegalArgumentException expected) {
            // The store's read then fails and the record counts as unhealthy.
        }
    }
}
