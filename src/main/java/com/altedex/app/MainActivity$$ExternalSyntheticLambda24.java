package com.altedex.app;

import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Catalog cache callback bound to an owner guard, a layout, two text views, drawer views, a
 * dialog, an int and a long.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda24 implements AppCatalogEpisodeResolver.CachedCallback {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AppCatalogEpisodeResolver.OwnerGuard f$1;
    public final /* synthetic */ LinearLayout f$2;
    public final /* synthetic */ TextView f$3;
    public final /* synthetic */ TextView f$4;
    public final /* synthetic */ MainActivity.CollectionDrawerViews f$5;
    public final /* synthetic */ Dialog f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ long f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda24(MainActivity mainActivity, AppCatalogEpisodeResolver.OwnerGuard ownerGuard, LinearLayout linearLayout, TextView textView, TextView textView2, MainActivity.CollectionDrawerViews collectionDrawerViews, Dialog dialog, int i, long j) {
        this.f$0 = mainActivity;
        this.f$1 = ownerGuard;
        this.f$2 = linearLayout;
        this.f$3 = textView;
        this.f$4 = textView2;
        this.f$5 = collectionDrawerViews;
        this.f$6 = dialog;
        this.f$7 = i;
        this.f$8 = j;
    }

    /**
     * The result object, the exception and the cache state arrive together and are passed after
     * the captured values. None of them is checked for null here.
     */
    public final void onResult(JSONObject jSONObject, Exception exc, AppPageDataCache.State state) {
        MainActivity.$r8$lambda$71x39t5Yi9cyF3uQx2S7v32R1Eo(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, jSONObject, exc, state);
    }
}
