/*
 * Decodes a push options bit mask and logs every flag, but acts on only two of them: bit 0 starts
 * location updates, and bit 4 asks the service for nearby data.
 */
package com.elnotec.sdk.push;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.location.Locator;
import com.elnotec.system.logging.LogFacade;

/**
 * Updates the state based on notification options bit mask.
 *
 */
public final class PushOptions {

	public static void applyOptions(int bitmap) {
		LogFacade.info("Option bitmap: " + bitmap);

		boolean locationUpdate = (bitmap & 0x01) != 0;

		// Each flag masks one bit and shifts it down; the shift does not change the != 0 result.
		// Bits above 0x40 are ignored.
		boolean persistentConnect = ((bitmap & 0x02) >> 1) != 0;

		boolean significantLocationChange = ((bitmap & 0x04) >> 2) != 0;

		boolean timedLocationUpdate = ((bitmap & 0x08) >> 3) != 0;

		boolean requestCache = ((bitmap & 0x10) >> 4) != 0;

		boolean reregister = ((bitmap & 0x20) >> 5) != 0;

		boolean expireCache = ((bitmap & 0x40) >> 6) != 0;

		LogFacade.debug("Location update: " + locationUpdate + " persistent connect: " + persistentConnect + " SLC: " + significantLocationChange);

		LogFacade.debug("Timed updates: " + timedLocationUpdate + 
				" Update cache: " + requestCache +
				" Reregister: " + reregister);

		LogFacade.debug("Expire cache items: " + expireCache);

		// Example: bitmap 0x11 (17) sets bits 0 and 4, so location updates start and nearby data
		// is requested; 0x02 is only logged.
		if (locationUpdate) {
			Locator.getInstance().startUpdatingLocation();
		}

		if (requestCache) {
			ELNOTECService.getInstance().requestNearby();
		}
	}
}
