/*
 * Picks up to maximum genre labels for a shelf, most frequent first, keeping only those seen at
 * least minimumCount times. Labels are trimmed, blanks skipped, and counted without regard to case
 * under the first spelling seen. Null input or a non-positive limit gives an empty list; the
 * result is otherwise unmodifiable.
 */
package com.altedex.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AppDiscoverShelfPolicy {
    private AppDiscoverShelfPolicy() {}

    static List<String> selectGenres(List<String> genres, int maximum, int minimumCount) {
        if (genres == null || maximum <= 0) {
            return Collections.emptyList();
        }
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        for (String genre : genres) {
            String label = genre == null ? "" : genre.trim();
            if (label.isEmpty()) {
                continue;
            }
            // The first spelling is kept, so Drama then drama counts as Drama twice.
            int index = indexOfIgnoreCase(labels, label);
            if (index < 0) {
                labels.add(label);
                counts.add(1);
            } else {
                counts.set(index, counts.get(index) + 1);
            }
        }
        ArrayList<String> selected = new ArrayList<>();
        // Repeatedly pick the most frequent remaining genre that reaches the minimum count.
        while (selected.size() < maximum) {
            int bestIndex = -1;
            // Starting at minimumCount - 1 rejects rarer labels, and the strict comparison keeps
            // the earlier label on ties. Given Drama, drama, Comedy, Action, Comedy with maximum 2
            // and minimumCount 2, the result is Drama then Comedy.
            int bestCount = minimumCount - 1;
            for (int i = 0; i < labels.size(); i++) {
                if (indexOfIgnoreCase(selected, labels.get(i)) >= 0) {
                    continue;
                }
                int count = counts.get(i);
                if (count > bestCount) {
                    bestCount = count;
                    bestIndex = i;
                }
            }
            if (bestIndex < 0) {
                // Nothing left reaches the minimum, so fewer than maximum may come back.
                break;
            }
            selected.add(labels.get(bestIndex));
        }
        return Collections.unmodifiableList(selected);
    }

    private static int indexOfIgnoreCase(List<String> values, String target) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).equalsIgnoreCase(target)) {
                return i;
            }
        }
        return -1;
    }
}
