/*
 * Receives the response to the nearby PUT that RangingListener sends and hands a successful JSON
 * body to ActionManager.handleNearbyResponse. Failures and parse errors are only logged.
 */
package com.elnotec.sdk.beacons;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.system.logging.LogFacade;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

final class NearbyHandler extends JsonHttpResponseHandler {
    /**
     * The RangingListener that sent the request.
     */
    final RangingListener listener;

    NearbyHandler(final RangingListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
        LogFacade.warning("Nearby failure "
                        + statusCode
                        + (errorResponse != null ? ": " + errorResponse.toString() : "")
                        + (error != null ? ": " + error.getLocalizedMessage() : ""));
    }

    /**
     * Catches parse errors so they end as a log entry instead of escaping into the HTTP library's
     * callback.
     */
    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            ActionManager.handleNearbyResponse(response);
        } catch (JSONException e) {
            LogFacade.error("Couldn't parse nearby response", e);
        }
    }
}
