/*
 * Stateless boolean rules that decide after a restart whether to restore a closed splash, show it
 * again, or reset the shown flag.
 */
package com.altedex.app;

/** Restart decisions for the launch gate. */
final class AppLaunchGateRestartPolicy {
    private AppLaunchGateRestartPolicy() { }

    static boolean shouldRestoreClosedState(boolean splashClosed, boolean counterConsumedByKill) {
        return splashClosed && !counterConsumedByKill;
    }

    static boolean shouldShow(boolean duplicateShowInhibited) { return !duplicateShowInhibited; }

    /**
     * A forced radio switch shows even when duplicate showing is inhibited.
     */
    static boolean shouldShow(boolean duplicateShowInhibited, boolean forceRadioSwitch) {
        return !duplicateShowInhibited || forceRadioSwitch;
    }

    static boolean shouldResetShownForNextStart(boolean activitySplashClosed) {
        return activitySplashClosed;
    }
}
