/*
 * Tracks cursor-based loading of withdrawal history across pages and builds the request path. An
 * instance holds the merged items, the cursor for the next request, every cursor already
 * requested, and flags for loading and failure. acceptInitialPage resets and stores the first
 * page; each later page goes through beginNextPage and then acceptNextPage or failNextPage.
 * isValidPage rejects a cursor that is blank, equals the one just requested or was requested
 * before, so a cycling cursor cannot re-request a page. appendUniqueItems drops items whose id was
 * already seen.
 */
package com.altedex.app;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppReferralWithdrawalPagination {

    static final int PAGE_SIZE = 20;
    /**
     * Upper bound enforced by requestPath.
     */
    private static final int MAX_PAGE_SIZE = 100;

    /**
     * Null until an initial page is accepted; beginNextPage and isComplete check for that.
     */
    private JSONArray items;
    /**
     * An empty string means there is no further cursor; the cursor fields are never null.
     */
    private String nextCursor = "";
    private String requestedCursor = "";
    /**
     * Filled by beginNextPage and cleared only by reset.
     */
    private final Set<String> requestedCursors = new HashSet<>();
    private boolean hasMore;
    private boolean pageLoading;
    private boolean pageLoadFailed;

    static String requestPath(int limit, String cursor) {
        // For example, requestPath(20, " abc ") gives
        // "/app/referrals/withdrawals?limit=20&cursor=abc", and a blank cursor leaves the cursor
        // parameter out.
        if (limit < 1 || limit > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException("Withdrawal history limit must be between 1 and 100.");
        }
        StringBuilder path = new StringBuilder("/app/referrals/withdrawals?limit=")
                .append(limit);
        String cleanCursor = safe(cursor);
        if (!cleanCursor.isEmpty()) {
            // URL-encoded as UTF-8, so a cursor containing & or = cannot break the query string.
            path.append("&cursor=").append(encode(cleanCursor));
        }
        return path.toString();
    }

    JSONArray items() {
        return items;
    }

    String nextCursor() {
        return nextCursor;
    }

    String requestedCursor() {
        return requestedCursor;
    }

    boolean hasMore() {
        return hasMore;
    }

    boolean isPageLoading() {
        return pageLoading;
    }

    boolean pageLoadFailed() {
        return pageLoadFailed;
    }

    boolean isComplete(boolean sessionRefreshing) {
        // Complete only after an initial page, with no more pages, no load in flight or failed,
        // and no session refresh under way.
        return items != null
                && !sessionRefreshing
                && !hasMore
                && !pageLoading
                && !pageLoadFailed
                && nextCursor.isEmpty();
    }

    void reset() {
        items = null;
        nextCursor = "";
        requestedCursor = "";
        requestedCursors.clear();
        hasMore = false;
        pageLoading = false;
        pageLoadFailed = false;
    }

    boolean acceptInitialPage(JSONObject data) {
        // reset runs first, so a rejected initial page leaves the state cleared rather than
        // keeping the previous list.
        reset();
        if (!isValidPage(data, "", requestedCursors)) {
            return false;
        }
        items = data.optJSONArray("items");
        nextCursor = nextCursor(data);
        hasMore = hasMore(data);
        return true;
    }

    boolean beginNextPage() {
        // Guards against overlapping loads and against paging past the last page.
        if (items == null || !hasMore || pageLoading || nextCursor.isEmpty()) {
            return false;
        }
        requestedCursor = nextCursor;
        // The cursor is recorded before any response arrives, so that response cannot hand the
        // same cursor back.
        requestedCursors.add(requestedCursor);
        pageLoading = true;
        pageLoadFailed = false;
        return true;
    }

    void failNextPage() {
        // A failure while no load is in flight is ignored, so it cannot flag an idle state.
        if (!pageLoading) {
            return;
        }
        pageLoading = false;
        pageLoadFailed = true;
    }

    boolean acceptNextPage(JSONObject data) {
        // A response with no pending load is rejected, and failNextPage then changes nothing; an
        // invalid page during a load marks failure and keeps the items already merged.
        if (!pageLoading || !isValidPage(data, requestedCursor, requestedCursors)) {
            failNextPage();
            return false;
        }
        items = appendUniqueItems(items, data.optJSONArray("items"));
        nextCursor = nextCursor(data);
        hasMore = hasMore(data);
        pageLoading = false;
        pageLoadFailed = false;
        requestedCursor = "";
        return true;
    }

    static boolean hasMore(JSONObject data) {
        return data != null && data.optBoolean("hasMore", false);
    }

    static String nextCursor(JSONObject data) {
        // A JSON null or a missing key gives "".
        return data == null || data.isNull("nextCursor") ? "" : safe(data.optString("nextCursor", ""));
    }

    // A page that promises more must carry a fresh cursor that was never requested before.
    static boolean isValidPage(JSONObject data, String requestCursor, Set<String> priorCursors) {
        if (data == null || data.optJSONArray("items") == null) {
            return false;
        }
        // hasMore must be a real boolean; a missing value or the string "true" is rejected, even
        // though hasMore() alone would default to false.
        if (!(data.opt("hasMore") instanceof Boolean)) {
            return false;
        }
        if (!hasMore(data)) {
            // A final page must not carry a cursor.
            return nextCursor(data).isEmpty();
        }
        String returnedCursor = nextCursor(data);
        if (returnedCursor.isEmpty() || returnedCursor.equals(safe(requestCursor))) {
            return false;
        }
        return priorCursors == null || !priorCursors.contains(returnedCursor);
    }

    static JSONArray appendUniqueItems(JSONArray existing, JSONArray next) {
        // Existing items go first, so the earlier copy of a duplicate wins and the order is kept.
        JSONArray merged = new JSONArray();
        HashSet<String> seenIds = new HashSet<>();
        appendItems(merged, seenIds, existing);
        appendItems(merged, seenIds, next);
        return merged;
    }

    // Items without an id are always kept; items with an id are kept once.
    private static void appendItems(JSONArray output, Set<String> seenIds, JSONArray source) {
        for (int index = 0; source != null && index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String id = safe(item.optString("id", ""));
            // The id is trimmed, and optString turns a numeric id into text, so 5 and "5" count as
            // the same id.
            if (!id.isEmpty() && !seenIds.add(id)) {
                continue;
            }
            output.put(item);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
