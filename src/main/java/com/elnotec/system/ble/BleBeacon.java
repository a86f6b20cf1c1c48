package com.elnotec.system.ble;

import java.util.UUID;

/**
 * One iBeacon as ranged: its identity, signal, estimated distance in metres and proximity.
 */
public class BleBeacon {
    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    public int txPower;
    /**
     * -1 means no distance; it stays -1 when rssi is 0.
     */
    public double accuracy = -1;
    public BleProximity proximity = BleProximity.UNKNOWN;

    public BleBeacon(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public BleBeacon(BleBeacon beacon) {
        this(beacon.uuid, beacon.major, beacon.minor);
        this.rssi = beacon.rssi;
        this.txPower = beacon.txPower;
        this.accuracy = beacon.accuracy;
        this.proximity = beacon.proximity;
    }

    /**
     * The distance follows free-space path loss from the power measured at 1 m.
     */
    public BleBeacon(String uuid, int major, int minor, int rssi, int txPower) {
        this(uuid, major, minor);
        this.rssi = rssi;
        this.txPower = txPower;
        if (rssi != 0) {
            // E.g. txPower -59 and rssi -79 give 10^(20/20) = 10 m, FAR. Rssi -65 gives 10^0.3 ≈
            // 2.0 m, NEAR. Rssi -50 gives about 0.35 m, IMMEDIATE.
            accuracy = Math.pow(10, (txPower - rssi) / 20.0);
            proximity = accuracy < 0.5 ? BleProximity.IMMEDIATE : accuracy < 4 ? BleProximity.NEAR : BleProximity.FAR;
        }
    }

    /**
     * Reads an iBeacon advertisement (Apple's manufacturer data, type 0x02, length 0x15); null
     * for any other advertisement.
     */
    public static BleBeacon fromScanRecord(byte[] record, int rssi) {
        int i = 0;
        // Walks the length-prefixed AD structures; a zero length byte ends the data.
        while (record != null && i + 1 < record.length && record[i] != 0) {
            int length = record[i] & 0xff;
            // The i + 26 check keeps every index read below inside the record.
            if (length >= 26 && i + 26 < record.length && (record[i + 1] & 0xff) == 0xff
                    && record[i + 2] == 0x4c && record[i + 3] == 0x00 && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
                long high = 0;
                long low = 0;
                for (int b = 0; b < 8; b++) {
                    high = (high << 8) | (record[i + 6 + b] & 0xff);
                    low = (low << 8) | (record[i + 14 + b] & 0xff);
                }
                int major = ((record[i + 22] & 0xff) << 8) | (record[i + 23] & 0xff);
                int minor = ((record[i + 24] & 0xff) << 8) | (record[i + 25] & 0xff);
                // The tx power byte is signed, so 0xC5 becomes -59 dBm.
                return new BleBeacon(new UUID(high, low).toString(), major, minor, rssi, record[i + 26]);
            }
            i += length + 1;
        }
        return null;
    }

    public BleProximity getProximity() {
        return proximity;
    }

    /**
     * The id of the region of this one beacon: "UUID_MAJOR_MINOR" in upper case.
     */
    public String getRegionId() {
        // Upper case, so uuids in either case give the same id; BleScanner keys its batch by it.
        return (uuid + "_" + major + "_" + minor).toUpperCase();
    }

    public String describe() {
        return uuid + " " + major + "/" + minor + " rssi " + rssi + " accuracy " + accuracy + " " + proximity;
    }
}
