package com.evrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;
import android.widget.Switch;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelor.database.DatabaseHelper;
import com.evrelor.standin.RestStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The village tab, from the start against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VillageTabTest {
    private RestStandIn server;
    private RunningVillageActivity a;
    /**
     * Ann is the user the villager app runs as; Bob and Dan are accounts whose mobiles match some
     * of her phone contacts.
     */
    private RestStandIn.User ann, bob, dan;

    /** Ann's phone holds Bob (in her village), Cat (invited), Dan (a member) and Eve. */
    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        bob = server.addUser("Bob", "Ray", "bob@example.com", "10001", "5550101", "pw");
        dan = server.addUser("Dan", "Fox", "dan@example.com", "10002", "5550103", "pw");
        // Bob's and Dan's contact numbers are written differently from their accounts' mobiles
        // (5550101, 5550103). The tests below still expect Bob hidden as a villager and Dan
        // offered ADD.
        PhoneContacts.add("1", "Bob Ray", "555-0101");
        PhoneContacts.add("2", "Cat Ng", "5550102");
        PhoneContacts.add("3", "Dan Fox", "(555) 0103");
        PhoneContacts.add("4", "Eve Oz", "5550104");
        a = Villager.launch(server);
        // Ann is read only after the launch, and her village and pending invite are filled in
        // afterwards, before any tab is opened.
        ann = Villager.user(server);
        server.addToVillage(ann, bob);
        server.invites.put(ann.userID, new LinkedHashMap<>());
        // Cat's number is recorded as already invited by Ann, which keeps her out of the
        // add-or-invite list.
        server.invites.get(ann.userID).put("5550102", "2026-12-01");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void click(View v) throws InterruptedException {
        // performClick returns true only when a click listener handled the click, so this also
        // asserts that the view is wired.
        assertTrue(v.performClick());
        Villager.settle();
    }

    /** The row of the list showing the name, laid out as on a screen; null when there is none. */
    static ViewGroup row(ListView list, String name) {
        View root = list.getRootView();
        // The ListView creates child rows only during layout, so the whole window is measured and
        // laid out at 480x1600 before its children are read; without this getChildCount could be
        // 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The match is a substring of the row's joined texts, so the first row containing the
            // name wins. Only rows currently laid out are searched.
            if (texts(list.getChildAt(i)).contains(name)) {
                return (ViewGroup) list.getChildAt(i);
            }
        }
        return null;
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            // Each text ends with a bar, so "Dan Fox" in a row gives "Dan Fox|" followed by the
            // row's other texts.
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        // Views that are neither TextViews nor groups add nothing, because the loop condition
        // fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private Fragment screen() {
        return a.getFragmentManager().findFragmentById(R.id.content_layout_appnowactive);
    }

    private JsonArray synced() {
        return JsonParser.parseString(server.last("userscontactssync").get("contacts")).getAsJsonArray();
    }

    private Button button(String name) {
        // Fails with a NullPointerException when no row shows the name, so callers use it only for
        // listed contacts.
        return (Button) row((ListView) a.findViewById(R.id.network_contact_listview), name)
                .findViewById(R.id.add_contactfriend_button);
    }

    @Test
    public void syncsThePhonesContactsAndListsThoseToAddOrInvite() throws Exception {
        click(a.villageButton);
        assertEquals(4, synced().size());
        assertEquals(4, server.contacts.get(ann.userID).size());
        ListView list = (ListView) a.findViewById(R.id.network_contact_listview);
        assertEquals("ADD", button("Dan Fox").getText().toString());
        assertEquals("INVITE", button("Eve Oz").getText().toString());
        // Bob is already in Ann's village and Cat is invited, so neither gets a row; Dan has an
        // account (ADD) and Eve does not (INVITE).
        assertNull(row(list, "Bob Ray"));
        assertNull(row(list, "Cat Ng"));

        // Row 3 is Eve (the fourth added), and index 2 holds the number. After the change, the
        // next visit syncs only that one contact: one entry, carrying 5550199.
        PhoneContacts.rows.get(3)[2] = "5550199";
        click(a.homeButton);
        click(a.villageButton);
        assertEquals(1, synced().size());
        assertEquals("5550199", synced().get(0).getAsJsonObject().get("phoneNumber").getAsString());
    }

    @Test
    public void addsAContactOrAFacebookFriendToTheVillageAndInvitesOne() throws Exception {
        RestStandIn.User fay = server.addUser("Fay", "Po", "fay@example.com", "10003", "5550106", "pw");
        server.facebookIds.put(fay.userID, "fb6");
        // The stored Facebook ids are fb5 and fb6; only fb6 belongs to an account (Fay), and she
        // appears in the Facebook list.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("IdObject", "[\"fb5\",\"fb6\"]").commit();
        click(a.villageButton);
        TextView count = (TextView) a.findViewById(R.id.my_village_count);
        // The count starts at 1 for Bob and rises by one with each add below: Dan makes 2, Fay
        // makes 3.
        assertEquals("1\nin my village", count.getText().toString());

        click(button("Dan Fox"));
        assertNotNull(server.membership(ann, dan));
        // button() lays the list out afresh, so this width is read after the add has changed the
        // row.
        assertEquals(45, button("Dan Fox").getLayoutParams().width);
        assertEquals("2\nin my village", count.getText().toString());

        click(row((ListView) a.findViewById(R.id.network_facebook_listview), "Fay Po").findViewById(R.id.addVillager));
        assertNotNull(server.membership(ann, fay));
        assertEquals("3\nin my village", count.getText().toString());

        click(button("Eve Oz"));
        assertEquals("5550104", server.last("userscontactsinvite").get("mobile_number"));
        assertTrue(server.invites.get(ann.userID).containsKey("5550104"));
        assertEquals(45, button("Eve Oz").getLayoutParams().width);
    }

    @Test
    public void digitNamesAreNotStoredTwiceAndDeletedContactsLeaveTheLocalList() throws Exception {
        // The fifth contact's name is made of digits. Five phone rows still give four synced
        // entries.
        PhoneContacts.add("5", "555 0105", "5550105");
        click(a.villageButton);
        assertEquals(4, synced().size());
        // Removing row 1 (Cat) and visiting again leaves three contacts in the local database: the
        // four stored ones minus Cat.
        PhoneContacts.rows.remove(1);
        click(a.homeButton);
        click(a.villageButton);
        assertEquals(3, new DatabaseHelper(a).getAllContacts().size());
    }

    @Test
    public void contactsAddedAfterAFirstSyncWithNoneAreAllSynced() throws Exception {
        // The first visit syncs an empty phone; restoring the rows must then sync all four, not
        // none.
        List<String[]> phone = new ArrayList<>(PhoneContacts.rows);
        PhoneContacts.rows.clear();
        click(a.villageButton);
        PhoneContacts.rows.addAll(phone);
        click(a.homeButton);
        click(a.villageButton);
        assertEquals(4, synced().size());
    }

    @Test
    public void theCheckMarkStaysWithTheAddedFriendWhenTheListIsFiltered() throws Exception {
        click(a.villageButton);
        ArrayList<ContactData> friends = new ArrayList<>();
        friends.add(new ContactData("Dan Fox", dan.userID, null, null, null, null));
        friends.add(new ContactData("Gil Ma", "u99", null, null, null, null));
        ListViewAdapter adapter = new ListViewAdapter(a, friends);
        View row = adapter.getView(0, null, null);
        click(row.findViewById(R.id.addVillager));
        assertNotNull(server.membership(ann, dan));
        adapter.filter("gil");
        // After filtering to Gil, the recycled row must show Gil's own text and an unchecked Add,
        // not the check left over from Dan.
        row = adapter.getView(0, row, null);
        assertEquals("Want Gil to join your network?", ((TextView) row.findViewById(R.id.joinVillageText)).getText().toString());
        assertEquals("Add", ((Button) row.findViewById(R.id.addVillager)).getText().toString());
    }

    private void openExpandYourVillage() throws Exception {
        click(a.villageButton);
        click(a.findViewById(R.id.network_expand_village));
    }

    /** Picks the phone's contact in "invite contacts" and returns what ExpandYourVillage starts. */
    private Intent inviteContact(String id) throws Exception {
        click(a.findViewById(R.id.btnInviteContacts));
        // Invite contacts starts a pick intent. The test answers it as the contacts app would,
        // with the chosen contact's URI, then returns whatever the screen starts next.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
        Villager.settle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void expandYourVillageShowsTheCountsAndLeadsToEachScreen() throws Exception {
        // Dan adds Ann to his village, which gives Ann one village she has joined.
        server.addToVillage(dan, ann);
        openExpandYourVillage();
        // Two villagers match Bob's membership and Cat's pending invite, and both are listed under
        // My village below; the village count of 1 is Dan's.
        assertEquals("2\nvillagers", ((TextView) a.findViewById(R.id.textVillagers)).getText().toString());
        assertEquals("1\nvillages ", ((TextView) a.findViewById(R.id.textVillages)).getText().toString());

        click(a.findViewById(R.id.layoutMyVillage));
        assertTrue(screen() instanceof VillagerFragment);
        assertEquals("1 in my village", ((TextView) a.findViewById(R.id.villager_count)).getText().toString());
        assertNotNull(row((ListView) a.findViewById(R.id.villager_listview), "Bob Ray"));
        assertNotNull(row((ListView) a.findViewById(R.id.villager_listview), "Cat Ng"));
        click(a.findViewById(R.id.villager_back));

        // Contact 4 is Eve, so the SMS goes to her number.
        Intent sms = inviteContact("4");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5550104", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("http://invite.example/15550100"));

        click(a.findViewById(R.id.layoutVillagesIJoined));
        assertTrue(screen() instanceof VillagesJoinedFragment);
        assertNotNull(row((ListView) a.findViewById(R.id.villages_joined_listview), "Dan Fox"));
        click(a.findViewById(R.id.villagesBtnBack));
        assertTrue(screen() instanceof VillageMainFragment);
    }

    @Test
    public void expandYourVillageAndVillagesJoinedWithoutTheListsShowNoCount() throws Exception {
        click(a.villageButton);
        server.replace("getvillagehood", p -> new JsonObject());
        click(a.findViewById(R.id.network_expand_village));
        assertEquals("--\nvillagers", ((TextView) a.findViewById(R.id.textVillagers)).getText().toString());
        assertEquals("--\nvillages ", ((TextView) a.findViewById(R.id.textVillages)).getText().toString());
        click(a.findViewById(R.id.layoutVillagesIJoined));
        assertTrue(screen() instanceof VillagesJoinedFragment);
        // The last dialog shown must be closed, so a reply without lists does not leave it on
        // screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void invitingAContactWithNoNumberSaysItIsMissing() throws Exception {
        PhoneContacts.add("5", "Gus Lo", null);
        openExpandYourVillage();
        // A contact without a number starts nothing, so null comes back and only a toast is shown.
        assertNull(inviteContact("5"));
        assertEquals("Phone number is missing", ShadowToast.getTextOfLatestToast());
    }

    private Switch openVillagesJoined(RestStandIn.Membership m) throws Exception {
        openExpandYourVillage();
        click(a.findViewById(R.id.layoutVillagesIJoined));
        return (Switch) row((ListView) a.findViewById(R.id.villages_joined_listview), "Dan Fox").findViewById(R.id.btnSwitch);
    }

    @Test
    public void villagesJoinedTurnsAVillageOffAndMyVillageCancelsAPendingInvite() throws Exception {
        RestStandIn.Membership m = server.addToVillage(dan, ann);
        Switch on = openVillagesJoined(m);
        assertTrue(on.isChecked());
        on.performClick();
        Villager.settle();
        assertEquals("inactive", m.status);
        assertFalse(((Switch) row((ListView) a.findViewById(R.id.villages_joined_listview), "Dan Fox")
                .findViewById(R.id.btnSwitch)).isChecked());

        click(a.findViewById(R.id.villagesBtnBack));
        click(a.findViewById(R.id.network_expand_village));
        click(a.findViewById(R.id.layoutMyVillage));
        ListView villagers = (ListView) a.findViewById(R.id.villager_listview);
        // Cancelling Cat's pending invite asks for confirmation first, then sends her number to
        // userscontactsuninvite. Her row goes, while Bob's stays.
        click(row(villagers, "Cat Ng").findViewById(R.id.cancel_pending_invite));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.pendingrequestdoneButton));
        assertEquals("5550102", server.last("userscontactsuninvite").get("mobile_number"));
        assertTrue(server.invites.get(ann.userID).isEmpty());
        assertNull(row(villagers, "Cat Ng"));
        assertNotNull(row(villagers, "Bob Ray"));
    }

    @Test
    public void aRefusedToggleTurnsTheSwitchBack() throws Exception {
        RestStandIn.Membership m = server.addToVillage(dan, ann);
        Switch on = openVillagesJoined(m);
        server.memberships.remove(m.vid);
        on.performClick();
        Villager.settle();
        assertTrue(on.isChecked());
        assertEquals("This village no longer exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invitesFromThePhonesContactsBySms() throws Exception {
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        openExpandYourVillage();
        click(a.findViewById(R.id.layoutMyVillage));
        click(a.findViewById(R.id.villager_invite));
        assertTrue(screen() instanceof InviteContactFriendFragment);
        ListView list = (ListView) a.findViewById(R.id.contact_list_view);
        // The invite screen lists all four phone contacts; "zz" matches none and shows the
        // empty-result view, while "eve" leaves one.
        assertEquals(4, list.getAdapter().getCount());
        AutoCompleteTextView search = (AutoCompleteTextView) a.findViewById(R.id.search_friends);
        search.setText("zz");
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_search_result).getVisibility());
        search.setText("eve");
        assertEquals(1, list.getAdapter().getCount());

        click(row(list, "Eve Oz").findViewById(R.id.addVillager));
        // The row's button starts the invite details screen with the contact's number, which the
        // test then builds by hand.
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals("5550104", details.getStringExtra("phonenumber"));
        InviteContactActivity invite = Robolectric.buildActivity(InviteContactActivity.class, details).setup().get();
        assertEquals("Eve Oz", ((TextView) invite.findViewById(R.id.textView_name)).getText().toString());
        click(invite.findViewById(R.id.btn_phone_invite));
        Intent sms = shadowOf(invite).getNextStartedActivityForResult().intent;
        assertEquals("sms:5550104", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("http://villagenet.example/15550100"));

        // With this set, Robolectric throws ActivityNotFoundException for intents that no
        // installed activity handles; with no email app installed, the email invite shows its
        // toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(invite.findViewById(R.id.btn_email_invite));
        assertEquals("No email app found!", ShadowToast.getTextOfLatestToast());
    }
}
