import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the help-desk server that the agent reports to, which can't be had here. It holds
 * one account ID and serial key, answers "OK" to a form that carries both and a one-line reason
 * otherwise, and prints each report that it accepts.
 * Start: java stubs/AgentServer.java PORT ACCOUNT_ID SERIAL_KEY
 */
public class AgentServer {
	
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2)
					form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			String res = "OK";
			if (!args[1].equals(form.get("accountId")))
				res = "Unknown account ID.";
			else if (!args[2].equals(form.get("serialKey")))
				res = "Wrong serial key.";
			else if (form.containsKey("computer"))
				System.out.println("Report: computer " + form.get("computer") + ", OS " + form.get("os") + ", user " + form.get("user"));
			byte[] body = (res + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Listening on port " + args[0]);
	}
}
