/*
 * Covers the message layer in three steps. First, encode then decode must give back a map whose
 * values hold separators, a space and an empty string. Next, an answer carrying answerTo goes once
 * to the callback waiting on that id, and every other message, including a repeated answer, goes
 * to the handler. Last, a request the host sends as soon as it accepts the link is still answered.
 */
package external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import remotehost.RemoteHost;

class MySurveyExternalConnectionTest
{
	@Test
	void messagesSurviveTheirEncodingAndAnswersGoToTheirWaiter()
	{
		Map<String, String> msg = new LinkedHashMap<>();
		msg.put("action", "lookat");
		// The value holds '/', ' ', '&' and '=', which must be escaped so that they do not split
		// the encoded pairs.
		msg.put("path", "a/b c&d=e");
		msg.put("empty", "");
		assertEquals(msg, MySurveyExternalConnection.decode(MySurveyExternalConnection.encode(msg)));

		List<Map<String, String>> handled = new ArrayList<>();
		List<Map<String, String>> answered = new ArrayList<>();
		MySurveyExternalConnection c = new MySurveyExternalConnection((m, link) -> handled.add(m), null);
		// The request gets id 1, so the first answerTo=1 below reaches the waiting callback even
		// though nothing was sent.
		c.sendMessageWithAnswerThen(Map.of("action", "status"), answered::add); // not connected: dropped, still awaited
		c.receive(Map.of("answerTo", "1", "ok", "true"));
		c.receive(Map.of("action", "station", "station", "S1"));
		// The waiter for id 1 is already used up, so this repeat goes to the handler. That makes
		// two handled messages, with the station message first.
		c.receive(Map.of("answerTo", "1", "ok", "again"));
		assertEquals(1, answered.size());
		assertEquals(2, handled.size());
		assertEquals("S1", handled.get(0).get("station"));
	}

	@Test
	void aRequestSentAsSoonAsTheHostAcceptsTheLinkIsAnswered() throws Exception
	{
		BlockingQueue<String> atHost = new LinkedBlockingQueue<>();
		try (RemoteHost host = new RemoteHost(0, atHost::add)) {
			Thread asker = new Thread(() -> {
				// send returns false until a client is connected, so this thread keeps retrying in
				// order to fire at the moment the link is accepted.
				while (!host.send("action=status&msgId=1"))
					Thread.onSpinWait();
			});
			asker.start();
			MySurveyExternalConnection c = new MySurveyExternalConnection((m, link) -> link.sendMessageWithoutAnswer(Map.of("answerTo", m.get("msgId"))), null);
			c.connect(host.getPort());
			assertEquals("answerTo=1", atHost.poll(20, TimeUnit.SECONDS));
			c.disconnect();
		}
	}
}
