/*
 * Decides from stored posted-notification records which deliveries are still pending and which
 * should be cancelled, without touching Android or storage itself. Both planners skip null
 * records, records without an ID, records of other owners, unmanaged categories and records posted
 * after the cutoff, then apply their own rule. PostedNotification trims its strings and turns null
 * into empty, so those checks never meet a null field.
 */
package com.altedex.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Pure owner-scoped planner for operational notification reconciliation. */
final class AppOperationalNotificationReconciler {
    private AppOperationalNotificationReconciler() {
    }

    /**
     * Returns delivery IDs and categories of unexpired managed notifications
     * of the owner that were posted at or before {@code postedBeforeMs}.
     */
    @NonNull
    static Map<String, String> pendingByDeliveryId(
            @Nullable Collection<PostedNotification> postedItems,
            @Nullable String ownerHash,
            long postedBeforeMs,
            long nowMs) {
        Map<String, String> result = new HashMap<>();
        if (postedItems == null || ownerHash == null || ownerHash.isEmpty()) {
            return result;
        }
        for (PostedNotification item : postedItems) {
            if (item == null
                    || item.deliveryId.isEmpty()
                    || !ownerHash.equals(item.ownerHash)
                    || !isManagedCategory(item.category)
                    || item.postedAtMs > postedBeforeMs) {
                continue;
            }
            // A record with no stored expiry has expiresAtMs 0 and is never pending.
            if (item.expiresAtMs > nowMs) {
                result.put(item.deliveryId, item.category);
            }
        }
        return result;
    }

    /**
     * Returns IDs of the owner's managed notifications that have expired or,
     * when the snapshot is complete, are not listed in it with the same category.
     */
    @NonNull
    static Set<String> staleDeliveryIds(
            @Nullable Collection<PostedNotification> postedItems,
            @Nullable String ownerHash,
            @Nullable Map<String, String> snapshotCategoryByDeliveryId,
            boolean inboxSnapshotComplete,
            long postedBeforeMs,
            long nowMs) {
        Set<String> result = new HashSet<>();
        if (postedItems == null || ownerHash == null || ownerHash.isEmpty()) {
            return result;
        }
        Map<String, String> snapshot = snapshotCategoryByDeliveryId == null
                ? new HashMap<>()
                : snapshotCategoryByDeliveryId;
        for (PostedNotification item : postedItems) {
            if (item == null
                    || item.deliveryId.isEmpty()
                    || !ownerHash.equals(item.ownerHash)
                    || !isManagedCategory(item.category)
                    || item.postedAtMs > postedBeforeMs) {
                continue;
            }
            // An expiry of 0 is not treated as expired. For example, with nowMs 1000, an expiry of
            // 900 is stale, while 0 falls through to the snapshot check.
            if (item.expiresAtMs > 0L && item.expiresAtMs <= nowMs) {
                result.add(item.deliveryId);
                continue;
            }
            // A delivery absent from the snapshot yields null from get, which never equals its
            // category, so it is stale when the snapshot is complete. An incomplete snapshot marks
            // only expired records as stale.
            if (inboxSnapshotComplete
                    && !item.category.equals(snapshot.get(item.deliveryId))) {
                result.add(item.deliveryId);
            }
        }
        return result;
    }

    static boolean isManagedCategory(@Nullable String category) {
        return "new_episode".equals(category)
                || "new_collection".equals(category)
                || "marketing".equals(category)
                || "service_notice".equals(category);
    }

    static boolean isInboxVisibleStatus(@Nullable String status) {
        // True only for the exact strings "read" and "unread".
        return "read".equals(status) || "unread".equals(status);
    }

    private static String safe(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Immutable view of one record; every string field is non-null and trimmed.
     */
    static final class PostedNotification {
        final String deliveryId;
        final String ownerHash;
        final String category;
        final long postedAtMs;
        final long expiresAtMs;

        PostedNotification(
                @Nullable String deliveryId,
                @Nullable String ownerHash,
                @Nullable String category,
                long postedAtMs,
                long expiresAtMs) {
            this.deliveryId = safe(deliveryId);
            this.ownerHash = safe(ownerHash);
            this.category = safe(category);
            this.postedAtMs = postedAtMs;
            this.expiresAtMs = expiresAtMs;
        }
    }
}
