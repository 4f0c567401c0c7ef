/*
 * Stand-in for the game's season server, which can't be had. It answers the MIDlet's POST
 * requests with the seasons kept as files in one folder: the name "/" gets the list of their
 * names, a season's name gets that file, and a name it does not hold gets a refusal.
 * Start: java stubs/server/SeasonServer.java [port] [folder]
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SeasonServer {

	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, folder);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		// The body: game, platform, short, byte, byte, requested name, then suite URL, phone
		// model and IMEI, which the answer does not depend on.
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		in.readUTF();
		in.readUTF();
		in.readShort();
		in.readByte();
		in.readByte();
		String name = in.readUTF();
		String[] seasons = folder.list();
		Arrays.sort(seasons);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		if (name.equals("/")) {
			out.writeByte(0);
			out.writeShort(seasons.length);
			for (int i = 0; i < seasons.length; i++) {
				out.writeUTF(seasons[i]);
			}
		} else if (Arrays.asList(seasons).contains(name)) {
			out.writeByte(0);
			out.write(Files.readAllBytes(new File(folder, name).toPath()));
		} else {
			out.writeByte(1);
			out.writeUTF("This server has no season " + name);
		}
		exchange.sendResponseHeaders(200, body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File folder = new File(args.length > 1 ? args[1] : "stubs/server/seasons");
		start(port, folder);
		System.out.println("Season server on 127.0.0.1:" + port + " with the seasons in " + folder);
	}
}
