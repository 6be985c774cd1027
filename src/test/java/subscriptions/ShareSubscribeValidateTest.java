package subscriptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import components.notification.SubscriptionNotification;
import main.MySurveyAppState;
import notifications.IRvNotification;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.StartTest;
import tuples.Points.Point3d;
import util.RvSystemDef;
import util.RvTranslation;
import util.config.RvConfiguration;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * Sharing through a folder as two users run it, each in his program on his copy of the project
 * (their settings name the same share folder; the project names bob its validator): alice (this
 * JVM) shares a group from its property panel; bob (a second program, {@link #main}) is told of it
 * and subscribes from the notification, receiving its items. Two shares alice submits to
 * validation come to bob, who controls them from their notifications, validates one and refuses
 * the other; alice is told of both. A group alice shares with the default settings gets the share
 * dialog's name.
 */
class ShareSubscribeValidateTest
{
	@TempDir
	Path dir;

	@Test
	void aliceSharesBobSubscribesThenValidatesOneShareAndRefusesAnother() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path shares = Files.createDirectories(dir.resolve("shares")), valid = Files.createDirectories(dir.resolve("valid"));
		Path projectA = copyFor("alice", dir.resolve("a"), shares, valid), projectB = copyFor("bob", dir.resolve("b"), shares, valid);

		Process bob = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
				"-Duser.home=" + dir.resolve("bob"), "-Duser.name=bob", "-cp", System.getProperty("java.class.path"),
				ShareSubscribeValidateTest.class.getName(), "project=" + projectB).redirectErrorStream(true).start();
		BlockingQueue<String> bobSays = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				new BufferedReader(new InputStreamReader(bob.getInputStream())).lines().filter(l -> l.startsWith("BOB ")).forEach(bobSays::add);
			} catch (java.io.UncheckedIOException e) {
				// bob's program ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			System.setProperty("user.home", dir.resolve("alice").toString());
			System.setProperty("user.name", "alice");
			RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
			AtomicBoolean done = new AtomicBoolean();
			MySurveyAppState as = StartTest.start(done, w -> {}, "project=" + projectA);
			done.set(true);
			assertNotNull(as, "alice's program did not start");
			assertEquals("BOB READY", bobSays.poll(90, TimeUnit.SECONDS), "bob's program did not start");

			share(as, "Pipes", 2, false);
			assertTrue(Files.exists(shares.resolve("Pipes par alice.msz")), "the share file");
			assertEquals("BOB RECEIVED 2", bobSays.poll(60, TimeUnit.SECONDS), "bob subscribed and got the group's items");

			share(as, "Valves", 1, true);
			assertNotNull(waitFor(() -> notification(as, "Validation du partage", "Valves"), 60), "alice is told of the validation");
			// bob's program copies the share there after writing it back validated (which alice is told of)
			assertNotNull(waitFor(() -> Files.exists(valid.resolve("Valves par alice.msz")) ? true : null, 30), "the validated share in the validation folder");

			share(as, "Ducts", 1, true);
			assertNotNull(waitFor(() -> notification(as, "Refus du partage", "Ducts"), 60), "alice is told of the refusal");
			assertEquals("not in this room", SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(shares.resolve("Ducts par alice.msz")).getComment());
			assertEquals(ShareValidationState.REFUSED, SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(shares.resolve("Ducts par alice.msz")).getValidationState());
			assertEquals("BOB SHARES []", bobSays.poll(60, TimeUnit.SECONDS), "bob's My shares: alice's shares he subscribed to or controlled are not his");

			// a group not shared yet, shared with the default settings, is named as the share dialog names it
			RvProject project = RvSelectionManager.getActiveProject();
			String[] shared = new String[1];
			SwingUtilities.invokeAndWait(() -> shared[0] = ShareUtil.shareGroupBase(as.getCore().getFrame(), project.getGroupStructure()
					.createGroupStructureNode("Pumps", 0, project.getDE().getDefaultGroup().id(), null).getItemGroup(), RvConfiguration.getcurrent(), as));
			assertTrue(shared[0].startsWith("FILEOK:"), shared[0]);
			assertTrue(Files.exists(shares.resolve("Pumps par alice.msz")), "the share file: " + shared[0]);
		} finally {
			bob.destroy();
		}
	}

	/** A copy of the sample for the user: his settings of the project name the share folder; bob validates. */
	static Path copyFor(String user, Path folder, Path shares, Path valid) throws Exception
	{
		SampleProject.write(folder);
		Path settings = Files.createDirectories(folder.resolve("USERDATA").resolve(user)).resolve("MySurvey.conf");
		Files.writeString(settings, "SHAREFOLDER_PATH::" + shares + "\nSHAREFOLDERLOAD_PATH::" + shares + "\n");
		Files.writeString(folder.resolve("DATA/project.conf"), "SHAREPOLICY::VALIDATION\nVALIDATIONFOLDERS::" + valid
				+ "\nSECTIONSTART::MONITORS\nBOB::validation\nSECTIONEND::MONITORS\n", java.nio.file.StandardOpenOption.APPEND);
		return folder;
	}

	/** Alice's group of cylinders, selected, shared from the property panel's button (submitted to validation or not). */
	static void share(MySurveyAppState as, String name, int cylinders, boolean validation) throws Exception
	{
		RvProject project = RvSelectionManager.getActiveProject();
		RvDEItemGroup[] group = new RvDEItemGroup[1];
		SwingUtilities.invokeAndWait(() -> {
			group[0] = project.getGroupStructure().createGroupStructureNode(name, 0, project.getDE().getDefaultGroup().id(), null).getItemGroup();
			for (int i = 0; i < cylinders; i++) {
				RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
				cylinder.set_DUM(new Point3d(1 + i, 1, 0.5), new Point3d(1 + i, 1, 2.5), 0.2);
				cylinder.introduceToDE(group[0], null);
			}
		});
		SwingUtilities.invokeAndWait(() -> RvSelectionManager.getCurrent().selectElement(group[0]));
		// the property panel takes the selection later, on the event thread (over a second later on a busy machine): until it
		// shows the group (its panel is in once the event thread is past), its share button is the previous group's
		waitFor(() -> as.getCore().getPropProvider() == group[0] ? true : null, 30);
		SwingUtilities.invokeAndWait(() -> {});
		AbstractButton shareButton = waitFor(() -> button(as.getCore().getFrame(), "PM_RvDEItemGroup.ttc.shareGroup"), 60);
		SwingUtilities.invokeLater(shareButton::doClick);
		Dialog_NewShare dialog = waitFor(ShareSubscribeValidateTest::shareDialog, 60);
		if (validation) SwingUtilities.invokeAndWait(button(dialog, "Dialog_NewShare.rdbtnNewRadioButton.text")::doClick);
		SwingUtilities.invokeLater(button(dialog, "Dialog_NewShare.ttc.btnValidate")::doClick);
		assertNotNull(waitFor(() -> shareDialog() == null ? true : null, 20), "the share dialog closes");
	}

	/** Bob's program: he subscribes to the new share, then controls the shares submitted to validation. */
	public static void main(String[] args) throws Exception
	{
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = StartTest.start(done, w -> {}, args);
		done.set(true);
		System.out.println("BOB READY");
		SubscriptionNotification share = waitFor(() -> notification(as, "Nouveau partage", "Pipes"), 120);
		SwingUtilities.invokeLater(((AbstractButton) share.getValidateButton())::doClick);
		waitFor(() -> SubscriptionsManager.getCurrent().Count() > 0 && SubscriptionsManager.getCurrent().getRecord(0).isLoaded() ? true : null, 60);
		AtomicInteger items = new AtomicInteger();
		RvSelectionManager.getActiveProject().getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.Subscriptions).forAllItemsRecursive(item -> items.incrementAndGet());
		System.out.println("BOB RECEIVED " + items.get());
		for (String refusal : new String[] { null, "not in this room" }) {
			String group = (refusal == null) ? "Valves" : "Ducts";
			SubscriptionNotification pending = waitFor(() -> notification(as, "En attente de validation", group), 120);
			SwingUtilities.invokeLater(((AbstractButton) pending.getSubscribeButton())::doClick);
			Dialog_NewShare control = waitFor(ShareSubscribeValidateTest::shareDialog, 20);
			if (refusal != null) {
				SwingUtilities.invokeAndWait(() -> StartTest.find(control, JTextArea.class).setText(refusal));
				SwingUtilities.invokeLater(button(control, "Dialog_NewShare.ttc.btnRefuse")::doClick);
			} else SwingUtilities.invokeLater(button(control, "Dialog_NewShare.ttc.btnValidate2")::doClick);
			waitFor(() -> notification(as, "En attente de validation", group) == pending ? null : true, 30);
		}
		List<String> mine = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			ShareManager.ShareTable table = as.getCore().get_ShareBrowserDialog().getShareManager().getShareTable();
			for (int row = 0; row < table.getRowCount(); row++) mine.add(table.getShareObject(row).getGroup().name());
		});
		System.out.println("BOB SHARES " + mine);
	}

	/** The notification of this title about the group. */
	static SubscriptionNotification notification(MySurveyAppState as, String title, String group)
	{
		for (IRvNotification n : as.getNotificationManager().getNotifications())
			if (n instanceof SubscriptionNotification s && s.getTitle().toLowerCase().startsWith(title.toLowerCase())
					&& mentions(s, "Groupe : " + group)) return s;
		return null;
	}

	static boolean mentions(java.awt.Container c, String text)
	{
		for (java.awt.Component k : c.getComponents())
			if ((k instanceof JLabel l && l.getText() != null && l.getText().startsWith(text)) || (k instanceof java.awt.Container kc && mentions(kc, text))) return true;
		return false;
	}

	static Dialog_NewShare shareDialog()
	{
		for (Window w : Window.getWindows())
			if (w instanceof Dialog_NewShare d && d.isShowing()) return d;
		return null;
	}

	static AbstractButton button(Window w, String key)
	{
		for (AbstractButton b : StartTest.buttons(w, new ArrayList<>()))
			if (b.isShowing() && RvTranslation.getString(key).equals(b.getText())) return b;
		return null;
	}

	static <T> T waitFor(Supplier<T> what, int seconds) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		for (T t = what.get(); System.currentTimeMillis() < end; t = what.get()) {
			if (t != null) return t;
			Thread.sleep(250);
		}
		return what.get();
	}
}
