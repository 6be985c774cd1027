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
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Timeout;

import main.MySurveyAppState;
import main.launch.MySurvey_Application;
import sample.SampleProject;
import sample.StartTest;
import tuples.Matrices.Mat4d;
import view.keyplan.RvPanelKeyPlan;

/**
 * The station view of the program started with station=S1, used with the mouse and the keyboard:
 * a drag looks around, the arrow keys turn the view, the key plan shows over the panorama and its
 * size button enlarges it (needs a display: run under Xvfb).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
// a deadlocked program holds the AWT lock, which the robot's input waits for
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StationNavigationTest
{
	private RvPanelPointOfView m_view;
	private Robot m_robot;
	private Point m_center;

	@BeforeAll
	void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		Path folder = SampleProject.write(Files.createTempDirectory("station-navigation").resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		Thread clicker = new Thread(() -> StartTest.answerDialogs(done), "user");
		clicker.setDaemon(true);
		clicker.start();
		Thread start = new Thread(() -> MySurvey_Application.main(new String[] { "project=" + folder, "station=" + SampleProject.STATION }), "start");
		start.setDaemon(true);
		start.start();
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end && m_view == null) {
			Thread.sleep(500);
			MySurveyAppState as = MySurveyAppState.getCurrent();
			if (as == null || !as.isReady() || as.getCore() == null || as.getCore().df_PovViews() == null) continue;
			RvPanelPointOfView v = as.getCore().df_PovViews()[0].panel();
			if (v != null && v.canvas().isShowing() && v.keyplan() != null && v.keyplan().isShowing()) m_view = v;
		}
		done.set(true);
		assertNotNull(m_view, "the station view with its key plan");
		Thread.sleep(3000);
		// made once the program is up: a robot loads GTK, which the program's JavaFX start would then refuse
		m_robot = new Robot();
		Point[] at = new Point[1];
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
		Mat4d before = m_view.canvas().getLookAtInCommonSystem();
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
		CompletableFuture<Boolean> edt = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> edt.complete(true));
		assertTrue(edt.get(10, TimeUnit.SECONDS), "the event thread answers");
		Mat4d after = m_view.canvas().getLookAtInCommonSystem();
		assertTrue(!after.epsilonEquals(before, 0.05), "the view turned: " + before + " -> " + after);
	}

	@Test
	void theArrowKeysTurnTheView() throws Exception
	{
		m_robot.mouseMove(m_center.x, m_center.y + 100);
		m_robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		m_robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(1000);
		Mat4d before = m_view.canvas().getLookAtInCommonSystem();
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
		Color border = ((MatteBorder) plan.getBorder()).getMatteColor();
		Point[] at = new Point[2];
		SwingUtilities.invokeAndWait(() -> {
			at[0] = plan.getLocationOnScreen();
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
		assertEquals(300, plan.getWidth(), "the key plan's side after a click on its size button");
		assertEquals(border.getRGB(), m_robot.getPixelColor(at[0].x + 298, at[0].y + 250).getRGB(), "the enlarged key plan's right border");
	}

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
