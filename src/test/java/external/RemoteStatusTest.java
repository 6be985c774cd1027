/*
 * Starts the program in remote-controlled mode on a sample project, connected to a local host. It
 * then talks to the program only through host messages: a status request, a setstation, and
 * further status requests until the station shows. The helper ask clears earlier replies before
 * each request and decodes the next reply.
 */
package external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import remotehost.RemoteHost;
import sample.SampleProject;
import sample.StartTest;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * The remote-controlled mode as its host drives it: the program started with connected=true
 * action=initialize port=N connects to the host; the host's status request answers the loaded site,
 * and after the host sets a station, that station.
 */
class RemoteStatusTest
{
	@TempDir
	Path dir;

	@Test
	void theHostsStatusRequestAnswersTheLoadedSiteAndItsStation() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		System.setProperty("user.home", dir.resolve("home").toString());
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		BlockingQueue<String> atHost = new LinkedBlockingQueue<>();
		try (RemoteHost host = new RemoteHost(0, atHost::add)) {
			AtomicBoolean done = new AtomicBoolean();
			// The arguments select the remote-controlled state and give the host's port. Flagging
			// done after the start returns lets the start helper stop waiting.
			MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + folder, "connected=true", "action=initialize", "port=" + host.getPort());
			done.set(true);
			// Polls every 250 ms, for up to 10 s, until the program has connected to the host.
			long end = System.currentTimeMillis() + 10_000;
			while (!host.hasClient() && System.currentTimeMillis() < end)
				Thread.sleep(250);
			assertTrue(as instanceof MySurveyAppState_Remote, "the remote-controlled state");
			assertTrue(host.hasClient(), "the program connected to its host");

			Map<String, String> status = ask(host, atHost, "action=GetCurrentStatus&msgId=1");
			assertEquals("true", status.get("siteLoaded"), "the site is loaded: " + status);
			// Before any setstation, the first station view has no station key at all, so the
			// status holds null.
			assertEquals(null, status.get("station0"), "no station shown yet: " + status);

			assertEquals("true", ask(host, atHost, "action=setstation&station=" + SampleProject.STATION + "&msgId=2").get("ok"));
			// The station appears asynchronously. Status is requested again every 300 ms, for up
			// to 20 s, until station0 is set.
			end = System.currentTimeMillis() + 20_000;
			do {
				status = ask(host, atHost, "action=GetCurrentStatus&msgId=3");
			} while (status.get("station0") == null && System.currentTimeMillis() < end && sleep());
			assertEquals(SampleProject.STATION, status.get("station0"), "the station in the first station view: " + status);
		}
	}

	private static Map<String, String> ask(RemoteHost host, BlockingQueue<String> atHost, String message) throws InterruptedException
	{
		// Drops any earlier reply, so the poll below returns one that arrived after this request.
		atHost.clear();
		assertTrue(host.send(message));
		String answer = atHost.poll(20, TimeUnit.SECONDS);
		assertNotNull(answer, "no answer to " + message);
		return MySurveyExternalConnection.decode(answer);
	}

	private static boolean sleep() throws InterruptedException
	{
		Thread.sleep(300);
		return true;
	}
}
