package com.evrelor;

import static com.evrelor.VillageTabTest.click;
import static com.evrelor.VillageTabTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import au.com.papercloud.pager.SimpleViewPagerIndicator;

import com.evrelor.standin.RestStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Searching contacts, spreading the word and the onboarding pager, against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchSpreadOnboardingTest {
    private RestStandIn server;
    private RunningVillageActivity a;
    private RestStandIn.User ann, fay;

    /** Ann's phone holds Dan (a member), Eve and Hal (whose number can't take an invite); Fay is a Facebook friend. */
    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        server.addUser("Dan", "Fox", "dan@example.com", "10002", "5550103", "pw");
        fay = server.addUser("Fay", "Po", "fay@example.com", "10003", "5550106", "pw");
        // Fay's Facebook id fb6 matches the single entry stored under IdObject below.
        server.facebookIds.put(fay.userID, "fb6");
        // The contact ids 3, 4 and 7 are distinct, so each row is its own contact.
        PhoneContacts.add("3", "Dan Fox", "5550103");
        PhoneContacts.add("4", "Eve Oz", "5550104");
        PhoneContacts.add("7", "Hal Wu", "12");
        a = Villager.launch(server);
        ann = Villager.user(server);
        a.getSharedPreferences(AbstractActivity.PREFS, Context.MODE_PRIVATE).edit().putString("userFacebookID", "fb1")
                .putString("userFacebookAccessToken", "fbtoken").commit();
        // A JSON array of Facebook ids.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("IdObject", "[\"fb6\"]").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment screen(Activity activity) {
        // Looks up whatever fragment currently fills the container, so checks follow each fragment
        // replacement.
        return activity.getFragmentManager().findFragmentById(R.id.content_layout_appnowactive);
    }

    private static Button button(Activity activity, int list, String name) {
        // Finds the list row that shows the name, then that row's add or invite button.
        return (Button) row((ListView) activity.findViewById(list), name).findViewById(R.id.add_contactfriend_button);
    }

    @Test
    public void searchesContactsAndFacebookFriendsToAddOrInvite() throws Exception {
        click(a.villageButton);
        click(a.findViewById(R.id.network_search_contactfriends));
        assertTrue(screen(a) instanceof SearchContactFriendFragment);
        ListView list = (ListView) a.findViewById(R.id.searchcontact_list_view);
        // Four rows: the three phone contacts plus Fay from Facebook.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("ADD", button(a, R.id.searchcontact_list_view, "Fay Po").getText().toString());

        AutoCompleteTextView search = (AutoCompleteTextView) a.findViewById(R.id.search_contactfriends);
        // "zz" matches nobody, so the empty-result view shows.
        search.setText("zz");
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_contactsearch_result).getVisibility());
        // "fa" leaves only Fay.
        search.setText("fa");
        assertEquals(1, list.getAdapter().getCount());
        click(button(a, R.id.searchcontact_list_view, "Fay Po"));
        // ADD makes Fay a member of Ann's village, and the button then shrinks to width 45.
        assertNotNull(server.membership(ann, fay));
        assertEquals(45, button(a, R.id.searchcontact_list_view, "Fay Po").getLayoutParams().width);

        search.setText("hal");
        // Hal is offered an invite. The click sends his number "12" to userscontactsinvite, and
        // his button widens to 110.
        assertEquals("INVITE", button(a, R.id.searchcontact_list_view, "Hal Wu").getText().toString());
        click(button(a, R.id.searchcontact_list_view, "Hal Wu"));
        assertEquals("12", server.last("userscontactsinvite").get("mobile_number"));
        assertEquals(110, button(a, R.id.searchcontact_list_view, "Hal Wu").getLayoutParams().width);

        click(a.findViewById(R.id.search_friend_done));
        assertTrue(screen(a) instanceof VillageMainFragment);
        // Adding Fay raised the village count to one.
        assertEquals("1\nin my village", ((TextView) a.findViewById(R.id.my_village_count)).getText().toString());
    }

    @Test
    public void contactsShowWhenTheFacebookFriendsCannotBeFetched() throws Exception {
        // Every request for Facebook friends now fails. Both the search and the spread lists fall
        // back to the three phone contacts.
        server.replace("getfacebookfriendsnotinvillage", p -> {
            throw new RestStandIn.Refusal("Facebook is not reachable");
        });
        click(a.villageButton);
        click(a.findViewById(R.id.network_search_contactfriends));
        assertEquals(3, ((ListView) a.findViewById(R.id.searchcontact_list_view)).getAdapter().getCount());
        click(a.findViewById(R.id.search_friend_done));
        click(a.findViewById(R.id.network_spread_word));
        assertEquals(3, ((ListView) a.findViewById(R.id.contact_friend_spread_listview)).getAdapter().getCount());
    }

    @Test
    public void sharingWithNoShareAppInstalledStartsNothing() throws Exception {
        click(a.villageButton);
        click(a.findViewById(R.id.network_spread_word));
        // No app is registered for sharing, so the click starts nothing.
        click(a.findViewById(R.id.social_facebookapp_image));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static ResolveInfo app(String packageName, String activity) {
        // Only the package and activity names are filled in, and the share lookup matches on
        // these.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        return info;
    }

    @Test
    public void spreadsTheWordThroughEachTargetAndReturns() throws Exception {
        // Registers three apps that answer a plain-text send, and sets the SIM state to ready.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(send, app("com.facebook.katana", "com.facebook.Share"));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(send, app("com.twitter.android", "com.twitter.Compose"));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(send, app("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"));
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        click(a.villageButton);
        click(a.findViewById(R.id.network_spread_word));
        assertTrue(screen(a) instanceof SpreadTheWordFragment);
        // Records the network screen as the place the spread screen was opened from.
        assertEquals("networkscreen", a.getSharedPreferences(AbstractActivity.PREFS, Context.MODE_PRIVATE).getString("spreadbacktrace", null));
        assertEquals(4, ((ListView) a.findViewById(R.id.contact_friend_spread_listview)).getAdapter().getCount());

        // Index i pairs each target image with the package its share intent must name.
        int[] targets = { R.id.social_facebookapp_image, R.id.social_twitterapp_image, R.id.social_googleplus_image };
        String[] packages = { "com.facebook.katana", "com.twitter.android", "com.google.android.gm" };
        for (int i = 0; i < targets.length; i++) {
            click(a.findViewById(targets[i]));
            Intent share = shadowOf(a).getNextStartedActivity();
            assertEquals(packages[i], share.getPackage());
            // Each shared text ends with an invite link built from Ann's number 5550100.
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://invite.example/5550100"));
        }

        click(a.findViewById(R.id.spread_search_contactfriends));
        assertTrue(screen(a) instanceof SearchContactFriendFragment);
        click(a.findViewById(R.id.back_search_friend));
        assertTrue(screen(a) instanceof SpreadTheWordFragment);
        click(a.findViewById(R.id.cancel_spread_image));
        assertTrue(screen(a) instanceof VillageMainFragment);

        click(a.findViewById(R.id.network_spread_word));
        click(a.findViewById(R.id.social_messageapp_image));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        // The SMS body's link carries 15550100, unlike the 5550100 used by the other targets.
        assertTrue(sms.getStringExtra("sms_body").endsWith("http://invite.example/15550100"));
        // A cancelled SMS result, once settled, finishes the activity.
        shadowOf(a).receiveResult(sms, Activity.RESULT_CANCELED, null);
        Villager.settle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void onboardingWalksItsPagesWithNextAndEndsInTheVillagerApp() throws Exception {
        // A plain intent opens the pager at page 0, and three NEXT clicks reach page 3, which
        // shows DONE.
        MainViewPagerActivity p = Robolectric.buildActivity(MainViewPagerActivity.class, new Intent()).setup().get();
        CustomViewPager pager = (CustomViewPager) p.findViewById(R.id.main_activity_viewpager);
        SimpleViewPagerIndicator dots = (SimpleViewPagerIndicator) p.findViewById(R.id.mainactivity_page_indicator);
        TextView next = (TextView) p.findViewById(R.id.next_button);
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, dots.getCurrentPage());
            assertEquals("NEXT", next.getText().toString());
            click(next);
        }
        // Reads the pager's field directly as well as through its getter.
        assertEquals(3, pager.currentItem);
        assertEquals(3, dots.getCurrentPage());
        assertEquals("DONE", next.getText().toString());
        click(next);
        Intent done = shadowOf(p).getNextStartedActivity();
        assertEquals(RunningVillageActivity.class.getName(), done.getComponent().getClassName());
        // The flags must be exactly NEW_TASK with CLEAR_TASK, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, done.getFlags());
    }

    @Test
    public void networkPageInvitesContactsAndTheSearchComesBackToIt() throws Exception {
        // The "searchcontact" extra opens the pager at page 1.
        MainViewPagerActivity p = Robolectric.buildActivity(MainViewPagerActivity.class,
                new Intent().putExtra("parentactivity", "searchcontact")).setup().get();
        assertEquals(1, ((CustomViewPager) p.findViewById(R.id.main_activity_viewpager)).getCurrentItem());
        click(p.findViewById(R.id.page_invite_contacts));
        assertTrue(screen(p) instanceof NewInviteContactFriendFragment);
        TextView skip = (TextView) p.findViewById(R.id.invite_skip);
        assertEquals("Skip", skip.getText().toString());
        // Inviting Eve records her number under Ann's invites, and the skip label turns to Done.
        click(button(p, R.id.invite_contact_listview, "Eve Oz"));
        assertTrue(server.invites.get(ann.userID).containsKey("5550104"));
        assertEquals("Done", skip.getText().toString());
        click(skip);

        click(p.findViewById(R.id.page_search_contacts));
        assertTrue(screen(p) instanceof SearchContactFriendFragment);
        click(p.findViewById(R.id.search_friend_done));
        // Done on the search screen restarts the pager with the same extra.
        Intent again = shadowOf(p).getNextStartedActivity();
        assertEquals(MainViewPagerActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("searchcontact", again.getStringExtra("parentactivity"));
    }

    @Test
    public void sendAlertPageOpensLastAndDoneClearsIntoTheVillagerApp() throws Exception {
        // This activity opens straight on page 3, so one click on next leaves for the villager
        // app.
        SendChildAlertActivity s = Robolectric.buildActivity(SendChildAlertActivity.class).setup().get();
        assertEquals(3, ((CustomViewPager) s.findViewById(R.id.main_activity_viewpager)).getCurrentItem());
        assertEquals(3, ((SimpleViewPagerIndicator) s.findViewById(R.id.mainactivity_page_indicator)).getCurrentPage());
        click(s.findViewById(R.id.next_button));
        Intent done = shadowOf(s).getNextStartedActivity();
        assertEquals(RunningVillageActivity.class.getName(), done.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, done.getFlags());
    }
}
