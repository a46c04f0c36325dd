// Stand-in for the tracking server, not the real one: a small program of its own for trying the app here.
// It answers GET /?id=<IMEI>&pn=<number> from a table of registered devices (one "IMEI|name" a line):
// OK|<report host>|<UDP port>|<interval ms>|<name> for a known id, UNKNOWN for any other,
// and prints each request and each UDP report that it receives.
// Run: java stubs/TrackingServer.java <devices file> <http port> <report host> <udp port> <interval ms>

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class TrackingServer {

	public static void main(String[] args) throws Exception {
		Map<String, String> devices = new HashMap<>();
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			String[] device = line.split("\\|");
			if (device.length == 2) {
				devices.put(device[0].trim(), device[1].trim());
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[1])), 0);
		http.createContext("/", exchange -> {
			String id = null;
			for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
				if (pair.startsWith("id=")) {
					id = pair.substring(3);
				}
			}
			String name = devices.get(id);
			String answer = name == null ? "UNKNOWN" : "OK|" + args[2] + "|" + args[3] + "|" + args[4] + "|" + name;
			System.out.println("HTTP " + exchange.getRequestURI() + " -> " + answer);
			byte[] body = answer.getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try (DatagramSocket udp = new DatagramSocket(Integer.parseInt(args[3]))) {
			DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
			while (true) {
				udp.receive(packet);
				System.out.println("UDP " + packet.getAddress().getHostAddress() + " " + new String(packet.getData(), 0, packet.getLength()));
			}
		}
	}
}
