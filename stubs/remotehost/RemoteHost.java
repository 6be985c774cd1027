/*
 * Stand-in for the host program that drives the remote-controlled mode (it is not available
 * here): a small websocket server on this computer, on the port given (a setting, default
 * 14779). It sends the messages given to it (from its standard input when run, one per line, in
 * the link's format k1=v1&k2=v2) and hands on those the program sends back.
 */
package remotehost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/** A one-client websocket server (text frames only) on the loopback address. */
public class RemoteHost implements AutoCloseable
{
	private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

	private final ServerSocket m_server;
	private final Consumer<String> m_onMessage;
	private volatile Socket m_client;

	/** Listens on the port (0: any free one); received texts go to onMessage. */
	public RemoteHost(int port, Consumer<String> onMessage) throws IOException
	{
		m_server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		m_onMessage = onMessage;
		Thread t = new Thread(this::serve, "remote-host");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() { return m_server.getLocalPort(); }

	public boolean hasClient() { return m_client != null; }

	private void serve()
	{
		try (Socket s = m_server.accept()) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String key = null;
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in))
				if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
			if (key == null) return;
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			m_client = s;
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			while (true) {
				int b0 = in.read();
				if (b0 < 0) return;
				int b1 = in.read();
				long len = b1 & 0x7f;
				if (len == 126) len = (in.read() << 8) | in.read();
				else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | in.read(); }
				byte[] mask = ((b1 & 0x80) != 0) ? in.readNBytes(4) : null;
				byte[] data = in.readNBytes((int) len);
				if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
				int opcode = b0 & 0x0f;
				if (opcode == 8) return;
				if (opcode == 9) { frame(out, 10, data); continue; }
				if (opcode == 1 || opcode == 0) {
					message.write(data);
					if ((b0 & 0x80) != 0) {
						m_onMessage.accept(message.toString(StandardCharsets.UTF_8));
						message.reset();
					}
				}
			}
		} catch (IOException | NoSuchAlgorithmException e) {
			// the program went away
		} finally {
			m_client = null;
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int c = in.read(); c >= 0; c = in.read()) {
			if (c == '\n') return sb.toString().trim();
			sb.append((char) c);
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private static synchronized void frame(OutputStream out, int opcode, byte[] data) throws IOException
	{
		out.write(0x80 | opcode);
		if (data.length < 126) out.write(data.length);
		else if (data.length < 65536) { out.write(126); out.write(data.length >> 8); out.write(data.length & 0xff); }
		else { out.write(127); for (int i = 7; i >= 0; i--) out.write((int) ((long) data.length >> (8 * i)) & 0xff); }
		out.write(data);
		out.flush();
	}

	/** Sends a text to the program; false when it is not connected. */
	public boolean send(String text)
	{
		Socket s = m_client;
		if (s == null) return false;
		try {
			frame(s.getOutputStream(), 1, text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void close() throws IOException
	{
		Socket s = m_client;
		if (s != null) s.close();
		m_server.close();
	}

	/** Run: RemoteHost [port]; each line typed is sent, each message received is printed. */
	public static void main(String[] args) throws Exception
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 14779;
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		try (RemoteHost host = new RemoteHost(port, received::add);
				BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			Thread printer = new Thread(() -> {
				try {
					while (true) System.out.println("<- " + received.take());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
			printer.setDaemon(true);
			printer.start();
			for (String line = stdin.readLine(); line != null; line = stdin.readLine())
				if (!line.isBlank() && !host.send(line.trim())) System.out.println("no program connected");
		}
	}
}
