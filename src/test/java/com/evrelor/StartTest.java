package com.evrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrelor.service.EvrelorRestServices;
import com.evrelor.standin.RestStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The launcher: stored credentials, login, activating a child's phone, and the three sign-up steps. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Flags expected on every screen reached after a successful login, activation or sign-up: a
     * new task with the old one cleared, so Back cannot return to the launcher.
     */
    static final int NEW_CLEAR = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    private RestStandIn server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static SharedPreferences prefs() {
        // The tests seed and read this preferences file; the assertions rely on the app keeping
        // its login and sign-up data under these keys.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
    }

    static <T extends Activity> T launch(Class<T> c) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views and listeners are ready to use.
        return Robolectric.buildActivity(c).setup().get();
    }

    /** Checks the activity `from` started next, and returns its intent. */
    static Intent next(Activity from, Class<?> expected) {
        // getNextStartedActivity consumes the intent, so a second call sees the activity started
        // after it. It returns null when nothing was started, which then fails with a
        // NullPointerException.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Starts the activity `from` started next, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Building the activity from the recorded intent carries its extras over, just as the
        // system would deliver them.
        return Robolectric.buildActivity(expected, next(from, expected)).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void clickAndWaitForNext(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // peek leaves the intent in place, so a later next() or follow() can still check and
        // consume it.
        StandIn.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    /** Clicks, then returns the message of the alert that follows (progress dialogs aside). */
    static String clickAndWaitForAlert(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the latest alert is the spinner until
        // the reply arrives. A null latest alert also ends the wait at once.
        StandIn.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(d).getMessage().toString();
        // Pressing the positive button dismisses the alert, and idling the looper runs the
        // dismissal and whatever the button's listener posts.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void storedCredentialsOpenTheirRoleAuthenticated() {
        // Villager credentials (userID and accessTokenVillager) must lead to
        // RunningVillageActivity and mark the service as authenticated.
        prefs().edit().putString("userID", "1").putString("accessTokenVillager", "t1").commit();
        LoginActivity a = launch(LoginActivity.class);
        assertEquals(NEW_CLEAR, next(a, RunningVillageActivity.class).getFlags());
        assertTrue(a.isFinishing());
        assertTrue(EvrelorRestServices.service.isAuthenticated());

        // clear() in the same editor is applied before the puts on commit, so only the child's
        // keys, evrelorID and accessToken, remain.
        prefs().edit().clear().putString("evrelorID", "2").putString("accessToken", "t2").commit();
        // Resetting the flag lets the next assertion prove that the second launch authenticated
        // again.
        EvrelorRestServices.service.setAuthenticated(false);
        assertEquals(NEW_CLEAR, next(launch(LoginActivity.class), RunningActivity.class).getFlags());
        assertTrue(EvrelorRestServices.service.isAuthenticated());
    }

    @Test
    public void loginStoresTheVillagerAndOpensTheVillagerScreen() throws Exception {
        RestStandIn.User ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        LoginActivity a = launch(LoginActivity.class);
        type(a, R.id.loginMobile, "5550100");
        type(a, R.id.loginPassword, "secret");
        clickAndWaitForNext(a, R.id.loginButton);

        // Only the typed mobile and password are sent, under the field names mobile and pwd.
        assertEquals(Map.of("mobile", "5550100", "pwd", "secret"), server.last("login"));
        assertEquals(ann.userID, prefs().getString("userID", null));
        assertEquals(ann.accessToken, prefs().getString("accessTokenVillager", null));
        assertEquals("10001", prefs().getString("userZipcode", null));
        assertEquals("5550100", prefs().getString("userMobile", null));
        assertTrue(prefs().getBoolean("isrunningloginvillage", false));
        assertEquals(NEW_CLEAR, next(a, RunningVillageActivity.class).getFlags());
    }

    @Test
    public void aRefusedLoginShowsTheServerText() throws Exception {
        server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        LoginActivity a = launch(LoginActivity.class);
        type(a, R.id.loginMobile, "5550100");
        assertEquals("Invalid mobile number or password", clickAndWaitForAlert(a, R.id.loginButton));
        // The password field was left blank, so the recorded request carries an empty pwd, and
        // nothing is stored or started.
        assertEquals("", server.last("login").get("pwd"));
        assertNull(prefs().getString("userID", null));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void activationStoresTheChildsTokenAndOpensTheChildsScreen() throws Exception {
        RestStandIn.Child tim = server.addChild(server.addUser("Ann", "Lee", "a@x.com", "10001", "5550100", "pw"), "Tim");
        // The device id is set so the assertion below can check that activation sends it as
        // deviceID next to the child's secret.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        LoginActivity a = launch(LoginActivity.class);
        type(a, R.id.activateSecret, tim.secret);
        clickAndWaitForNext(a, R.id.activateButton);

        assertEquals(Map.of("secret", tim.secret, "deviceID", "device-7"), server.last("activate"));
        // Activation stores the child's token and evrelorID, the same keys that
        // storedCredentialsOpenTheirRoleAuthenticated uses to open RunningActivity.
        assertEquals(tim.accessToken, prefs().getString("accessToken", null));
        assertEquals(tim.evrelorID, prefs().getString("evrelorID", null));
        assertEquals(NEW_CLEAR, next(a, RunningActivity.class).getFlags());
    }

    @Test
    public void signUpInThreeStepsFromTheLoginScreen() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.loginSignupButton).performClick();
        VillageSignupActivity s1 = follow(login, VillageSignupActivity.class);
        type(s1, R.id.signupFirstName, "Ann");
        type(s1, R.id.signupLastName, "Lee");
        type(s1, R.id.signupEmail, "ann@example.com");
        type(s1, R.id.signupZipcode, "10001");
        clickAndWaitForNext(s1, R.id.signupSecurityNextButton);
        Map<String, String> details = Map.of("firstName", "Ann", "lastName", "Lee", "email", "ann@example.com",
                "zipcode", "10001");
        // Step 1 sends exactly the four typed details to signup/init.
        assertEquals(details, server.last("signup/init"));

        VillageSignupContactActivity s2 = follow(s1, VillageSignupContactActivity.class);
        type(s2, R.id.signupPhoneNumber, "5550100");
        clickAndWaitForNext(s2, R.id.signupContactNextbutton);
        Map<String, String> withMobile = new java.util.HashMap<>(details);
        withMobile.put("mobile", "5550100");
        // Step 2 resends the step-1 details with the typed mobile added. The map is copied because
        // Map.of is immutable.
        assertEquals(withMobile, server.last("signup/sendauth"));

        VillageSignupSecurityActivity s3 = follow(s2, VillageSignupSecurityActivity.class);
        String code = server.smsCodes.get("5550100");
        type(s3, R.id.signupCode, code);
        type(s3, R.id.signupPassword, "secret");
        clickAndWaitForNext(s3, R.id.signupSecurityDoneButton);
        // The code is checked first on its own; then the full sign-up request repeats the details,
        // mobile and code and adds the password.
        assertEquals(Map.of("mobile", "5550100", "code", code), server.last("confirmsignupcodevillager2"));
        withMobile.put("code", code);
        withMobile.put("password", "secret");
        assertEquals(withMobile, server.last("confirmsignupvillager2"));

        RestStandIn.User ann = server.users.values().iterator().next();
        assertEquals("ann@example.com", ann.email);
        assertEquals(ann.userID, prefs().getString("userID", null));
        assertEquals(ann.accessToken, prefs().getString("accessTokenVillager", null));
        // A finished sign-up opens MainViewPagerActivity, unlike a login, which opens
        // RunningVillageActivity.
        assertEquals(NEW_CLEAR, next(s3, MainViewPagerActivity.class).getFlags());
    }

    @Test
    public void step1ChecksItsFieldsTheNetworkAndAnEmailInUse() throws Exception {
        // Bob already uses the email that step 1 will submit, which triggers the in-use refusal
        // below.
        server.addUser("Bob", "Roe", "ann@example.com", "10001", "5550101", "pw");
        VillageSignupActivity s1 = launch(VillageSignupActivity.class);
        Button nextButton = s1.findViewById(R.id.signupSecurityNextButton);
        type(s1, R.id.signupFirstName, "Ann");
        type(s1, R.id.signupLastName, "Lee");
        // An email with no dot after the @ keeps Next disabled; so does a zipcode containing a
        // letter.
        type(s1, R.id.signupEmail, "ann@example");
        assertFalse(nextButton.isEnabled());
        type(s1, R.id.signupEmail, "ann@example.com");
        // Next is enabled here although the zipcode is still empty; the click itself rejects that
        // case, as step1SendsNothingWhileAFieldIsInvalid shows.
        assertTrue(nextButton.isEnabled());
        type(s1, R.id.signupZipcode, "1000A");
        assertFalse(nextButton.isEnabled());
        type(s1, R.id.signupZipcode, "10001");
        assertTrue(nextButton.isEnabled());

        ConnectivityManager cm = (ConnectivityManager) s1.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the click only shows a toast, and received stays empty because no
        // request leaves the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        nextButton.performClick();
        assertEquals("Please check the network connection", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        nextButton.performClick();
        // Waits for the custom alert whose escalate button leads to login. Its button then starts
        // LoginActivity and finishes step 1.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.customAlertBoxOneEscalate) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("That email is already in use.", ((TextView) d.findViewById(R.id.dilogueMessageBold)).getText());
        d.findViewById(R.id.customAlertBoxOneEscalate).performClick();
        next(s1, LoginActivity.class);
        assertTrue(s1.isFinishing());
    }

    @Test
    public void step1SendsNothingWhileAFieldIsInvalid() throws Exception {
        // The extras fill the name and email fields, but the zipcode stays empty, so Next is
        // enabled yet the form is invalid.
        Intent prefilled = new Intent(RuntimeEnvironment.getApplication(), VillageSignupActivity.class)
                .putExtra("FNAME", "Ann").putExtra("LNAME", "Lee").putExtra("EMAIL", "ann@example.com");
        VillageSignupActivity s1 = Robolectric.buildActivity(VillageSignupActivity.class, prefilled).setup().get();
        Button nextButton = s1.findViewById(R.id.signupSecurityNextButton);
        assertTrue(nextButton.isEnabled());
        nextButton.performClick();
        // Settling first means any request the click did send would already be in received when it
        // is checked.
        Villager.settle();
        assertTrue(server.received.isEmpty());
        assertEquals("Enter correct zipcode", ((EditText) s1.findViewById(R.id.signupZipcode)).getError().toString());
    }

    @Test
    public void step1TakesEmailsWithDigitsAndHyphens() {
        VillageSignupActivity s1 = launch(VillageSignupActivity.class);
        Button nextButton = s1.findViewById(R.id.signupSecurityNextButton);
        for (String email : new String[] { "ann@mail-2.example.com", "mary-jane@example.com" }) {
            type(s1, R.id.signupEmail, "ann@example");
            assertFalse(nextButton.isEnabled());
            type(s1, R.id.signupEmail, email);
            assertTrue(email, nextButton.isEnabled());
        }
    }

    @Test
    public void refusalsWithoutTextShowTheGenericMessage() throws Exception {
        // A Refusal with null text stands for a refusal without a message; each step must then
        // show its generic text.
        server.replace("signup/init", p -> {
            throw new RestStandIn.Refusal(null);
        });
        VillageSignupActivity s1 = launch(VillageSignupActivity.class);
        type(s1, R.id.signupFirstName, "Ann");
        type(s1, R.id.signupLastName, "Lee");
        type(s1, R.id.signupEmail, "ann@example.com");
        type(s1, R.id.signupZipcode, "10001");
        assertEquals("unexpected server response", clickAndWaitForAlert(s1, R.id.signupSecurityNextButton));

        server.replace("signup/sendauth", p -> {
            throw new RestStandIn.Refusal(null);
        });
        // Step 2 is launched directly, without going through step 1.
        VillageSignupContactActivity s2 = launch(VillageSignupContactActivity.class);
        type(s2, R.id.signupPhoneNumber, "5550100");
        assertEquals("unexpected server response", clickAndWaitForAlert(s2, R.id.signupContactNextbutton));
    }

    @Test
    public void step2ShowsFriendlierTextsForKnownRefusals() throws Exception {
        VillageSignupContactActivity s2 = launch(VillageSignupContactActivity.class);
        type(s2, R.id.signupPhoneNumber, "5550100");
        assertEquals("All fields must be filled out.", clickAndWaitForAlert(s2, R.id.signupContactNextbutton));

        // Now a pending sign-up and the stored email exist, but Bob already owns 5550100, so the
        // refusal becomes the phone-number text and no activity starts.
        server.addUser("Bob", "Roe", "bob@example.com", "10001", "5550100", "pw");
        server.signups.put("ann@example.com", Map.of("email", "ann@example.com"));
        prefs().edit().putString("userEmail", "ann@example.com").commit();
        assertEquals("Please enter valid phone number.", clickAndWaitForAlert(s2, R.id.signupContactNextbutton));
        assertNull(shadowOf(s2).getNextStartedActivity());
    }

    @Test
    public void aWrongSmsCodeShowsTheServerTextAndSignsNobodyUp() throws Exception {
        server.smsCodes.put("5550100", "1234");
        prefs().edit().putString("userMobile", "5550100").commit();
        VillageSignupSecurityActivity s3 = launch(VillageSignupSecurityActivity.class);
        type(s3, R.id.signupCode, "9999");
        type(s3, R.id.signupPassword, "secret");
        assertEquals("The code is not valid for this mobile number",
                clickAndWaitForAlert(s3, R.id.signupSecurityDoneButton));
        assertNull(server.last("confirmsignupvillager2"));
        assertTrue(server.users.isEmpty());
        assertNull(shadowOf(s3).getNextStartedActivity());
    }
}
