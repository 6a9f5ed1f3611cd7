/*
 * Keeps unsaved payout-method form values per method and guards loads and saves with a generation
 * counter. beginLoad and beginSave each bump the generation and return it. accept, failLoad and
 * failSave act only for the current generation, so replies to a superseded request are ignored. In
 * accept, drafts marked dirty by capture win over server data, and replaced or discarded Details
 * are cleared in place. close() makes every outstanding generation stale and wipes all drafts.
 */
package com.altedex.app;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strictly typed owner of unsaved payout form values and save commitments. */
final class AppWalletEditSession {
    static final String[] METHODS = { "bank_transfer", "paypal", "wise", "other" };
    static final String[] FIELDS = {
        "accountHolder", "accountIdentifier", "bankName", "bankCountry", "routingCode"
    };

    static final class Details {
        String holder, identifier, bank, country, routing;

        /**
         * Null becomes "", every value is trimmed, and the country is upper-cased with the root
         * locale, so validation and payload see one canonical form.
         */
        Details(String holder, String identifier, String bank, String country, String routing) {
            this.holder = clean(holder);
            this.identifier = clean(identifier);
            this.bank = clean(bank);
            this.country = clean(country).toUpperCase(Locale.ROOT);
            this.routing = clean(routing);
        }

        static Details empty() { return new Details("", "", "", "", ""); }

        /**
         * Blanks the fields in place, so every holder of this object loses the values.
         */
        void clear() { holder = identifier = bank = country = routing = ""; }

        /**
         * Holder and identifier are always sent. Bank fields are sent only for bank_transfer and
         * only when non-empty, so other methods drop them even if filled.
         */
        JSONObject payload(String method) throws JSONException {
            if (!validMethod(method)) throw new IllegalArgumentException("Unknown payout method");
            JSONObject payload = new JSONObject()
                .put("paymentMethod", method)
                .put("accountHolder", holder)
                .put("accountIdentifier", identifier);
            if ("bank_transfer".equals(method)) {
                if (!bank.isEmpty()) payload.put("bankName", bank);
                if (!country.isEmpty()) payload.put("bankCountry", country);
                if (!routing.isEmpty()) payload.put("routingCode", routing);
            }
            return payload;
        }

        Set<String> invalidFields(String method) {
            // Names are returned in check order. The holder must be 1–120 characters. The
            // identifier must be 3–320 characters with no control characters. For bank_transfer,
            // the bank name may be at most 120 characters with no control characters. Country and
            // routing are optional, but if present the country must be two letters and the routing
            // code 2–64 characters from letters, digits, space and . _ / -.
            LinkedHashSet<String> invalid = new LinkedHashSet<>();
            if (holder.isEmpty() || holder.length() > 120) invalid.add("accountHolder");
            if (identifier.length() < 3 || identifier.length() > 320 || controls(identifier)) {
                invalid.add("accountIdentifier");
            }
            if ("bank_transfer".equals(method)) {
                if (bank.length() > 120 || controls(bank)) invalid.add("bankName");
                if (!country.isEmpty() && !country.matches("[A-Z]{2}")) {
                    invalid.add("bankCountry");
                }
                if (!routing.isEmpty() && (routing.length() < 2 || routing.length() > 64
                        || !routing.matches("[A-Za-z0-9 ._/-]+"))) {
                    invalid.add("routingCode");
                }
            }
            return invalid;
        }
    }

    /**
     * Pairs details with whether they came from user input (dirty) rather than from a server load.
     */
    private static final class Draft {
        Details details;
        boolean dirty;
        Draft(Details details, boolean dirty) {
            this.details = details;
            this.dirty = dirty;
        }
    }

    private final LinkedHashMap<String, Draft> drafts = new LinkedHashMap<>();
    private String method = "";
    private boolean ready;
    private boolean saving;
    /**
     * Volatile, so reads such as current() observe close() and generation bumps made on another
     * thread.
     */
    private volatile boolean closed;
    private volatile int generation;

    static boolean validMethod(String method) {
        for (String candidate : METHODS) if (candidate.equals(method)) return true;
        return false;
    }

    String method() { return method; }
    boolean ready() { return ready && !closed; }
    boolean saving() { return saving && !closed; }
    boolean closed() { return closed; }
    int generation() { return generation; }

    /** Captures the complete visible form and clears its superseded draft. */
    void capture(Details details, boolean wantsDraft) {
        // A dirty draft is stored only for a valid current method while open, and the draft it
        // replaces is wiped. In every other case the passed details are cleared, so the caller
        // cannot keep using them. The stored draft is the caller's own instance.
        if (!closed && validMethod(method) && wantsDraft) {
            Draft replaced = drafts.put(method, new Draft(details, true));
            if (replaced != null) replaced.details.clear();
        } else details.clear();
    }

    /** Starts a load for a method without discarding any kept draft. */
    int beginLoad(String selectedMethod) {
        // Refused while saving or closed. Switching method keeps other methods' drafts, and the
        // session stays not ready until accept succeeds for the returned generation.
        if (closed || saving || !validMethod(selectedMethod)) {
            throw new IllegalStateException("Payout editor is unavailable");
        }
        method = selectedMethod;
        ready = false;
        return ++generation;
    }

    boolean current(int candidate) { return !closed && candidate == generation; }

    /** Returns the mutable draft for the current method, or empty details. */
    Details draft() {
        // Returns the stored instance, so edits to it change the draft. With no draft, a fresh
        // empty Details is returned and not stored.
        Draft draft = drafts.get(method);
        return draft == null ? Details.empty() : draft.details;
    }

    boolean dirty() {
        Draft draft = drafts.get(method);
        return draft != null && draft.dirty;
    }

    /** Accepts authoritative data only if no user edit won the race. */
    boolean accept(int candidate, JSONObject payload) {
        // A stale generation or an in-flight save returns false. Otherwise the payload must hold
        // configured as a boolean, echo the current method and report encryptionAvailable as true,
        // or this throws.
        if (!current(candidate) || saving) return false;
        if (payload == null || !(payload.opt("configured") instanceof Boolean)
                || !method.equals(payload.optString("paymentMethod", ""))
                || !Boolean.TRUE.equals(payload.opt("encryptionAvailable"))) {
            throw new IllegalArgumentException("Payout edit response is unavailable");
        }
        boolean configured = payload.optBoolean("configured");
        Details tentative = configured ? new Details(
            field(payload, "accountHolder", true), field(payload, "accountIdentifier", true),
            field(payload, "bankName", false), field(payload, "bankCountry", false),
            field(payload, "routingCode", false)) : Details.empty();
        // Partial values are wiped before throwing, so an incomplete reply leaves nothing behind.
        if (configured && (tentative.holder.isEmpty() || tentative.identifier.isEmpty())) {
            tentative.clear();
            throw new IllegalArgumentException("Incomplete payout edit response");
        }
        Draft existing = drafts.get(method);
        // A dirty draft keeps the user's edits and the server copy is wiped. Otherwise the server
        // values replace any clean draft, as a clean draft.
        if (existing != null && existing.dirty) tentative.clear();
        else {
            if (existing != null) existing.details.clear();
            drafts.put(method, new Draft(tentative, false));
        }
        // The session becomes ready even when a dirty draft was kept instead of the server data.
        ready = true;
        return true;
    }

    void failLoad(int candidate) { if (current(candidate)) ready = false; }

    int beginSave() {
        // Requires a successful load. The bumped generation also makes any still-pending load
        // stale.
        if (!ready() || saving) throw new IllegalStateException("Payout details are not ready");
        saving = true;
        return ++generation;
    }

    void failSave(int candidate) { if (current(candidate)) saving = false; }

    void close() {
        closed = true;
        // The bump invalidates outstanding tokens even for callers that compare generations
        // without checking closed.
        generation++;
        saving = false;
        ready = false;
        method = "";
        for (Draft draft : drafts.values()) draft.details.clear();
        drafts.clear();
    }

    static Set<String> savedMethods(JSONObject summary) {
        LinkedHashSet<String> saved = new LinkedHashSet<>();
        JSONArray methods = summary == null ? null : summary.optJSONArray("savedMethods");
        // Collects known methods from the savedMethods rows in order, skipping malformed or
        // unknown rows.
        for (int i = 0; methods != null && i < methods.length(); i++) {
            JSONObject row = methods.optJSONObject(i);
            String candidate = row == null ? "" : row.optString("paymentMethod", "");
            if (validMethod(candidate)) saved.add(candidate);
        }
        // Only when the array is absent does a configured summary contribute its single
        // paymentMethod; an empty array yields an empty set.
        if (methods == null && summary != null && summary.optBoolean("configured", false)) {
            String fallback = summary.optString("paymentMethod", "");
            if (validMethod(fallback)) saved.add(fallback);
        }
        return saved;
    }

    private static String field(JSONObject payload, String name, boolean required) {
        Object value = payload.opt(name);
        // Optional fields map absent or JSON null to "". Anything present must be a JSON string,
        // so a number for routingCode throws. Required fields reject null as well.
        if (!required && (value == null || value == JSONObject.NULL)) return "";
        if (!(value instanceof String)) throw new IllegalArgumentException("Invalid payout edit field");
        return (String) value;
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    private static boolean controls(String value) {
        // (?s) lets . cross line breaks, so a control character anywhere in the value, in the
        // range 0x00–0x1F or DEL, is found.
        return value.matches("(?s).*[\\x00-\\x1f\\x7f].*");
    }
}
