/*
 * Draws a round animal-face avatar from Canvas primitives, picking one of six variants from an
 * index wrapped into 0–5. onDraw maps the view onto a centered 100x100 square and paints back to
 * front: background discs, variant ears, head, inner ears or cheeks, eyes, muzzle, nose, mouth,
 * optional whiskers and an outer ring. Every helper shares the one Paint, RectF and Path, so each
 * sets the style and color it needs before drawing.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class ProfileAnimalAvatarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    private final int animalIndex;

    ProfileAnimalAvatarView(Context context, int animalIndex, String description) {
        super(context);
        // floorMod keeps the index in 0..5 even for negative input, so -1 becomes 5 and 7 becomes
        // 1; that index then selects from both six-entry color arrays.
        this.animalIndex = Math.floorMod(animalIndex, 6);
        setContentDescription(description);
        // The description is exposed to accessibility services while the view itself takes no
        // focus.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocusable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side is used so the drawing stays square; before layout the size is zero and
        // nothing is drawn.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0f) return;
        canvas.save();
        // All drawing below uses a centered 100x100 coordinate space.
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        // For a 200x300 view, size is 200, the translate is (0, 50) and the scale is 2, so the
        // 100-unit square fills 200 pixels, centered vertically.
        canvas.scale(size / 100f, size / 100f);

        int[] accents = {0xFFFFB267, 0xFFFF925F, 0xFFB9825D, 0xFFFFD5B0, 0xFFFFC56C, 0xFFEBAE62};
        int[] backgrounds = {0xFF273843, 0xFF3A2C29, 0xFF34302B, 0xFF423239, 0xFF343344, 0xFF3B3429};
        int accent = accents[animalIndex];
        circle(canvas, 50, 50, 49, backgrounds[animalIndex]);
        circle(canvas, 50, 50, 45, 0x22FFFFFF);
        drawEars(canvas, accent);

        // Variants 2 and 4 get round ears drawn before the head, so the head covers their lower
        // halves.
        if (animalIndex == 2 || animalIndex == 4) {
            float radius = animalIndex == 2 ? 12 : 15;
            circle(canvas, 29, 30, radius, accent);
            circle(canvas, 71, 30, radius, accent);
        }
        // Tall ear ovals with inner ovals reach down to 56, below the head top at 25, so the head
        // drawn next hides their bases.
        if (animalIndex == 3) {
            oval(canvas, 31, 27, 43, 56, accent);
            oval(canvas, 57, 27, 69, 56, accent);
            oval(canvas, 34, 30, 40, 51, 0xFFF28CA0);
            oval(canvas, 60, 30, 66, 51, 0xFFF28CA0);
        }

        rect.set(18, 25, 82, 83);
        paint.setColor(accent);
        paint.setStyle(Paint.Style.FILL);
        // Variant 1 uses a slightly smaller corner radius of 27 instead of 30.
        canvas.drawRoundRect(rect, animalIndex == 1 ? 27 : 30, animalIndex == 1 ? 27 : 30, paint);

        // Inner ears are drawn after the head so they sit on top of it.
        if (animalIndex == 0 || animalIndex == 1) drawInnerEars(canvas);
        if (animalIndex == 4) {
            circle(canvas, 37, 49, 15, 0xFFFFE9C4);
            circle(canvas, 63, 49, 15, 0xFFFFE9C4);
        }

        // Each eye is a dark dot with a small white highlight one unit up and to the right.
        circle(canvas, 39, 50, 3.1f, 0xFF322A2A);
        circle(canvas, 61, 50, 3.1f, 0xFF322A2A);
        circle(canvas, 40, 49, .9f, 0xFFFFFFFF);
        circle(canvas, 62, 49, .9f, 0xFFFFFFFF);
        oval(canvas, 38, 59, 62, 75, animalIndex == 2 ? 0xFFD8AD8D : animalIndex == 5 ? 0xFFFFE4C3 : 0xFFFFF0DD);
        path.reset();
        // Two quadratic curves form a closed nose shape that is filled.
        path.moveTo(46, 64); path.quadTo(50, 60, 54, 64); path.quadTo(50, 69, 46, 64);
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF5A3738); canvas.drawPath(path, paint);
        // These stroke settings carry over to both mouth curves below.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0xFF70484A);
        path.reset(); path.moveTo(50, 68); path.quadTo(48, 73, 44, 71); canvas.drawPath(path, paint);
        path.reset(); path.moveTo(50, 68); path.quadTo(52, 73, 56, 71); canvas.drawPath(path, paint);
        if (animalIndex == 0) drawWhiskers(canvas);

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); paint.setColor(0x55FFFFFF);
        // Style is reset to FILL after the ring so the shared Paint is left in fill mode.
        canvas.drawCircle(50, 50, 48, paint); paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    /**
     * Variants 0, 1 and 4 get one path with two pointed ears, 3 gets tall ovals and 5 gets side
     * ovals; variant 2 draws nothing here because its ears are drawn in onDraw.
     */
    private void drawEars(Canvas canvas, int color) {
        paint.setColor(color); paint.setStyle(Paint.Style.FILL);
        if (animalIndex == 0 || animalIndex == 1 || animalIndex == 4) {
            path.reset();
            if (animalIndex == 1) { path.moveTo(21, 42); path.lineTo(18, 7); path.lineTo(46, 27); path.lineTo(54, 27); path.lineTo(82, 7); path.lineTo(79, 42); }
            else { path.moveTo(20, 39); path.lineTo(27, 8); path.lineTo(47, 27); path.lineTo(53, 27); path.lineTo(73, 8); path.lineTo(80, 39); }
            path.close(); canvas.drawPath(path, paint);
        } else if (animalIndex == 3) {
            oval(canvas, 26, 4, 45, 48, color); oval(canvas, 55, 4, 74, 48, color);
        } else if (animalIndex == 5) {
            oval(canvas, 10, 31, 33, 64, color); oval(canvas, 67, 31, 90, 64, color);
        }
    }

    private void drawInnerEars(Canvas canvas) {
        int color = animalIndex == 1 ? 0xFFD95E48 : 0xFFE78384;
        if (animalIndex != 0 && animalIndex != 1) return;
        path.reset(); path.moveTo(27, 32); path.lineTo(29, 16); path.lineTo(41, 30);
        // The second moveTo starts a separate triangle in the same path; filling closes each
        // triangle.
        path.moveTo(59, 30); path.lineTo(71, 16); path.lineTo(73, 32);
        paint.setColor(color); paint.setStyle(Paint.Style.FILL); canvas.drawPath(path, paint);
    }

    private void drawWhiskers(Canvas canvas) {
        // Whiskers switch the Paint to stroke and restore FILL when done.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f); paint.setColor(0xFF86585A);
        canvas.drawLine(18, 62, 35, 64, paint); canvas.drawLine(17, 68, 35, 68, paint);
        canvas.drawLine(65, 64, 82, 62, paint); canvas.drawLine(65, 68, 83, 68, paint);
        paint.setStyle(Paint.Style.FILL);
    }
    /**
     * circle and oval always set FILL themselves, so they draw correctly even after stroke
     * drawing.
     */
    private void circle(Canvas canvas, float x, float y, float radius, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawCircle(x, y, radius, paint);
    }
    private void oval(Canvas canvas, float left, float top, float right, float bottom, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); rect.set(left, top, right, bottom); canvas.drawOval(rect, paint);
    }
}
