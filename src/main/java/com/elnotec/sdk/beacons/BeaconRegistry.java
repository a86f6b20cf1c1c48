/*
 * Keeps a lazily created, process-wide list of Beacon objects that are loaded from JSON and looked
 * up by ranged key or by id. Each method waits on a boolean flag before touching the list, and
 * clears it on each return path.
 */
package com.elnotec.sdk.beacons;

import com.elnotec.system.logging.LogFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the currently registered beacons.
 */
public final class BeaconRegistry {

    private static BeaconRegistry instance = null;

    protected BeaconRegistry() {

    }

    public static BeaconRegistry getInstance() {

        if (instance == null) {

            instance = new BeaconRegistry();

        }

        return instance;

    }

    private List beacons = new ArrayList();
    private boolean locked = false;

    /**
     * Polls every 100 ms while the flag is set, logging a warning each time, then sets it. An
     * interrupt is printed and the wait continues. A method that returned without clearing the
     * flag would leave every later call waiting.
     */
    private void acquireLock() {

        while (locked) {

            LogFacade.warning("Beacon list locked!  Waiting...");

            try {

                Thread.sleep(100);

            } catch (InterruptedException e) {

                e.printStackTrace();

            }

        }

        locked = true;

    }

    /**
     * Retrieves the registered beacon whose ranged identity matches
     * the given ranged beacon.
     *
     * @param ranged a ranged beacon
     * @return null if none can be found
     */
    public final Beacon findBeacon(
            final BeaconKey ranged
    ) {

        this.acquireLock();

        for (final Object obj : this.beacons) {

            final Beacon beacon = (Beacon) obj;

            // Compared ignoring case. RangedBeacon keys are already upper-case, so "abc_1_2" and
            // "ABC_1_2" match, and the first match in list order is returned.
            if (!beacon.ranged.getKey().equalsIgnoreCase(
                    ranged.getKey()
            )) {
               continue;
            }

            locked = false;

            return beacon;

        }

        locked = false;

        return null;

    }

    /**
     * Exact, case-sensitive id match; returns the first hit, or null.
     */
    public final Beacon findBeaconById(String id) {

        this.acquireLock();

        for (final Object obj : this.beacons) {

            final Beacon beacon = (Beacon) obj;

            if (!beacon.id.equals(id)) {
                continue;
            }

            locked = false;

            return beacon;

        }

        locked = false;

        return null;

    }

    /**
     * Adds each parsed beacon whose id is not already listed. Loading the same array twice
     * therefore leaves the list unchanged, and an existing entry is kept rather than replaced.
     * Entries that fail to parse are logged and skipped. The live internal list is returned.
     */
    public final List loadBeacons(JSONArray array) {

        this.acquireLock();

        for (int i = 0; i < array.length(); i++) {

            try {

                JSONObject beaconObj = array.getJSONObject(i);

                Beacon beacon = new Beacon(beaconObj);

                boolean found = false;

                for (Object b : beacons) {

                    if (((Beacon) b).id.equals(beacon.id)) {
                        found = true;
                        break;
                    }

                }

                if (!found) {

                    beacons.add(beacon);

                }

            } catch (JSONException e) {

                LogFacade.error("Couldn't get beacons array json", e);

            }

        }

        locked = false;

        return beacons;

    }

}
