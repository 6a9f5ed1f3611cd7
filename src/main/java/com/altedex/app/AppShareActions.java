/*
 * Opens the system share chooser for a card's public URL, guarded by a PendingShare. The share
 * must still be current both before and after the intent is built. Every stale or failing path
 * cancels it, and finish is called just before the chooser starts.
 */
package com.altedex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

final class AppShareActions {

    private AppShareActions() {
    }

    static void launch(Activity activity, AppShareCardContent card, Uri imageUri,
                       String chooserTitle, AppStoryShareClient.PendingShare share) {
        // An image URI, when given, must use the content scheme or the share is cancelled; only
        // the card's URL is shared.
        if (imageUri != null && !"content".equals(imageUri.getScheme())) {
            share.cancel();
            return;
        }
        launchUrl(activity, card.publicUrl, chooserTitle, share);
    }

    static void launchUrl(Activity activity, String url, String chooserTitle,
                          AppStoryShareClient.PendingShare share) {
        if (!share.current()) {
            share.cancel();
            return;
        }
        try {
            Intent backend = AppStoryShareClient.makeShareIntent(activity, url, null);
            Intent chooser = Intent.createChooser(backend, chooserTitle);
            // Checked again so that a share which became stale while the intent was built is
            // cancelled instead of launched.
            if (!share.current()) {
                share.cancel();
                return;
            }
            share.finish();
            activity.startActivity(chooser);
        } catch (RuntimeException unavailable) {
            share.cancel();
            Toast.makeText(activity,
                    AppUiLocalePolicy.localizedContext(activity)
                            .getString(R.string.share_story_open_unavailable),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
