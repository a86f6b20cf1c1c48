/*
 * Handles the registration response. It records success or failure on the given RegistrationState
 * and stores the returned alias. It then applies push options from "config_payload", turns each
 * key of the "beacons" object into a BeaconIdRegion and starts beacon monitoring and ranging.
 * ApiClient.postWebhook later reads the alias from the RegistrationState singleton.
 */
package com.elnotec.sdk.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.push.PushOptions;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconIdRegion;
import com.elnotec.sdk.regions.beacon.BeaconRegionMonitor;
import com.elnotec.system.exceptions.BleNotAvailableException;
import com.elnotec.system.logging.LogFacade;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationHandler extends JsonHttpResponseHandler {
    final RegistrationState state;

    public RegistrationHandler(final RegistrationState regState) {
        this.state = regState;
    }

    @Override
    public final void onFailure(
            int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // Cleared on every failure, including one that follows an earlier successful registration.
        this.state.registered = false;
        if (headers != null) {
            LogFacade.warning("Headers:");
            for (int i = 0; i < headers.length; i++) {
                LogFacade.warning(headers[i].getName() + ", " + headers[i].getValue());
            }
        }
        LogFacade.warning(
                "Registration failure "
                        + statusCode
                        + (errorResponse != null ? ": " + errorResponse.toString() : "")
                        + (throwable != null ? ": " + throwable.getLocalizedMessage() : "")
        );
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        this.state.registered = true;

        LogFacade.debug("Registration success!");
        LogFacade.debug("Registration response: " + response.toString());

        // optString returns an empty string, not null, when "alias" is absent. The stored alias is
        // then "", and postWebhook will send it.
        this.state.alias = response.optString("alias");

        try {

            // getJSONObject throws JSONException when "config_payload" is missing or is not an
            // object. Such a response then skips push options, regions and ranging and goes to the
            // catch at the end, while registered stays true.
            final JSONObject configPayload = response.getJSONObject("config_payload");

            if (configPayload == null) {
                LogFacade.debug("No payload found to process, bailing");
            }

            // optInt gives 0 when "o" is missing or not a number.
            PushOptions.applyOptions(configPayload.optInt("o"));

            JSONObject beaconList = response.optJSONObject("beacons");
            if (beaconList != null) {

                RegionManager regionManager = RegionManager.getInstance();

                // Only the keys are used, each as a region id string; the values are ignored.
                Iterator<?> iter = beaconList.keys();
                while (iter.hasNext()) {
                    BeaconIdRegion region = new BeaconIdRegion((String) iter.next());
                    regionManager.addRegion(region);
                }

                // Monitoring starts only when a "beacons" object came back.
                BeaconRegionMonitor.getInstance().startMonitoring();

            }

            try {

                // Ranging is attempted whether or not beacons came back. A missing BLE adapter is
                // logged and leaves the registration flag and any added regions in place.
                BeaconRegionMonitor.getInstance().startRanging();

            } catch (BleNotAvailableException e) {

                LogFacade.error(
                        "BLE is not available, will not begin ranging on regions return from registration",
                        e
                );

            }

        } catch (JSONException e) {
            LogFacade.error("Couldn't handle registration response", e);
        }

    }
}
