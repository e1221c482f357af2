/*
 * Stand-in for the hosted chat bot server that the app talks to. It answers the app's talk
 * request, a POST to /pandora/talk-xml?botid=ID[&custid=CUSTID]&input=TEXT, with the XML reply
 * that Statics.getPandoraChatObject reads. Each reply is made from the input by a few rules, and
 * each client id keeps what it was told, so that a conversation carries on.
 *
 * Run: java stubs/BotServer.java [port] [bot id] [wiki stand-in's port]
 * (defaults 8090, marvin, 8091). Say "Rate Marvin" for the rate reply.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BotServer
{
	private final String m_botId;
	private final String m_wikiUrl;
	private final Map<String, String> m_names = new ConcurrentHashMap<>();
	private final SecureRandom m_random = new SecureRandom();

	private BotServer(String botId, int wikiPort)
	{
		m_botId = botId;
		m_wikiUrl = "http://localhost:" + wikiPort + "/w/api.php?action=query&prop=extracts&titles=";
	}

	public static void main(String[] args) throws IOException
	{
		start(args);
		System.out.println("Bot stand-in on port " + (args.length > 0 ? args[0] : "8090"));
	}

	public static HttpServer start(String... args) throws IOException
	{
		BotServer bot = new BotServer(args.length > 1 ? args[1] : "marvin", args.length > 2 ? Integer.parseInt(args[2]) : 8091);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8090), 0);
		server.createContext("/pandora/talk-xml", bot::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		String input = query.getOrDefault("input", "");
		String xml;
		if (!m_botId.equals(query.get("botid")))
		{
			xml = "<result status=\"4\" botid=\"" + escape(query.get("botid")) + "\"><input>" + escape(input) + "</input><message>No bot with that id</message></result>";
		}
		else
		{
			String clientId = query.get("custid");
			if (clientId == null)
			{
				clientId = String.format("%016x", m_random.nextLong());
			}
			// The app drops the reply's last character, so a space closes it.
			xml = "<result status=\"0\" botid=\"" + m_botId + "\" custid=\"" + clientId + "\"><input>" + escape(input) + "</input><that>" + escape(reply(clientId, input)) + " </that></result>";
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private String reply(String clientId, String input)
	{
		String said = input.trim().replaceAll("[.?!]+$", "");
		String lower = said.toLowerCase(Locale.ROOT);
		if (lower.startsWith("my name is "))
		{
			String name = said.substring(11).trim();
			name = name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
			m_names.put(clientId, name);
			return "Nice to meet you, " + name + ".";
		}
		if (lower.equals("what is my name"))
		{
			String name = m_names.get(clientId);
			return name == null ? "You have not told me your name." : "Your name is " + name + ".";
		}
		if (lower.matches("(what|who) (is|are|was|were) .+"))
		{
			// The wiki tags: the app fetches the text after [wiki] through the end of &format=json.
			String title = said.split(" ", 3)[2].replaceFirst("(?i)^(a|an|the) ", "");
			return "Let me look up " + title + ". [wiki]" + m_wikiUrl + URLEncoder.encode(title, StandardCharsets.UTF_8) + "&format=json";
		}
		if (lower.equals("rate marvin"))
		{
			return "[rate]Thank you. Rate me in the store, if you can bear it.";
		}
		return "You said: " + said + ". Tell me more.";
	}

	private static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
