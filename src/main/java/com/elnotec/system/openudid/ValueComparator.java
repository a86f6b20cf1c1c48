package com.elnotec.system.openudid;

import java.util.Comparator;

// Orders keys by their count, highest first.
final class ValueComparator implements Comparator {

    final DeviceIdProvider owner;

    private ValueComparator(DeviceIdProvider deviceIdProvider) {
        owner = deviceIdProvider;
    }

    ValueComparator(DeviceIdProvider deviceIdProvider, byte unused) {
        this(deviceIdProvider);
    }

    @Override
    public final int compare(Object left, Object right) {
        // Descending by count: a higher count for left gives -1, so left sorts first. Every key
        // must exist in counts, or the unboxing throws.
        return ((Integer) owner.counts.get(left)).intValue() < ((Integer) owner.counts.get(right)).intValue() ? 1 : ((Integer) owner.counts.get(left)).intValue() != ((Integer) owner.counts.get(right)).intValue() ? -1 : 0;
    }
}
