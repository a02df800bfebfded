/*
 * Orders objects for sorting by one of five fixed modes chosen at construction: modes 0 to 2
 * compare Models.Item values through Repo helpers, mode 3 compares SlowMotionData segments, and
 * any other value compares CacheSpan objects. Callers must pass objects of the type that the mode
 * expects, or the cast throws ClassCastException.
 */
package com.lanrono.maraplayer.data;

import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;

import java.util.Comparator;

/**
 * Comparator implementation that delegates to per-mode comparison methods.
 */
public final class ComparatorSwitch implements Comparator {
    /**
     * Read on every compare call to pick the branch, and fixed once the comparator is built.
     */
    public final int mode;

    public ComparatorSwitch(int m) { mode = m; }

    @Override
    public final int compare(Object a, Object b) {
        switch (mode) {
        case 0: return Repo.compareName((Models.Item) a, (Models.Item) b);
        case 1: return Repo.compareAdded((Models.Item) a, (Models.Item) b);
        case 2: return Repo.compareRating((Models.Item) a, (Models.Item) b);
        case 3: return SlowMotionData.Segment.BY_START_THEN_END_THEN_DIVISOR.compare((SlowMotionData.Segment) a, (SlowMotionData.Segment) b);
        default:
            // Orders spans by last-touch time first, oldest first, and falls back to the span's
            // own compareTo only when both timestamps are equal, so two spans with the same time
            // still get a consistent order.
            CacheSpan x = (CacheSpan) a, y = (CacheSpan) b;
            return x.lastTouchTimestamp != y.lastTouchTimestamp ? Long.compare(x.lastTouchTimestamp, y.lastTouchTimestamp) : x.compareTo(y);
        }
    }
}
