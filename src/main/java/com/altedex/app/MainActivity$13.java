/*
 * Adapts the enclosing MainActivity to the membership interface: refresh drops the cached status
 * before forcing a reload, and the verified-until value comes straight from the activity.
 */
package com.altedex.app;

class MainActivity$13 implements AppTestMembershipActivation.Membership {
    final /* synthetic */ MainActivity this$0;

    MainActivity$13(final MainActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void refresh(final Runnable onFinished) {
        this.this$0.clearMembershipStatus();
        this.this$0.refreshMembershipStatus(true, onFinished);
    }

    @Override
    public String verifiedTestUntil() {
        return this.this$0.currentVerifiedTestMembershipUntil();
    }
}
