package external;

import java.util.function.Consumer;
import java.util.Map;

public class MySurveyExternalConnection
{

	// external/MySurveyAppState_Connected.java:243: if (!bidirectionnalConnection().hasConnected()) (+1)
	public boolean hasConnected() { return false; }
	// external/MySurveyAppState_Connected.java:248: bidirectionnalConnection().connect(PORT); (+1)
	public void connect(int a0) { }
	// external/MySurveyAppState_Connected.java:733: bidirectionnalConnection().disconnect();
	public void disconnect() { }
	// external/MySurveyAppState_Connected.java:1321: getCurrent().connection().sendMessageWithAnswerThen(map, then); (+1)
	public void sendMessageWithAnswerThen(Map<String,String> a0, Consumer<Map<String,String>> a1) { }
	// external/MySurveyAppState_Connected.java:1327: connection().sendMessageWithoutAnswer(getStatusMsg());
	public void sendMessageWithoutAnswer(Map<String,String> a0) { }
}
