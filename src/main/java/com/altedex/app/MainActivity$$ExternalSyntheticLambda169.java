package com.altedex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/**
 * Choice handler for a sheet. It keeps the dialog, two string arrays, the request context, the
 * buckets, the list and the views given at construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda169 implements AppProfileSheetUi.Choice {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Dialog f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ AppInviteRequestPolicy.RequestContext f$3;
    public final /* synthetic */ AppReferralCommissionBuckets.Bucket[] f$4;
    public final /* synthetic */ List f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ String[] f$7;
    public final /* synthetic */ TextView f$8;
    public final /* synthetic */ EditText f$9;
    public final /* synthetic */ TextView f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda169(MainActivity mainActivity, Dialog dialog, String[] strArr, AppInviteRequestPolicy.RequestContext requestContext, AppReferralCommissionBuckets.Bucket[] bucketArr, List list, TextView textView, String[] strArr2, TextView textView2, EditText editText, TextView textView3) {
        this.f$0 = mainActivity;
        this.f$1 = dialog;
        this.f$2 = strArr;
        this.f$3 = requestContext;
        this.f$4 = bucketArr;
        this.f$5 = list;
        this.f$6 = textView;
        this.f$7 = strArr2;
        this.f$8 = textView2;
        this.f$9 = editText;
        this.f$10 = textView3;
    }

    /**
     * The selected index is passed last, after all captured values. The argument order must match
     * the MainActivity helper exactly.
     */
    public final void onSelect(int i) {
        MainActivity.$r8$lambda$SAQz_t0ovS1R5xJZ_e2xfTqr5QE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, i);
    }
}
