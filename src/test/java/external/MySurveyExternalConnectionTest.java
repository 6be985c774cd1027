package external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MySurveyExternalConnectionTest
{
	@Test
	void messagesSurviveTheirEncodingAndAnswersGoToTheirWaiter()
	{
		Map<String, String> msg = new LinkedHashMap<>();
		msg.put("action", "lookat");
		msg.put("path", "a/b c&d=e");
		msg.put("empty", "");
		assertEquals(msg, MySurveyExternalConnection.decode(MySurveyExternalConnection.encode(msg)));

		List<Map<String, String>> handled = new ArrayList<>();
		List<Map<String, String>> answered = new ArrayList<>();
		MySurveyExternalConnection c = new MySurveyExternalConnection((m, link) -> handled.add(m), null);
		c.sendMessageWithAnswerThen(Map.of("action", "status"), answered::add); // not connected: dropped, still awaited
		c.receive(Map.of("answerTo", "1", "ok", "true"));
		c.receive(Map.of("action", "station", "station", "S1"));
		c.receive(Map.of("answerTo", "1", "ok", "again"));
		assertEquals(1, answered.size());
		assertEquals(2, handled.size());
		assertEquals("S1", handled.get(0).get("station"));
	}
}
