/*
 * Runs MainService as the activity starts it, with a local server whose OK answer sends UDP
 * reports to a loopback receiver. Each test gets a battery broadcast and may set a location fix
 * before startTracking; reports are then read from the receiver and matched against the expected
 * report text. Helper-level tests call convertToTaip and getDistance directly on a bare service.
 */
package com.bridavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	HttpServer server;
	DatagramSocket receiver;
	LocationManager locations;

	@Before
	public void phone() throws Exception {
		receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Ten seconds bounds each wait for a report, so a silent service fails the test instead of
		// hanging it.
		receiver.setSoTimeout(10000);
		server = MainActivityTest.serve("OK|127.0.0.1|" + receiver.getLocalPort() + "|1000|Alice", new ArrayBlockingQueue<>(100));
		Context app = RuntimeEnvironment.getApplication();
		// Level 21 of scale 50 is 42 percent, which reports carry as BT=42.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void stop() {
		server.stop(0);
		receiver.close();
	}

	/** Turns the provider on with a last known fix at the given place. */
	static void fix(String provider, double latitude, double longitude) {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Both steps are needed: GPSTracker reads a cached fix only from an enabled provider.
		shadowOf(locations).setProviderEnabled(provider, true);
		shadowOf(locations).setLastKnownLocation(provider, location);
	}

	/** Starts MainService with the Intent that MainActivity.onResume started, as Android would. */
	static ServiceController<MainService> startTracking() {
		MainActivity activity = MainActivityTest.start("49015420323751");
		// Flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(MainService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
	}

	@Test
	public void trackingReportsThePositionUntilDestroyed() throws Exception {
		fix(LocationManager.GPS_PROVIDER, 45.12345, 9.54321);
		ServiceController<MainService> service = startTracking();
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Fleet Tracker Started", shadowOf(notification).getContentText());
		assertTrue(shadowOf(notification).isOngoing());
		String report = CallsTest.receive(receiver);
		// Status 07 with a GPS fix; latitude is written as a sign and degrees times 100000
		// (45.12345 gives +4512345), longitude likewise padded to three whole digits (+00954321).
		assertTrue(report, report.matches(">REV07\\d{4}[0-6]\\d{5}\\+4512345\\+00954321000" + "00002;BT=42;VA=0.6.3;ID=490154203237518<"));
		// the server asked for 1000 ms: never under 5000
		assertEquals(5000, service.get().msSend);
		service.destroy();
		// stopSelf may come from the service's own thread after destroy, so the test polls for up
		// to about 5 seconds.
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void aSecondStartKeepsOneLoop() throws Exception {
		ServiceController<MainService> service = startTracking().startCommand(0, 2);
		Thread.sleep(500);
		// Counts live threads with a frame in MainService$1, the class the test treats as the
		// report loop; exactly one means the second start did not begin a second loop.
		long loops = Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(MainService.class.getName() + "$1"))).count();
		service.destroy();
		assertEquals(1, loops);
	}

	@Test
	public void gpsOffReportsStatus90() throws Exception {
		// With GPS off, the fix comes from the network provider, and the report status becomes 90
		// instead of 07.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		fix(LocationManager.NETWORK_PROVIDER, 45.12345, 9.54321);
		ServiceController<MainService> service = startTracking();
		String report = CallsTest.receive(receiver);
		service.destroy();
		assertTrue(report, report.startsWith(">REV90"));
	}

	@Test
	public void taipReportOfAPositionSouthAndWest() {
		MainService service = Robolectric.setupService(MainService.class);
		String report = service.convertToTaip("0.6.3", "490154203237518", "07", -33.86785, -151.20732, 42.7);
		// Negative values keep the same layout with a minus sign: -33.86785 gives -3386785,
		// -151.20732 gives -15120732, and 42.7 is written as 042.
		assertTrue(report, report.matches(">REV07\\d{4}[0-6]\\d{5}-3386785-15120732042" + "00002;BT=42;VA=0.6.3;ID=490154203237518<"));
	}

	@Test
	public void distanceFromParisToLondon() {
		// Paris to London is about 343.6 within 0.5, so getDistance returns kilometres.
		assertEquals(343.6, Robolectric.setupService(MainService.class).getDistance(48.8566, 2.3522, 51.5074, -0.1278), 0.5);
	}
}
