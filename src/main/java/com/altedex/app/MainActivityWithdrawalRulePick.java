/*
 * Forwards a choice made in a profile sheet to MainActivity.withdrawalRulePicked. Along with it go
 * the withdrawal form dialog, the choice labels and summaries, the commission buckets, the request
 * context, and the selector, summary, amount and error views captured when the choice list was
 * built. The selected index is appended as the last argument and is not range-checked here.
 */
package com.altedex.app;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

public final class MainActivityWithdrawalRulePick implements AppProfileSheetUi.Choice {
    public final MainActivity activity;
    public final Dialog form;
    public final String[] choices;
    public final AppInviteRequestPolicy.RequestContext request;
    public final AppReferralCommissionBuckets.Bucket[] buckets;
    /**
     * Held by reference, so the handler and any other holder of this list share the same selection
     * contents.
     */
    public final List<Integer> chosen;
    public final TextView selector;
    public final String[] summaries;
    public final TextView summary;
    public final EditText amount;
    public final TextView error;

    public MainActivityWithdrawalRulePick(MainActivity activity, Dialog form, String[] choices, AppInviteRequestPolicy.RequestContext request, AppReferralCommissionBuckets.Bucket[] buckets, List<Integer> chosen, TextView selector, String[] summaries, TextView summary, EditText amount, TextView error) {
        this.activity = activity;
        this.form = form;
        this.choices = choices;
        this.request = request;
        this.buckets = buckets;
        this.chosen = chosen;
        this.selector = selector;
        this.summaries = summaries;
        this.summary = summary;
        this.amount = amount;
        this.error = error;
    }

    public final void onSelect(int index) {
        MainActivity.withdrawalRulePicked(this.activity, this.form, this.choices, this.request, this.buckets, this.chosen, this.selector, this.summaries, this.summary, this.amount, this.error, index);
    }
}
