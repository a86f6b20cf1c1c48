/*
 * Singleton that collects SDK events into a current BeaconLog and uploads batches. logEnter,
 * logExit and logCancelled all append to the log that getCurrentLog creates on demand. flush
 * queues the current batch in pendingLogs under a random UUID, swaps in a fresh log, then posts
 * every pending batch. LogUploadHandler removes a batch only after a successful response, so
 * failed batches are sent again on the next flush.
 */
package com.elnotec.sdk.logging;

import com.elnotec.sdk.actions.TriggerInfo;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.system.clapis.Region;
import com.elnotec.system.logging.LogFacade;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log manager
 */
public final class LogManager {

    /**
     * Maps upload id strings to BeaconLog batches. LogUploadHandler removes entries from it
     * directly.
     */
    HashMap pendingLogs = new HashMap();
    private BeaconLog currentLog = null;
    private static LogManager instance = null;

    protected LogManager() {

    }

    public static LogManager getInstance() {
        if(instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    public final void logCancelled(String actionId, TriggerInfo trigger) {
        getCurrentLog().logEvent("cancelled", actionId, trigger);
    }

    public final void logEnter(Region region) {
        getCurrentLog().addRegionEvent("enter", region);
    }

    public final void logExit(Region region) {
        getCurrentLog().addRegionEvent("exit", region);
    }

    public final BeaconLog getCurrentLog() {
        if (currentLog == null) {
            currentLog = new BeaconLog();
        }
        return currentLog;
    }

    // Queue the current log, start a new one and upload all pending logs
    public final void flush() {
        BeaconLog log = getCurrentLog();
        String uuid = UUID.randomUUID().toString();
        pendingLogs.put(uuid, log);
        // The fresh log is swapped in before uploading, so events recorded during the upload go to
        // the next batch.
        currentLog = new BeaconLog();
        
        try {
            // Posts every pending batch, including any earlier one still waiting for its response,
            // which is then sent again.
            for(Object obj: pendingLogs.keySet()) {
                String logId = (String) obj;
                BeaconLog pendingLog = (BeaconLog) pendingLogs.get(logId);

                ApiClient apiClient = ApiClient.getInstance();
                JSONObject logs = new JSONObject();

                // The keys "beacons", "region_events" and "action_events" come from the batch's
                // three converters.
                logs.put("beacons", pendingLog.toJson());
                logs.put("region_events", pendingLog.regionEventsToJson());
                logs.put("action_events", pendingLog.actionEventsToJson());
                apiClient.postLogs(logs, new LogUploadHandler(this, logId));
            }

        } catch (JSONException ex) {
            LogFacade.error("Error converting beacon log to JSON", ex);
        } catch (UnsupportedEncodingException ex) {
            LogFacade.error("Couldn't encode json post", ex);
        }
    }
}
