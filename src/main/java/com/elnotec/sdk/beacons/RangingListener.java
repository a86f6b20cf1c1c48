/*
 * Handles each batch of ranged BLE beacons. Every sighting is recorded in the current BeaconLog,
 * and the log is flushed once it is more than 600000 ms old. Sightings are matched against
 * BeaconRegistry so ActionManager can be notified, and the matched beacons' JSON is broadcast
 * within the app. When the ranging callback asks for API updates, the batch is also PUT to the
 * nearby endpoint, and NearbyHandler passes the response to ActionManager.
 */
package com.elnotec.sdk.beacons;

import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.location.Locator;
import com.elnotec.sdk.logging.BeaconLog;
import com.elnotec.sdk.logging.BeaconSighting;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.system.ble.BleBeacon;
import com.elnotec.system.ble.BleRangeCallback;
import com.elnotec.system.logging.LogFacade;
import com.elnotec.system.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RangingListener implements BleRangeCallback {

    public boolean enabled = false;

    /**
     * Handles the batch one beacon at a time. Logging, flushing and matching all happen per
     * beacon, and the broadcast is sent once at the end.
     */
    private static void processRangedBeacons(Collection beacons) {
        JSONArray json = new JSONArray();

        for (Object obj : beacons) {
            BleBeacon beacon = (BleBeacon) obj;
            RangedBeacon rangedBeacon = new RangedBeacon(beacon);

            LogManager logManager = LogManager.getInstance();
            Location location = Locator.getInstance().getLocation();

            BeaconLog log = logManager.getCurrentLog();
            // Sightings are grouped by key. A new BeaconSighting starts when the list is empty or
            // the proximity has changed since its last entry; otherwise the last entry's count and
            // lastSeen are updated. Example: near, near, far gives two entries, and the first
            // entry's count is incremented once.
            if (log.beaconData.get(rangedBeacon.getKey()) == null) {
                log.beaconData.put(rangedBeacon.getKey(), new ArrayList<BeaconSighting>());
            }
            List<BeaconSighting> rangedList = (List<BeaconSighting>) log.beaconData.get(rangedBeacon.getKey());
            boolean createNew = rangedList.size() == 0 || BeaconLog.lastOf(rangedList).proximity != rangedBeacon.getProximity();
            if (createNew) {
                rangedList.add(new BeaconSighting(rangedBeacon));
            } else {
                BeaconSighting sighting = BeaconLog.lastOf(rangedList);
                sighting.count++;
                sighting.lastSeen = TimeUtils.currentTimeSeconds();
            }

            // put overwrites, so only the latest location per key is kept.
            log.regionEventData.put(rangedBeacon.getKey(), location);

            boolean flush = false;
            // startTime is in milliseconds, so this is true once ten minutes have passed since the
            // log started. getCurrentLog is called again for each beacon, so later beacons in the
            // batch use whatever log it returns after a flush.
            if (log.startTime + 600000 < System.currentTimeMillis()) {
                log.enabled = true;
                flush = true;
            }

            if (flush) {
                logManager.flush();
            }

            LogFacade.verbose("Ranged " + rangedBeacon.uuid + "," + rangedBeacon.major + "," + rangedBeacon.minor);

            // Unknown beacons are still logged above, but they are neither reported nor broadcast.
            Beacon roxBeacon = BeaconRegistry.getInstance().findBeacon(rangedBeacon);
            if (roxBeacon != null) {
                // Stores this sighting on the registered beacon so toBeaconJson reports its
                // current proximity.
                roxBeacon.ranged = new RangedBeacon(beacon);
                ActionManager.getInstance().onBeaconProximity(roxBeacon);

                try {
                    json.put(roxBeacon.toBeaconJson());
                } catch (JSONException e) {
                    LogFacade.error(
                            "Couldn't create JSON object from elnotec beacon for ranging update", e);
                }

            }

        }

        // Sent even when nothing matched, with "[]" as ranging_data; LocalBroadcastManager
        // delivers it only within this app.
        Intent intent = new Intent("com.elnotec.sdk.beacon_range_updated");
        intent.putExtra("ranging_data", json.toString());

        LocalBroadcastManager.getInstance(ELNOTECService.appContext)
                .sendBroadcast(intent);
    }

    /**
     * Needs at least one beacon: the first element becomes the "ibeacon" entry, and the whole
     * batch, including that beacon, goes in "ranged_beacons".
     */
    private void sendRegionEntry(Collection beacons) {
        RangedBeacon ibeacon = new RangedBeacon((BleBeacon) beacons.toArray()[0]);

        LogFacade.info("Sending region entry /update message");
        LogFacade.info("Entry beacon: "
                + ibeacon.uuid
                + "_"
                + ibeacon.major
                + "_"
                + ibeacon.minor
        );
        try {
            JSONArray rangedBeacons = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("ibeacon", ibeacon.toJson());

            // putOpt leaves out "loc" when the locator returns null.
            json.putOpt("loc", Locator.getInstance().getLocationJson());

            for (Object beacon : beacons) {
                rangedBeacons.put(new RangedBeacon((BleBeacon) beacon).toJson());
            }
            json.put("ranged_beacons", rangedBeacons);

            ApiClient.getInstance().putNearby(
                    json,
                    new NearbyHandler(this)
                );

        } catch (JSONException ex) {
            LogFacade.error("Couldn't build nearby request json", ex);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The log, registry and broadcast work runs before the optional nearby request, so local state
     * is already updated when the request is sent.
     */
    @Override
    public final void onBeaconsRanged(
            Collection beacons, boolean updateApis
    ) {

        for (Object obj : beacons) {

            LogFacade.info(
                    "Ranged beacon: " + ((BleBeacon) obj).describe()
            );

        }

        processRangedBeacons(beacons);

        if (updateApis) {

            this.sendRegionEntry(beacons);

        }

    }

}
