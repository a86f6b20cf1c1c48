/*
 * Runnable that Locator posts with a delay; when it runs it only removes that Locator's location
 * updates.
 */
package com.elnotec.sdk.location;

/**
 * Delayed task that stops location updates
 */
final class LocationStopTask implements Runnable {
    final Locator locator;

    LocationStopTask(Locator locator) {
        this.locator = locator;
    }

    @Override
    public final void run() {
        locator.stopLocationUpdates();
    }
}
