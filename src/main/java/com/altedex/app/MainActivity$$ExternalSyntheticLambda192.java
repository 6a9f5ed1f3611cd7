package com.altedex.app;

import android.widget.TextView;

/**
 * Prepared listener that binds the activity, player, seek and recovery state, two strings, two
 * flags, two views and the runnables up front, then forwards them on each prepare.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda192 implements AppFeedVideoPlayer.OnPreparedListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AppFeedVideoPlayer f$1;
    public final /* synthetic */ MainActivity.PausedSeekPrepare f$2;
    public final /* synthetic */ AppMediaRecoveryPolicy.PreparedRecovery f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ TextView f$7;
    public final /* synthetic */ AppHomeFeedFrame f$8;
    public final /* synthetic */ boolean f$9;
    public final /* synthetic */ Runnable[] f$10;
    public final /* synthetic */ Runnable f$11;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda192(MainActivity mainActivity, AppFeedVideoPlayer appFeedVideoPlayer, MainActivity.PausedSeekPrepare pausedSeekPrepare, AppMediaRecoveryPolicy.PreparedRecovery preparedRecovery, String str, String str2, boolean z, TextView textView, AppHomeFeedFrame appHomeFeedFrame, boolean z2, Runnable[] runnableArr, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = appFeedVideoPlayer;
        this.f$2 = pausedSeekPrepare;
        this.f$3 = preparedRecovery;
        this.f$4 = str;
        this.f$5 = str2;
        this.f$6 = z;
        this.f$7 = textView;
        this.f$8 = appHomeFeedFrame;
        this.f$9 = z2;
        this.f$10 = runnableArr;
        this.f$11 = runnable;
    }

    /**
     * Both the captured player and the one given to this callback are passed, in that order. They
     * are separate arguments and are not compared here.
     */
    public final void onPrepared(AppFeedVideoPlayer appFeedVideoPlayer) {
        MainActivity.$r8$lambda$W35YY9NqpzCQD_skmZdIgdJ43z8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, appFeedVideoPlayer);
    }
}
