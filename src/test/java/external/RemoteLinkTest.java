/*
 * Connects a link to a local host on a free port (port 0). The link's handler records each message
 * and answers with answerTo set to the message's msgId and ok set to true. The test checks both
 * directions: the decoded value at the program side, and the decoded answer at the host.
 */
package external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import remotehost.RemoteHost;

class RemoteLinkTest
{
	@Test
	void theLinkTakesTheHostsActionsAndTheHostGetsTheAnswers() throws Exception
	{
		BlockingQueue<String> atHost = new LinkedBlockingQueue<>();
		BlockingQueue<Map<String, String>> atProgram = new LinkedBlockingQueue<>();
		try (RemoteHost host = new RemoteHost(0, atHost::add)) {
			MySurveyExternalConnection link = new MySurveyExternalConnection((msg, l) -> {
				atProgram.add(msg);
				// If a message has no msgId, the answer carries an empty answerTo.
				l.sendMessageWithoutAnswer(Map.of("answerTo", msg.getOrDefault("msgId", ""), "ok", "true"));
			}, null);
			link.connect(host.getPort());
			assertTrue(link.hasConnected());
			// "S%201" must reach the handler decoded, as "S 1".
			assertTrue(host.send("action=station&station=S%201&msgId=7"));
			Map<String, String> got = atProgram.poll(5, TimeUnit.SECONDS);
			assertEquals("S 1", got.get("station"));
			assertEquals(Map.of("answerTo", "7", "ok", "true"), MySurveyExternalConnection.decode(atHost.poll(5, TimeUnit.SECONDS)));
			link.disconnect();
		}
	}
}
