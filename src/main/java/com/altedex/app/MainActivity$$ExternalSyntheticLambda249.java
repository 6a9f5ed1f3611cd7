package com.altedex.app;

import org.json.JSONObject;

/**
 * Playback client callback carrying fifteen values taken when the request was made, including the
 * recovery request, the variant context key and the episode open intent.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda249 implements AppPlaybackClient.Callback {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ AppMediaRecoveryPolicy.Request f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ JSONObject f$9;
    public final /* synthetic */ boolean f$10;
    public final /* synthetic */ AppVideoVariantPolicy.ContextKey f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ String f$13;
    public final /* synthetic */ MainActivity.EpisodeOpenIntent f$14;
    public final /* synthetic */ int f$15;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda249(MainActivity mainActivity, int i, String str, String str2, long j, String str3, AppMediaRecoveryPolicy.Request request, int i2, String str4, JSONObject jSONObject, boolean z, AppVideoVariantPolicy.ContextKey contextKey, String str5, String str6, MainActivity.EpisodeOpenIntent episodeOpenIntent, int i3) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = j;
        this.f$5 = str3;
        this.f$6 = request;
        this.f$7 = i2;
        this.f$8 = str4;
        this.f$9 = jSONObject;
        this.f$10 = z;
        this.f$11 = contextKey;
        this.f$12 = str5;
        this.f$13 = str6;
        this.f$14 = episodeOpenIntent;
        this.f$15 = i3;
    }

    /**
     * Only forwards. The response object and the failure are appended after the captured values,
     * so the MainActivity helper receives both the request-time state and the outcome. Neither is
     * checked for null here.
     */
    public final void onComplete(JSONObject jSONObject, AppPlaybackClient.Failure failure) {
        MainActivity.$r8$lambda$E18Y_yGr8ElI6QF981_uqHoeU7g(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, jSONObject, failure);
    }
}
