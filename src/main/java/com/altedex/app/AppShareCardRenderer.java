/*
 * Draws a share card bitmap 1080 px wide. It has an amber top bar and the wordmark, then the title
 * and message. Next comes either an invitation image with its rules or a story preview on a panel,
 * and a URL card sits at the bottom. It tries body sizes from largest to smallest and keeps the
 * first that fits in 4096 px, returning null if none does or if the inputs are unusable.
 */
package com.altedex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

final class AppShareCardRenderer {
    static final int WIDTH = 1_080;
    static final int MAX_HEIGHT = 4_096;

    private static final int BACKGROUND = 0xff191b22;
    private static final int PANEL = 0xff272a34;
    private static final int INK = 0xfffff8ed;
    private static final int MUTED = 0xffc5c7cf;
    private static final int AMBER = 0xffffbd70;
    private static final int MARGIN = 72;
    /**
     * 1080 minus two 72 px margins leaves 936 px.
     */
    private static final int CONTENT = WIDTH - MARGIN * 2;

    private AppShareCardRenderer() {
    }

    /**
     * Returns null when the text is too long, the wordmark cannot be decoded, the invitation image
     * is missing, or even the smallest size is too tall. The caller owns the returned bitmap.
     */
    static Bitmap render(Context context, AppShareCardContent content, Bitmap preview) {
        if (!content.canRenderImage()) {
            return null;
        }
        Bitmap wordmark = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.pornuvo_wordmark_light);
        if (wordmark == null) {
            return null;
        }
        // For invitations this is a decoded resource owned here; for stories it is the caller's
        // preview, which may be null.
        Bitmap mark = content.invitation
                ? BitmapFactory.decodeResource(context.getResources(), R.drawable.pornuvo_invite_approved)
                : preview;
        if (content.invitation && mark == null) {
            wordmark.recycle();
            return null;
        }
        try {
            // These values go straight to setTextSize, so they are pixels on the bitmap.
            int[] sizes = {39, 35, 31, 28};
            for (int bodySizeSp : sizes) {
                // The title is 72 px at the largest size and 1.8 times the body otherwise: 35
                // gives 63 and 28 gives 50.4.
                TextPaint title = paint(bodySizeSp == 39 ? 72f : bodySizeSp * 1.8f, INK, true);
                TextPaint body = paint(bodySizeSp, MUTED, false);
                // Never below 26 px: 39 gives 34, while both 31 and 28 give 26.
                TextPaint small = paint(Math.max(26, bodySizeSp - 5), INK, false);
                StaticLayout titleLayout = layout(content.title, title, CONTENT);
                StaticLayout messageLayout = layout(content.message, body, CONTENT);
                StaticLayout rulesLayout = layout(content.rules, body, CONTENT);
                // 56 px narrower to leave 28 px of card padding on each side.
                StaticLayout urlLayout = layout(content.publicUrl, small, CONTENT - 56);
                // Media height is the image's aspect fitted to 936 px, clamped to 300 to 1440. A
                // 1000x500 image gives 468, and 400x1000 gives 2340, which becomes 1440.
                int mediaHeight = mark == null ? 0
                        : Math.max(300, Math.min(1_440,
                        Math.round(CONTENT * (float) mark.getHeight() / mark.getWidth())));
                // Mirrors the drawing offsets below. Invitation rules take 36 + rules + 20, and
                // 128 is the URL card's 56 px padding plus a 72 px bottom margin.
                int requiredHeight = 228 + titleLayout.getHeight()
                        + 40 + messageLayout.getHeight()
                        + 48 + (content.invitation ? rulesLayout.getHeight() + 56 : 0)
                        + (mediaHeight > 0 ? mediaHeight + 56 : 0)
                        + urlLayout.getHeight()
                        + 128;
                // Short cards are stretched to a fixed minimum height, and the URL card is then
                // pushed down to match.
                int height = Math.max(content.invitation ? 1_440 : 1_320, requiredHeight);
                if (height > MAX_HEIGHT) {
                    // Too tall at this size, so the next smaller size is tried.
                    continue;
                }
                Bitmap bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888);
                try {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(BACKGROUND);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    paint.setColor(AMBER);
                    canvas.drawRect(0, 0, WIDTH, 12, paint);

                    // The wordmark is drawn 96 px tall (y 72 to 168) with its width kept in
                    // proportion.
                    float logoWidth = 96f * wordmark.getWidth() / wordmark.getHeight();
                    canvas.drawBitmap(wordmark, null, new RectF(
                            MARGIN, 72, MARGIN + logoWidth, 168), paint);

                    int y = 228;
                    draw(canvas, titleLayout, MARGIN, y);
                    y += titleLayout.getHeight() + 40;
                    draw(canvas, messageLayout, MARGIN, y);
                    y += messageLayout.getHeight() + 48;

                    if (content.invitation && mark != null) {
                        // Fits the image inside the 936 by mediaHeight box without cropping and
                        // centres it in the spare space.
                        float scale = Math.min((float) CONTENT / mark.getWidth(),
                                (float) mediaHeight / mark.getHeight());
                        float drawWidth = mark.getWidth() * scale;
                        float drawHeight = mark.getHeight() * scale;
                        float left = MARGIN + (CONTENT - drawWidth) / 2f;
                        float top = y + (mediaHeight - drawHeight) / 2f;
                        canvas.drawBitmap(mark, null, new RectF(
                                left, top, left + drawWidth, top + drawHeight), paint);
                        y += mediaHeight + 56;
                    }

                    if (content.invitation) {
                        paint.setColor(AMBER);
                        canvas.drawRect(MARGIN, y, MARGIN + 100, y + 5, paint);
                        y += 36;
                        draw(canvas, rulesLayout, MARGIN, y);
                        y += rulesLayout.getHeight() + 20;
                    } else if (preview != null) {
                        paint.setColor(PANEL);
                        RectF panel = new RectF(MARGIN, y, WIDTH - MARGIN, y + mediaHeight);
                        canvas.drawRoundRect(panel, 20, 20, paint);
                        float scale = Math.min((float) CONTENT / preview.getWidth(),
                                (float) mediaHeight / preview.getHeight());
                        float drawWidth = preview.getWidth() * scale;
                        float drawHeight = preview.getHeight() * scale;
                        float left = MARGIN + (CONTENT - drawWidth) / 2f;
                        float top = y + (mediaHeight - drawHeight) / 2f;
                        canvas.drawBitmap(preview, null, new RectF(
                                left, top, left + drawWidth, top + drawHeight), paint);
                        y += mediaHeight + 56;
                    }

                    // Moves the URL card down so it ends 72 px above the bottom when the content
                    // above is shorter.
                    y = Math.max(y, height - urlLayout.getHeight() - 128);
                    paint.setColor(PANEL);
                    RectF buttonCard = new RectF(MARGIN, y, WIDTH - MARGIN,
                            y + urlLayout.getHeight() + 56);
                    canvas.drawRoundRect(buttonCard, 22, 22, paint);
                    draw(canvas, urlLayout, MARGIN + 28, y + 28);
                    return bitmap;
                } catch (RuntimeException | OutOfMemoryError failed) {
                    bitmap.recycle();
                    throw failed;
                }
            }
            return null;
        } finally {
            // The preview is not recycled here because it came from the caller.
            wordmark.recycle();
            if (content.invitation && mark != null) {
                mark.recycle();
            }
        }
    }

    private static TextPaint paint(float size, int color, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return paint;
    }

    /**
     * The builder adds 6 px of extra spacing and a 1.08 multiplier per line, and picks direction
     * from the first strong character, falling back to left-to-right.
     */
    private static StaticLayout layout(String text, TextPaint paint, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(true)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setLineSpacing(6f, 1.08f)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .build();
    }

    private static void draw(Canvas canvas, StaticLayout layout, float x, float y) {
        int saved = canvas.save();
        // StaticLayout draws from its own origin, so the canvas is shifted and then restored.
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
