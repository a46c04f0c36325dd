/*
 * Launches the app on a simulated phone for trying it by hand rather than testing it. main puts
 * the arguments into the "phone" property and runs run through JUnitCore, exiting 1 on any failure
 * after printing its trace. run sets a GPS fix and the battery level, starts the activity and then
 * the service it asked for, lets it work for eight real seconds, and prints the title, screen
 * text, button drawable and notification.
 */
package com.bridavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The start, not a test: the phone's part of launching the app, with Robolectric as the phone.
 * Arguments: device id, latitude, longitude, battery percent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.RealClock.class)
public class Phone {

	/** The phone's clock runs in real time: SystemClock.sleep waits. */
	@Implements(SystemClock.class)
	public static class RealClock extends ShadowPausedSystemClock {
		/**
		 * Replaces SystemClock.sleep so it truly waits, then moves Robolectric's paused clock by
		 * the same time so the app's uptime keeps pace.
		 */
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller still sees the interrupt.
				Thread.currentThread().interrupt();
			}
			advanceBy(Duration.ofMillis(ms));
		}
	}

	public static void main(String[] args) {
		// Arguments are joined with spaces and split again in run, so an argument containing a
		// space would shift the rest.
		System.setProperty("phone", String.join(" ", args));
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Phone.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String[] arg = System.getProperty("phone").split(" ");
		Application app = RuntimeEnvironment.getApplication();
		MainServiceTest.fix(LocationManager.GPS_PROVIDER, Double.parseDouble(arg[1]), Double.parseDouble(arg[2]));
		// With a scale of 100 the level is the percent itself, e.g. 42 gives BT=42.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(arg[3])).putExtra(BatteryManager.EXTRA_SCALE, 100));

		MainActivity activity = MainActivityTest.start(arg[0]);
		Intent started = shadowOf(app).getNextStartedService();
		// Null when the activity started no service, as with a missing device id; then nothing
		// runs and no notification is printed.
		ServiceController<MainService> service = started == null ? null : Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
		Thread.sleep(8000);
		// Runs the UI updates posted to the main looper during the wait, so the printed screen
		// shows them.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Action bar: " + activity.getActionBar().getTitle());
		System.out.println("tvDeviceId: " + activity.tvDeviceId.getText());
		// Prints the drawable's name, such as buttonon, rather than its resource number.
		System.out.println("btnLocation: " + app.getResources().getResourceEntryName(shadowOf(activity.btnLocation.getBackground()).getCreatedFromResId()));
		if (service != null) {
			System.out.println("Notification: " + shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText());
			service.destroy();
		}
	}
}
