/*
 * Tests the activity's tab bar and its home tab under Robolectric, against a fresh RestStandIn
 * server for each test. Each test launches the activity with Villager.launch and checks part of
 * home: the villager count by zipcode, the list of open alerts and the alert page, the info cards
 * and sharing, the first-run popup with its shortcuts, and the error path when the server is down.
 * Tab state is checked through assertSelected and the name of the top back-stack entry. Server
 * effects are checked through recorded requests and the alert objects the server holds. Popup
 * flags persist between taps in the AbstractActivity.PREFS shared preferences.
 */
package com.evrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrelor.standin.RestStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The tab host and the home tab, from the start against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Started in setUp and stopped in tearDown; each test adds the users, children and alerts it
     * needs before launching.
     */
    private RestStandIn server;
    private RunningVillageActivity a;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment screen() {
        return a.getFragmentManager().findFragmentById(R.id.content_layout_appnowactive);
    }

    private String topName() {
        FragmentManager fm = a.getFragmentManager();
        // The name of the top back-stack entry; with an empty back stack the index would be -1 and
        // the call would throw.
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    /**
     * The selected tab must have the green text colour and not be clickable; every other tab must
     * be gray and clickable. The tab's text labels any failing assert.
     */
    private void assertSelected(Button selected) {
        for (Button tab : new Button[] { a.homeButton, a.villageButton, a.escalateButton, a.childrenButton }) {
            int colour = a.getResources().getColor(tab == selected ? R.color.evrelor_green : R.color.evrelor_gray);
            assertEquals(tab.getText().toString(), colour, tab.getCurrentTextColor());
            assertEquals(tab != selected, tab.isClickable());
        }
    }

    private void click(View v) throws InterruptedException {
        assertTrue(v.performClick());
        Villager.settle();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(AbstractActivity.PREFS, Context.MODE_PRIVATE);
    }

    private PopupWindow popup() {
        // The most recently created popup window in the application, whether it is showing or not.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void opensOnHomeStartsTheServiceAndSwitchesTabs() throws Exception {
        a = Villager.launch(server);
        // Launching starts RunningService before any tab is used.
        assertEquals(RunningService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(screen() instanceof EvrelorHomeScreenFragment);
        assertEquals("EvrelorFragment", topName());
        assertSelected(a.homeButton);
        // Visiting every tab in turn ends back on home, so each fragment class and back-stack name
        // is checked once.
        Object[][] tabs = { { a.villageButton, VillageMainFragment.class, "VillageFragment" },
                { a.escalateButton, EscalateFragment.class, "EscalateFragment" },
                { a.childrenButton, ChildrenFragment.class, "ChildrenFragment" },
                { a.homeButton, EvrelorHomeScreenFragment.class, "EvrelorFragment" } };
        for (Object[] t : tabs) {
            Button tab = (Button) t[0];
            assertTrue(tab.performClick());
            // Right after a tab tap the home button is disabled until the new screen has loaded,
            // and it is enabled again after settling.
            assertFalse(a.homeButton.isEnabled()); // until the screen has loaded
            Villager.settle();
            assertEquals(t[1], screen().getClass());
            assertEquals(t[2], topName());
            assertSelected(tab);
            assertTrue(a.homeButton.isEnabled() && a.childrenButton.isEnabled());
        }
    }

    @Test
    public void homeShowsTheVillagerCountOfTheUsersZipcode() throws Exception {
        // Of the added users, only the first shares the 10001 zipcode shown for the signed-in
        // user; the count of 2 is those two, and the 20002 user is left out.
        server.addUser("Bob", "Roe", "bob@example.com", "10001", "5550101", "pw");
        server.addUser("Cy", "Poe", "cy@example.com", "20002", "5550102", "pw");
        a = Villager.launch(server);
        // The zipcount request carries the signed-in user's access token.
        assertEquals(Villager.user(server).accessToken, server.last("zipcount").get("accessToken"));
        assertEquals("2", ((TextView) a.findViewById(R.id.villagerCount)).getText().toString());
        assertEquals("10001", ((TextView) a.findViewById(R.id.zipcodeID)).getText().toString());
    }

    @Test
    public void homeListsOpenAlertsAndAnAlertClosesOrGoesBack() throws Exception {
        RestStandIn.User ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        RestStandIn.User bob = server.addUser("Bob", "Roe", "bob@example.com", "10001", "5550101", "pw");
        RestStandIn.User cy = server.addUser("Cy", "Poe", "cy@example.com", "20002", "5550102", "pw");
        server.addToVillage(bob, ann);
        RestStandIn.Child kid = server.addChild(ann, "Kid");
        kid.photo = "file:///android_asset/cards/card1.png";
        // Four alerts in all: the user's own open one, the user's closed one, an open one from a
        // villager in the user's village, and one from an unrelated user. Only the two open,
        // related alerts are listed.
        RestStandIn.Alert mine = server.raiseAlert(kid, 40.7, -74.0);
        mine.posted = "2015-03-21T12:00:00.000Z";
        server.raiseAlert(kid, 40.7, -74.0).open = false;
        RestStandIn.Alert bobs = server.raiseAlert(server.addChild(bob, "Bo"), 40.7, -74.0);
        server.raiseAlert(server.addChild(cy, "Ce"), 40.7, -74.0);

        a = Villager.launch(server, ann);
        assertEquals(View.VISIBLE, a.findViewById(R.id.footer).getVisibility());
        ListView alerts = (ListView) a.findViewById(R.id.alertListView);
        assertEquals(2, alerts.getAdapter().getCount());
        View row = alerts.getAdapter().getView(0, null, alerts);
        // An ISO posted time with milliseconds is rendered as a long weekday, month, ordinal day
        // and year, followed by @ and the time.
        assertTrue(((TextView) row.findViewById(R.id.txtViewTimeZone)).getText().toString()
                .startsWith("Saturday, March 21st, 2015 @"));
        ImageView photo = (ImageView) row.findViewById(R.id.childPicImageView);
        // Polls for the photo for up to 100 rounds, each advancing the looper 50 ms and sleeping
        // 10 ms of real time: about 5 s of looper time and 1 s of real time, until a
        // BitmapDrawable is set.
        for (int i = 0; i < 100 && !(photo.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        // back and logo return home; close alert closes it at the server, then home lists one alert
        for (int button : new int[] { R.id.backIcon, R.id.evrelorLogo, R.id.closealertText }) {
            // The list is looked up again each round because home is shown anew after each return;
            // row 0 is the user's own alert in each round, as the URL check shows.
            alerts = (ListView) a.findViewById(R.id.alertListView);
            alerts.performItemClick(null, 0, 0);
            Villager.settle();
            assertTrue(screen() instanceof WebViewAlertFragment);
            WebView web = (WebView) a.findViewById(R.id.webalert);
            assertTrue(shadowOf(web).getLastLoadedUrl().contains("/m/alert/" + mine.alertID + "?"));
            click(a.findViewById(button));
            assertTrue(screen() instanceof EvrelorHomeScreenFragment);
            assertEquals("EvrelorFragment", topName());
        }
        // The last closealert payload names the closed alert under aid. The villager's alert stays
        // open, and home now lists only that one.
        assertEquals("{\"aid\":\"" + mine.alertID + "\"}", lastPayload("closealert"));
        assertFalse(mine.open);
        assertTrue(bobs.open);
        assertEquals(1, ((ListView) a.findViewById(R.id.alertListView)).getAdapter().getCount());
    }

    private String lastPayload(String action) {
        // Searches the recorded requests newest first while holding the list's lock, and returns
        // the payload of the latest one with the given action, or null if there is none.
        synchronized (server.received) {
            for (int i = server.received.size() - 1; i >= 0; i--) {
                if (action.equals(server.received.get(i).params.get("action"))) {
                    return server.received.get(i).params.get("payload");
                }
            }
        }
        return null;
    }

    @Test
    public void cardsOpenTheirPageAndShareOffersTheShareTargets() throws Exception {
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        // Registers a share target that handles plain-text ACTION_SEND, so the card's share picks
        // it and targets its package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        a = Villager.launch(server);
        ListView cards = (ListView) a.findViewById(R.id.imageListView);
        assertEquals(3, cards.getAdapter().getCount());
        View card = cards.getAdapter().getView(1, null, cards);
        // The card's label keeps its leading space, while the share text below starts without it.
        assertEquals(" The bigger your village, the more eyes look out",
                ((TextView) card.findViewById(R.id.layoutLabelWishes)).getText().toString());

        card.findViewById(R.id.layoutWishes).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewCardActivity.class.getName(), open.getComponent().getClassName());
        // The card page is built from the started intent and loads that card's web page.
        WebViewCardActivity page = Robolectric.buildActivity(WebViewCardActivity.class, open).setup().get();
        assertEquals("https://www.village-app.example/cards/village",
                shadowOf((WebView) page.findViewById(R.id.webcard)).getLastLoadedUrl());

        card.findViewById(R.id.btnShareApp).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", share.getPackage());
        // The share text is the trimmed label, then "\nUse following link \n", then the card's
        // page URL.
        assertEquals("The bigger your village, the more eyes look out\nUse following link \n"
                + "https://www.village-app.example/cards/village", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withNoneOfTheListedShareAppsShareOffersEveryTextSender() throws Exception {
        a = Villager.launch(server);
        ListView cards = (ListView) a.findViewById(R.id.imageListView);
        cards.getAdapter().getView(1, null, cards).findViewById(R.id.btnShareApp).performClick();
        // With no share target registered, the chooser wraps a plain ACTION_SEND with no package
        // set, so any text sender can take it.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNull(share.getPackage());
        assertEquals("The bigger your village, the more eyes look out\nUse following link \n"
                + "https://www.village-app.example/cards/village", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alertPagesLoadOverHttpsWithTheTokenOutOfTheUrl() throws Exception {
        RestStandIn.User ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        RestStandIn.Alert alert = server.raiseAlert(server.addChild(ann, "Kid"), 40.7, -74.0);
        a = Villager.launch(server, ann);
        ((ListView) a.findViewById(R.id.alertListView)).performItemClick(null, 0, 0);
        Villager.settle();
        WebView web = (WebView) a.findViewById(R.id.webalert);
        // The page loads over HTTPS with mobile=1, and the access token travels in the atok
        // header, not in the URL.
        assertEquals("https://www.village-app.example/m/alert/" + alert.alertID + "?mobile=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(ann.accessToken, shadowOf(web).getLastAdditionalHttpHeaders().get("atok"));

        // WebViewAlertActivity is used here as a fragment given the alert ID under lassyid; it
        // loads the alert URL without the query.
        WebViewAlertActivity page = new WebViewAlertActivity();
        Bundle args = new Bundle();
        args.putString("lassyid", alert.alertID);
        page.setArguments(args);
        a.getFragmentManager().beginTransaction().replace(R.id.content_layout_appnowactive, page).commit();
        Villager.settle();
        assertEquals("https://www.village-app.example/m/alert/" + alert.alertID,
                shadowOf((WebView) page.getView().findViewById(R.id.webalert)).getLastLoadedUrl());
    }

    @Test
    public void anAlertTimeInAnotherFormIsShownAsSent() throws Exception {
        RestStandIn.User ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        // A posted time without milliseconds is shown as sent, not in the long form used for the
        // millisecond form.
        server.raiseAlert(server.addChild(ann, "Kid"), 40.7, -74.0).posted = "2015-03-21T12:00:00Z";
        a = Villager.launch(server, ann);
        ListView alerts = (ListView) a.findViewById(R.id.alertListView);
        View row = alerts.getAdapter().getView(0, null, alerts);
        assertEquals("2015-03-21T12:00:00Z", ((TextView) row.findViewById(R.id.txtViewTimeZone)).getText().toString());
    }

    @Test
    public void firstRunPopupShortcutsUntilUsedAndNotAfterALogin() throws Exception {
        a = Villager.launch(server);
        // On first launch the popup shows; cancelling it sets ispopup, so returning home shows no
        // popup.
        assertTrue(popup().isShowing());
        click(popup().getContentView().findViewById(R.id.cancel_send_alert));
        assertFalse(popup().isShowing());
        assertTrue(prefs().getBoolean("ispopup", false));
        click(a.homeButton);
        assertFalse(popup().isShowing());

        Object[][] shortcuts = { { R.id.add_child_view, ChildrenFragment.class, "ChildrenFragment" },
                { R.id.invite_network_view, VillageMainFragment.class, "VillageFragment" },
                { R.id.spread_theword_view, SpreadTheWordFragment.class, "Spread" } };
        for (Object[] s : shortcuts) {
            // Clearing ispopup before each home tap brings the popup back. Each shortcut is thus
            // tried from a fresh popup, and it must close the popup and open its screen under its
            // back-stack name.
            prefs().edit().remove("ispopup").commit();
            click(a.homeButton);
            PopupWindow p = popup();
            assertTrue(p.isShowing());
            click(p.getContentView().findViewById((Integer) s[0]));
            assertFalse(p.isShowing());
            assertEquals(s[1], screen().getClass());
            assertEquals(s[2], topName());
        }
        // The last shortcut opens SpreadTheWordFragment with an argument naming home as its
        // parent, and stores the back trace in prefs.
        assertEquals("homescreenfragment", screen().getArguments().getString("spreadwordparentfragment"));
        assertEquals("lassyhomescreen", prefs().getString("spreadbacktrace", null));

        // LoginActivity's login sets isrunningloginvillage: no popup then
        prefs().edit().remove("ispopup").putBoolean("isrunningloginvillage", true).commit();
        click(a.homeButton);
        assertFalse(popup().isShowing());
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndFreesTheTabs() throws Exception {
        // The server is stopped before launch, so the home fetch fails: the error toast shows, the
        // alert footer stays hidden, and the tabs are enabled again.
        server.stop();
        a = Villager.launch(server);
        assertEquals("Unable to fetch the data.Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.footer).getVisibility());
        assertTrue(a.villageButton.isEnabled() && a.escalateButton.isEnabled() && a.childrenButton.isEnabled());
    }

    @Test
    public void aVillagerWhoIsNotTheParentCannotCloseTheAlert() throws Exception {
        RestStandIn.User ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        RestStandIn.User bob = server.addUser("Bob", "Roe", "bob@example.com", "10001", "5550101", "pw");
        server.addToVillage(bob, ann);
        RestStandIn.Alert bobs = server.raiseAlert(server.addChild(bob, "Bo"), 40.7, -74.0);
        a = Villager.launch(server, ann);
        ((ListView) a.findViewById(R.id.alertListView)).performItemClick(null, 0, 0);
        Villager.settle();
        // The alert belongs to a villager's child, so the close is refused: the same error toast
        // shows, the page stays, and the alert stays open.
        click(a.findViewById(R.id.closealertText));
        assertEquals("Unable to fetch the data.Please try again later.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof WebViewAlertFragment);
        assertTrue(bobs.open);
    }

    @Test
    public void missingChildOpensTheEscalateTab() throws Exception {
        a = Villager.launch(server);
        // The missing-child button on home opens the escalate tab and marks its button as
        // selected.
        click(a.findViewById(R.id.missingChild));
        assertTrue(screen() instanceof EscalateFragment);
        assertEquals("EscalateFragment", topName());
        assertSelected(a.escalateButton);
    }
}
