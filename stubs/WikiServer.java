/*
 * Stand-in for the wiki's query API that the app fetches definitions from. It answers
 * /w/api.php?...&titles=TITLE&format=json with {"query":{"pages":{...}}}, one page for each line of
 * stubs/wiki.txt ("title<TAB>extract") whose title matches, in the file's order. An unknown title
 * gives one page with no extract. A query without format=json gets an error status.
 *
 * Run from the project's root: java stubs/WikiServer.java [port] (default 8091).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class WikiServer
{
	private final List<String> m_articles;

	private WikiServer(List<String> articles)
	{
		m_articles = articles;
	}

	public static void main(String[] args) throws IOException
	{
		start(args);
		System.out.println("Wiki stand-in on port " + (args.length > 0 ? args[0] : "8091"));
	}

	public static HttpServer start(String... args) throws IOException
	{
		WikiServer wiki = new WikiServer(Files.readAllLines(Paths.get("stubs", "wiki.txt"), StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8091), 0);
		server.createContext("/w/api.php", wiki::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String title = "";
		boolean json = false;
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
		{
			json |= pair.equals("format=json");
			if (pair.startsWith("titles="))
			{
				title = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
			}
		}
		if (!json)
		{
			// Only JSON is served.
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		StringBuilder pages = new StringBuilder();
		for (int line = 0; line < m_articles.size(); line++)
		{
			String[] article = m_articles.get(line).split("\t", 2);
			if (article.length == 2 && article[0].equalsIgnoreCase(title))
			{
				pages.append(pages.length() == 0 ? "" : ",").append(String.format("\"%d\":{\"pageid\":%d,\"title\":%s,\"extract\":%s}", line + 1, line + 1, quote(article[0]), quote(article[1])));
			}
		}
		if (pages.length() == 0)
		{
			pages.append("\"-1\":{\"title\":").append(quote(title)).append(",\"missing\":\"\"}");
		}
		byte[] body = ("{\"query\":{\"pages\":{" + pages + "}}}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
