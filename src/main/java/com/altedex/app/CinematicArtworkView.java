/*
 * Draws decorative artwork in code, with no bitmaps. Every draw fills a rounded gradient card and
 * then adds one motif chosen by the style code. Motifs are poster rings with the label's initial,
 * a media frame with a play mark, an invitation card with a heart, a star medallion, or a person
 * silhouette. All shapes are placed at fractions of the view's width and height, so the art scales
 * with its size. One Paint and one RectF are shared by every drawing step and reset before each
 * use.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

final class CinematicArtworkView extends View {
    /**
     * Style codes passed to the constructor; onDraw treats any value other than 1 to 4 as the
     * poster style.
     */
    static final int POSTER = 0;
    static final int LIBRARY = 1;
    static final int INVITE = 2;
    static final int MEMBER = 3;
    static final int PROFILE = 4;

    private final int style;
    private final String label;
    private final boolean lightMode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    CinematicArtworkView(Context context, int style, String label, boolean lightMode) {
        super(context);
        this.style = style;
        // A null label becomes empty and others are trimmed, so drawPoster can test with isEmpty
        // alone.
        this.label = label == null ? "" : label.trim();
        this.lightMode = lightMode;
        // The artwork is purely visual and is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // A view that has not been laid out, or has been collapsed, has zero size; nothing is
        // drawn then.
        if (w <= 0f || h <= 0f) return;

        rect.set(0, 0, w, h);
        // Gradient end colors, with a warm pair in light mode and a dark blue-grey pair otherwise.
        int base = lightMode ? 0xFF735041 : 0xFF293441;
        int accent = lightMode ? 0xFFE5B985 : 0xFF121922;
        paint.setStyle(Paint.Style.FILL);
        // The gradient runs diagonally from the top-left to the bottom-right corner; a new shader
        // is built on each draw because it depends on the size.
        paint.setShader(new LinearGradient(0, 0, w, h,
                base, accent, Shader.TileMode.CLAMP));
        // The corner radius is 13% of the shorter side; a 200 by 300 view gets 26 px corners.
        canvas.drawRoundRect(rect, Math.min(w, h) * 0.13f, Math.min(w, h) * 0.13f, paint);
        // Clears the shader so the setColor fills in the motif methods paint solid colors instead
        // of the gradient.
        paint.setShader(null);

        // Saving first lets restore remove the clip, so it does not affect anything drawn after
        // this view.
        canvas.save();
        canvas.clipRect(0, 0, w, h);
        switch (style) {
            case LIBRARY -> drawLibrary(canvas, w, h);
            case INVITE -> drawInvite(canvas, w, h);
            case MEMBER -> drawMember(canvas, w, h);
            case PROFILE -> drawProfile(canvas, w, h);
            default -> drawPoster(canvas, w, h);
        }
        canvas.restore();
    }

    private void drawPoster(Canvas canvas, float w, float h) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x22FFFFFF);
        Path plane = new Path();
        // A translucent band running down the right side, spanning 78% to 100% of the width at the
        // top and 44% to 100% at the bottom.
        plane.moveTo(w * 0.78f, 0f);
        plane.lineTo(w, 0f);
        plane.lineTo(w, h);
        plane.lineTo(w * 0.44f, h);
        plane.close();
        canvas.drawPath(plane, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is 1.2% of the shorter side but never under 1.5 px; at 100 px that is
        // 1.2, raised to 1.5.
        paint.setStrokeWidth(Math.max(1.5f, Math.min(w, h) * 0.012f));
        paint.setColor(0x55FFD29A);
        float cx = w * 0.72f;
        float cy = h * 0.30f;
        canvas.drawCircle(cx, cy, Math.min(w, h) * 0.27f, paint);
        canvas.drawCircle(cx, cy, Math.min(w, h) * 0.35f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xBBFFD29A);
        canvas.drawCircle(cx, cy, Math.min(w, h) * 0.075f, paint);

        if (!label.isEmpty()) {
            // Uppercases with Locale.ROOT so the initial does not change with the device language,
            // as it would for a Turkish dotted i.
            String initial = label.substring(0, 1).toUpperCase(Locale.ROOT);
            paint.setColor(0xDDEFE4D5);
            // Typeface and alignment stay on the shared paint afterwards; the other styles draw no
            // text.
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.min(w, h) * 0.35f);
            canvas.drawText(initial, w * 0.42f, h * 0.72f, paint);
        }
    }

    private void drawLibrary(Canvas canvas, float w, float h) {
        float s = Math.min(w, h);
        // Reuses rect, which still holds the background bounds, for the frame's box.
        rect.set(w * 0.24f, h * 0.22f, w * 0.76f, h * 0.79f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x44FFFFFF);
        canvas.drawRoundRect(rect, s * 0.07f, s * 0.07f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.025f);
        paint.setColor(0x99F5D2A8);
        canvas.drawRoundRect(rect, s * 0.07f, s * 0.07f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xCCFFD29A);
        Path play = new Path();
        // A right-pointing triangle whose tip sits at 63% of the width and midway between its top
        // and bottom corners.
        play.moveTo(w * 0.45f, h * 0.4f);
        play.lineTo(w * 0.45f, h * 0.62f);
        play.lineTo(w * 0.63f, h * 0.51f);
        play.close();
        canvas.drawPath(play, paint);

        paint.setColor(0x77FFFFFF);
        rect.set(w * 0.32f, h * 0.69f, w * 0.68f, h * 0.72f);
        canvas.drawRoundRect(rect, s * 0.02f, s * 0.02f, paint);
        paint.setColor(0x88FFD29A);
        canvas.drawCircle(w * 0.2f, h * 0.3f, s * 0.055f, paint);
        canvas.drawCircle(w * 0.81f, h * 0.69f, s * 0.04f, paint);
    }

    private void drawInvite(Canvas canvas, float w, float h) {
        float s = Math.min(w, h);
        rect.set(w * 0.14f, h * 0.26f, w * 0.86f, h * 0.75f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x33FFFFFF);
        canvas.drawRoundRect(rect, s * 0.09f, s * 0.09f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.018f);
        paint.setColor(0xB9FFE0B2);
        canvas.drawRoundRect(rect, s * 0.09f, s * 0.09f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xBBFFD29A);
        // Two dots centered on the card's left and right edges at mid-height.
        canvas.drawCircle(w * 0.14f, h * 0.5f, s * 0.07f, paint);
        canvas.drawCircle(w * 0.86f, h * 0.5f, s * 0.07f, paint);
        paint.setColor(0xDDF5E7D4);
        Path heart = new Path();
        heart.moveTo(w * 0.5f, h * 0.42f);
        // Two cubic curves leave the top notch at 42% of the height, meet at the tip at 49%, and
        // return, giving the two lobes of a heart.
        heart.cubicTo(w * 0.32f, h * 0.18f, w * 0.25f, h * 0.39f, w * 0.5f, h * 0.49f);
        heart.cubicTo(w * 0.74f, h * 0.39f, w * 0.67f, h * 0.18f, w * 0.5f, h * 0.42f);
        canvas.drawPath(heart, paint);

        // A narrow rounded bar drawn in the heart's color, starting at the heart and extending
        // down into the card.
        rect.set(w * 0.46f, h * 0.42f, w * 0.54f, h * 0.67f);
        canvas.drawRoundRect(rect, s * 0.025f, s * 0.025f, paint);
        paint.setColor(0x77FFD29A);
        canvas.drawCircle(w * 0.78f, h * 0.19f, s * 0.035f, paint);
        canvas.drawCircle(w * 0.23f, h * 0.83f, s * 0.03f, paint);
    }

    private void drawMember(Canvas canvas, float w, float h) {
        float s = Math.min(w, h);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(s * 0.018f);
        paint.setColor(0x55FFD29A);
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        canvas.drawCircle(cx, cy, s * 0.34f, paint);
        canvas.drawCircle(cx, cy, s * 0.26f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x22FFD29A);
        canvas.drawCircle(cx, cy, s * 0.22f, paint);

        paint.setColor(0xFFDCA96D);
        Path star = new Path();
        for (int i = 0; i < 10; i++) {
            // Ten vertices are placed 36 degrees apart, starting straight up, with even vertices
            // at 22% and odd at 10% of the shorter side. For example, i = 0 gives (cx, cy -
            // 0.22s), the top point, and i = 1 gives an inner point at -54 degrees, so the path
            // forms a five-pointed star.
            double angle = -Math.PI / 2 + i * Math.PI / 5d;
            float radius = i % 2 == 0 ? s * 0.22f : s * 0.1f;
            float x = cx + (float) Math.cos(angle) * radius;
            float y = cy + (float) Math.sin(angle) * radius;
            if (i == 0) star.moveTo(x, y);
            else star.lineTo(x, y);
        }
        star.close();
        canvas.drawPath(star, paint);
    }

    private void drawProfile(Canvas canvas, float w, float h) {
        float s = Math.min(w, h);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x44FFD29A);
        canvas.drawCircle(w * 0.5f, h * 0.44f, s * 0.36f, paint);
        paint.setColor(0xDDEBDCC9);
        canvas.drawCircle(w * 0.5f, h * 0.39f, s * 0.13f, paint);
        // The rounded body sits below the head circle. Its corner radius of 22% of the shorter
        // side rounds the shoulders.
        rect.set(w * 0.26f, h * 0.52f, w * 0.74f, h * 0.84f);
        canvas.drawRoundRect(rect, s * 0.22f, s * 0.22f, paint);

        paint.setColor(0x77FFD29A);
        canvas.drawCircle(w * 0.18f, h * 0.2f, s * 0.035f, paint);
        canvas.drawCircle(w * 0.82f, h * 0.73f, s * 0.03f, paint);
    }
}
