package com.altedex.app;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * QA test activation: asks AppMembershipTestActivationClient whether this account may activate,
 * activates, then refreshes the membership and accepts only a verified test entitlement that ends
 * when the receipt says. Every step stops at the client's own answer.
 */
final class AppTestMembershipActivation {
    interface Membership {
        void refresh(Runnable onFinished);

        String verifiedTestUntil();
    }

    interface Callback {
        /** validUntil is the verified end of the test membership, or null with an error. */
        void onComplete(String validUntil, Exception error);
    }

    private final AppMembershipTestActivationClient client;
    private final Membership membership;
    private final AtomicLong generation = new AtomicLong();

    AppTestMembershipActivation(AppMembershipTestActivationClient client, Membership membership) {
        this.client = client;
        this.membership = membership;
    }

    /** A later start() or cancel() silences an earlier run. */
    void start(Callback callback) {
        long run = generation.incrementAndGet();
        BooleanSupplier waiting = () -> generation.get() == run;
        client.load(waiting, (capability, error) -> {
            if (error != null || !capability.canActivate) {
                callback.onComplete(null, error != null
                        ? error : new IllegalStateException("Test activation is not allowed"));
                return;
            }
            client.activate(waiting, (receipt, activationError) -> {
                if (activationError != null || !"active".equals(receipt.status)) {
                    callback.onComplete(null, activationError != null
                            ? activationError : new IllegalStateException("Test activation not active"));
                    return;
                }
                membership.refresh(() -> {
                    if (!waiting.getAsBoolean()) return;
                    String until = membership.verifiedTestUntil();
                    Long verified = AppInviteCountdown.parseEndsAtMs(until);
                    if (verified == null
                            || !verified.equals(AppInviteCountdown.parseEndsAtMs(receipt.validUntil))) {
                        callback.onComplete(null,
                                new IllegalStateException("Test membership not verified"));
                        return;
                    }
                    callback.onComplete(until, null);
                });
            });
        });
    }

    void cancel() {
        generation.incrementAndGet();
    }
}
