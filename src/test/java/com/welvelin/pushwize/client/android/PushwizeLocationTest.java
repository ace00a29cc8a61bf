/*
 * Tests location support: the order in which the permission helpers ask across SDK levels, and
 * automatic reporting from a simulated device location. DeviceGeocoder answers every Geocoder
 * lookup from one shared static address list, so the library's own Geocoder finds the address the
 * test sets. The reporting test grants what the helper asked for and registers the library's
 * receiver by hand. It then enables reporting, simulates a fix and checks the rounded location and
 * the geotags. Finally it disables reporting and checks that everything is cleared.
 */
package com.welvelin.pushwize.client.android;

import static com.welvelin.pushwize.client.android.PushwizeTestSupport.SECRET;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.await;
import static com.welvelin.pushwize.client.android.PushwizeTestSupport.startPushwize;
import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import kotlin.Unit;
import server.PushServer;

/**
 * Automatic location reporting: the device's locations go out rounded and geotagged; off clears them.
 * The permission helpers ask for what the library needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PushwizeLocationTest.DeviceGeocoder.class)
public class PushwizeLocationTest extends PushwizeTestSupport {
    /** The device's geocoder: Robolectric's keeps its addresses per instance, the library makes its own. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * The list stays empty until a test sets it, so a lookup without setup finds no address.
         */
        static List<Address> addresses = List.of();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns at most maxResults addresses and never reads past the end. With the list
            // empty, subList(0, 0) is empty.
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }

    @Test
    public void thePermissionHelpersAskForegroundThenBackgroundAndForNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushwizeLocationPermissionHandler handler = PushwizeLocationPermissionHandler.INSTANCE;
        handler.requestLocationPermissions(activity, ACCESS_FINE_LOCATION, 1);
        // On the default SDK, the first request asks for fine and coarse together.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION); // the user chose the approximate location
        // Coarse alone already counts as foreground access for a fine request.
        assertEquals(PushwizeLocationPermissionState.FOREGROUND_ONLY, handler.getLocationPermissionState(app, ACCESS_FINE_LOCATION));
        handler.requestLocationPermissions(activity, ACCESS_FINE_LOCATION, 2);
        // With foreground access granted, the next request asks for the background permission
        // alone.
        assertArrayEquals(new String[] {ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
        handler.requestLocationPermissions(activity, ACCESS_FINE_LOCATION, 3);
        // The request code stays 2, which shows request 3 was never sent.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode); // all granted: nothing asked

        // The callback returns Unit.INSTANCE, as a Kotlin function type requires when called from
        // Java.
        PushwizeNotificationPermissionHandler.requestNotificationPermission(activity, 4, () -> Unit.INSTANCE);
        assertArrayEquals(new String[] {POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void automaticReportingSendsRoundedGeotaggedLocationsAndOffClearsThem() throws Exception {
        Pushwize pushwize = startPushwize(SECRET, "sender-1");
        assertNull(await(l -> pushwize.editRegistration().enablePush().commit(l)));
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushwizeLocationPermissionHandler.INSTANCE.requestLocationPermissions(activity, ACCESS_FINE_LOCATION, 1);
        // Grants exactly what the helper asked for, here fine and coarse.
        shadowOf(app).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Address address = new Address(Locale.ROOT);
        address.setCountryCode("HU");
        address.setAdminArea("Pest");
        address.setSubAdminArea("Szentendrei járás");
        address.setLocality("Szentendre");
        address.setSubLocality("Pismány");
        address.setPostalCode("2000");
        DeviceGeocoder.addresses = List.of(address);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // the system's part: Robolectric does not register the manifest's receivers in this mode
        app.getPackageManager().getReceiverInfo(new ComponentName(app, PushwizeGoogleLocationHandlerBroadcastReceiver.class), 0);
        app.registerReceiver(new PushwizeGoogleLocationHandlerBroadcastReceiver(), new IntentFilter());

        pushwize.enableAutomaticBackgroundLocationReporting();
        // Enabling registers location updates through a pending intent. Waiting for that intent
        // makes sure the request is in place before a location is simulated.
        waitFor(() -> !shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(47.66931);
        location.setLongitude(19.07563);
        shadowOf(locationManager).simulateLocation(location);
        PushServer.Registration registration = server.registration(pushwize.getDeviceSecret());
        waitFor(() -> registration.location != null);
        // Coordinates are rounded to three decimals: 47.66931 becomes 47.669 and 19.07563 becomes
        // 19.076.
        assertEquals("47.669/19.076", registration.location);
        // the default privacy (locality) leaves out the sub-locality and the postal code
        assertEquals(Map.of("cc", "HU", "adm1", "Pest", "adm2", "Szentendrei járás", "loc1", "Szentendre"),
                registration.geotags);

        pushwize.disableAutomaticBackgroundLocationReporting();
        // Disabling clears the location on the server, through the clear request checked below.
        waitFor(() -> registration.location == null);
        assertTrue(server.requests().contains("GET /api/location/" + pushwize.getDeviceSecret() + "/clear 200"));
        // the disable task's intent (FLAG_CANCEL_CURRENT) cancels the one the device delivers to
        for (PendingIntent updates : shadowOf(locationManager).getLocationUpdatePendingIntents()) {
            assertTrue(shadowOf(updates).isCanceled());
        }
    }

    @Test
    public void onAndroid11OnlyTheForegroundPermissionIsAskedFirst() {
        int sdk = Build.VERSION.SDK_INT;
        // On Android 11 the first request must ask for fine alone, without pairing it with coarse.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R); // Android 11
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            PushwizeLocationPermissionHandler.INSTANCE.requestLocationPermissions(activity, ACCESS_FINE_LOCATION, 1);
            assertArrayEquals(new String[] {ACCESS_FINE_LOCATION},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        } finally {
            // Restores the real SDK_INT even when an assertion failed, so later tests see the true
            // value.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
