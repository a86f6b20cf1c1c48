package com.evrelor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;

import com.parse.Parse;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;

/**
 * Robolectric makes this instead of EvrelorProject (a Test-prefixed application class). Parse keeps
 * JVM-wide state and Robolectric reuses one sandbox, so Parse is reset before the real onCreate.
 * The phone's contacts provider is the host's part: PhoneContacts, empty until a test fills it.
 */
public class TestEvrelorProject extends EvrelorProject {
    @Override
    public void onCreate() {
        // Granted up front, so code that checks these at runtime behaves as on a device where the
        // user allowed them.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE);
        try {
            // destroy is not public, so it is reached by reflection. Any failure to find or call
            // it stops the test run.
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Registered before super.onCreate, so contact reads made while the app starts already
        // reach PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        super.onCreate();
    }
}
