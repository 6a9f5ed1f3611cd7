/*
 * Handles the broadcast sent when an operational-message notification is dismissed. It ignores any
 * other action, starts the event and identity clients if they are not running, and records the
 * dismissal only when the hash of the current user matches the owner hash stored in the intent. A
 * notification shown to a different user, or arriving when no user is signed in, is therefore
 * dropped.
 */
package com.altedex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppOperationalMessageDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (!"com.altedex.app.OPERATIONAL_MESSAGE_DISMISSED".equals(intent.getAction())) return;
        // Each client is started separately, because the receiver can run before the app has
        // started either one.
        if (!AppEventClient.isInitialized()) {
            AppEventClient.initialize(context, BuildConfig.API_BASE_URL);
        }
        if (!AppIdentityClient.isInitialized()) {
            AppIdentityClient.initialize(context, BuildConfig.API_BASE_URL);
        }
        final String deliveryId = intent.getStringExtra("OPERATIONAL_DELIVERY_ID");
        final String ownerHash = intent.getStringExtra("OPERATIONAL_OWNER_HASH");
        final String currentOwnerHash = AppPushRegistrationManager.hash(AppEventClient.userId());
        if (currentOwnerHash.isEmpty() || !currentOwnerHash.equals(ownerHash)) return;
        AppOperationalMessageRepository.recordDismissed(context, deliveryId,
                intent.getStringExtra("market"), ownerHash);
    }
}
