/*
 * Starts the host and opens MainActivity through Robolectric, then lets it settle. It draws the
 * decor view into a bitmap, saves that as a PNG, and prints the sign-in state and every visible
 * non-empty text. AppHost.stop runs in finally, so the host is stopped even when a step throws.
 */
package com.altedex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README): the host's part, then the app as a user opens it. Writes the screen to
 * target/start.png and prints the texts on it. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The condition never holds, so this always waits the full time: 8000 ms unless the
            // start.millis system property sets another value.
            AppHost.settle(Long.getLong("start.millis", 8_000L), () -> false);
            View screen = activity.getWindow().getDecorView();
            // The decor view must already have a size; createBitmap rejects a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Signed in: " + AppIdentityClient.isSignedIn()
                    + " (" + AppIdentityClient.accountType() + ")");
            printTexts(screen);
        } finally {
            AppHost.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
        // are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
