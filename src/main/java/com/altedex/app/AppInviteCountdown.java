/*
 * Turns an ISO-8601 end time into a countdown snapshot for a given instant. parseEndsAtMs converts
 * the text to epoch milliseconds or null. at uses that to choose HIDDEN, ENDED or ACTIVE, splits
 * the remaining time into units and gives the delay until the display should refresh. advanceNow
 * estimates the current time from an anchor pair and monotonic elapsed time, and the result can be
 * passed to at as nowMs.
 */
package com.altedex.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure time model for invite-code countdowns. */
final class AppInviteCountdown {
    enum State { HIDDEN, ACTIVE, ENDED }

    /**
     * Seconds are required, the fraction has 1 to 9 digits, and the offset is Z or ±HHMM, with or
     * without a colon.
     */
    private static final Pattern ISO = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})$");

    private AppInviteCountdown() {}

    static final class Value {
        final State state;
        final long days;
        final int hours;
        final int minutes;
        final int seconds;
        final long nextDelayMs;
        final boolean urgent;

        Value(State state, long days, int hours, int minutes, int seconds,
                long nextDelayMs, boolean urgent) {
            this.state = state;
            this.days = days;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
            this.nextDelayMs = nextDelayMs;
            this.urgent = urgent;
        }
    }

    static Long parseEndsAtMs(String value) {
        if (value == null) return null;
        Matcher m = ISO.matcher(value.trim());
        if (!m.matches()) return null;
        String fraction = m.group(2);
        String zone = m.group(3);
        if (!"Z".equals(zone)) {
            // Rewrites the offset as ±HH:MM for the XXX pattern, so "+0530" becomes "+05:30";
            // hours above 23 or minutes above 59 are rejected.
            String digits = zone.substring(1).replace(":", "");
            int zoneHours = Integer.parseInt(digits.substring(0, 2));
            int zoneMinutes = Integer.parseInt(digits.substring(2));
            if (zoneHours > 23 || zoneMinutes > 59) return null;
            zone = zone.substring(0, 1) + digits.substring(0, 2) + ":" + digits.substring(2);
        }
        // Truncates the fraction to milliseconds: ".5" becomes "500" and ".123456" becomes "123".
        String millis = fraction == null ? "000" : (fraction + "000").substring(0, 3);
        String canonical = m.group(1) + "." + millis + zone;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
        // Non-lenient parsing plus the full-length check rejects out-of-range fields such as month
        // 13, instead of rolling them over into the next year.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(canonical, position);
        if (date == null || position.getIndex() != canonical.length()) return null;
        return date.getTime();
    }

    /** Computes the countdown snapshot for the given instant. */
    static Value at(String endsAtIso, long nowMs) {
        Long endsAt = parseEndsAtMs(endsAtIso);
        if (endsAt == null) return new Value(State.HIDDEN, 0, 0, 0, 0, 0, false);
        if (endsAt <= nowMs) return new Value(State.ENDED, 0, 0, 0, 0, 0, false);

        long remainingMs;
        try {
            // endsAt is later than nowMs here, so only an overflow can fail, and it is clamped to
            // Long.MAX_VALUE.
            remainingMs = Math.subtractExact(endsAt, nowMs);
        } catch (ArithmeticException overflow) {
            remainingMs = Long.MAX_VALUE;
        }
        // Rounds up to whole seconds, so 1500 ms shows as 2 s, 1000 ms as 1 s and 1 ms as 1 s;
        // zero is shown only as ENDED.
        long totalSeconds = ((remainingMs - 1) / 1000) + 1;
        long days = totalSeconds / 86_400;
        int hours = (int) ((totalSeconds / 3_600) % 24);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int seconds = (int) (totalSeconds % 60);
        // The delay points at the moment the rounded-up seconds drop: 1500 ms gives 500 ms, and an
        // exact 2000 ms gives 1000. Taking the minimum with remainingMs keeps the last tick from
        // passing the end; urgent means 24 hours or less remain.
        long millisecondsToNextSecond = remainingMs % 1000;
        long nextDelayMs = millisecondsToNextSecond == 0 ? 1000 : millisecondsToNextSecond;
        return new Value(State.ACTIVE, days, hours, minutes, seconds,
                Math.min(remainingMs, nextDelayMs), remainingMs <= 24L * 60L * 60L * 1000L);
    }

    /**
     * Advances the anchor wall time by forward monotonic elapsed time, never returning less than
     * the current wall time. A negative anchor elapsed time leaves the current wall time unchanged.
     */
    static long advanceNow(long wallNowMs, long nowElapsedMs, long anchorWallMs, long anchorElapsedMs) {
        // Example: anchorWall 10000, anchorElapsed 2000 and nowElapsed 5000 give 13000, but
        // wallNow 14000 wins. If elapsed time goes backwards, the delta is clamped to 0.
        if (anchorElapsedMs < 0) return wallNowMs;
        long elapsedDelta = Math.max(0, nowElapsedMs - anchorElapsedMs);
        long advancedWallMs;
        try {
            advancedWallMs = Math.addExact(anchorWallMs, elapsedDelta);
        } catch (ArithmeticException overflow) {
            advancedWallMs = Long.MAX_VALUE;
        }
        return Math.max(wallNowMs, Math.max(anchorWallMs, advancedWallMs));
    }
}
