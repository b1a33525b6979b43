// Stand-in for the web shop's server, which can't be had here.
// GET /api/menu.json.php?lang=cn|kr&mNo=... answers with menu_<lang>.json of this folder;
// any other path is served as a file from this folder, 404 when missing.
// Start from the project's root: java stubs/shop/ShopServer.java PORT
// The app reaches it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer
{
	private static final Path DIR = Paths.get("stubs", "shop");
	private static final Pattern LANG = Pattern.compile("(?:^|&)lang=([a-z]+)");

	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ShopServer::handle);
		server.start();
		System.out.println("shop stand-in on port " + args[0]);
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Path file = DIR.resolve(path.substring(1));
		if (path.equals("/api/menu.json.php"))
		{
			String query = exchange.getRequestURI().getQuery();
			Matcher lang = LANG.matcher(query == null ? "" : query);
			file = DIR.resolve("menu_" + (lang.find() ? lang.group(1) : "") + ".json");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (!Files.isRegularFile(file))
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
