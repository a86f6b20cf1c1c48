package com.elnotec.sdk;

import static com.elnotec.EngineRun.APP;
import static com.elnotec.EngineRun.AREA;
import static com.elnotec.EngineRun.DEVICE;
import static com.elnotec.EngineRun.advance;
import static com.elnotec.EngineRun.advertise;
import static com.elnotec.EngineRun.app;
import static com.elnotec.EngineRun.locations;
import static com.elnotec.EngineRun.moveTo;
import static com.evrelor.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.elnotec.EngineRun;
import com.elnotec.sdk.beacons.BeaconRegistry;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.logging.LogManager;
import com.elnotec.sdk.messages.ELNOTECIntentLauncher;
import com.elnotec.sdk.messages.MessageParcel;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRegion;
import com.elnotec.sdk.regions.geo.GeoRegion;
import com.elnotec.standin.VendorStandIn;
import com.elnotec.system.ble.BleScanner;
import com.elnotec.system.clapis.ClapisRegistry;
import com.elnotec.system.clapis.ClapisState;
import com.elnotec.system.clapis.Region;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    /**
     * Key for b1's own region: AREA, major 1 and minor 1 joined by underscores and upper-cased;
     * RegionManager, ClapisRegistry and the uploaded beacons map are read with it.
     */
    static final String B1 = (AREA + "_1_1").toUpperCase();
    VendorStandIn vendor;
    VendorStandIn.App campaign;
    final List<Intent> broadcasts = new ArrayList<>(); // local broadcasts arrive on the main thread

    @Before
    public void setUp() throws Exception {
        vendor = EngineRun.vendor();
        campaign = vendor.app(APP);
        // Both beacons share AREA and major 1, so only the minor tells them apart: advertise(AREA,
        // 1, 2, ...) is a sighting of b2.
        campaign.beacons.put(beacon("b1", 1)).put(beacon("b2", 2));
        IntentFilter filter = new IntentFilter(ROXConsts.BEACON_RANGE_UPDATE);
        filter.addAction(ROXConsts.WEBHOOK_POSTED);
        filter.addAction(ROXConsts.MESSAGE_FIRED);
        // Registered after EngineRun.vendor() has reset LocalBroadcastManager, so the receiver
        // hears only this test's broadcasts.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        vendor.stop();
    }

    static JSONObject beacon(String id, int minor) throws Exception {
        return new JSONObject().put("id", id).put("name", "Beacon " + id).put("monitoring", "on")
                .put("ibeacon", new JSONObject().put("uuid", AREA).put("major", 1).put("minor", minor))
                .put("tags", new JSONArray().put("hall"));
    }

    void gate() throws Exception {
        // Geofence g1 has a 100 m radius; the seeded fix at 52.0, 13.0 lies 0.52 degrees of
        // latitude, about 58 km, south of it, so the engine starts outside.
        campaign.geofences.put(new JSONObject("{id:g1,name:Gate,tags:[],location:{lat:52.52,lon:13.405,radius:100}}"));
    }

    /** A webhook action posting to the stand-in's hook named as its id, muted for 5 minutes after firing. */
    JSONObject action(String id, String event, String on, String... triggers) throws Exception {
        // Trigger ids go under the key named by on ("beacons" or "geofences"). The object is
        // returned after being added, so callers can override its fields and the campaign serves
        // those changes.
        JSONObject a = new JSONObject().put("id", id).put("event", event).put("action", "webhook")
                .put("url", vendor.hookUrl(id)).put("frequency", 5).put(on, new JSONArray(Arrays.asList(triggers)));
        campaign.actions.put(a);
        return a;
    }

    long hooks(String name) {
        // Counts while holding the list's lock, so writers that also lock it cannot change the
        // list mid-count.
        synchronized (vendor.webhooks) {
            return vendor.webhooks.stream().filter(h -> h.optString("hook").equals(name)).count();
        }
    }

    List<Intent> broadcasts(String action) {
        return broadcasts.stream().filter(i -> i.getAction().equals(action)).collect(Collectors.toList());
    }

    /** The engine started, the area entered and the nearby answer loaded. */
    void enterArea() throws Exception {
        // null options start the engine with its defaults, and ranging must be enabled before
        // advertise() can reach a scan callback.
        EngineRun.start(null);
        waitFor(() -> BleScanner.rangeEnabled);
        advertise(AREA, 1, 1, -65);
        // One second lets the ranging cycle report the sighting, which enters AREA and sends the
        // nearby request whose answer fills BeaconRegistry.
        advance(1);
        waitFor(() -> BeaconRegistry.getInstance().findBeaconById("b1") != null);
    }

    /** Time for anything in flight to arrive. */
    static void settle() throws InterruptedException {
        // 300 ms is a fixed margin, not a guarantee: background work gets time to post, and idling
        // then delivers it before a test asserts that something did not arrive.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action event types of the current log, as uploaded. */
    List<String> uploadedActionEvents() throws Exception {
        // Flushing uploads the current batch; exactly one uploaded log is expected, and its event
        // types are returned in their uploaded order.
        LogManager.getInstance().flush();
        waitFor(() -> vendor.logs.size() == 1);
        JSONArray events = vendor.logs.get(0).getJSONArray("action_events");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            types.add(events.getJSONObject(i).getString("type"));
        }
        return types;
    }

    @Test
    public void rangingTracksRegionsAndBroadcastsMatchedBeacons() throws Exception {
        EngineRun.start(null);
        waitFor(() -> BleScanner.rangeEnabled);
        // The unknown UUID must be ignored, which is why the nearby request below lists one ranged
        // beacon.
        advertise("00000000-0000-0000-0000-000000000001", 1, 1, -60); // not one of the application's regions
        advertise(AREA, 1, 1, -65);
        advance(1);
        Region area = ClapisRegistry.getInstance().regions.get(AREA);
        // AREA is already INSIDE after one ranging cycle.
        assertEquals(ClapisState.INSIDE, area.state);
        waitFor(() -> vendor.nearbyRequests.size() == 1);
        JSONObject request = vendor.nearbyRequests.get(0);
        assertEquals(1, request.getJSONArray("ranged_beacons").length());
        JSONObject ranged = request.getJSONObject("ibeacon");
        assertEquals(AREA + " 1 1", ranged.getJSONObject("id").getString("uuid") + " "
                + ranged.getJSONObject("id").getInt("major") + " " + ranged.getJSONObject("id").getInt("minor"));
        assertEquals(-65, ranged.getInt("rssi"));
        // Accuracy 2.0 m and NEAR are what the engine reports for RSSI -65 with the record's -59
        // dBm measured power.
        assertEquals(2.0, ranged.getDouble("accuracy"), 0.01);
        assertEquals("NEAR", ranged.getString("proximity"));
        waitFor(() -> BeaconRegistry.getInstance().findBeaconById("b1") != null);

        advertise(AREA, 1, 1, -50);
        advance(1);
        // There are two range broadcasts: the first, from the -65 sighting, carries an empty list,
        // and the second, at -50, names b1 as IMMEDIATE.
        waitFor(() -> broadcasts(ROXConsts.BEACON_RANGE_UPDATE).size() == 2);
        assertEquals("[]", broadcasts(ROXConsts.BEACON_RANGE_UPDATE).get(0).getStringExtra(ROXConsts.EXTRA_RANGE_DATA));
        JSONObject b1 = new JSONArray(broadcasts(ROXConsts.BEACON_RANGE_UPDATE).get(1).getStringExtra(ROXConsts.EXTRA_RANGE_DATA)).getJSONObject(0);
        assertEquals("b1 Beacon b1 IMMEDIATE", b1.getString("id") + " " + b1.getString("name") + " " + b1.getString("proximity"));
        // Eleven seconds without a sighting mark AREA OUTSIDE, while wasInside still records that
        // it was entered.
        advance(11);
        assertEquals(ClapisState.OUTSIDE, area.state);
        assertTrue(area.wasInside);
    }

    @Test
    public void nearbyLoadsTheCampaignAndTracksItsRegions() throws Exception {
        gate();
        campaign.geofences.put(new JSONObject("{id:g0,name:Nowhere,tags:[]}")); // no location: skipped alone
        enterArea();
        // g0 was skipped while g1 from the same answer was kept.
        assertFalse(ClapisRegistry.getInstance().regions.containsKey("g0"));
        JSONObject request = vendor.nearbyRequests.get(0);
        assertEquals(APP + " " + DEVICE, request.getString("application_id") + " " + request.getString("device_id"));
        // The request carries the fix seeded by reset(), latitude 52.0.
        assertEquals(52.0, request.getJSONObject("loc").getDouble("lat"), 1e-9);
        assertTrue(RegionManager.getInstance().regions.get(B1) instanceof BeaconRegion);
        assertTrue(ClapisRegistry.getInstance().regions.get("g1") instanceof GeoRegion);
        assertFalse(shadowOf(locations()).getLocationUpdateListeners().isEmpty()); // the geofence is watched
        advertise(AREA, 1, 1, -65);
        // advertise() idles the main looper, so b1's region is INSIDE without advancing the clock.
        assertEquals(ClapisState.INSIDE, ClapisRegistry.getInstance().regions.get(B1).state);

        campaign.geofences.remove(0); // the next answer moves the geofence: the old one is dropped
        campaign.geofences.put(new JSONObject("{id:g2,name:Park,tags:[],location:{lat:52.6,lon:13.5,radius:100}}"));
        // A second nearby request replaces the geofence set: g2 appears, and g1, absent from the
        // new answer, is removed.
        ELNOTECService.getInstance().requestNearby();
        waitFor(() -> ClapisRegistry.getInstance().regions.containsKey("g2"));
        assertFalse(ClapisRegistry.getInstance().regions.containsKey("g1"));
    }

    @Test
    public void actionsFireWhenTriggerableAndExitOnlyOutsideAllTheirRegions() throws Exception {
        action("near", "near", "beacons", "b1");
        action("entry", "entry", "beacons", "b1");
        action("exit", "exit", "beacons", "b1", "b2");
        // late's only valid window is one day in 2020, so it never fires.
        action("late", "entry", "beacons", "b1").put("valid_times", new JSONArray()
                .put(new JSONObject().put("s", "2020-01-01T00:00:00.000Z").put("e", "2020-01-02T00:00:00.000Z")));
        enterArea();
        advertise(AREA, 1, 1, -65);
        advertise(AREA, 1, 2, -65);
        advance(1); // b1 and b2 entered, b1 near
        advertise(AREA, 1, 1, -65);
        advance(1); // near again, but muted for 5 minutes
        waitFor(() -> hooks("entry") == 1 && hooks("near") == 1);
        advance(5);
        advertise(AREA, 1, 2, -65);
        // Since the last b1 sighting, advance(1), advance(5) and advance(6) give 12 s, but only 6
        // s have passed since b2 was seen, so b1 has left and b2 has not; exit needs both outside
        // and stays silent.
        advance(6); // b1 left, b2 still inside
        settle();
        assertEquals(0, hooks("exit"));
        advance(11); // b2 left too
        waitFor(() -> hooks("exit") == 1);
        settle();
        assertEquals(3, vendor.webhooks.size()); // "late" is outside its valid time, "near" fired once
        JSONObject posted = vendor.webhooks.get(0).getJSONObject("body");
        // The first post names its trigger as beacon b1 and carries the device and application
        // ids.
        assertEquals("beacon b1", posted.getJSONObject("trigger").getString("trigger_type") + " "
                + posted.getJSONObject("trigger").getString("trigger_id"));
        assertEquals(DEVICE + " " + APP, posted.getString("device_id") + " " + posted.getString("application_id"));
        waitFor(() -> broadcasts(ROXConsts.WEBHOOK_POSTED).size() == 3);
        // Each of the three posts is echoed as a WEBHOOK_POSTED broadcast whose JSON contains
        // BROADCAST_IDENTIFIER.
        assertTrue(broadcasts(ROXConsts.WEBHOOK_POSTED).get(0).getStringExtra(ROXConsts.EXTRA_BROADCAST_JSON).contains(ROXConsts.BROADCAST_IDENTIFIER));
    }

    @Test
    public void monthlyCapsUtcWindowsAndUnknownExitBeaconsHold() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The window below is now plus or minus one hour, written in UTC; under New York time,
        // reading it as local time would shift it by 4 or 5 hours and leave now outside it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            // 43200 minutes is 30 days, so the second near sighting is muted.
            action("monthly", "near", "beacons", "b1").put("frequency", 43200);
            action("now", "entry", "beacons", "b1").put("valid_times", new JSONArray().put(new JSONObject()
                    .put("s", utc.format(new Date(now - 3600000))).put("e", utc.format(new Date(now + 3600000)))));
            action("exit", "exit", "beacons", "b1", "b9"); // b9 is not among the campaign's beacons
            enterArea();
            advertise(AREA, 1, 1, -65);
            advance(1);
            advertise(AREA, 1, 1, -65);
            advance(1); // near again, muted for a month
            waitFor(() -> hooks("now") == 1 && hooks("monthly") == 1);
            advance(11); // b1 left
            // b9 was never seen, yet exit fires once b1 leaves, so an id the campaign does not
            // know does not hold the exit back.
            waitFor(() -> hooks("exit") == 1);
            settle();
            assertEquals(1, hooks("monthly"));
        } finally {
            // Restores the default zone so later tests run in the original one.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void failingWebhookEndsAfterItsRetriesAndLogsFailed() throws Exception {
        action("entry", "entry", "beacons", "b1");
        vendor.failingHooks.add("entry");
        enterArea();
        advertise(AREA, 1, 1, -65);
        waitFor(() -> ShadowLog.getLogsForTag("ELNOTEC").stream().anyMatch(l -> l.msg.startsWith("Webhook post failure 500")));
        settle();
        // Three posts were made in all, and the action log records fired and then failed.
        assertEquals(3, hooks("entry"));
        assertEquals(Arrays.asList("fired", "failed"), uploadedActionEvents());
    }

    @Test
    public void messageNotificationOpensTheTargetAndLogsOpened() throws Exception {
        // With an empty url the message has no target of its own.
        action("welcome", "entry", "beacons", "b1").put("action", "message").put("message", "Welcome").put("url", "");
        enterArea();
        advertise(AREA, 1, 1, -65);
        // advertise() idled the main looper, so the notification already exists.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Welcome", shadowOf(n).getContentTitle());
        // Building ELNOTECIntentLauncher from the notification's saved intent plays the user's
        // tap.
        ELNOTECIntentLauncher launcher = Robolectric.buildActivity(ELNOTECIntentLauncher.class,
                shadowOf(n.contentIntent).getSavedIntent()).create().get();
        Intent target = shadowOf(launcher).getNextStartedActivity();
        // Without a url the launcher opens the default activity passed by EngineRun.start.
        assertEquals("com.evrelor.LoginActivity", target.getComponent().getClassName());
        assertTrue(target.getStringExtra(ROXConsts.EXTRA_MESSAGE_DATA).contains("Welcome"));
        assertTrue(launcher.isFinishing());
        // The open is logged as opened after fired.
        assertEquals(Arrays.asList("fired", "opened"), uploadedActionEvents());
    }

    @Test
    public void messageParcelIsReadOrShownByTheHostWhenTheEngineIsNotStarted() throws Exception {
        // frequency 0 leaves the action unmuted, so each of the three near sightings fires.
        action("offer", "near", "beacons", "b1").put("action", "message").put("message", "Hi")
                .put("url", "http://example.org/offer").put("frequency", 0);
        enterArea();
        // With engineStarted false, messages arrive as MESSAGE_FIRED broadcasts carrying a
        // MessageParcel.
        ELNOTECService.engineStarted = false; // messages then go to the host as broadcasts
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app(), FragmentActivity.class);
        // The task list puts this app's activity on top, which decides how show() presents a
        // parcel.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
        for (int i = 0; i < 3; i++) {
            advertise(AREA, 1, 1, -65);
            advance(1);
        }
        waitFor(() -> broadcasts(ROXConsts.MESSAGE_FIRED).size() == 3);
        List<Intent> fired = broadcasts(ROXConsts.MESSAGE_FIRED);

        JSONObject read = ((MessageParcel) fired.get(0).getParcelableExtra(ROXConsts.EXTRA_MESSAGE_PARCEL)).read();
        // read() returns the message and its trigger as JSON.
        assertEquals("Hi b1", read.getJSONObject("action").getString("message") + " " + read.getJSONObject("trigger").getString("id"));

        ((MessageParcel) fired.get(1).getParcelableExtra(ROXConsts.EXTRA_MESSAGE_PARCEL)).show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the host in front, show() opens a dialog, and its negative button dismisses the
        // message.
        assertEquals("OK!", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Not now"
        shadowOf(Looper.getMainLooper()).idle();

        top.topActivity = new ComponentName("org.example.other", "org.example.other.Main"); // another app in front
        ((MessageParcel) fired.get(2).getParcelableExtra(ROXConsts.EXTRA_MESSAGE_PARCEL)).show(activity);
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // With another app in front, show() posts a notification whose saved intent carries the
        // offer url as the activity intent's data.
        assertEquals("http://example.org/offer", shadowOf(n.contentIntent).getSavedIntent().<Intent>getParcelableExtra(ROXConsts.EXTRA_ACTIVITY_INTENT).getDataString());
        // The three firings come first, then the events logged while the parcels were handled.
        assertEquals(Arrays.asList("fired", "fired", "fired", "delivered", "foreground", "cancelled"), uploadedActionEvents());
    }

    @Test
    public void geofenceTransitionsFireActionsUnlessLocationIsDeactivated() throws Exception {
        gate();
        campaign.options = 0x10; // nearby asked at registration
        action("geo-in", "entry", "geofences", "g1");
        action("geo-out", "exit", "geofences", "g1");
        ServiceController<ELNOTECService> service = EngineRun.start(null);
        waitFor(() -> ClapisRegistry.getInstance().regions.containsKey("g1"));
        // The first move gives a fix outside g1, so the next one is a crossing into it.
        moveTo(52.0, 13.0);
        moveTo(52.52, 13.405);
        waitFor(() -> hooks("geo-in") == 1);
        moveTo(52.0, 13.0);
        waitFor(() -> hooks("geo-out") == 1);
        service.destroy(); // stopping removes the geofences
        assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());

        EngineRun.reset();
        HashMap<String, Boolean> options = new HashMap<>();
        options.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, true);
        EngineRun.start(options);
        waitFor(() -> ClapisRegistry.getInstance().regions.containsKey("g1"));
        moveTo(52.52, 13.405);
        settle();
        // Still two posts: with location deactivated, entering g1 fires nothing although the
        // geofence was loaded.
        assertEquals(2, vendor.webhooks.size());
    }

    @Test
    public void logsFlushAfterTenMinutesAndAFailedUploadGoesWithTheNext() throws Exception {
        enterArea();
        vendor.logsDown = true;
        // 600001 ms is ten minutes plus one millisecond, so the batch is past the flush age at the
        // next event.
        LogManager.getInstance().getCurrentLog().startTime -= 600001;
        advertise(AREA, 1, 1, -65);
        advance(1); // the batch is over ten minutes old: flushed, and refused
        settle();
        assertTrue(vendor.logs.isEmpty());
        vendor.logsDown = false;
        LogManager.getInstance().getCurrentLog().startTime -= 600001;
        advertise(AREA, 1, 1, -65);
        advance(1);
        // Two logs arrive because the refused batch is sent again with the new one.
        waitFor(() -> vendor.logs.size() == 2);
        // The batch holding region events is the earlier one, which saw AREA entered; upload order
        // is not assumed.
        JSONObject first = vendor.logs.get(0).getJSONArray("region_events").length() > 0 ? vendor.logs.get(0) : vendor.logs.get(1);
        assertEquals(DEVICE + " " + APP, first.getString("device_id") + " " + first.getString("application_id"));
        JSONObject sighting = first.getJSONObject("beacons").getJSONObject(B1).getJSONArray("proximity_data").getJSONObject(0);
        assertEquals("4 2 2", sighting.getInt("t") + " " + sighting.getInt("p") + " " + sighting.getInt("pc")); // NEAR, seen twice
        JSONObject entered = first.getJSONArray("region_events").getJSONObject(0);
        assertEquals("enter " + AREA + " BEACON", entered.getString("type") + " " + entered.getString("identifier") + " " + entered.getString("region_type"));
    }

    @Test
    public void pushOptionsStartLocationUpdatesAndAskNearby() throws Exception {
        // 0x11 combines option 1 (location updates, as EngineStartTest uses it) with 0x10 (nearby
        // asked at registration).
        campaign.options = 0x11;
        EngineRun.start(null);
        waitFor(() -> BeaconRegistry.getInstance().findBeaconById("b1") != null);
        // Exactly one nearby request is made, at registration, before any beacon is sighted.
        assertEquals(1, vendor.nearbyRequests.size());
        assertFalse(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
    }
}
