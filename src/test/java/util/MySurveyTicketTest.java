/*
 * MySurveyTicket takes its helpdesk address from a system property: while the property is unset,
 * fetching the bug model and constructing a ticket both throw IOException. With the property
 * pointing at a local helpdesk server, a ticket is sent, answered and stored as a file.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import helpdesk.HelpdeskStandIn;

class MySurveyTicketTest
{
	@Test
	void ticketsGoToTheHelpdeskOfTheSetting(@TempDir Path dir) throws Exception
	{
		System.clearProperty(MySurveyTicket.HELPDESK_URL_PROPERTY);
		assertThrows(IOException.class, MySurveyTicket::getBugModel);
		assertThrows(IOException.class, MySurveyTicket::new);

		// The server listens on the port that port() reports, and that port goes into the URL
		// below.
		HelpdeskStandIn helpdesk = new HelpdeskStandIn(0, dir);
		try
		{
			System.setProperty(MySurveyTicket.HELPDESK_URL_PROPERTY, "http://localhost:" + helpdesk.port() + "/");
			assertEquals(HelpdeskStandIn.MODEL, MySurveyTicket.getBugModel());
			MySurveyTicket t = new MySurveyTicket();
			assertTrue(t.send("{\"subject\":\"crash\"}"));
			assertEquals("{\"id\":1}", t.getLastAnswer());
			assertEquals("{\"subject\":\"crash\"}", Files.readString(dir.resolve("ticket-1.json")));
			// Text that is not JSON and a stopped server both make send return false rather than
			// throw.
			assertFalse(t.send("not json"));
			helpdesk.stop();
			assertFalse(t.send("{}"));
		}
		finally
		{
			// The finally block stops the server again and clears the property, so later tests
			// start with no helpdesk set.
			helpdesk.stop();
			System.clearProperty(MySurveyTicket.HELPDESK_URL_PROPERTY);
		}
	}
}
