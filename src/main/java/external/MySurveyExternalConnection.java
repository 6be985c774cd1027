package external;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import rv3D.Nullable;
import util.logging.Rvlog;

/**
 * The websocket link of the remote-controlled mode with the program that drives it, on this
 * computer (ws://HOST:PORT/, the host a setting, localhost by default). A message is a map of
 * strings sent as one text frame "k1=v1&amp;k2=v2" (URL-encoded). A message that waits for an
 * answer carries a "msgId"; the answer carries the same "answerTo". Other incoming messages are
 * handed to the message handler.
 */
public class MySurveyExternalConnection
{
	public static final String HOST_PROPERTY = "mysurvey.external.host";

	private final BiConsumer<Map<String, String>, MySurveyExternalConnection> m_handler;
	private final @Nullable Consumer<Boolean> m_stateListener;
	private final Map<String, Consumer<Map<String, String>>> m_waiting = new ConcurrentHashMap<>();
	private final AtomicLong m_nextId = new AtomicLong(1);
	private volatile @Nullable WebSocket m_socket;
	private volatile boolean m_hasConnected = false;

	/**
	 * @param handler gets each message that is not an answer
	 * @param stateListener told true when connected, false when the link closes (may be null)
	 */
	public MySurveyExternalConnection(BiConsumer<Map<String, String>, MySurveyExternalConnection> handler, @Nullable Consumer<Boolean> stateListener)
	{
		m_handler = handler;
		m_stateListener = stateListener;
	}

	public boolean hasConnected() { return m_hasConnected; }

	public boolean isConnected() { WebSocket s = m_socket; return s != null && !s.isOutputClosed(); }

	/** Connects to the driving program on this port; blocks until connected (or throws). */
	public void connect(int port)
	{
		String host = System.getProperty(HOST_PROPERTY, "localhost");
		URI uri = URI.create("ws://" + host + ":" + port + "/");
		m_socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new Listener()).join();
		m_hasConnected = true;
		if (m_stateListener != null) m_stateListener.accept(true);
	}

	public void disconnect()
	{
		WebSocket s = m_socket;
		m_socket = null;
		if (s != null) s.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
		if (m_stateListener != null) m_stateListener.accept(false);
	}

	public void sendMessageWithoutAnswer(Map<String, String> msg) { send(msg); }

	/** Sends the message; the answer, when it comes, goes to then. */
	public void sendMessageWithAnswerThen(Map<String, String> msg, Consumer<Map<String, String>> then)
	{
		Map<String, String> m = new LinkedHashMap<>(msg);
		String id = Long.toString(m_nextId.getAndIncrement());
		m.put("msgId", id);
		m_waiting.put(id, then);
		send(m);
	}

	private synchronized void send(Map<String, String> msg)
	{
		WebSocket s = m_socket;
		if (s == null) {
			Rvlog.logger.error("not connected: message dropped " + msg);
			return;
		}
		s.sendText(encode(msg), true).join();
	}

	/** k1=v1&k2=v2, URL-encoded. */
	public static String encode(Map<String, String> msg)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : msg.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	public static Map<String, String> decode(String text)
	{
		Map<String, String> m = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) return m;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = (eq < 0) ? pair : pair.substring(0, eq);
			String v = (eq < 0) ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	/** An incoming message: an awaited answer goes to its consumer, any other to the handler. */
	void receive(Map<String, String> msg)
	{
		String answerTo = msg.get("answerTo");
		Consumer<Map<String, String>> then = (answerTo == null) ? null : m_waiting.remove(answerTo);
		if (then != null) then.accept(msg);
		else m_handler.accept(msg, this);
	}

	private class Listener implements WebSocket.Listener
	{
		private final StringBuilder m_part = new StringBuilder();

		/** The link is this socket from its opening, before any message comes: an answer is never dropped. */
		@Override
		public void onOpen(WebSocket ws)
		{
			m_socket = ws;
			ws.request(1);
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last)
		{
			m_part.append(data);
			if (last) {
				String text = m_part.toString();
				m_part.setLength(0);
				try {
					receive(decode(text));
				} catch (RuntimeException e) {
					Rvlog.logger.error("bad message from the driving program: " + Rvlog.toString(e));
				}
			}
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason)
		{
			m_socket = null;
			if (m_stateListener != null) m_stateListener.accept(false);
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error)
		{
			Rvlog.logger.error("link with the driving program: " + error);
			m_socket = null;
			if (m_stateListener != null) m_stateListener.accept(false);
		}
	}
}
