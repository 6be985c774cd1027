/*
 * Starts a single program as bob once, on a fresh copy of the sample project whose per-user
 * settings point both share folders at a temporary shares directory, and both tests drive that
 * same running program. Neither test starts a second program for alice: aliceShares builds a share
 * archive from the bundled cylinder model and moves it into the watched folder. Each test then
 * polls bob's notifications and dialogs with the helpers of ShareSubscribeValidateTest. The first
 * test passes through Preferences and OK before the drop; the second subscribes to one share,
 * shares a group of bob's own and reads the Sharing dialog's table.
 */
package subscriptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static subscriptions.ShareSubscribeValidateTest.notification;
import static subscriptions.ShareSubscribeValidateTest.waitFor;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import io.gen.ZipUtils;
import components.notification.SubscriptionNotification;
import main.MySurveyAppState;
import orys.view.platines.CivilWorksFrameTest;
import preferences.Configuration_Dialog;
import sample.SampleProject;
import sample.StartTest;
import util.RvTranslation;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * bob's program watches the share folder that alice's shares are dropped in: a new share is still
 * notified after bob pressed OK in Preferences, and bob's "My shares" (toolbar Sharing) lists his
 * own shares, not the ones he subscribed to.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShareWatchAndListTest
{
	private Path m_dir, m_shares;
	private MySurveyAppState m_as;

	@BeforeAll
	void startBob() throws Exception
	{
		// Because this assumption sits in @BeforeAll, a headless run skips both tests before any
		// program is started.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		m_dir = Files.createTempDirectory("share-watch");
		m_shares = Files.createDirectories(m_dir.resolve("shares"));
		Path project = SampleProject.write(m_dir.resolve("b"));
		// Only bob's settings file is written, with the upload and the load share folder both set
		// to m_shares, so his program watches the very folder aliceShares drops into; the USERDATA
		// subfolder carries the name user.name is set to below.
		Files.writeString(Files.createDirectories(project.resolve("USERDATA/bob")).resolve("MySurvey.conf"),
				"SHAREFOLDER_PATH::" + m_shares + "\nSHAREFOLDERLOAD_PATH::" + m_shares + "\n");
		// These properties are set for the whole JVM before the program starts; user.home points
		// into the temporary directory.
		System.setProperty("user.home", m_dir.resolve("home").toString());
		System.setProperty("user.name", "bob");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		AtomicBoolean done = new AtomicBoolean();
		m_as = StartTest.start(done, w -> {}, "project=" + project);
		done.set(true);
		assertNotNull(m_as, "bob's program did not start");
	}

	@Test
	void aShareIsStillNotifiedAfterPreferencesOk() throws Exception
	{
		// The click goes through invokeLater so this thread stays free to poll for the dialog; if
		// the click opens a modal dialog, invokeAndWait would not return until it closed.
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(m_as.getCore().getFrame(), "Preferences", null)::doClick);
		// Scans the open windows every 250 ms for up to 20 seconds; on timeout waitFor returns
		// null, which the assertion below reports.
		Configuration_Dialog prefs = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Configuration_Dialog d && d.isShowing()) return d;
			return null;
		}, 20);
		assertNotNull(prefs, "the Preferences dialog");
		// bob changes a setting there and changes it back (the OK button waits for a change): the subscription folder stays
		String tooltipsOff = RvTranslation.getString("Configuration_Dialog.ttc.chckbxDsactiverLesInfosbulles");
		// Each button whose text is the translated tooltip label is clicked twice, so the setting
		// ends as it began; every button with that text is toggled, not just the first.
		SwingUtilities.invokeAndWait(() -> StartTest.buttons(prefs, new ArrayList<>()).stream().filter(b -> tooltipsOff.equals(b.getText()))
				.forEach(b -> { b.doClick(); b.doClick(); }));
		// The receiver of the method reference is evaluated here, so if no showing OK button is
		// found the null fails on this thread rather than on the event thread.
		SwingUtilities.invokeLater(ShareSubscribeValidateTest.button(prefs, "Configuration_Dialog.ttc.okButton")::doClick);
		// The ternary turns the dialog being gone into a non-null result, which is what stops
		// waitFor.
		assertNotNull(waitFor(() -> prefs.isShowing() ? null : true, 20), "Preferences closes on OK");
		// The drop comes only after Preferences has closed, so a notification afterwards shows the
		// folder is still watched once OK was pressed.
		aliceShares("Ducts");
		assertNotNull(waitFor(() -> notification(m_as, "Nouveau partage", "Ducts"), 30), "alice's new share is notified");
	}

	@Test
	void mySharesListsOnlyThisUsersShares() throws Exception
	{
		aliceShares("Pipes");
		SubscriptionNotification share = waitFor(() -> notification(m_as, "Nouveau partage", "Pipes"), 30);
		assertNotNull(share, "alice's share is notified");
		// The subscription is then checked through SubscriptionsManager, not the notification,
		// since the click runs later on the event thread.
		SwingUtilities.invokeLater(((AbstractButton) share.getValidateButton())::doClick);
		// The record is looked up by the absolute path of the dropped file, which aliceShares
		// names "<group> par alice.msz".
		assertNotNull(waitFor(() -> SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(m_shares.resolve("Pipes par alice.msz")).isLoaded() ? true : null, 60),
				"bob subscribed to alice's share");
		// Bob's own group goes through the property panel and share dialog without validation,
		// into the same folder alice's shares sit in.
		ShareSubscribeValidateTest.share(m_as, "Valves", 1, false);
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(m_as.getCore().getFrame(), "Sharing", null)::doClick);
		assertNotNull(waitFor(() -> m_as.getCore().get_ShareBrowserDialog().isShowing() ? true : null, 20), "the Sharing dialog");
		List<String> listed = new ArrayList<>();
		// The table is read on the event thread; each row gives the group name and the origin user
		// column's value.
		SwingUtilities.invokeAndWait(() -> {
			ShareManager.ShareTable table = m_as.getCore().get_ShareBrowserDialog().getShareManager().getShareTable();
			for (int row = 0; row < table.getRowCount(); row++)
				listed.add(table.getShareObject(row).getGroup().name() + " by " + table.getModel().getValueAt(row, ShareManager.ShareModelData.ShareColumn.originUserColumn.getIndex()));
		});
		// Only Valves by bob is expected: Pipes, which bob subscribed to, and Ducts, which the
		// other test may have dropped earlier, must both be missing.
		assertEquals(List.of("Valves by bob"), listed, "My shares");
	}

	/** alice's share of a group (her program's share file: the group's binary, her share's description in the zip comment), dropped in the folder. */
	private void aliceShares(String group) throws Exception
	{
		// Each group gets its own folder, so the archive holds only that group's entries.
		Path content = Files.createDirectories(m_dir.resolve("alice").resolve(group));
		// The path is relative, so it resolves against the working directory; the test must run
		// from the project root for the model to be found.
		try (InputStream in = Files.newInputStream(Path.of("src/main/resources/MODELES3D/Primitives/cylinder.msz")); ZipInputStream zip = new ZipInputStream(in)) {
			// Files.copy reads the ZipInputStream only to the end of the current entry; without a
			// replace option it throws if a target file already exists, so a group name can be
			// used only once per run.
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
				Files.copy(zip, content.resolve(e.getName().replace("cylinder", group + " par alice")));
		}
		// The same instant serves as both the share date and the group creation date.
		long now = System.currentTimeMillis();
		Path file = m_dir.resolve(group + " par alice.msz");
		// The zip comment carries the share's description as "KEY:: value" lines ending in CRLF,
		// and GROUPNAME matches the renamed entries.
		ZipUtils.zipFolder(content, "SHAREUSER:: alice\r\nUSERNAME:: alice\r\nSHAREDDATE:: " + now + "\r\nGROUPCREATED:: " + now
				+ "\r\nPROJECTNAME:: Sample\r\nGROUPNAME:: " + group + " par alice\r\nSHARED2ALL:: true\r\n\r\nFORMAT:: .msb\r\nFORMATVERSION:: v1.2\r\n", file);
		// The archive is built outside the watched folder and moved in atomically, so it appears
		// there only complete; both paths are under m_dir, on one file system, which ATOMIC_MOVE
		// requires.
		Files.move(file, m_shares.resolve(file.getFileName()), StandardCopyOption.ATOMIC_MOVE);
	}
}
