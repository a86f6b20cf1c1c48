/*
 * Comparator that reads counts live from a DeviceIdProvider, so the ordering follows that map's
 * current values.
 */
package com.elnotec.system.openudid;

import java.util.Comparator;

// Orders keys by their count, highest first.
final class ValueComparator implements Comparator {

    final DeviceIdProvider owner;

    ValueComparator(DeviceIdProvider deviceIdProvider) {
        owner = deviceIdProvider;
    }

    @Override
    public final int compare(Object left, Object right) {
        // Counts 5 and 3 give -1, putting the first key ahead; equal counts give 0.
        return owner.counts.get(left).intValue() < owner.counts.get(right).intValue() ? 1 : owner.counts.get(left).intValue() != owner.counts.get(right).intValue() ? -1 : 0;
    }
}
