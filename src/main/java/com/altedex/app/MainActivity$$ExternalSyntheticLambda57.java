package com.altedex.app;

import org.json.JSONObject;

/**
 * Share guard that decides whether a share is still current by forwarding the captured int,
 * strings, JSON object and invite request context.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda57 implements AppStoryShareClient.ShareGuard {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ AppInviteRequestPolicy.RequestContext f$6;
    public final /* synthetic */ String f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda57(MainActivity mainActivity, int i, String str, String str2, JSONObject jSONObject, String str3, AppInviteRequestPolicy.RequestContext requestContext, String str4) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = jSONObject;
        this.f$5 = str3;
        this.f$6 = requestContext;
        this.f$7 = str4;
    }

    /**
     * Evaluated again on every call and never cached.
     */
    public final boolean isCurrent() {
        return MainActivity.$r8$lambda$lVPyAqJ1mJ6hOdFtpuQEgm5r_Tw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
