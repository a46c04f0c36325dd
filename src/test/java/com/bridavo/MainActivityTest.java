/*
 * Drives MainActivity through Robolectric against a local HTTP server that stands in for the
 * tracking server. serve records each request's query in a queue and answers with a fixed text;
 * start sets the device id TelephonyManager reports and takes the activity through setup. Tests
 * then read the screen, the saved extras file, the started service and the button's drawable.
 */
package com.bridavo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The 14-digit id the tests pass to start, followed by the check digit the activity appends.
	 */
	static final String IMEI = "490154203237518";
	HttpServer server;
	/**
	 * Holds up to 100 recorded queries; the test reads them with poll so it can wait for a request
	 * or prove that none came.
	 */
	final BlockingQueue<String> asked = new ArrayBlockingQueue<>(100);

	/** A tracking server on loopback, reached for tracking.example through the JDK's proxy settings. */
	static HttpServer serve(String answer, BlockingQueue<String> asked) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records only the query, e.g. "id=490154203237518&pn=0".
			asked.add(exchange.getRequestURI().getQuery());
			byte[] body = answer.getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// These properties are never cleared, so later tests in the same JVM send their plain-HTTP
		// requests to whichever server was started last.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	@After
	public void stop() {
		// A test such as ownNumberIsTheSimsLineOne starts no server.
		if (server != null) {
			server.stop(0);
		}
	}

	static TelephonyManager phone() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	static MainActivity start(String deviceId) {
		// A null id makes the phone report no device id.
		shadowOf(phone()).setDeviceId(deviceId);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static int background(MainActivity activity) {
		// Gives the drawable resource the button's background was created from, compared with
		// R.drawable.buttonon or buttonoff.
		return shadowOf(activity.btnLocation.getBackground()).getCreatedFromResId();
	}

	/**
	 * Starts the screen against a server giving {@code answer}, checks what it asked, then runs what the
	 * activity's thread posts to the UI until the screen reads {@code text}, or gives up.
	 */
	String screenAfterLookUp(String answer, String text) throws Exception {
		server = serve(answer, asked);
		MainActivity activity = start("49015420323751");
		assertEquals("id=" + IMEI + "&pn=0", asked.poll(5, TimeUnit.SECONDS));
		// Up to 100 rounds of 50 ms, about 5 seconds: the update is posted to the main looper from
		// another thread, so it shows only after idle runs it.
		for (int i = 0; i < 100 && !activity.tvDeviceId.getText().toString().equals(text); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Stopped here because a test may call this twice and the field keeps only the last server
		// for the @After stop.
		server.stop(0);
		return activity.tvDeviceId.getText().toString();
	}

	@Test
	public void startScreenShowsTitleAndImeiWithCheckDigit() throws Exception {
		server = serve("NOK", asked);
		MainActivity activity = start("49015420323751");
		assertEquals("Fleet Tracker 0.6.3", activity.getActionBar().getTitle());
		// The screen shows the IMEI followed by the same 0 that is sent as pn.
		assertEquals(IMEI + " 0", activity.tvDeviceId.getText().toString());
		// short ids are padded with zeros to 14 digits before the check digit
		assertEquals("123000000000002", start("123").getIMEI());
	}

	@Test
	public void noDeviceIdShowsInvalidAndAsksNoServer() throws Exception {
		// The server would answer OK, so the only reason for an empty queue is that no request was
		// made.
		server = serve("OK|127.0.0.1|1|5000|Alice", asked);
		MainActivity activity = start(null);
		assertEquals("INVALID 0", activity.tvDeviceId.getText().toString());
		assertEquals(R.drawable.buttonoff, background(activity));
		assertEquals(null, shadowOf(activity).getNextStartedService());
		assertEquals(null, asked.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void ownerLookUpShowsTheNameOfAnOkAnswerOnly() throws Exception {
		assertEquals(IMEI + " 0 Alice", screenAfterLookUp("OK|127.0.0.1|9999|5000|Alice", IMEI + " 0 Alice"));
		// The text " 0 -" never appears, so the loop waits its full time and the screen still
		// lacks a name: only an OK answer adds one.
		assertEquals(IMEI + " 0", screenAfterLookUp("UNKNOWN|-|-|-|-", IMEI + " 0 -"));
	}

	@Test
	public void resumeSavesExtrasAndStartsTheService() throws Exception {
		server = serve("NOK", asked);
		MainActivity activity = start("49015420323751");
		// The saved extras are IMEI, 0 and the lookup URL joined by "|"; the URL names
		// tracking.example, which the proxy settings route to the local server.
		assertEquals(IMEI + "|0|http://tracking.example/?id=" + IMEI + "&pn=0", new FileIO(activity, "extras.txt").readFile());
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(MainService.class.getName(), service.getComponent().getClassName());
		assertEquals(MainService.ACTION_START_FOREGROUND_SERVICE, service.getAction());
		assertEquals(R.drawable.buttonon, background(activity));
	}

	@Test
	public void ownNumberIsTheSimsLineOne() {
		shadowOf(phone()).setLine1Number("5551234");
		assertEquals("5551234", start(null).getMyPhoneNO());
	}
}
