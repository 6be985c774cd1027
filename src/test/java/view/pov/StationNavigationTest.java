/*
 * Starts the whole application once, from a sample project written to a temporary folder, then
 * drives its station view with a java.awt.Robot and reads results back from the canvas, Swing
 * components and screen pixels. One daemon thread answers start-up dialogs while another runs the
 * program's main method. Set-up polls the application state until the first station view's canvas
 * and key plan are both showing. The PER_CLASS lifecycle lets this single start serve every test.
 * The tests therefore share the program, the view's orientation and its settings, and several of
 * them click on the canvas before sending keys.
 */
package view.pov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Timeout;

import app.appstate.RvSelectionManager;
import app.site.RvSiteBrowser;
import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.actions.SimpleDockAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import components.panelStatus.PanelCoordinates;
import cysabex.DF_PovView;
import io.project.IRvProject;
import main.MySurveyAppState;
import main.launch.MySurvey_Application;
import pov.RvLocator;
import preferences.Translation;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import settings.RvGraphicalSettings;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import view.gen.RvPanel;
import view.keyplan.RvPanelKeyPlan;

/**
 * The station view of the program started with station=S1, used with the mouse and the keyboard:
 * a drag looks around, the arrow keys turn the view, = and numpad - move, Ctrl+= brightens, the key
 * plan shows over the panorama and its size button enlarges it, the Plan and the key plan show the
 * view's field of view, the status bar the point under the mouse (needs a display: run under Xvfb).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
// a deadlocked program holds the AWT lock, which the robot's input waits for
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StationNavigationTest
{
	/**
	 * The station view found during set-up, used by every test.
	 */
	private RvPanelPointOfView m_view;
	private Robot m_robot;
	/**
	 * Screen coordinates of the canvas centre, from which drags and clicks start.
	 */
	private Point m_center;

	@BeforeAll
	void start() throws Exception
	{
		// Without a display the whole class is skipped, not failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(Files.createTempDirectory("station-navigation").resolve("sample"));
		// Once set, the done flag stops the dialog-answering thread. Both helper threads are
		// daemons, so neither keeps the JVM alive.
		AtomicBoolean done = new AtomicBoolean();
		Thread clicker = new Thread(() -> StartTest.answerDialogs(done), "user");
		clicker.setDaemon(true);
		clicker.start();
		// main runs on its own thread so that set-up can poll while the program starts.
		Thread start = new Thread(() -> MySurvey_Application.main(new String[] { "project=" + folder, "station=" + SampleProject.STATION }), "start");
		start.setDaemon(true);
		start.start();
		// Polls every 500 ms for up to 60 s. Each condition is checked in order, so that the next
		// call is never made on a null state, core or view array.
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end && m_view == null) {
			Thread.sleep(500);
			MySurveyAppState as = MySurveyAppState.getCurrent();
			if (as == null || !as.isReady() || as.getCore() == null || as.getCore().df_PovViews() == null) continue;
			RvPanelPointOfView v = as.getCore().df_PovViews()[0].panel();
			// Both the canvas and the key plan must be on screen, because the tests read pixels
			// from both.
			if (v != null && v.canvas().isShowing() && v.keyplan() != null && v.keyplan().isShowing()) m_view = v;
		}
		done.set(true);
		assertNotNull(m_view, "the station view with its key plan");
		Thread.sleep(3000);
		// made once the program is up: a robot loads GTK, which the program's JavaFX start would then refuse
		m_robot = new Robot();
		Point[] at = new Point[1];
		// The screen location is read on the event thread. The centre is then half the canvas size
		// from it.
		SwingUtilities.invokeAndWait(() -> at[0] = m_view.canvas().getLocationOnScreen());
		m_center = new Point(at[0].x + m_view.canvas().getWidth() / 2, at[0].y + m_view.canvas().getHeight() / 2);
	}

	@AfterAll
	void close()
	{
		// not waited for: a deadlocked program would keep the test from ending
		if (MySurveyAppState.getCurrent() != null)
			SwingUtilities.invokeLater(() -> MySurveyAppState.getCurrent().getCore().getFrame().dispose());
	}

	@Test
	void aDragLooksAroundAndTheProgramStaysResponsive() throws Exception
	{
		// The pose before the drags, compared with the pose after them.
		Mat4d before = m_view.canvas().getLookAtInCommonSystem();
		// The drags run on their own thread so that the test thread can check for deadlock even if
		// the robot blocks. Each of the three drags takes 25 steps of (6,1) pixels, 30 ms apart,
		// and ends 150 px right and 25 px down, held 300 ms before release.
		Thread user = new Thread(() -> {
			for (int drag = 0; drag < 3; drag++) {
				m_robot.mouseMove(m_center.x, m_center.y);
				m_robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				for (int i = 1; i <= 25; i++) {
					m_robot.mouseMove(m_center.x + 6 * i, m_center.y + i);
					m_robot.delay(30);
				}
				m_robot.delay(300);
				m_robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			}
		}, "drag");
		user.setDaemon(true);
		user.start();
		user.join(20_000);
		// the renderer held the AWT lock waiting for the manipulator that the mouse thread held
		assertNull(ManagementFactory.getThreadMXBean().findDeadlockedThreads(), "deadlocked threads");
		assertFalse(user.isAlive(), "the drags ended");
		// A task posted to the event thread must complete within 10 s, which shows that thread is
		// not blocked.
		CompletableFuture<Boolean> edt = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> edt.complete(true));
		assertTrue(edt.get(10, TimeUnit.SECONDS), "the event thread answers");
		Mat4d after = m_view.canvas().getLookAtInCommonSystem();
		// epsilonEquals allows 0.05 per entry, so the pose must differ from the earlier one by
		// more than that.
		assertTrue(!after.epsilonEquals(before, 0.05), "the view turned: " + before + " -> " + after);
	}

	@Test
	void theArrowKeysTurnTheView() throws Exception
	{
		// Click 100 px below the centre before the key press.
		m_robot.mouseMove(m_center.x, m_center.y + 100);
		m_robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		m_robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(1000);
		Mat4d before = m_view.canvas().getLookAtInCommonSystem();
		// Left is held for 1 s, then the pose must have changed.
		m_robot.keyPress(KeyEvent.VK_LEFT);
		Thread.sleep(1000);
		m_robot.keyRelease(KeyEvent.VK_LEFT);
		Thread.sleep(500);
		Mat4d after = m_view.canvas().getLookAtInCommonSystem();
		assertTrue(!after.epsilonEquals(before, 0.05), "the view turned: " + before + " -> " + after);
	}

	@Test
	void theKeyPlanShowsOverThePanoramaAndItsSizeButtonEnlargesIt() throws Exception
	{
		RvPanelKeyPlan plan = m_view.keyplan();
		// The border colour comes from the key plan's MatteBorder, which the cast requires.
		Color border = ((MatteBorder) plan.getBorder()).getMatteColor();
		// its four buttons side by side at its first size, none over another
		List<Rectangle> buttons = new ArrayList<>();
		// Button bounds are converted to the plan's coordinates so that buttons in nested
		// containers compare in one space.
		SwingUtilities.invokeAndWait(() -> {
			for (AbstractButton b : StartTest.buttons(plan, new ArrayList<>()))
				buttons.add(SwingUtilities.convertRectangle(b.getParent(), b.getBounds(), plan));
		});
		// Exactly four buttons, no two overlapping. a == b skips comparing a rectangle with
		// itself.
		assertEquals(4, buttons.size(), "the key plan's buttons");
		for (Rectangle a : buttons)
			for (Rectangle b : buttons)
				assertTrue(a == b || !a.intersects(b), "key plan buttons over one another: " + buttons);
		Point[] at = new Point[2];
		SwingUtilities.invokeAndWait(() -> {
			at[0] = plan.getLocationOnScreen();
			// Searched recursively by action command. The click point is then moved to the
			// button's centre.
			AbstractButton size = find(plan, "SIZE1 ACTION");
			at[1] = size.getLocationOnScreen();
			at[1].translate(size.getWidth() / 2, size.getHeight() / 2);
		});
		// its left border, drawn over the canvas
		assertEquals(border.getRGB(), m_robot.getPixelColor(at[0].x + 1, at[0].y + 100).getRGB(), "the key plan's border");
		m_robot.mouseMove(at[1].x, at[1].y);
		Thread.sleep(300);
		m_robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		m_robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(1500);
		// After the click the plan is 300 wide, so x + 298 is inside its right border, whose
		// columns end at 299.
		assertEquals(300, plan.getWidth(), "the key plan's side after a click on its size button");
		assertEquals(border.getRGB(), m_robot.getPixelColor(at[0].x + 298, at[0].y + 250).getRGB(), "the enlarged key plan's right border");
	}

	@Test
	void theStationViewsTitleBarActionsHaveWords() throws Exception
	{
		DockActionSource actions = MySurveyAppState.getCurrent().getCore().df_PovViews()[0].getGlobalActionOffers();
		for (int i = 0; i < actions.getDockActionCount(); i++)
			if (actions.getDockAction(i) instanceof SimpleDockAction a)
				assertTrue(a.getText() != null && !a.getText().isBlank() && !a.getText().contains(".ttc.") && !"Check".equals(a.getText()),
						"a title-bar action without words: " + a.getText());
	}

	@Test
	void theColourButtonAndItsSwitchShowTheImagesColour() throws Exception
	{
		// The colour button is found by comparing its text with the translated label.
		DF_PovView pov = MySurveyAppState.getCurrent().getCore().df_PovViews()[0];
		DockActionSource actions = pov.getGlobalActionOffers();
		SimpleSelectableAction colour = null;
		for (int i = 0; i < actions.getDockActionCount(); i++)
			if (actions.getDockAction(i) instanceof SimpleSelectableAction a && Translation.getString("DF_PovView.ttc.9").equals(a.getText()))
				colour = a;
		assertNotNull(colour, "the colour button");
		SimpleSelectableAction button = colour;
		// Slots 0 and 1 hold the state after the first click, slots 2 and 3 the state after the
		// switch back. They are filled on the event thread and read once invokeAndWait has
		// returned.
		boolean[] state = new boolean[4];
		// a click on the button of the loaded station in grey, as the button's own handler does it
		assertTrue(UserDriver.waitFor(() -> !m_view.blockImageTypeChanges(), 60), "the station loaded");
		SwingUtilities.invokeAndWait(() -> {
			// Toggles the selection for this dockable through the action itself rather than by a
			// mouse click.
			button.setSelected(pov, !button.isSelected(pov));
			state[0] = button.isSelected(pov);
			state[1] = m_view.imageType().getMode() == RvLocator.ImageMode.COLOR;
		});
		assertTrue(state[0] && state[1], "the button selected and the image in colour after the click: " + state[0] + " " + state[1]);
		// the switch back to grey
		assertTrue(UserDriver.waitFor(() -> !m_view.blockImageTypeChanges(), 60), "the colour images loaded");
		SwingUtilities.invokeAndWait(() -> {
			// The switch must both deselect the button and bring the image back to grey.
			pov.switchButtonColorBW();
			state[2] = button.isSelected(pov);
			state[3] = m_view.imageType().getMode() == RvLocator.ImageMode.COLOR;
		});
		assertTrue(!state[2] && !state[3], "the button not selected and the image in grey after the switch: " + state[2] + " " + state[3]);
		assertTrue(UserDriver.waitFor(() -> !m_view.blockImageTypeChanges(), 60), "the grey images loaded");
	}

	@Test
	void equalsAndNumpadMinusMoveOnceAndCtrlEqualsOnlyBrightens() throws Exception
	{
		m_robot.mouseMove(m_center.x, m_center.y + 100);
		m_robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		m_robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(1000);
		// One = step narrows the field of view to 0.9 of its value. Numpad - must restore it to
		// within 1e-9.
		double fov = m_view.canvas().fieldOfView();
		type(KeyEvent.VK_EQUALS);
		assertEquals(0.9 * fov, m_view.canvas().fieldOfView(), 1e-9, "= moves forward one step (the station view narrows its field)");
		type(KeyEvent.VK_SUBTRACT);
		assertEquals(fov, m_view.canvas().fieldOfView(), 1e-9, "numpad - moves back one step");
		// The brightness is a static setting, read before Ctrl+= is pressed.
		float brightness = RvGraphicalSettings.SETTING_BRIGHTNESS;
		// Ctrl let go before the = key, as a user often does
		m_robot.keyPress(KeyEvent.VK_CONTROL);
		m_robot.keyPress(KeyEvent.VK_EQUALS);
		m_robot.keyRelease(KeyEvent.VK_CONTROL);
		m_robot.keyRelease(KeyEvent.VK_EQUALS);
		handled();
		// Exactly one LEVEL_STEP brighter, with no move.
		assertEquals(brightness + RvGraphicalSettings.LEVEL_STEP, RvGraphicalSettings.SETTING_BRIGHTNESS, 1e-6, "Ctrl+= raises the brightness one step");
		assertEquals(fov, m_view.canvas().fieldOfView(), 1e-9, "Ctrl+= does not move");
		// Ctrl+0 gives the brightness back
		m_robot.keyPress(KeyEvent.VK_CONTROL);
		type(KeyEvent.VK_0);
		m_robot.keyRelease(KeyEvent.VK_CONTROL);
	}

	/** Presses and lets go the key, then waits for the program to handle it. */
	private void type(int keyCode) throws InterruptedException
	{
		m_robot.keyPress(keyCode);
		m_robot.keyRelease(keyCode);
		handled();
	}

	private void handled() throws InterruptedException
	{
		// The first wait flushes the robot's events and the pause lets the program handle them.
		// The second wait covers events queued during that handling.
		m_robot.waitForIdle();
		Thread.sleep(800);
		m_robot.waitForIdle();
	}

	@Test
	void thePlanAndTheKeyPlanShowTheFieldOfViewTurningWithTheView() throws Exception
	{
		// Level 0 chosen in the Site browser, as a user shows it in the Plan
		MySurveyAppState as = MySurveyAppState.getCurrent();
		Rectangle[] cell = new Rectangle[1];
		// Row 0 is expanded so that the level row is listed. Its cell is moved to screen
		// coordinates by the browser's screen location, and if several rows match, the last one
		// wins.
		SwingUtilities.invokeAndWait(() -> {
			RvSiteBrowser browser = as.siteBrowser();
			browser.expandRow(0);
			for (int row = 0; row < browser.getRowCount(); row++)
				if (SampleProject.LEVEL.equals(String.valueOf(browser.getValueAt(row, 0)))) {
					cell[0] = browser.getCellRect(row, 0, true);
					cell[0].translate(browser.getLocationOnScreen().x, browser.getLocationOnScreen().y);
				}
		});
		m_robot.mouseMove(cell[0].x + cell[0].width / 2, cell[0].y + cell[0].height / 2);
		m_robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		m_robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// The Plan is the ortho panel of the site node container, and the key plan's top view is
		// its level panel.
		RvPanel plan = as.siteNodeContainer().panelOrtho(), keyPlan = m_view.keyplan().siteLevelPanel();
		Vector3d ahead = m_view.canvas().getTowards();
		// Both top views must show the sector along the current viewing direction.
		assertTrue(UserDriver.waitFor(() -> inSector(plan, ahead) && inSector(keyPlan, ahead), 20), "the sector ahead of S1 in the Plan and the key plan");

		// the view turned by its arrow key, by more than its field of view
		m_robot.mouseMove(m_center.x, m_center.y + 100);
		m_robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		m_robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(500);
		// Left is held until the view is more than 1.2 rad from the earlier direction, which the
		// assert at 758 relies on to move the sector clear of it.
		m_robot.keyPress(KeyEvent.VK_LEFT);
		UserDriver.waitFor(() -> m_view.canvas().getTowards().angle(ahead) > 1.2, 20);
		m_robot.keyRelease(KeyEvent.VK_LEFT);
		Vector3d turned = m_view.canvas().getTowards();
		assertTrue(UserDriver.waitFor(() -> inSector(plan, turned) && inSector(keyPlan, turned) && !inSector(plan, ahead) && !inSector(keyPlan, ahead), 20),
				"the sector turned with the view in the Plan and the key plan");
	}

	/**
	 * Whether the top view shows the sector's dark blue (the station view's blue over the map, not
	 * the map's blue wall or its grid) 1 m from the station, horizontally along the direction.
	 */
	private boolean inSector(RvPanel topView, Vector3d direction)
	{
		// The eye is the station's position. Dropping y keeps the test point at eye height, 1 m
		// away horizontally.
		Point3d eye = m_view.canvas().getCameraCoordinates(null);
		Vector3d d = new Vector3d(direction.x, 0, direction.z);
		d.normalize();
		Point2d px = topView.canvas().getImagePlateCoordinates(eye.x + d.x, eye.y, eye.z + d.z, null);
		Point at = topView.canvas().getLocationOnScreen();
		// The screen pixel at the projected point must be dark blue: red below 90, blue above red
		// by more than 40, and blue below 160.
		Color c = m_robot.getPixelColor(at.x + (int) px.x, at.y + (int) px.y);
		return c.getRed() < 90 && c.getBlue() - c.getRed() > 40 && c.getBlue() < 160;
	}

	@Test
	void theStatusBarShowsTheCoordinatesOfThePointUnderTheMouse() throws Exception
	{
		// The status bar's coordinate panel. Its text fields are taken in component order as X, Y
		// and Z.
		PanelCoordinates coordinates = StartTest.find(MySurveyAppState.getCurrent().getCore().getFrame().getContentPane(), PanelCoordinates.class);
		List<JTextField> fields = new ArrayList<>();
		for (Component k : coordinates.getComponents())
			if (k instanceof JTextField f) fields.add(f);
		assertEquals(3, fields.size(), "the status bar's X, Y, Z");
		// the mouse over a wall of the panorama at the eye's height (the blue wall at z = 0 or the ochre
		// one at x = 0, the view turned as the other tests left it), below the key plan
		Point at = m_view.canvas().getLocationOnScreen();
		Point3d eye = m_view.canvas().getCameraCoordinates(null);
		Vector3d towards = m_view.canvas().getTowards();
		Point mouse = null;
		// Tries i from 1 to 15, points on the wall z = 0 at x = 0.5i and on the wall x = 0 at z =
		// 0.2i, all at eye height. It keeps the first that lies ahead of the eye (positive
		// horizontal dot product with towards) and projects at least 60 px inside the canvas edges
		// and 20 px below the key plan.
		for (int i = 1; i < 16 && mouse == null; i++)
			for (Point3d wall : new Point3d[] { new Point3d(i * 0.5, eye.y, 0), new Point3d(0, eye.y, i * 0.2) }) {
				Point2d px = m_view.canvas().getImagePlateCoordinates(wall.x, wall.y, wall.z, null);
				if (mouse == null && (wall.x - eye.x) * towards.x + (wall.z - eye.z) * towards.z > 0 && px.x > 60 && px.x < m_view.canvas().getWidth() - 60
						&& px.y > m_view.keyplan().getHeight() + 20 && px.y < m_view.canvas().getHeight() - 60)
					mouse = new Point(at.x + (int) px.x, at.y + (int) px.y);
			}
		assertNotNull(mouse, "a wall in sight");
		// The pointer arrives at the point by a move from 6 px above it.
		m_robot.mouseMove(mouse.x, mouse.y - 6);
		Thread.sleep(300);
		m_robot.mouseMove(mouse.x, mouse.y);
		// the point shown lies on the mouse's ray, in the status bar's coordinate system
		Vector3d ray = m_view.canvas().getClickedDirection(mouse.x - at.x, mouse.y - at.y, null);
		var cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		// The eye and the eye plus the ray are both converted into the status bar's coordinate
		// system, so that axis is the ray's direction in that system.
		Point3d from = IRvProject.fromCommonToSystemReal(eye.x, eye.y, eye.z, cs), along = IRvProject.fromCommonToSystemReal(eye.x + ray.x, eye.y + ray.y, eye.z + ray.z, cs);
		Vector3d axis = new Vector3d(along.x - from.x, along.y - from.y, along.z - from.z);
		axis.normalize();
		double[] off = new double[2];
		boolean onRay = UserDriver.waitFor(() -> {
			double[] v = new double[3];
			for (int i = 0; i < 3; i++) {
				// Takes the first number in the field, with '.' or ',' as decimal separator, and
				// parses it with '.'.
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?[0-9]+([.,][0-9]+)?").matcher(fields.get(i).getText());
				if (!m.find()) return false;
				v[i] = Double.parseDouble(m.group().replace(',', '.'));
			}
			Vector3d toPoint = new Vector3d(v[0] - from.x, v[1] - from.y, v[2] - from.z);
			// off[0] is the distance along the ray. off[1] is the distance from the ray, the
			// length of toPoint × axis, since axis has unit length. The point must lie between 0.5
			// and 10 along the ray and less than 0.03 from it.
			off[0] = toPoint.dot(axis);
			Vector3d side = new Vector3d();
			side.cross(toPoint, axis);
			off[1] = side.length();
			return off[0] > 0.5 && off[0] < 10 && off[1] < 0.03;
		}, 20);
		assertTrue(onRay, "the status bar shows the scanned point under the mouse: " + fields.get(0).getText() + " " + fields.get(1).getText() + " "
				+ fields.get(2).getText() + " (" + off[0] + " m along the mouse's ray, " + off[1] + " m off it)");
	}

	/**
	 * Depth-first search through nested containers. It returns the first button with that action
	 * command, or null.
	 */
	private static AbstractButton find(Container c, String actionCommand)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton b && actionCommand.equals(b.getActionCommand())) return b;
			if (k instanceof Container kc) {
				AbstractButton b = find(kc, actionCommand);
				if (b != null) return b;
			}
		}
		return null;
	}
}
