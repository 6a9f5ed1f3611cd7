/*
 * Immutable share-card text made through two factories: invite requires non-blank rules, and story
 * has none. Every field is trimmed, with null read as empty. The constructor rejects a blank title
 * or message, or a URL that AppShareLinkPolicy does not accept.
 */
package com.altedex.app;

final class AppShareCardContent {
    final boolean invitation;
    final String title;
    final String message;
    final String rules;
    final String publicUrl;

    private AppShareCardContent(boolean invitation, String title, String message,
                                String rules, String publicUrl) {
        this.invitation = invitation;
        this.title = clean(title);
        this.message = clean(message);
        this.rules = clean(rules);
        this.publicUrl = clean(publicUrl);
        if (this.title.isEmpty() || this.message.isEmpty()
                || !AppShareLinkPolicy.isPublicHttpsText(publicUrl)) {
            throw new IllegalArgumentException("Missing public share copy");
        }
    }

    static AppShareCardContent invite(String title, String message, String rules,
                                      String publicUrl) {
        // Checked before construction because the constructor accepts empty rules, which stories
        // rely on.
        if (clean(rules).isEmpty()) {
            throw new IllegalArgumentException("Missing invitation rules");
        }
        return new AppShareCardContent(true, title, message, rules, publicUrl);
    }

    static AppShareCardContent story(String title, String message, String publicUrl) {
        return new AppShareCardContent(false, title, message, "", publicUrl);
    }

    /**
     * Joins message, optional rules and URL with blank lines: message "Hi", no rules and URL "u"
     * give "Hi\n\nu".
     */
    String fullText() {
        StringBuilder builder = new StringBuilder(message);
        if (!rules.isEmpty()) {
            builder.append("\n\n").append(rules);
        }
        return builder.append("\n\n").append(publicUrl).toString();
    }

    /**
     * Character limits checked before rendering; text over any limit makes the renderer return
     * null.
     */
    boolean canRenderImage() {
        return title.length() <= 4_096
                && message.length() <= 8_192
                && rules.length() <= 16_384
                && publicUrl.length() <= 4_096;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
