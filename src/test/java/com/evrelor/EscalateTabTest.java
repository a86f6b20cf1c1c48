/*
 * Drives the escalate tab end to end under Robolectric, against a fresh RestStandIn server with
 * one signed-in user. It covers the grid of child cards with their alert state, the screen for
 * choosing a child's place, the confirm screen that raises an alert, and the alert page. The
 * Geocoding shadow replaces Android's Geocoder, so an address search answers only the names a test
 * puts in its static map; tearDown clears that map and resets touch mode. choosePlaceFor sets up
 * permissions and a last known GPS fix at latitude 40, longitude -75, so tests can check that the
 * map starts there and moves when a place is chosen.
 */
package com.evrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evrelor.standin.RestStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/** The escalate tab, from the start against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EscalateTabTest.Geocoding.class)
public class EscalateTabTest {
    /** The host's geocoder: answers the names a test gives it. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Keyed by the exact text searched for. It is static, so tests can fill it without a
         * shadow instance, and tearDown clears it so one test's answers do not carry into the
         * next.
         */
        static final Map<String, List<Address>> answers = new ConcurrentHashMap<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available, so code that checks Geocoder.isPresent goes on to
            // search.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores max and returns the whole list given for the name; an unknown name gets an
            // empty list, as when nothing matches.
            return answers.getOrDefault(name, Collections.emptyList());
        }
    }

    private RestStandIn server;
    private RestStandIn.User ann;
    private RunningVillageActivity a;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        Geocoding.answers.clear();
        // Only one test turns touch mode on; turning it off here keeps focus behaviour normal for
        // the tests that follow.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    private Fragment screen() {
        return a.getFragmentManager().findFragmentById(R.id.content_layout_appnowactive);
    }

    private void click(View v) throws InterruptedException {
        assertTrue(v.performClick());
        Villager.settle();
    }

    private String text(View row, int id) {
        // A null row reads the view from the whole activity; otherwise the view is looked up
        // inside that card.
        return ((TextView) (row == null ? a.findViewById(id) : row.findViewById(id))).getText().toString();
    }

    /** The child's card in the grid, once the grid has its cards. */
    private View card(int position) throws Exception {
        GridView grid = (GridView) a.findViewById(R.id.grid_view);
        // The grid gets its adapter only once the children reply has arrived, so this polls until
        // the adapter is set before building the card with no recycled view.
        StandIn.waitFor(() -> grid.getAdapter() != null);
        return grid.getAdapter().getView(position, null, grid);
    }

    private View openEscalateTab(int position) throws Exception {
        a = Villager.launch(server, ann);
        click(a.escalateButton);
        return card(position);
    }

    private static String posted(long time) {
        // Four or more pattern letters give full names, so this yields the full weekday, the full
        // month name and a two-digit day in the default locale. That is how a card's timestamp
        // begins for an alert posted today.
        SimpleDateFormat f = new SimpleDateFormat("EEEEE, MMMMM dd", Locale.getDefault());
        return f.format(time);
    }

    @Test
    public void showsTheChildrenWithTheirOpenAlerts() throws Exception {
        RestStandIn.Child mia = server.addChild(ann, "Mia Lee");
        server.addChild(ann, "Tom");
        // Only the first child gets an open alert, so the second card shows the state without an
        // alert.
        server.raiseAlert(mia, 40, -75);
        View row = openEscalateTab(0);
        assertEquals("getchildren", server.last("getdatastuff").get("action"));
        assertEquals(2, ((GridView) a.findViewById(R.id.grid_view)).getAdapter().getCount());
        // A two-word child name is split across the first-name and last-name fields.
        assertEquals("Mia", text(row, R.id.childFirstName));
        assertEquals("Lee", text(row, R.id.childLastName));
        assertEquals("OPEN ALERT!", text(row, R.id.btnMissingReport));
        assertTrue(text(row, R.id.timeStampTxtView).startsWith(posted(System.currentTimeMillis())));
        View tom = card(1);
        assertEquals("REPORT MISSING", text(tom, R.id.btnMissingReport));
        // With no alert, the card offers REPORT MISSING and shows an empty timestamp.
        assertEquals("", text(tom, R.id.timeStampTxtView));
    }

    @Test
    public void anAlertTimeInAnotherFormIsShownAsSent() throws Exception {
        // A posted time without milliseconds is not reformatted; the card shows it as sent.
        server.raiseAlert(server.addChild(ann, "Mia"), 40, -75).posted = "2015-03-21T12:00:00Z";
        assertEquals("2015-03-21T12:00:00Z", text(openEscalateTab(0), R.id.timeStampTxtView));
    }

    @Test
    public void withNoChildrenTheAddButtonOpensAddChild() throws Exception {
        a = Villager.launch(server, ann);
        click(a.escalateButton);
        assertEquals(View.VISIBLE, a.findViewById(R.id.initial).getVisibility());
        click(a.findViewById(R.id.btnAddChildEscalate));
        assertTrue(screen() instanceof AddChildFragment);
        // The add-child screen is pushed under the back-stack name AddChild, which is read from
        // the top entry.
        assertEquals("AddChild", a.getFragmentManager().getBackStackEntryAt(
                a.getFragmentManager().getBackStackEntryCount() - 1).getName());
    }

    @Test
    public void anOpenAlertOpensAndOfTwoTheLaterShows() throws Exception {
        RestStandIn.Child mia = server.addChild(ann, "Mia");
        // The first alert gets an old fixed posted time and the second keeps its current one. The
        // card therefore shows today's date, and the tap opens the later alert, passing its ID
        // under lassyid.
        server.raiseAlert(mia, 40, -75).posted = "2024-03-22T14:05:00.000Z";
        RestStandIn.Alert later = server.raiseAlert(mia, 41, -75);
        View row = openEscalateTab(0);
        assertTrue(text(row, R.id.timeStampTxtView).startsWith(posted(System.currentTimeMillis())));
        click(row.findViewById(R.id.btnMissingReport));
        assertTrue(screen() instanceof WebViewAlertFragment);
        assertEquals(later.alertID, screen().getArguments().getString("lassyid"));
        click(a.findViewById(R.id.backIcon));
        assertTrue(screen() instanceof EscalateFragment);
    }

    /**
     * Without lat, the Address gets no coordinates, so hasLatitude stays false; line1 is optional,
     * so one-line addresses can be built too.
     */
    private static Address address(String line0, String line1, Double lat, Double lng) {
        Address ad = new Address(Locale.US);
        ad.setAddressLine(0, line0);
        if (line1 != null) {
            ad.setAddressLine(1, line1);
        }
        if (lat != null) {
            ad.setLatitude(lat);
            ad.setLongitude(lng);
        }
        return ad;
    }

    /** Opens the place screen for a child at the device's last known position. */
    private GoogleMap choosePlaceFor(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Location permissions are granted and the GPS provider gets a fresh fix at 40, -75 before
        // the child is added and its card is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.0);
        here.setLongitude(-75.0);
        here.setTime(System.currentTimeMillis());
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        server.addChild(ann, name);
        // Tapping the card's childLayout opens SetChildLocationFragment for that child.
        click(openEscalateTab(0).findViewById(R.id.childLayout));
        assertTrue(screen() instanceof SetChildLocationFragment);
        // Advances the main looper by one second, so work the place screen posted with a delay
        // runs before the camera is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GoogleMap map = ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(new LatLng(40.0, -75.0), map.cameraTarget);
        return map;
    }

    /** Types the address (focusing the field first, or not) and taps the geocoder's first match, shown as given. */
    private void chooseAddress(String typed, String shown, boolean focused) throws Exception {
        AutoCompleteTextView et = (AutoCompleteTextView) a.findViewById(R.id.et_location);
        if (focused) {
            et.requestFocus();
        }
        et.setText(typed);
        // Waits until the geocoder's answers fill the suggestion adapter, then checks the first
        // match's text and taps it; the field must be empty after a choice.
        StandIn.waitFor(() -> et.getAdapter().getCount() > 0);
        // Builds the first suggestion's view, with the field's parent as its parent.
        TextView match = (TextView) et.getAdapter().getView(0, null, (ViewGroup) et.getParent());
        assertEquals(shown, match.getText().toString());
        click(match);
        assertEquals("", et.getText().toString());
    }

    @Test
    public void choosingAPlaceCentresTheMapOnIt() throws Exception {
        List<Address> alexanderplatz = List.of(address("Alexanderplatz", "Berlin", 52.52, 13.41));
        // A match is shown with its address lines joined by ", ", so both the typed text and the
        // joined text are answered with the same place.
        Geocoding.answers.put("Alexanderplatz", alexanderplatz);
        Geocoding.answers.put("Alexanderplatz, Berlin", alexanderplatz);
        GoogleMap map = choosePlaceFor("Tom");
        chooseAddress("Alexanderplatz", "Alexanderplatz, Berlin", true);
        assertEquals(new LatLng(52.52, 13.41), map.cameraTarget);
        ((AutoCompleteTextView) a.findViewById(R.id.et_location)).setText("Alex");
        // Cancel clears text that was typed but not yet chosen.
        click(a.findViewById(R.id.cancel));
        assertEquals("", text(null, R.id.et_location));
        click(a.findViewById(R.id.btnBack));
        assertTrue(screen() instanceof EscalateFragment);
    }

    @Test
    public void anAddressWithNoPlaceIsInvalid() throws Exception {
        // The only match has address lines but no coordinates.
        Geocoding.answers.put("Atlantis", List.of(address("Atlantis", "Ocean", null, null)));
        GoogleMap map = choosePlaceFor("Tom");
        chooseAddress("Atlantis", "Atlantis, Ocean", true);
        assertEquals("Invalid Location", ShadowToast.getTextOfLatestToast());
        // The invalid choice leaves the camera on the device's fix.
        assertEquals(new LatLng(40.0, -75.0), map.cameraTarget);
    }

    @Test
    public void aOneLinePlaceIsShownAndALaterPlaceWithoutCoordinatesIsInvalid() throws Exception {
        Geocoding.answers.put("Alexanderplatz", List.of(address("Alexanderplatz", null, 52.52, 13.41)));
        Geocoding.answers.put("Atlantis", List.of(address("Atlantis", null, null, null)));
        GoogleMap map = choosePlaceFor("Tom");
        chooseAddress("Alexanderplatz", "Alexanderplatz", true);
        assertEquals(new LatLng(52.52, 13.41), map.cameraTarget);
        // A later choice without coordinates is still refused, even after a valid one.
        chooseAddress("Atlantis", "Atlantis", true);
        assertEquals("Invalid Location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoViewFocusedTheMapTouchACancelAndAPickWork() throws Exception {
        Geocoding.answers.put("Alexanderplatz", List.of(address("Alexanderplatz", null, 52.52, 13.41)));
        // as on a phone once touched: in touch mode the buttons take no focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        GoogleMap map = choosePlaceFor("Tom");
        // In touch mode, nothing has focus when the place screen opens.
        assertNull(a.getWindow().getCurrentFocus());
        // A touch down at 5, 5 on the map with no view focused, followed by cancel and a pick made
        // without focusing the field first.
        a.findViewById(R.id.map).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        click(a.findViewById(R.id.cancel));
        chooseAddress("Alexanderplatz", "Alexanderplatz", false);
        assertEquals(new LatLng(52.52, 13.41), map.cameraTarget);
    }

    @Test
    public void backOnThePlaceScreenCentresItsNewMap() throws Exception {
        choosePlaceFor("Tom");
        // locationPanel opens the confirm screen. Its cancel returns to the place screen, which
        // builds a new map that must again centre on the fix after the one-second idle.
        click(a.findViewById(R.id.locationPanel));
        click(a.findViewById(R.id.btnCancelEscalate));
        assertTrue(screen() instanceof SetChildLocationFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GoogleMap map = ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(new LatLng(40.0, -75.0), map.cameraTarget);
    }

    @Test
    public void anEmptyPhotoLeavesNoLoadingDialogUp() throws Exception {
        a = Villager.launch(server, ann);
        // Opens the place screen directly with an empty lassyphotourl argument; afterwards the
        // latest dialog must not be showing.
        SetChildLocationFragment scl = new SetChildLocationFragment();
        Bundle b = new Bundle();
        b.putString("lassyphotourl", "");
        scl.setArguments(b);
        a.getFragmentManager().beginTransaction().replace(R.id.content_layout_appnowactive, scl).commit();
        Villager.settle();
        assertTrue(screen() instanceof SetChildLocationFragment);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailureAfterLeavingTheTabIsDropped() throws Exception {
        a = Villager.launch(server, ann);
        // An expired token makes the children fetch fail at the server.
        ann.accessToken = "expired";
        synchronized (server) { // holds the replies until the tab is left
            assertTrue(a.escalateButton.performClick());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen() instanceof EscalateFragment);
            assertTrue(a.getFragmentManager().popBackStackImmediate()); // what Back does here
        }
        // Once settled, the failed reply is handled after the tab is gone, and it does not bring
        // EscalateFragment back.
        Villager.settle();
        assertFalse(screen() instanceof EscalateFragment);
    }

    @Test
    public void raisesTheAlertAtThePlaceOrShowsTheRefusal() throws Exception {
        choosePlaceFor("Tom");
        RestStandIn.Child tom = server.children.values().iterator().next();
        click(a.findViewById(R.id.locationPanel));
        assertTrue(screen() instanceof EscalateAlert);
        assertEquals("Tom", text(null, R.id.escalateChildName));
        // With the child removed at the server, the confirm is refused: the server's message shows
        // as a toast and the confirm screen stays up.
        server.children.remove(tom.evrelorID);
        click(a.findViewById(R.id.btnConfirmEscalate));
        assertEquals("No such child", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof EscalateAlert);

        server.children.put(tom.evrelorID, tom);
        click(a.findViewById(R.id.btnConfirmEscalate));
        // Takes the payload of the last createalert request (reduce keeps the latest match, and
        // get fails the test if there is none). No address was chosen, so the device's fix of
        // 40.0, -75.0 is sent, with the child's evrelorID as lid.
        assertEquals("{\"lat\":40.0,\"lng\":-75.0,\"lid\":\"" + tom.evrelorID + "\"}",
                server.received.stream().filter(r -> "createalert".equals(r.params.get("action")))
                        .reduce((x, y) -> y).get().params.get("payload"));
        RestStandIn.Alert alert = server.alerts.values().iterator().next();
        assertEquals(tom, alert.child);
        assertEquals(40.0, alert.lat, 0);
        // After the alert is raised the tab is shown again and the card reads OPEN ALERT!.
        assertTrue(screen() instanceof EscalateFragment);
        assertEquals("OPEN ALERT!", text(card(0), R.id.btnMissingReport));
    }
}
