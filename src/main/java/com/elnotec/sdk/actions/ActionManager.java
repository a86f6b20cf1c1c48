/*
 * Keeps one shared instance that holds the loaded actions, split by event into proximity, entry
 * and exit lists, plus messages waiting to be picked up. handleNearbyResponse rebuilds those lists
 * and the region, beacon and geofence registrations from a server response. The beacon and geo
 * callbacks walk the matching list, ask each action whether it should fire for the given beacon or
 * geo region, and pass matches to fireAction. fireAction posts any webhook, delivers any message,
 * logs the event and mutes the action, and takeMessage hands a deferred message to whoever
 * receives its broadcast.
 */
package com.elnotec.sdk.actions;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.beacons.Beacon;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.location.Locator;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.sdk.messages.MessageAction;
import com.elnotec.sdk.messages.MessageParcel;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRegionMonitor;
import com.elnotec.sdk.regions.geo.GeoRegion;
import com.elnotec.sdk.regions.geo.GeoRegionMonitor;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.LogFacade;
import com.elnotec.system.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionManager {
	
    /**
     * Created lazily on the first getInstance call.
     */
    private static ActionManager instance = null;
    /**
     * Maps a random UUID to the MessageAction stored when the engine is not started; entries leave
     * only through takeMessage.
     */
    private Map pendingMessages = new HashMap();
    private List proximityActions = new ArrayList();
    private List entryActions = new ArrayList();
    private List exitActions = new ArrayList();

    protected ActionManager() {

    }

    public static ActionManager getInstance() {
        if(instance == null) {
           instance = new ActionManager();
        }
        return instance;
    }

    /**
     * Each element gets its own try blocks, so a bad entry is logged and skipped while the rest
     * still load.
     */
    private void loadActions(JSONArray actions) {

        // parse new actions
        for(int i=0; i<actions.length(); i++) {
            try {

                JSONObject actionJson = actions.getJSONObject(i);
                try {

                    Action action = null;

                    String eventType = actionJson.getString("event");
                    // Event names match without regard to case; far, near and immediate all become
                    // proximity actions, and any other event leaves action null.
                    if (eventType.equalsIgnoreCase("far") || eventType.equalsIgnoreCase("near") || eventType.equalsIgnoreCase("immediate")) {
                    	action = new ProximityAction(actionJson);
                    } else if (eventType.equalsIgnoreCase("entry")) {
                        action = new EntryAction(actionJson);
                    } else if (eventType.equalsIgnoreCase("exit")) {
                        action = new ExitAction(actionJson);
                    }

                    // instanceof is false for null, so an action with an unrecognised event is
                    // dropped without a log.
                    if (action instanceof ProximityAction) {
                        proximityActions.add(action);
                    } else if (action instanceof EntryAction) {
                        entryActions.add(action);
                    } else if (action instanceof ExitAction) {
                        exitActions.add(action);
                    }

                }
                catch (JSONException e) {
                    LogFacade.error("Couldn't create action from JSON", e);
                }


            } catch (JSONException e) {
                LogFacade.error("Couldn't get actions array json", e);
            }

        }

    }

    /**
     * Order matters: old actions are dropped and old geofences unregistered first, then actions,
     * beacon and geo regions and beacons are loaded, and only then are beacon regions and
     * geofences registered. getJSONArray throws if "actions", "beacons" or "geofences" is missing,
     * leaving the lists already cleared and the new registrations not made.
     */
    public static void handleNearbyResponse(JSONObject json) throws JSONException {

        LogFacade.info("Nearby success: " + json.toString(4));

        String jsonstr = json.toString(4);

        // The pretty-printed JSON is also logged one line per entry under its own tag, keeping
        // each log record short.
        String[] chunks = jsonstr.split("\n");
        for (String chunk : chunks) {
            Log.i("LONGLOGS", chunk);
        }

        ActionManager actionManager = ActionManager.getInstance();
        // New lists replace the old ones, so previously loaded actions, with their mute deadlines
        // and active flags, are discarded rather than merged.
        actionManager.proximityActions = new ArrayList();
        actionManager.entryActions = new ArrayList();
        actionManager.exitActions = new ArrayList();

        // clear out old registered geo-fences
        GeoRegionMonitor.getInstance();
        GeoRegionMonitor.unregisterGeoRegions();

        RegionManager.getInstance().regions = new HashMap();

        getInstance().loadActions(json.getJSONArray("actions"));

        RegionManager.getInstance().loadBeaconRegions(json.getJSONArray("beacons"));
        RegionManager.getInstance().loadGeoRegions(json.getJSONArray("geofences"));

        // load in new beacons
        BeaconRegistry.getInstance().loadBeacons(json.getJSONArray("beacons"));

        BeaconRegionMonitor.getInstance();
        BeaconRegionMonitor.registerBeaconRegions();

        // register new geo-fences
        GeoRegionMonitor.getInstance();
        GeoRegionMonitor.registerGeoRegions();

    }
    
    /**
     * The webhook and message branches are independent, so one action can both post a webhook and
     * show a message.
     */
    private void fireAction(Action action, TriggerSource triggerSource) {

        if (action.actionType.equalsIgnoreCase("webhook")) {

            try {

                // An empty or malformed URL is caught below and logged; the method still goes on
                // to the message branch, the log and muting.
                URL url = new URL(action.actionUrl);

                JSONObject json = new JSONObject();
                json.putOpt("trigger", triggerSource.getTrigger().toJson());
                json.putOpt("action", action.toJson());
                json.putOpt("ts", TimeUtils.currentTimeSeconds());
                json.putOpt("location", new RoxLocation(Locator.getInstance().getLocation()).toJson());

                // The post is asynchronous; WebhookResponseHandler records the outcome later,
                // after this method has already muted the action.
                ApiClient.getInstance().postWebhook(url, json, 3, new WebhookResponseHandler(this, action, triggerSource));

            } catch (MalformedURLException e) {

                LogFacade.error("Couldn't post webhook, " + action.actionUrl + " is malformed", e);

            } catch (JSONException e) {

                LogFacade.error("Couldn't post webhook, error converting to json", e);

            } catch (UnsupportedEncodingException e) {

                LogFacade.error("", e);

            }

        }

        if (action.message != null && !action.message.equals("")) {

            // With the engine started, the notification opens the last recorded activity in the
            // host app's package.
            if (ELNOTECService.engineStarted) {
                try {
                    MessageAction messageAction = new MessageAction(action, triggerSource);
                    LogFacade.debug("Launching with default class name: " + ELNOTECService.appContext.getPackageName() + "/"
                            + EngineState.lastActivity);
                    messageAction.showNotification(new Intent().setClassName(ELNOTECService.appContext.getPackageName(),
                            EngineState.lastActivity));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {

                Intent intent = new Intent("com.elnotec.sdk.message_fired");
                try {
                    // Otherwise the message is parked under a new random id, and only that id
                    // travels in the local broadcast; a receiver passes it to takeMessage to get
                    // the MessageAction.
                    UUID messageId = UUID.randomUUID();
                    pendingMessages.put(messageId, new MessageAction(action, triggerSource));
                    intent.putExtra("message_parcel", new MessageParcel(messageId));
                    LocalBroadcastManager.getInstance(ELNOTECService.appContext).sendBroadcast(intent);
                }
                catch (JSONException e) {
                    LogFacade.error("Couldn't deliver message broadcast", e);
                }

            }

        }

        LogManager.getInstance().getCurrentLog().logEvent("fired", action.actionId, triggerSource.getTrigger());

        // Muting happens after every fire attempt, even when the webhook or message step failed
        // with a caught exception.
        action.updateMuteTime();

    }

    /**
     * Returns null for an unknown id or one already taken; removing the entry means each parked
     * message is handed out once.
     */
    public final MessageAction takeMessage(UUID uuid) {
        MessageAction msg = (MessageAction) pendingMessages.get(uuid);
        pendingMessages.remove(uuid);
        return msg;
    }

    public final void onBeaconEntry(Beacon beacon) {
        // Every matching action fires, so one beacon entry can fire several actions in list order.
        for (Iterator iterator = entryActions.iterator(); iterator.hasNext();) {
            EntryAction entryAction = (EntryAction) iterator.next();
            if(entryAction.shouldFireForBeacon(beacon))
                fireAction(entryAction, beacon);
        }

    }

    public final void onGeoEntry(GeoRegion geoRegion) {
        for (Iterator iterator = entryActions.iterator(); iterator.hasNext();) {
            EntryAction entryAction = (EntryAction) iterator.next();
            if(entryAction.shouldFireForGeofence(geoRegion))
                fireAction(entryAction, geoRegion);
        }
    }

    public final void onBeaconExit(Beacon beacon) {
        for (Iterator iterator = exitActions.iterator(); iterator.hasNext();) {
            ExitAction exitAction = (ExitAction) iterator.next();
            if(exitAction.shouldFireForBeacon(beacon))
                fireAction(exitAction, beacon);
        }
    }

    public final void onGeoExit(GeoRegion geoRegion) {
        for (Iterator iterator = exitActions.iterator(); iterator.hasNext();) {
            ExitAction exitAction = (ExitAction) iterator.next();
            if(exitAction.shouldFireForGeofence(geoRegion))
                fireAction(exitAction, geoRegion);
        }
    }

    public final void onBeaconProximity(Beacon beacon) {
        // Each proximity action checks both the beacon id and the beacon's current ranged
        // proximity.
        for (Iterator iterator = proximityActions.iterator(); iterator.hasNext();) {
            ProximityAction proximityAction = (ProximityAction) iterator.next();
            if(proximityAction.shouldFireForBeacon(beacon))
                fireAction(proximityAction, beacon);
        }
    }

}
