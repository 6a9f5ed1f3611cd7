package com.altedex.app;

import java.util.function.BooleanSupplier;

/**
 * Holds the values given at construction and passes them, in this order, to a MainActivity static
 * helper each time the supplier is evaluated.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda14 implements BooleanSupplier {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ BooleanSupplier f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda14(MainActivity mainActivity, BooleanSupplier booleanSupplier, long j, String str) {
        this.f$0 = mainActivity;
        this.f$1 = booleanSupplier;
        this.f$2 = j;
        this.f$3 = str;
    }

    public final boolean getAsBoolean() {
        return MainActivity.$r8$lambda$1N0xzsCn3LvAa5_g2iuswUG0PZs(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
