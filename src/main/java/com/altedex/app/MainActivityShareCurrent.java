/*
 * Implements the share client's guard by asking MainActivity.shareCurrent, on every isCurrent
 * call, whether the tab, story id, code, item, invite URL, request context and title captured at
 * construction still apply. The guard keeps no state of its own beyond those values.
 */
package com.altedex.app;

import org.json.JSONObject;

public final class MainActivityShareCurrent implements AppStoryShareClient.ShareGuard {
    public final MainActivity activity;
    public final int tab;
    public final String storyId;
    public final String code;
    public final JSONObject item;
    public final String inviteUrl;
    public final AppInviteRequestPolicy.RequestContext request;
    public final String title;

    public MainActivityShareCurrent(MainActivity activity, int tab, String storyId, String code, JSONObject item, String inviteUrl, AppInviteRequestPolicy.RequestContext request, String title) {
        this.activity = activity;
        this.tab = tab;
        this.storyId = storyId;
        this.code = code;
        this.item = item;
        this.inviteUrl = inviteUrl;
        this.request = request;
        this.title = title;
    }

    public final boolean isCurrent() {
        return MainActivity.shareCurrent(this.activity, this.tab, this.storyId, this.code, this.item, this.inviteUrl, this.request, this.title);
    }
}
