package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import main.launch.MySurvey_Application;
import util.RvTranslation;

/**
 * The program starts on the sample project as a user starts it: main(project=...), the first-start
 * dialogs answered as a user would (the user folder warning, the first-launch form, the terms of
 * use, accepted with their Agree button), up to the main window holding the loaded project.
 */
public class StartTest
{
	@TempDir
	Path dir;

	/** The error messages shown in dialogs while the start ran. */
	static final List<String> ERRORS = java.util.Collections.synchronizedList(new ArrayList<>());

	/** Clicks, as a user would, the button of the start dialogs that lets the start go on. */
	public static void answerDialogs(AtomicBoolean done)
	{
		answerDialogs(done, w -> {});
	}

	/** The same, letting the user fill each dialog (fill) before its button is clicked. */
	public static void answerDialogs(AtomicBoolean done, java.util.function.Consumer<Window> fill)
	{
		String agree = RvTranslation.getString("Dialog_UsageAgreement.ttc.AgreeButton");
		while (!done.get()) {
			try {
				SwingUtilities.invokeAndWait(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
						{
							javax.swing.JOptionPane pane = find((Container) w, javax.swing.JOptionPane.class);
							if (pane != null && pane.getMessageType() == javax.swing.JOptionPane.ERROR_MESSAGE)
								ERRORS.add(((JDialog) w).getTitle() + ": " + pane.getMessage());
							fill.accept(w);
							for (AbstractButton b : buttons(w, new ArrayList<>()))
								if (b.isShowing() && ("OK".equals(b.getText()) || agree.equals(b.getText()))) {
									b.doClick();
									return;
								}
						}
				});
				Thread.sleep(300);
			} catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Starts the program with the arguments, its dialogs answered (each filled first by fill) until
	 * done is set, and waits for its main window: the application state, or null.
	 */
	public static MySurveyAppState start(AtomicBoolean done, java.util.function.Consumer<Window> fill, String... args) throws InterruptedException
	{
		Thread clicker = new Thread(() -> answerDialogs(done, fill), "user");
		clicker.setDaemon(true);
		clicker.start();
		Thread start = new Thread(() -> MySurvey_Application.main(args), "start");
		start.setDaemon(true);
		start.start();
		long end = System.currentTimeMillis() + 50_000;
		while (System.currentTimeMillis() < end) {
			MySurveyAppState as = MySurveyAppState.getCurrent();
			if (as != null && as.isReady() && as.getCore() != null && as.getCore().getFrame() != null && as.getCore().getFrame().isShowing()) return as;
			Thread.sleep(250);
		}
		return null;
	}

	/** Starts the program on the project folder, its dialogs (and the program's questions) answered Yes until done is set. */
	public static MySurveyAppState startAnsweringYes(AtomicBoolean done, Path folder) throws InterruptedException
	{
		String yes = javax.swing.UIManager.getString("OptionPane.yesButtonText");
		return start(done, w -> {
			for (AbstractButton b : buttons(w, new ArrayList<>()))
				if (b.isShowing() && yes.equals(b.getText())) b.doClick();
		}, "project=" + folder);
	}

	public static List<AbstractButton> buttons(Container c, List<AbstractButton> found)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton b) found.add(b);
			if (k instanceof Container kc) buttons(kc, found);
		}
		return found;
	}

	/** The name of the station shown in a station view of the main window, or null. */
	public static String shownStation(MySurveyAppState as)
	{
		for (cysabex.DF_PovView v : as.getCore().df_PovViews())
			if (v.panel().locator() != null) return v.panel().locator().name();
		return null;
	}

	public static <T> T find(Container c, Class<T> cls)
	{
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k)) return cls.cast(k);
			if (k instanceof Container kc) {
				T t = find(kc, cls);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * Starts the program on the project folder, the start dialogs answered; the application state
	 * once the main window shows (null, or not ready, when the start did not finish in time).
	 */
	public static MySurveyAppState start(Path folder) throws InterruptedException
	{
		AtomicBoolean done = new AtomicBoolean();
		MySurveyAppState as = start(done, w -> {}, "project=" + folder);
		done.set(true);
		return as != null ? as : MySurveyAppState.getCurrent();
	}

	@Test
	void theProgramStartsOnTheSampleProjectAndShowsItInItsMainWindow() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(dir.resolve("sample"));
		MySurveyAppState as = start(folder);
		assertNotNull(as, "no application state");
		assertTrue(as.isReady(), "the start did not finish");

		// the project, its site structure, its station and its point cloud
		RvProject project = null;
		for (io.project.IRvProject p : RvProjectManager.getCurrent().getProjects())
			if (p instanceof RvProject rp && rp.getPath().toAbsolutePath().normalize().equals(folder.toAbsolutePath().normalize())) project = rp;
		assertNotNull(project, "the sample project is open");
		assertNotNull(project.getSiteStructure().getNodeByName(SampleProject.LEVEL));
		assertNotNull(project.getSiteStructure().getLocator(SampleProject.STATION), "the station is in the site structure");
		assertNotNull(project.getMainAcquisitionCampaign(), "the point cloud's campaign");
		assertEquals(SampleProject.POINTS, project.getMainAcquisitionCampaign().getOctree().getTotalPoints());
		assertNotNull(project.getDE(), "the project's data environment");

		// the main window shows the 3D view and the site browser
		JFrame frame = as.getCore().getFrame();
		assertTrue(frame.isShowing());
		assertNotNull(find(frame.getContentPane(), view.threed.RvPanel3D.class), "the 3D view");
		assertSame(as.siteBrowser(), find(frame.getContentPane(), app.site.RvSiteBrowser.class), "the site browser, the application's");
		assertSame(as.groupBrowser(), find(frame.getContentPane(), app.group.RvGroupBrowser.class), "the group browser, the application's");
		for (cysabex.DF_PovView v : as.getCore().df_PovViews()) assertNotNull(v.panel().customColor(), "a station view without its panel or colour");
		assertTrue(ERRORS.isEmpty(), "error dialogs during the start: " + ERRORS);

		// the main campaign's point cloud and the station are drawn in the main 3D view
		view.threed.RvPanel3D view3D = find(frame.getContentPane(), view.threed.RvPanel3D.class);
		long end = System.currentTimeMillis() + 20_000;
		while (view3D.canvas().nbPoints3D() < SampleProject.POINTS && System.currentTimeMillis() < end) Thread.sleep(250);
		assertEquals(SampleProject.POINTS, view3D.canvas().nbPoints3D(), "the point cloud in the 3D view");
		java.util.Set<object.misc.RvPovItem> stations = view3D.canvas().getDisplayedStationsCopy(project);
		assertEquals(1, stations.size(), "the station in the 3D view");
		assertEquals(SampleProject.STATION, stations.iterator().next().locator().name());
		assertTrue(as.getTextureResource("SCAN UNSELECTED").exists(), "the station marker's texture");
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
