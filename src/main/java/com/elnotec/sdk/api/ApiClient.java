/*
 * Sends the SDK's JSON requests through one shared AsyncHttpClient whose TLS connections use a
 * keystore loaded from a raw app resource. getInstance creates the client on first use, and that
 * first call reads the service's static application context. Each send method first adds the
 * device and application ids from EngineState to the caller's JSONObject, so the caller's payload
 * is modified. postWebhook wraps the caller's handler in a WebhookRetryHandler, which calls
 * postWebhook again on failure. The logs and nearby requests pass the handler straight through.
 * resolveUrl is a separate static helper that expands placeholder tokens in endpoint templates.
 */
package com.elnotec.sdk.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.R;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.LogFacade;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for communicating with the backend API.
 */
public final class ApiClient {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static ApiClient instance = null;
    private final String appUrl = "https://app.sdkvendor.example";
    private final String stagingUrl = "https://staging.sdkvendor.example";
    private final String rootUrl = appUrl;
    private final String apiPath = "/api/v3";

    /**
     * Shared by all requests, so any setting changed on it applies to every later call.
     */
    public AsyncHttpClient httpClient;

     /**
      * Builds the socket factory here, so a keystore problem surfaces from the first getInstance
      * call as the AssertionError thrown by createSslSocketFactory.
      */
     protected ApiClient() {
        this.httpClient = new AsyncHttpClient();
        this.httpClient.setSSLSocketFactory(createSslSocketFactory());
     }

     public static ApiClient getInstance() {
         if (instance == null) {
             instance = new ApiClient();
         }
         return instance;
     }

    /**
     * Resolves an API url.
     *
     * Replaces <device_id>, <application_id>, and <api_root> with
     * both statically available and generated values.
     * @param value endpoint path (including variables)
     * @return resolved API Url
     */
    public static String resolveUrl(final String value) {
        // Tokens are replaced in order, device id first. URLEncoder escapes '<' and '>', so an id
        // value can never form a new token for a later replace. Example: deviceId "a b" turns
        // "<api_root>/x/<device_id>" into "/api/v3/x/a+b", and the host is then prefixed.
        String path = null;
        try {
            path = value
                    .replace(
                    "<device_id>", URLEncoder.encode(
                            EngineState.deviceId,
                            "UTF-8"
                    ))
                    .replace(
                    "<application_id>", URLEncoder.encode(
                            EngineState.applicationId,
                            "UTF-8"
                    ))
                    .replace(
                    "<api_root>",
                    "/api/v3"
            );
        } catch (UnsupportedEncodingException e) {
            LogFacade.error(
                "Can't use UTF-8!",
                e
            );
            // Returns null instead of a URL only when UTF-8 encoding is unavailable.
            return null;
        }

        return "https://app.sdkvendor.example" + path;
    }

    /**
     * Reads a BKS keystore from the raw resource roxstore and builds an Apache SSLSocketFactory
     * that trusts the certificates in that store.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        try {
            final KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = ELNOTECService.appContext.getResources().openRawResource(R.raw.roxstore);
            try {
                keyStore.load(in, "<keystore_password>".toCharArray());
            } finally {
                // Runs in finally, so the resource stream is closed even when load throws.
                in.close();
            }
            SSLSocketFactory factory = new SSLSocketFactory(keyStore);
            // The server certificate's name must match the requested host under the strict rules.
            factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return factory;
        } catch (Exception e) {
            // Any failure, such as a missing resource, a wrong store type or a bad password,
            // becomes an unchecked error that escapes the constructor.
            throw new AssertionError(e);
        }
    }

    /**
     * The retry count travels inside the new WebhookRetryHandler. Each retry reuses this same
     * payload object, and put overwrites keys, so repeated calls never duplicate fields.
     */
    public final void postWebhook(
        final URL path,
        final JSONObject payload,
        final int retries,
        final JsonHttpResponseHandler callback)
    throws JSONException, UnsupportedEncodingException {
        payload.put("device_id", EngineState.deviceId);
        payload.put("application_id", EngineState.applicationId);
        // putOpt adds nothing while the alias is null, so posts made before any alias is stored
        // carry no "alias" key.
        payload.putOpt("alias", RegistrationState.getInstance().alias);
        StringEntity entity = new StringEntity(payload.toString());
        entity.setContentType("application/json");
        LogFacade.info("Webhook path: " + path.toString());
        // toString(4) pretty-prints with a four-space indent for the log only; the request body
        // uses the compact form.
        LogFacade.info("Webhook POST json: " + payload.toString(4));
        this.httpClient.post(null, path.toString(), entity, "application/json", new WebhookRetryHandler(this, callback, retries, path, payload));
    }

    /**
     * Posts to a fixed logs endpoint; failures go straight to the callback and are not retried.
     */
    public final void postLogs(
            final JSONObject payload,
            final AsyncHttpResponseHandler callback) throws JSONException, UnsupportedEncodingException {
        payload.put("device_id", EngineState.deviceId);
        payload.put("application_id", EngineState.applicationId);

        StringEntity entity = new StringEntity(payload.toString());
        entity.setContentType("application/json");
        LogFacade.info("Logs path: " + "https://api.sdkvendor.example/api/v4/beacons/logs");
        LogFacade.info("Logs POST json: " + payload.toString(4));
        // Logs the pretty-printed payload one line per logcat entry under the tag LONGLOGS, so
        // each line appears as its own entry.
        for (String s : payload.toString(4).split("\n")) {
            Log.i("LONGLOGS", s);
        }
        this.httpClient.post(null, "https://api.sdkvendor.example/api/v4/beacons/logs", entity, "application/json", callback);
    }

    /**
     * Sends an HTTP PUT, not a POST, to a fixed nearby endpoint, with no retry.
     */
    public final void putNearby(final JSONObject payload, final AsyncHttpResponseHandler callback)
    throws JSONException, UnsupportedEncodingException {
        payload.put("device_id", EngineState.deviceId);
        payload.put("application_id", EngineState.applicationId);

        StringEntity entity = new StringEntity(payload.toString());
        entity.setContentType("application/json");

        LogFacade.info("Nearby path: " + "https://app.sdkvendor.example/api/v4/beacons/nearby");
        LogFacade.info("Nearby PUT json: " + payload.toString(4));

        this.httpClient.put(
                null,
                "https://app.sdkvendor.example/api/v4/beacons/nearby",
                entity,
                "application/json",
                callback);
    }
}
