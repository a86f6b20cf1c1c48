/*
 * Completes a set-alias request. On success it copies the requested alias into the given
 * RegistrationState and reports to the status callback. On failure it leaves the stored alias
 * unchanged and reports both the requested and the current alias. Both paths call the callback, so
 * it must not be null.
 */
package com.elnotec.sdk.api;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.logging.LogFacade;

import org.apache.http.Header;
import org.json.JSONObject;

public final class SetAliasHandler extends JsonHttpResponseHandler {
    final RegistrationState session;
    final String alias;
    final ELNOTECStatusCallback callback;

    public SetAliasHandler(final RegistrationState session, String alias, ELNOTECStatusCallback callback) {
        this.session = session;
        this.alias = alias;
        this.callback = callback;
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        LogFacade.warning("Set alias failure "
                        + statusCode
                        + (errorResponse != null ? ": " + errorResponse.toString() : "")
                        + (throwable != null ? ": " + throwable.getLocalizedMessage() : ""));
        // session.alias still holds the earlier value here, for example "Failed to set alias: b.
        // Current alias is: a". If no alias was ever set, the message ends in "null".
        this.callback.onFailure("Failed to set alias: " + this.alias + ". Current alias is: " + this.session.alias);
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        LogFacade.debug("Set alias success!");
        LogFacade.debug("Set alias response: " + response.toString());

        // The alias is stored only after the server confirms it, so a rejected request never
        // changes it.
        this.session.alias = this.alias;

        this.callback.onSuccess("Alias successfully set to: " + this.session.alias);
    }
}
