package com.evrelor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's pager activities (support fragments): the REST config when the service has
 * none yet, as AbstractActivity sets it.
 */
public abstract class AbstractFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same check as AbstractActivity, so a pager activity opened first still gets a config.
        AbstractActivity.configureRestService();
    }
}
