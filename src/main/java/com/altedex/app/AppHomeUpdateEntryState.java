/*
 * Gates the home-screen update prompt: each home visit gets a new generation number, so
 * asynchronous results from an earlier visit fail isCurrent. Only one request may start per visit,
 * and a dismissed automatic prompt stays dismissed across visits.
 */
package com.altedex.app;

final class AppHomeUpdateEntryState {
    private int generation;
    private boolean homeActive;
    private boolean requestStarted;
    private boolean automaticPromptDismissed;

    int enterHome() {
        homeActive = true;
        requestStarted = false;
        return ++generation;
    }

    boolean beginRequest() {
        // Returns true only once per visit, and only while home is active.
        if (!homeActive || requestStarted) return false;
        requestStarted = true;
        return true;
    }

    void leaveHome() {
        // Leaving twice bumps the generation only once; either way, results held from the left
        // visit become stale.
        if (!homeActive) return;
        homeActive = false;
        requestStarted = false;
        ++generation;
    }

    void dismissAutomaticPrompt() {
        automaticPromptDismissed = true;
    }

    boolean isCurrent(int candidate) {
        return candidate == generation;
    }

    int currentGeneration() {
        return generation;
    }

    boolean canShow(int candidate) {
        return homeActive
                && !automaticPromptDismissed
                && isCurrent(candidate);
    }
}
