/*
 * Lazily creates a random UUID playback id while a playable source exists; end() clears it so the
 * next ensureId starts a new one.
 */
package com.altedex.app;

import java.util.UUID;

final class AppPlaybackSession {
    private String playbackId;

    String ensureId(boolean hasPlayableSource) {
        if (!hasPlayableSource) return null;
        if (playbackId == null || playbackId.isEmpty()) {
            playbackId = UUID.randomUUID().toString();
        }
        return playbackId;
    }

    void end() {
        playbackId = null;
    }
}
