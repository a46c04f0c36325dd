/*
 * Exercises UDP, TCP, FileIO and Logger against real loopback sockets and Robolectric's
 * application, storage and log. Each socket test binds port 0 so the system picks a free port, and
 * sets a timeout so a missing message fails the test instead of hanging it.
 */
package com.bridavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	/**
	 * Blocks until one datagram arrives or the socket's timeout throws; anything past 512 bytes is
	 * cut off, and only the received length is decoded.
	 */
	static String receive(DatagramSocket receiver) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		receiver.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	@Test
	public void udpSendsInBothForms() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			receiver.setSoTimeout(5000);
			new UDP("127.0.0.1", receiver.getLocalPort()).sendTo("one");
			assertEquals("one", receive(receiver));
			new UDP().sendTo("127.0.0.1", receiver.getLocalPort(), "two");
			assertEquals("two", receive(receiver));
		}
	}

	@Test
	public void udpToAHostThatCannotBeResolvedFailsWithoutACrash() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception thrown on another thread, such as one the send might start, lands in
		// crashes instead of ending the run; the half-second sleep gives such a thread time to
		// fail before the old handler is restored.
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
		try {
			new UDP("no.such.host.invalid", 5005).sendTo("one");
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertTrue(crashes.toString(), crashes.isEmpty());
	}

	@Test
	public void tcpWritesOnANewConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			new TCP().sendTo("127.0.0.1", server.getLocalPort(), ">REV<");
			try (Socket connection = server.accept()) {
				// readAllBytes returns only when the sender closes the connection, so this also
				// requires TCP to close after writing.
				assertEquals(">REV<", new String(connection.getInputStream().readAllBytes()));
			}
		}
	}

	@Test
	public void fileIoReadsBackWhatItWrote() {
		Context app = RuntimeEnvironment.getApplication();
		// A file that was never written reads back as null.
		assertNull(new FileIO(app, "never.txt").readFile());
		assertTrue(new FileIO(app, "extras.txt").writeToFile("a|0|b"));
		assertEquals("a|0|b", new FileIO(app, "extras.txt").readFile());
	}

	@Test
	public void loggerWritesOnlyWhereTurnedOn() throws Exception {
		Logger log = new Logger("Test");
		log.addLog("off");
		// With writeLog still false, nothing reached the log under this tag.
		assertTrue(ShadowLog.getLogsForTag("Test").isEmpty());
		log.writeLog = true;
		log.addLog("to the log");
		assertEquals("to the log", ShadowLog.getLogsForTag("Test").get(0).msg);
		log.writeLogFile = true;
		log.addLog("to the file");
		// The log file sits in the public Downloads directory under a name built from today's date
		// in yyyyMMdd form, and each entry ends with " => " plus the message and a newline.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FleetTracker" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		assertTrue(new String(Files.readAllBytes(file.toPath())).endsWith(" => to the file\n"));
	}
}
