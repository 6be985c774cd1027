package app.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;

/**
 * In the started program, an item's row and a group's row of the Groups browser, dragged with the
 * mouse onto a group's row, are moved into that group, also after the project is opened again.
 * Needs a display (Xvfb).
 */
class GroupDragTest
{
	@TempDir
	Path dir;

	/** Made once the program runs (a robot made before loads GTK for the screen, and JavaFX then cannot load its own). */
	static Robot ROBOT;

	/** The screen point of the middle of the first cell of the row whose name starts so (its folded rows opened). */
	static Point row(RvGroupBrowser b, String name) throws Exception
	{
		Point p = new Point(-1, -1);
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < b.getRowCount(); r++) b.expandRow(r);
			for (int r = 0; r < b.getRowCount(); r++)
				if (String.valueOf(b.getValueAt(r, 0)).trim().startsWith(name)) {
					Rectangle cell = b.getCellRect(r, 0, true);
					p.setLocation(cell.getCenterX(), cell.getCenterY());
					SwingUtilities.convertPointToScreen(p, b);
				}
		});
		if (p.x < 0) throw new IllegalStateException("no row " + name);
		return p;
	}

	/** Presses the mouse on the row, moves it in steps onto the other and releases it there. */
	static void drag(RvGroupBrowser b, String from, String to) throws Exception
	{
		Point a = row(b, from), z = row(b, to);
		ROBOT.mouseMove(a.x, a.y);
		Thread.sleep(300);
		ROBOT.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++) {
			Thread.sleep(50);
			ROBOT.mouseMove(a.x + (z.x - a.x) * i / 20, a.y + (z.y - a.y) * i / 20);
		}
		Thread.sleep(300);
		ROBOT.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	@Test
	void anItemAndAGroupDraggedOntoAGroupAreMovedIntoIt() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		MySurveyAppState as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
		ROBOT = new Robot();
		ROBOT.setAutoWaitForIdle(true); // each step once the program has taken the last one
		RvProject project = UserDriver.project();
		RvGenericCylinderItem pump = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
		SwingUtilities.invokeAndWait(() -> {
			long root = project.getDE().getDefaultGroup().id();
			project.getGroupStructure().createGroupStructureNode("Target", 0, root, null);
			project.getGroupStructure().createGroupStructureNode("Other", 0, root, null);
			pump.name("Pump", false);
			pump.set_DUM(new Point3d(1, 1, 0.5), new Point3d(1, 1, 2.5), 0.2);
			pump.introduceToDE(project.getDE().getDefaultGroup(), null);
		});
		// the Groups browser's tab clicked
		RvGroupBrowser b = as.groupBrowser();
		Point tab = new Point();
		SwingUtilities.invokeAndWait(() -> {
			Component dock = b;
			while (!(dock.getParent() instanceof JTabbedPane)) dock = dock.getParent();
			JTabbedPane tabs = (JTabbedPane) dock.getParent();
			Rectangle r = tabs.getBoundsAt(tabs.indexOfComponent(dock));
			tab.setLocation(r.getCenterX(), r.getCenterY());
			SwingUtilities.convertPointToScreen(tab, tabs);
		});
		ROBOT.mouseMove(tab.x, tab.y);
		ROBOT.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		ROBOT.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		assertTrue(UserDriver.waitFor(b::isShowing, 60), "the Groups browser shows");

		drag(b, "Pump", "Target");
		assertTrue(UserDriver.waitFor(() -> "Target".equals(pump.getGroup().getName()), 60), "the item dragged into the group: in " + pump.getGroup().getName());
		drag(b, "Other", "Target");
		assertTrue(UserDriver.waitFor(() -> "Target".equals(project.getGroupStructure().getFirstGroupNodeByName("Other", true).parent().name()), 60),
			"the group dragged into the group");
		// a group dragged into its own subgroup is refused; the browser still shows a group made afterwards
		drag(b, "Target", "Other");
		SwingUtilities.invokeAndWait(() -> project.getGroupStructure().createGroupStructureNode("Later", 0, project.getDE().getDefaultGroup().id(), null));
		assertTrue(UserDriver.waitFor(() -> { try { return row(b, "Later") != null; } catch (Exception e) { return false; } }, 60), "a group made after a refused drag shows");

		SwingUtilities.invokeAndWait(() -> RvProjectManager.getCurrent().reloadProject(project, null, 0, true)); // as the Load entry of its menu runs it
		RvGroupStructureNode target = project.getGroupStructure().getFirstGroupNodeByName("Target", true);
		assertEquals(List.of("Pump"), target.getItemGroup().items().stream().map(RvDEItem::getName).toList(), "the item in the group after reopening");
		assertEquals(List.of("Other"), target.children().stream().map(RvGroupStructureNode::name).toList(), "the group in the group after reopening");
		SwingUtilities.invokeAndWait(() -> as.getCore().getFrame().dispose());
	}
}
