/*
 * Works out how wide a caption widget must be to show its labels in full. It walks the widget's
 * view tree, measuring each TextView whose String tag starts with the caption or metric prefix.
 * For caption views it also measures every candidate caption, so the width fits the longest
 * alternative. Child widths combine by maximum, not by sum, and the result is never below the
 * given floor. As a side effect, caption views are switched to single-line text without ellipsis.
 */
package com.altedex.app;

import android.text.method.TransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

final class AppHomeRailCaptionPolicy {
    private static final String CAPTION_PREFIX = "feed_action_caption_";
    private static final String METRIC_PREFIX = "feed_action_metric_";

    private AppHomeRailCaptionPolicy() {
    }

    static int fitWidthPx(ViewGroup captionWidget, int floorPx) {
        return fitWidthPx(captionWidget, floorPx, new String[0]);
    }

    static int fitWidthPx(
            ViewGroup captionWidget,
            int floorPx,
            String... candidateCaptions
    ) {
        // A negative floor becomes 0, and a null widget returns just that floor.
        int bounded = Math.max(0, floorPx);
        if (captionWidget == null) {
            return bounded;
        }
        float density =
                captionWidget.getResources().getDisplayMetrics().density;
        // Adds 8 dp of slack to each measured text; at density 2.75 that is ceil(22.0) = 22 px.
        int safetyPx = (int) Math.ceil(8f * density);
        return Math.max(
                bounded,
                naturalWidthPx(captionWidget, safetyPx, candidateCaptions));
    }

    /**
     * Each view returns the larger of its own text width and, for a group, its widest child plus
     * the group's horizontal padding, so nested padding accumulates up the tree.
     */
    private static int naturalWidthPx(
            View view,
            int safetyPx,
            String[] candidateCaptions
    ) {
        int own = 0;
        if (view instanceof TextView
                && view.getTag() instanceof String) {
            String role = (String) view.getTag();
            boolean captionRole = role.startsWith(CAPTION_PREFIX);
            if (captionRole || role.startsWith(METRIC_PREFIX)) {
                TextView text = (TextView) view;
                // Caption views are forced to one unwrapped, unellipsized line before measuring,
                // which matches the single-line width being computed.
                if (captionRole) {
                    text.setSingleLine(true);
                    text.setHorizontallyScrolling(false);
                    text.setEllipsize(null);
                }
                TransformationMethod method =
                        text.getTransformationMethod();
                CharSequence current = text.getText();
                // Measures the text after the view's transformation method is applied, so the
                // width covers the displayed form rather than the raw string.
                CharSequence measured = method == null || current == null
                        ? current : method.getTransformation(current, text);
                own = textWidth(text, measured, safetyPx);
                // Candidates are measured against every caption-role view found in the tree, each
                // with that view's paint and transformation.
                if (captionRole && candidateCaptions != null) {
                    for (String candidate : candidateCaptions) {
                        CharSequence candidateText = method == null
                                || candidate == null
                                ? candidate
                                : method.getTransformation(candidate, text);
                        own = Math.max(
                                own,
                                textWidth(text, candidateText, safetyPx));
                    }
                }
            }
        }
        if (!(view instanceof ViewGroup)) {
            return own;
        }
        ViewGroup group = (ViewGroup) view;
        int childUnion = 0;
        for (int index = 0; index < group.getChildCount(); index++) {
            childUnion = Math.max(
                    childUnion,
                    naturalWidthPx(
                            group.getChildAt(index),
                            safetyPx,
                            candidateCaptions));
        }
        // A group with no measurable descendants adds no padding and returns only its own width.
        if (childUnion <= 0) {
            return own;
        }
        // Uses long arithmetic so large padding cannot overflow before the result is clamped to
        // Integer.MAX_VALUE.
        long padded = (long) childUnion
                + group.getPaddingLeft()
                + group.getPaddingRight();
        return Math.max(
                own,
                (int) Math.min(Integer.MAX_VALUE, padded));
    }

    private static int textWidth(
            TextView text,
            CharSequence value,
            int safetyPx
    ) {
        // Empty or null text contributes 0, so it adds neither compound padding nor slack.
        if (value == null || value.length() == 0) {
            return 0;
        }
        float measured = text.getPaint()
                .measureText(value.toString());
        // A NaN, infinite or negative measurement also counts as 0.
        if (Float.isNaN(measured)
                || Float.isInfinite(measured)
                || measured < 0f) {
            return 0;
        }
        // Rounds the text width up, then adds the compound paddings and slack. For example, 40.3
        // px with 6 px on each side and 22 px slack gives 41 + 12 + 22 = 75.
        long width = (long) Math.ceil(measured)
                + text.getCompoundPaddingLeft()
                + text.getCompoundPaddingRight()
                + safetyPx;
        return (int) Math.min(Integer.MAX_VALUE, width);
    }
}
