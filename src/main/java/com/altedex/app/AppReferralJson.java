/*
 * Reads typed fields from a JSON object and returns null for a null object, a missing key or a
 * wrong type, so callers handle absent and malformed fields the same way.
 */
package com.altedex.app;

import java.math.BigDecimal;

import org.json.JSONObject;

final class AppReferralJson {

    private AppReferralJson() {}

    static Integer integerOrNull(JSONObject source, String key) {
        if (source == null) {
            return null;
        }
        Object value = source.opt(key);
        // Float and Double are rejected even when whole, so 3.0 gives null while an Integer or
        // Long 3 gives 3; a Long beyond int range makes intValueExact throw and also gives null.
        if (!(value instanceof Number) || value instanceof Float || value instanceof Double) {
            return null;
        }
        try {
            return new BigDecimal(value.toString()).intValueExact();
        } catch (NumberFormatException | ArithmeticException ignored) {
            return null;
        }
    }

    static Boolean booleanOrNull(JSONObject source, String key) {
        if (source == null) {
            return null;
        }
        Object value = source.opt(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }
}
