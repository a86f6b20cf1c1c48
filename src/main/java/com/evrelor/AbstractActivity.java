package com.evrelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evrelor.rest.RestConfig;
import com.evrelor.rest.RestError;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.ErrorResponse;
import com.evrelor.service.json.LoginResponse;

import java.util.Date;

/**
 * Base of the app's activities: the shared preferences "com.evrelor.prefs", what the sign-up steps
 * and the child's phone keep there, and the REST config when the service has none yet.
 */
public abstract class AbstractActivity extends Activity {

    /**
     * AddChildFragment opens the preferences by this literal name, so the two must stay equal.
     */
    public static final String PREFS = "com.evrelor.prefs";
    private static final String POWERDOWN_STARTDATE = "evrelorPowerdownStartdate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureRestService();
    }

    /**
     * The first request needs a config (AbstractRestService.getHttpClient reads its timeout).
     */
    static void configureRestService() {
        // Set only once; activities opened later keep the first config.
        if (EvrelorRestServices.service.getConfig() == null) {
            RestConfig config = new RestConfig();
            config.urlBase = EvrelorRestServices.URL_BASE;
            EvrelorRestServices.service.setConfig(config);
        }
    }

    public SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    public String getUserFirstName() {
        return getPrefs().getString("userFirstname", null);
    }

    public String getUserLastName() {
        return getPrefs().getString("userLastname", null);
    }

    public String getUserEmail() {
        return getPrefs().getString("userEmail", null);
    }

    public String getUserZipcode() {
        return getPrefs().getString("userZipcode", null);
    }

    /** The child's phone's token, stored on activation. */
    public String getAccessToken() {
        // This is not the villager's token, which storeVillager keeps under "accessTokenVillager".
        return getPrefs().getString("accessToken", null);
    }

    public String getEvrelorId() {
        return getPrefs().getString("evrelorID", null);
    }

    /** When the phone was powered down (as Date.toString(), which RunningService parses), or null. */
    public String getPowerdownStartDate() {
        return getPrefs().getString(POWERDOWN_STARTDATE, null);
    }

    public void powerdownSetStartdate() {
        // Read back as text, so changing this format breaks the parse in RunningService.
        getPrefs().edit().putString(POWERDOWN_STARTDATE, new Date().toString()).commit();
    }

    public void powerdownUnsetStartdate() {
        getPrefs().edit().remove(POWERDOWN_STARTDATE).commit();
    }

    /**
     * Puts a villager's login or completed sign-up (userID, accessTokenVillager, userZipcode) in
     * the prefs editor it returns; the caller adds what else it keeps and commits.
     */
    protected SharedPreferences.Editor storeVillager(LoginResponse data) {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putString("userID", data.userID);
        // AddChildFragment reads userID and accessTokenVillager under these keys when it saves a
        // child.
        e.putString("accessTokenVillager", data.accessToken);
        e.putString("userZipcode", data.userZip);
        return e;
    }

    /**
     * Closes the progress dialog and shows the server's error text, or a generic one, in a dialog.
     */
    protected void showError(ProgressDialog dialog, RestError error) {
        dialog.dismiss();
        String errorMessage = "unexpected server response";
        // error may be null; only an ErrorResponse body supplies the server's text.
        if (error != null && error.restError instanceof ErrorResponse) {
            errorMessage = ((ErrorResponse) error.restError).error;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ERROR");
        builder.setMessage(errorMessage);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
