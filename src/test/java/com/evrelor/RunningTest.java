package com.evrelor;

import static com.evrelor.StartTest.launch;
import static com.evrelor.StartTest.next;
import static com.evrelor.StartTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.evrelor.standin.RestStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

/** The child's phone: background reports, power-down and resume. */
@RunWith(RobolectricTestRunner.class)
public class RunningTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow records the service's location requests and delivers the simulated fixes.
     */
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private RestStandIn server;
    private RestStandIn.User ann;
    private RestStandIn.Child tim;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        tim = server.addChild(ann, "Tim");
        // A fixed token lets the asserted request bodies name it literally.
        tim.accessToken = "tim-token";
        // Sticky, so a receiver registered later still gets it; 37 of 50 is the 74 percent that
        // the first reports carry as batteryLife.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void storeChild(String powerdownStart) {
        // commit writes synchronously, so the values are in place before the service or activity
        // reads them; a null start date removes the key, meaning not powered down.
        prefs().edit().putString("evrelorID", tim.evrelorID).putString("accessToken", tim.accessToken)
                .putString("evrelorPowerdownStartdate", powerdownStart).commit();
    }

    /** From the launcher to the child's screen, with the switch, as a user meets it. */
    private RunningActivity start() {
        // setup runs create, start and resume, so the switch and the started service are in place
        // on return.
        return Robolectric.buildActivity(RunningActivity.class, next(launch(LoginActivity.class), RunningActivity.class))
                .setup().get();
    }

    /** Runs the service the app asked for, as the system would. */
    private void runService(Intent started) {
        // Fails the test if the app started some other component.
        assertEquals(RunningService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1; the idle that follows runs the work the service posted to the
        // main looper.
        Robolectric.buildService(RunningService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double lat, double lng, float accuracy) {
        // Advances the Robolectric clock two seconds before each fix, so every fix carries a later
        // elapsed-realtime stamp than the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForCount(String action, long n) throws Exception {
        // Polls until at least n reports with the action arrived, then waits 200 ms and demands
        // exactly n, so a late extra report also fails; with n = 2, a third report fails the test.
        StandIn.waitFor(() -> server.received.stream().filter(r -> r.action.equals(action)).count() >= n);
        Thread.sleep(200);
        assertEquals(n, server.received.stream().filter(r -> r.action.equals(action)).count());
    }

    private Switch powerSwitch(RunningActivity a) {
        return a.findViewById(R.id.switch_powerdown);
    }

    private AlertDialog alert() {
        // Tests compare this by identity to tell when a new dialog has appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChildsPhoneReportsAcceptedFixesWithTheBattery() throws Exception {
        storeChild(null);
        runService(shadowOf(start()).getNextStartedService());
        // A child's phone asks for updates after every 1 m of movement.
        assertEquals(1f, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);

        fix(52.52, 13.405, 50); // the first fix is sent whatever its accuracy
        waitForCount("current", 1);
        // Coordinates arrive as strings, and batteryLife is 37/50 = 74.
        assertEquals(Map.of("evrelorID", tim.evrelorID, "accessToken", "tim-token", "lat", "52.52", "lng", "13.405",
                "batteryLife", "74"), server.last("current"));
        assertEquals(74, tim.last.battery);

        // The 20 m fix is never reported. The battery then drops to 20 of 50, and the next
        // accepted fix reports 40, so the level is read when the report is sent.
        fix(52.53, 13.405, 20); // worse than 15 m: dropped
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 50));
        fix(52.54, 13.405, 10);
        waitForCount("current", 2);
        assertEquals("52.54", server.last("current").get("lat"));
        assertEquals("40", server.last("current").get("batteryLife"));
        assertEquals(52.54, tim.last.lat, 0);
    }

    @Test
    public void aVillagersPhoneReportsAtTheVillagerRate() throws Exception {
        // Only villager keys are stored, and the service then asks for updates every 500 m and
        // reports to currentvillager.
        prefs().edit().putString("userID", ann.userID).putString("accessTokenVillager", ann.accessToken).commit();
        runService(new Intent(app, RunningService.class));
        assertEquals(500f, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);

        // Accuracy 30 would fail the 15 m bar, but as the first fix it is still sent.
        fix(40.7, -74.0, 30);
        waitForCount("currentvillager", 1);
        assertEquals(Map.of("userID", ann.userID, "accessToken", ann.accessToken, "lat", "40.7", "lng", "-74.0",
                "batteryLife", "74"), server.last("currentvillager"));
        assertEquals(40.7, ann.last.lat, 0);
    }

    @Test
    public void eachStartCommandReplacesTheLocationClientAndDestroyReleasesIt() {
        storeChild(null);
        Intent start = new Intent(app, RunningService.class);
        ServiceController<RunningService> service = Robolectric.buildService(RunningService.class, start).create();
        // Two starts before the looper runs still leave a single request, and a third start also
        // leaves one, so each start replaces the previous client; destroy removes the last.
        service.get().onStartCommand(start, 0, 1);
        service.get().onStartCommand(start, 0, 2); // before the first client has connected
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        service.startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        service.destroy();
        assertEquals(0, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void poweredDownNothingIsSentAndThePowerDownExpiresAfter24Hours() throws Exception {
        // The start date is stored in Date.toString form.
        storeChild(new Date().toString());
        runService(new Intent(app, RunningService.class));
        // This fix falls inside the power-down; the exact count of 1 below proves it was not sent.
        fix(52.52, 13.405, 5);

        // Moving the start a full 24 h back lets the next fix through and clears the stored date.
        prefs().edit().putString("evrelorPowerdownStartdate", new Date(System.currentTimeMillis() - 24 * 3600_000L).toString()).commit();
        fix(52.53, 13.405, 5);
        waitForCount("current", 1);
        assertEquals("52.53", server.last("current").get("lat"));
        assertNull(prefs().getString("evrelorPowerdownStartdate", null));
    }

    @Test
    public void powerDownNeedsTheCodeSentToTheParentAndThePassword() throws Exception {
        storeChild(null);
        RunningActivity a = start();
        View form = a.findViewById(R.id.view_powerdownform);
        powerSwitch(a).performClick();
        assertTrue(powerSwitch(a).isChecked());
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, form.getVisibility());
        StandIn.waitFor(() -> tim.powerdownCode != null);
        // The code request carries only the child's id and token.
        assertEquals(Map.of("evrelorID", tim.evrelorID, "accessToken", "tim-token"), server.last("powerdownlassyrequest"));

        String code = tim.powerdownCode;
        ((EditText) a.findViewById(R.id.txt_powerdowncode)).setText(code);
        ((EditText) a.findViewById(R.id.txt_userpw)).setText("wrong");
        // Kept so that the error dialog can be detected by identity.
        AlertDialog confirm = alert();
        a.findViewById(R.id.btn_submitpowerdown).performClick();
        StandIn.waitFor(() -> alert() != confirm);
        assertEquals("The code and password are not authorized.", shadowOf(alert()).getMessage());
        assertEquals(View.VISIBLE, form.getVisibility());
        // A wrong password keeps the form open and records no start date.
        assertNull(a.getPowerdownStartDate());

        ((EditText) a.findViewById(R.id.txt_userpw)).setText("secret");
        // Cleared so the started-service check below sees only the restart after power-down.
        shadowOf(app).clearStartedServices();
        a.findViewById(R.id.btn_submitpowerdown).performClick();
        StandIn.waitFor(() -> form.getVisibility() == View.GONE);
        assertEquals(Map.of("evrelorID", tim.evrelorID, "accessToken", "tim-token", "powerdowncode", code,
                "userpassword", "secret"), server.last("powerdownlassyconfirm"));
        assertNotNull(a.getPowerdownStartDate());
        // After power-down the switch is unchecked, and the service is stopped and started again.
        assertFalse(powerSwitch(a).isChecked());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void resumingAsksThenTracksAgain() {
        // Already powered down, so the switch starts unchecked and a click offers to resume.
        storeChild(new Date().toString());
        RunningActivity a = start();
        assertFalse(powerSwitch(a).isChecked());
        shadowOf(app).clearStartedServices();
        powerSwitch(a).performClick();
        assertEquals("The evrelor will begin tracking normally if you continue. Proceed?", shadowOf(alert()).getMessage());
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        assertNull(a.getPowerdownStartDate());
        assertTrue(powerSwitch(a).isChecked());
        // Resuming also restarts the service.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void closeShareBackAndRemovingTheTask() throws Exception {
        storeChild(null);
        RunningActivity a = start();
        powerSwitch(a).performClick();
        click(alert(), AlertDialog.BUTTON_POSITIVE);
        // Closing the form only hides it.
        a.findViewById(R.id.btn_closepowerdownform).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.view_powerdownform).getVisibility());

        a.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("http://www.homepage.example", share.getDataString());

        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        // Back sends the user to the home screen instead of finishing the activity.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(a.isFinishing());

        // Built with no intent. Removing the task schedules an RTC_WAKEUP alarm whose pending
        // intent targets the service.
        RunningService s = Robolectric.buildService(RunningService.class).create().get();
        s.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(RunningService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
