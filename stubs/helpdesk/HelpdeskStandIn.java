/*
 * STAND-IN for the support helpdesk that takes the program's bug reports (an outside web service,
 * not part of this program). It serves, on this machine only, what util.MySurveyTicket asks of it:
 *   GET  /model    the form model (JSON)
 *   POST /tickets  a ticket (JSON), stored as ticket-<n>.json in a folder; answers {"id":n}
 * Start it with: java helpdesk.HelpdeskStandIn <port> <folder>, and point the program at it with
 * -Dmysurvey.helpdesk.url=http://localhost:<port>.
 */
package helpdesk;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class HelpdeskStandIn
{
	/** The fields of a ticket, as the form shows them. */
	public static final String MODEL = "{\"fields\":[\"email\",\"cf_site_dexploitation\",\"cf_version_du_logiciel_mysurvey\",\"subject\",\"description\"]}";

	private final HttpServer m_server;
	private final Path m_folder;
	private final AtomicInteger m_next = new AtomicInteger(1);

	/** Serves on localhost:port (0: any free port), storing the tickets in folder. */
	public HelpdeskStandIn(int port, Path folder) throws IOException
	{
		m_folder = Files.createDirectories(folder);
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/model", this::model);
		m_server.createContext("/tickets", this::ticket);
		m_server.start();
	}

	public int port() { return m_server.getAddress().getPort(); }

	public void stop() { m_server.stop(0); }

	private static void answer(HttpExchange ex, int code, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private void model(HttpExchange ex) throws IOException
	{
		answer(ex, "GET".equals(ex.getRequestMethod()) ? 200 : 405, "GET".equals(ex.getRequestMethod()) ? MODEL : "{}");
	}

	private void ticket(HttpExchange ex) throws IOException
	{
		if (!"POST".equals(ex.getRequestMethod()))
		{
			answer(ex, 405, "{}");
			return;
		}
		String body;
		try (InputStream in = ex.getRequestBody())
		{
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		if (!body.startsWith("{") || !body.endsWith("}"))
		{
			answer(ex, 400, "{\"error\":\"a ticket is a JSON object\"}");
			return;
		}
		int id = m_next.getAndIncrement();
		Files.writeString(m_folder.resolve("ticket-" + id + ".json"), body);
		answer(ex, 201, "{\"id\":" + id + "}");
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		Path folder = Paths.get(args.length > 1 ? args[1] : "helpdesk-tickets");
		HelpdeskStandIn h = new HelpdeskStandIn(port, folder);
		System.out.println("helpdesk stand-in on http://localhost:" + h.port() + ", tickets in " + folder.toAbsolutePath());
	}
}
