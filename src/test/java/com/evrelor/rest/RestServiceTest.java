package com.evrelor.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrelor.StandIn;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.ErrorResponse;
import com.evrelor.service.json.LoginRequest;
import com.evrelor.service.json.LoginResponse;
import com.evrelor.service.json.VillageSignupInitRequest;
import com.evrelor.service.json.ZipcountRequest;
import com.evrelor.service.json.ZipcountResponse;
import com.evrelor.standin.RestStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.apache.http.client.HttpClient;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestServiceTest {
    /**
     * A static singleton, not a per-test object, so any setting a test changes on it carries into
     * later tests unless it is reset.
     */
    private final EvrelorRestServices service = EvrelorRestServices.service;
    private RestStandIn server;
    private Activity activity;

    /**
     * Records whichever listener callbacks arrive; done() is the condition StandIn.waitFor polls
     * for.
     */
    static class Result implements AuthListener<AbstractRestService> {
        /**
         * Volatile so that the test thread, polling in waitFor, sees values written when the
         * listener is called.
         */
        volatile RestResponse response;
        volatile RestError error;
        volatile boolean authorized;

        public void fireAuthorized(AbstractRestService s) {
            authorized = true;
        }

        public void fireResponse(RestResponse r) {
            response = r;
        }

        public void fireResponseError(RestError e) {
            error = e;
        }

        boolean done() {
            return response != null || error != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        RestConfig config = new RestConfig();
        config.urlBase = EvrelorRestServices.URL_BASE;
        service.setConfig(config);
        // A bare activity is enough; the UIThread transfer listeners only need one to hand their
        // callbacks to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only a finished response or error ends the wait; authorized alone does not, so a successful
     * login is seen with its response data in place.
     */
    private Result login(String mobile, String pwd) throws Exception {
        LoginRequest r = new LoginRequest();
        r.mobile = mobile;
        r.pwd = pwd;
        Result result = new Result();
        service.loginVillager(r, new UIThreadAuthTransferListener(activity, result));
        StandIn.waitFor(result::done);
        return result;
    }

    @Test
    public void loginAuthenticatesAndAPlainCallThenGoesThrough() throws Exception {
        RestStandIn.User ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        server.addUser("Bob", "Roe", "bob@example.com", "10001", "5550101", "pw");
        server.addUser("Cy", "Poe", "cy@example.com", "20002", "5550102", "pw");

        Result auth = login("5550100", "secret");
        assertTrue(auth.authorized);
        assertTrue(service.isAuthenticated());
        LoginResponse lr = (LoginResponse) auth.response.data;
        assertEquals(ann.userID, lr.userID);
        assertEquals(ann.accessToken, lr.accessToken);
        assertEquals("10001", lr.userZip);

        ZipcountRequest z = new ZipcountRequest();
        z.userID = lr.userID;
        z.accessToken = lr.accessToken;
        Result count = new Result();
        service.zipcountRequest(z, new UIThreadResultTransferListener<RequestResultListener>(activity, count));
        StandIn.waitFor(count::done);
        // Ann and Bob share zip 10001 and Cy is in 20002, so the count for Ann's zip is "2".
        assertEquals("2", ((ZipcountResponse) count.response.data).zipcount);
    }

    @Test
    public void aPlainCallBeforeAnyAuthThrows() {
        Result result = new Result();
        try {
            // The listener is passed unwrapped because no callback is expected: the call must
            // throw at once, before any request is sent.
            service.zipcountRequest(new ZipcountRequest(), result);
            throw new AssertionError("no exception");
        } catch (RuntimeException e) {
            assertEquals("not authenticated", e.getMessage());
        }
        assertTrue(server.received.isEmpty());
        assertFalse(result.done());
    }

    @Test
    public void aRefusalReachesTheErrorListenerParsed() throws Exception {
        server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
        Result result = login("5550100", "wrong");
        assertNull(result.response);
        assertFalse(result.authorized);
        assertFalse(service.isAuthenticated());
        // The refusal body arrives already parsed into an ErrorResponse, not as raw text.
        ErrorResponse er = (ErrorResponse) result.error.restError;
        assertFalse(er.success);
        assertEquals("Invalid mobile number or password", er.error);

        // Reads the form parameters of the most recent request to the login path, showing exactly
        // what the client sent.
        Map<String, String> p = server.last("login");
        assertEquals("5550100", p.get("mobile"));
        assertEquals("wrong", p.get("pwd"));
    }

    @Test
    public void aRefusedConnectionReachesTheListenerAsAnError() throws Exception {
        // With the server stopped the connection is refused, so the listener gets a networking
        // error with no response.
        server.stop();
        Result result = login("5550100", "secret");
        assertNull(result.response);
        assertEquals("request failed due to networking error", result.error.getMessage());
    }

    @Test
    public void aFinishedRequestCanStillBeCancelled() throws Exception {
        // A one-slot array so the anonymous factory can hand the Transaction it creates back to
        // the test.
        Transaction[] made = new Transaction[1];
        service.setTransactionFactory(new TransactionFactory() {
            public Transaction create(RestConfig restConfig, HttpClient httpClient) {
                return made[0] = new HttpTransactionFactory().create(restConfig, httpClient);
            }
        });
        try {
            // No user has been added, so this login only needs to finish, whatever its outcome.
            login("5550100", "secret");
        } finally {
            // Restored in finally because the factory lives on the shared service and would
            // otherwise leak into later tests.
            service.setTransactionFactory(new HttpTransactionFactory());
        }
        // Waits until the transaction has dropped its lock, that is, until it has fully finished
        // before it is cancelled.
        StandIn.waitFor(() -> made[0].lock == null);
        made[0].cancel();
        assertTrue(made[0].wasCancelled());
    }

    @Test
    public void theFormCarriesEachRequestField() throws Exception {
        VillageSignupInitRequest r = new VillageSignupInitRequest();
        r.firstName = "Ann";
        r.lastName = "Lee";
        r.email = "ann+x@example.com";
        r.zipcode = "10001";
        r.photo = "http://img.example/a b.png";
        r.mobile = "+1 555 0100";
        Result result = new Result();
        service.signupVillagerInit(r, new UIThreadAuthTransferListener(activity, result), "signup/init");
        StandIn.waitFor(result::done);
        assertTrue(result.authorized);
        assertEquals(Map.of("firstName", "Ann", "lastName", "Lee", "email", "ann+x@example.com", "zipcode", "10001",
                "photo", "http://img.example/a b.png", "mobile", "+1 555 0100"), server.last("signup/init"));
    }
}
