package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import util.logging.Rvlog;

/**
 * A bug report sent to the helpdesk. The helpdesk is at the URL of the system property
 * "mysurvey.helpdesk.url" (none by default: the form then falls back to the support web page).
 * It serves the form model at &lt;url&gt;/model and takes tickets (JSON) posted to
 * &lt;url&gt;/tickets. The form page (PROGRAMDATA/RESOURCES/bug_report/bug_form.html) calls
 * {@link #send(String)}, {@link #getLastAnswer()} and {@link #close()} through the name
 * javaMySurveyTicket.
 */
public class MySurveyTicket
{
	public static final String HELPDESK_URL_PROPERTY = "mysurvey.helpdesk.url";

	private final String m_url;
	private String m_lastAnswer = "";

	/** A ticket for the helpdesk of the setting; IOException when there is none. */
	public MySurveyTicket() throws IOException
	{
		m_url = helpdeskUrl();
	}

	private static String helpdeskUrl() throws IOException
	{
		String u = System.getProperty(HELPDESK_URL_PROPERTY);
		if (u == null || u.isBlank())
			throw new IOException("no helpdesk configured (" + HELPDESK_URL_PROPERTY + ")");
		return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		in.transferTo(bos);
		return bos.toString(StandardCharsets.UTF_8);
	}

	/** The form model (JSON) served by the helpdesk. */
	public static String getBugModel() throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(helpdeskUrl() + "/model").openConnection();
		c.setConnectTimeout(3000);
		c.setReadTimeout(5000);
		try (InputStream in = c.getInputStream())
		{
			return read(in);
		}
		finally
		{
			c.disconnect();
		}
	}

	/**
	 * Posts the ticket (the JSON of the filled form) to the helpdesk; true when it took it
	 * (HTTP 2xx). Its answer is kept in {@link #getLastAnswer()}.
	 */
	public boolean send(String ticketJson)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(m_url + "/tickets").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setConnectTimeout(3000);
			c.setReadTimeout(10000);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream())
			{
				out.write(ticketJson.getBytes(StandardCharsets.UTF_8));
			}
			int code;
			try
			{
				code = c.getResponseCode();
				try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream())
				{
					m_lastAnswer = in == null ? "" : read(in);
				}
			}
			finally
			{
				c.disconnect();
			}
			Rvlog.logger.info("bug report sent, helpdesk answered " + code);
			return code / 100 == 2;
		}
		catch (IOException e)
		{
			Rvlog.logger.error("cannot send the bug report : " + e);
			m_lastAnswer = e.getMessage();
			return false;
		}
	}

	/** What the helpdesk answered to the last ticket (or why it could not be sent). */
	public String getLastAnswer() { return m_lastAnswer; }

	/** Closes the form (after the user confirms). */
	public void close() { BugReportBrowser.closeFrame(); }
}
