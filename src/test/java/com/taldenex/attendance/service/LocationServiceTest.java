/*
 * Tests LocationService, which reads fixes from the LocationManager and publishes them as local
 * broadcasts with ACTION_LOCATION. LocationService.Receiver turns those broadcasts back into
 * Location callbacks. start calls onStartCommand directly with a 2000 ms minimum interval and a 7
 * m minimum distance. With permission and an enabled provider it returns START_STICKY; otherwise
 * it returns START_NOT_STICKY and stops itself. When no fix arrives within 30 seconds, a timeout
 * location is broadcast instead.
 */
package com.taldenex.attendance.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taldenex.attendance.AppTestBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationServiceTest extends AppTestBase {
    private final List<Location> received = new ArrayList<>();
    /**
     * Error cases also reach onLocationChanged, as locations carrying an "error" extra, so
     * received captures them too. onLocationError is left empty.
     */
    private final LocationService.Receiver receiver = new LocationService.Receiver() {
        @Override
        public void onLocationChanged(Location location) {
            received.add(location);
        }

        @Override
        public void onLocationError(Location location) {
        }
    };

    @Before
    public void listen() {
        // Registered before each test so every broadcast the service sends lands in received.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(LocationService.ACTION_LOCATION));
    }

    private int start(LocationService service) {
        Intent intent = new Intent(app, LocationService.class).putExtra("minTimeMillis", 2000L).putExtra("minDistanceMeters", 7f);
        // Passes flags 0 and start id 1. The return value is the restart mode the tests assert on.
        return service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void broadcastsFixesWithTheirExtras() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        assertEquals(Service.START_STICKY, start(service));
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Confirms that the 7 m extra reached the GPS request.
        assertEquals(7f, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAccuracy(3);
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix);
        waitFor("fix broadcast", () -> !received.isEmpty());
        assertEquals(116.4, received.get(0).getLongitude(), 1e-9);
        // A real fix carries a SERVICE_RUNNING status and no error extra.
        assertEquals("SERVICE_RUNNING", received.get(0).getExtras().getString("status"));
        assertNull(received.get(0).getExtras().getString("error"));
        // onDestroy is called by hand because the service was built without the controller's
        // destroy step.
        service.onDestroy();
    }

    @Test
    public void noFixWithin30SecondsBroadcastsTimeout() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        start(service);
        // Twenty-nine virtual seconds produce no broadcast. One more second reaches the 30-second
        // limit, which sends a timeout location with accuracy 0 and stops the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Location timeout", received.get(0).getExtras().getString("error"));
        assertEquals(0f, received.get(0).getAccuracy(), 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noProviderOrNoPermissionStopsTheService() {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // No location permission has been granted yet, so the first service refuses to run.
        assertEquals(Service.START_NOT_STICKY, start(service));
        assertTrue(shadowOf(service).isStoppedBySelf());

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationService second = Robolectric.buildService(LocationService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, start(second));
        // A null intent is refused the same way.
        assertEquals(Service.START_NOT_STICKY, second.onStartCommand(null, 0, 2));
    }

    @Test
    public void receiverTurnsBadIntentsIntoErrorLocations() {
        // An intent with no location yields a "Location is null" error location. A TIMEOUT status
        // yields the timeout error, both through onLocationChanged.
        receiver.onReceive(app, new Intent(LocationService.ACTION_LOCATION));
        assertEquals("Location is null", received.get(0).getExtras().getString("error"));
        receiver.onReceive(app, new Intent(LocationService.ACTION_LOCATION).putExtra("status", "TIMEOUT"));
        assertEquals("Location timeout", received.get(1).getExtras().getString("error"));
    }
}
