package com.altedex.app;

import java.util.function.BooleanSupplier;

/**
 * Boolean check that forwards a nested supplier, a long, two ints, a player, two untyped objects,
 * two strings and a clip to a MainActivity helper.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda209 implements BooleanSupplier {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ BooleanSupplier f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ AppFeedVideoPlayer f$4;
    public final /* synthetic */ Object f$5;
    public final /* synthetic */ Object f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ MainActivity.Clip f$9;
    public final /* synthetic */ String f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda209(MainActivity mainActivity, BooleanSupplier booleanSupplier, long j, int i, AppFeedVideoPlayer appFeedVideoPlayer, Object obj, Object obj2, String str, int i2, MainActivity.Clip clip, String str2) {
        this.f$0 = mainActivity;
        this.f$1 = booleanSupplier;
        this.f$2 = j;
        this.f$3 = i;
        this.f$4 = appFeedVideoPlayer;
        this.f$5 = obj;
        this.f$6 = obj2;
        this.f$7 = str;
        this.f$8 = i2;
        this.f$9 = clip;
        this.f$10 = str2;
    }

    /**
     * Every call evaluates again and nothing is cached, so the result follows whatever the helper
     * reports at that moment.
     */
    public final boolean getAsBoolean() {
        return MainActivity.$r8$lambda$_nTiusPtlIq_KvL5eXUU1thmog0(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
