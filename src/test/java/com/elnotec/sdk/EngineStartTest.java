package com.elnotec.sdk;

import static com.elnotec.EngineRun.APP;
import static com.elnotec.EngineRun.AREA;
import static com.elnotec.EngineRun.DEVICE;
import static com.elnotec.EngineRun.app;
import static com.evrelor.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.elnotec.EngineRun;
import com.elnotec.sdk.api.RegistrationState;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconIdRegion;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.standin.VendorStandIn;
import com.elnotec.system.ble.BleScanner;
import com.elnotec.system.classes.ELNOTECStatusCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    VendorStandIn vendor;

    @Before
    public void setUp() throws Exception {
        vendor = EngineRun.vendor();
    }

    @After
    public void tearDown() {
        vendor.stop();
    }

    /**
     * A device record holding only an alias, to be placed in vendor.devices before registration.
     */
    static VendorStandIn.Device device(String alias) {
        VendorStandIn.Device d = new VendorStandIn.Device();
        d.alias = alias;
        return d;
    }

    @Test
    public void startKeepsItsOptionsAndNeedsAnApplicationId() throws Exception {
        HashMap<String, Boolean> options = new HashMap<>();
        options.put(ROXConsts.ENGINE_OPTIONS_START_LOCATION_DEACTIVATED, true);
        options.put(ROXConsts.ENGINE_OPTIONS_MUTE_REQUEST_ALERTS, true);
        // Started and destroyed so that the options and extras get stored.
        EngineRun.start(options).destroy();

        EngineRun.reset(); // a new process, started with no extras: the options come back from preferences
        // No intent at all, so the asserted values can only come from what the first start saved.
        Robolectric.buildService(ELNOTECService.class).create().startCommand(0, 1);
        assertTrue(ELNOTECService.engineStarted);
        // locationActive is false because of START_LOCATION_DEACTIVATED, and muteBluetoothOffAlert
        // stays false because that option was never given.
        assertFalse(EngineState.locationActive);
        assertTrue(EngineState.muteRequestAlerts);
        assertFalse(EngineState.muteBluetoothOffAlert);
        assertEquals(android.R.drawable.ic_dialog_info, EngineState.lastResourceId);
        assertEquals("com.evrelor.LoginActivity", EngineState.lastActivity);
        assertEquals(APP, EngineState.applicationId);
        assertEquals(DEVICE, EngineState.deviceId);

        EngineRun.reset();
        // Removing the ELNOTEC_APPLICATION_ID metadata makes the next start fail: the service
        // stops itself and engineStarted stays false.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.remove("ELNOTEC_APPLICATION_ID");
        ServiceController<ELNOTECService> service = EngineRun.start(null);
        assertFalse(ELNOTECService.engineStarted);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void registrationLoadsAliasRegionsAndStartsRanging() throws Exception {
        // Map.of is immutable; copying it into a HashMap lets entries change during registration.
        vendor.devices.put(APP, new HashMap<>(java.util.Map.of(DEVICE, device("kim"))));
        EngineRun.start(null);
        waitFor(() -> "kim".equals(RegistrationState.getInstance().alias));
        // Registration sends Build.MODEL as device_model.
        assertEquals(Build.MODEL, vendor.devices.get(APP).get(DEVICE).info.getString("device_model"));
        assertTrue(RegionManager.getInstance().regions.get(AREA) instanceof BeaconIdRegion);
        assertTrue(BleScanner.rangeEnabled);
        assertTrue(BleScanner.getInstance().getRangeCallback().regionIds.contains(AREA));
        // Exactly one scan callback, so ranging was registered once.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        // With push options 0, no location listener is registered.
        assertTrue(shadowOf(EngineRun.locations()).getLocationUpdateListeners().isEmpty()); // push options 0
    }

    @Test
    public void setAliasReportsSuccessAndRefusal() throws Exception {
        // device-2 already holds alias sam, so this device cannot take it.
        vendor.devices.put(APP, new HashMap<>(java.util.Map.of("device-2", device("sam"))));
        EngineRun.start(null);
        waitFor(() -> RegistrationState.getInstance().alias != null);
        final List<String> results = new ArrayList<>();
        ELNOTECStatusCallback callback = new ELNOTECStatusCallback() {
            @Override
            public void onSuccess(String message) {
                results.add(message);
            }

            @Override
            public void onFailure(String message) {
                results.add(message);
            }
        };
        ELNOTECService.getInstance().setAlias("pat", callback);
        // Each call is awaited before the next, so the results list keeps their order.
        waitFor(() -> results.size() == 1);
        ELNOTECService.getInstance().setAlias("sam", callback);
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList("Alias successfully set to: pat", "Failed to set alias: sam. Current alias is: pat"), results);
        assertEquals("pat", vendor.devices.get(APP).get(DEVICE).alias);
    }

    @Test
    public void stopEndsScanningAndLocation() throws Exception {
        vendor.app(APP).options = 1; // location updates
        ServiceController<ELNOTECService> service = EngineRun.start(null);
        waitFor(() -> RegistrationState.getInstance().alias != null);
        assertFalse(shadowOf(EngineRun.locations()).getLocationUpdateListeners().isEmpty());
        service.destroy();
        EngineRun.advance(30); // the burst's delayed stop no longer runs on the disconnected client
        assertFalse(ELNOTECService.engineStarted);
        // After destroy, no scan callback or location listener remains.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(EngineRun.locations()).getLocationUpdateListeners().isEmpty());
    }
}
