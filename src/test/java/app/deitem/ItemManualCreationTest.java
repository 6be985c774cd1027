package app.deitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.jogamp.vecmath.Point2d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import view.threed.RvPanel3D;

/**
 * In the started program (behind the licence check, an edition that creates items), items are
 * created by hand as a user does: the toolbar's Create menu, then clicks on points of the cloud in
 * the 3D view. Each one is drawn in the 3D view, listed under its group in the Groups browser and
 * stored in the project's database. Needs a display (Xvfb).
 */
class ItemManualCreationTest
{
	@TempDir
	static Path dir;

	static MySurveyAppState as;
	static RvPanel3D view;
	static RvProject project;

	/** How far from the clicked point the picked one may be: the picking may take a neighbour of the grid nearer the eye. */
	static final double PICKED = 0.2;

	/** A point of the sample's floor grid (i, j from 0 to 39), where the cloud is picked. */
	static Point3d floor(int i, int j)
	{
		return new Point3d(0.1 + i * 0.195, 0.1 + j * 0.195, 0);
	}

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		Path folder = SampleProject.write(dir.resolve("sample"));
		as = StartTest.start(folder);
		assertNotNull(as, "no application state");
		view = find(as.getCore().getFrame(), RvPanel3D.class, null);
		assertNotNull(view, "the 3D view");
		project = (RvProject) RvProjectManager.getCurrent().getProjects().get(0);
		Thread.sleep(3000);
	}

	@AfterAll
	static void close() throws Exception
	{
		if (as != null) SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	static <T extends Component> T find(Container c, Class<T> cls, String text)
	{
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k) && (text == null || k instanceof AbstractButton b && text.equals(b.getText()))) return cls.cast(k);
			if (k instanceof Container kc) {
				T t = find(kc, cls, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Opens the toolbar's Create menu and clicks the entry. */
	static void startCreating(String entry) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> find(as.getCore().getFrame(), javax.swing.JButton.class, "Create").doClick());
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				javax.swing.JMenuItem item = find(w, javax.swing.JMenuItem.class, entry);
				if (item != null && item.isShowing()) {
					assertTrue(item.isEnabled(), entry + " is offered");
					item.doClick();
					return;
				}
			}
			throw new AssertionError("no Create menu entry " + entry);
		});
		assertTrue(as.createMode(), "create mode");
	}

	/** The mouse moves onto the point of the 3D view and clicks there (twice for a double click). */
	static void click(Point3d p, int clicks) throws Exception
	{
		Point2d px = view.canvas().get3DTo2DPoint(new org.jogamp.vecmath.Point3d(p.x, p.y, p.z));
		int x = (int) Math.round(px.x), y = (int) Math.round(px.y);
		SwingUtilities.invokeAndWait(() -> view.canvas().dispatchEvent(new MouseEvent(view.canvas(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false)));
		Thread.sleep(300);
		for (int n = 1; n <= clicks; n++) {
			int count = n;
			SwingUtilities.invokeAndWait(() -> {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					view.canvas().dispatchEvent(new MouseEvent(view.canvas(), id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, count, false, MouseEvent.BUTTON1));
			});
			if (n < clicks) UserDriver.clicksHandled();
		}
		UserDriver.clickDelayOver();
	}

	/** The item made: drawn in the 3D view, a row of the Groups browser, stored in the database. */
	static <T extends RvDEItem> T created(Class<T> cls) throws Exception
	{
		long end = System.currentTimeMillis() + 5_000;
		while (as.createMode() && System.currentTimeMillis() < end) Thread.sleep(100);
		assertFalse(as.createMode(), "the creation ended");
		RvDEItemGroup group = project.getDE().getActiveGroup(true);
		T item = null;
		for (RvDEItem it : group.safeItemList())
			if (cls.isInstance(it)) item = cls.cast(it);
		assertNotNull(item, "a new " + cls.getSimpleName() + " in the active group");
		assertTrue(item.isFullyCreated());
		for (int i = 0; i < 100 && !view.canvas().getSceneGraphManager().isDisplayed(item); i++) Thread.sleep(100);
		assertTrue(view.canvas().getSceneGraphManager().isDisplayed(item), "drawn in the 3D view");
		assertNotNull(group.getGroupStructureNode().toTreeTableUserObjectStructure(false).getByUserData(item), "a row of the Groups browser");
		T made = item;
		List<RvDEItem> stored = project.getDE().databaseManager().getAllItems(project.getDE().id(), null, 0);
		RvDEItem back = stored == null ? null : stored.stream().filter(it -> it.id() == made.id()).findFirst().orElse(null);
		assertNotNull(back, "stored in the database");
		assertEquals(0, back.getBoundingBox().center().distance(item.getBoundingBox().center()), 0.01, "stored as made");
		return item;
	}

	@Test
	void aPolylineIsMadeOfTheClickedPointsAndEndsWithADoubleClick() throws Exception
	{
		startCreating("Polyline");
		Point3d[] pts = { floor(20, 15), floor(31, 15), floor(31, 35), floor(20, 35) };
		for (int i = 0; i < 3; i++) click(pts[i], 1);
		tuples.Vectors.Vector3d before = new tuples.Vectors.Vector3d(), after = new tuples.Vectors.Vector3d();
		view.canvas().getLookAtParameters(before, null, null, null);
		click(pts[3], 2);
		RvLineItem line = created(RvLineItem.class);
		view.canvas().getLookAtParameters(after, null, null, null);
		assertEquals(0, before.angle(after), 1e-6, "the double click that ends the line does not turn the view");
		assertEquals(4, line.nbCalculatedVertices(), "one vertex a click");
		List<Point3d> v = line.getCopyVerticesInCommonSystem();
		for (Point3d p : pts)
			assertTrue(v.stream().anyMatch(q -> q.distance(p) < PICKED), p + " is a vertex of " + v);
	}

	@Test
	void aCylinderIsMadeByThreeClicks() throws Exception
	{
		startCreating("Cylinder");
		// the axis from the first to the second click, the radius from the third
		click(floor(26, 20), 1);
		click(floor(31, 20), 1);
		click(floor(31, 24), 1);
		RvGenericCylinderItem cylinder = created(RvGenericCylinderItem.class);
		assertEquals(5 * 0.195, cylinder.getBoundingBox().lengthMax(), 0.1, "as long as its axis");
	}

	@Test
	void anAnnotationIsPutWhereClickedAndDrawn() throws Exception
	{
		startCreating("Annotation");
		Point3d p = floor(10, 30);
		click(p, 1);
		RvAnnotation3DItem annotation = created(RvAnnotation3DItem.class);
		assertEquals(0, annotation.getBoundingBox().center().distance(p), PICKED);
	}

	/** A press at the point, a drag in steps to the other, a release there. */
	static void drag(Point3d from, Point3d to) throws Exception
	{
		Point2d a = view.canvas().get3DTo2DPoint(new org.jogamp.vecmath.Point3d(from.x, from.y, from.z));
		Point2d b = view.canvas().get3DTo2DPoint(new org.jogamp.vecmath.Point3d(to.x, to.y, to.z));
		SwingUtilities.invokeAndWait(() -> view.canvas().dispatchEvent(new MouseEvent(view.canvas(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, (int) a.x, (int) a.y, 0, false)));
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> view.canvas().dispatchEvent(new MouseEvent(view.canvas(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, (int) a.x, (int) a.y, 1, false, MouseEvent.BUTTON1)));
		Thread.sleep(200);
		for (int k = 1; k <= 10; k++) {
			int x = (int) Math.round(a.x + (b.x - a.x) * k / 10), y = (int) Math.round(a.y + (b.y - a.y) * k / 10);
			SwingUtilities.invokeAndWait(() -> view.canvas().dispatchEvent(new MouseEvent(view.canvas(), MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 0, false, MouseEvent.BUTTON1)));
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> view.canvas().dispatchEvent(new MouseEvent(view.canvas(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, (int) b.x, (int) b.y, 1, false, MouseEvent.BUTTON1)));
		Thread.sleep(500);
	}

	@Test
	void aSelectedCylinderIsMovedAndTurnedByDraggingTheGizmo() throws Exception
	{
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), project);
		cylinder.set_DUM(new Point3d(1.5, 6, 0.3), new Point3d(2.5, 6, 0.3), 0.2);
		SwingUtilities.invokeAndWait(() -> assertTrue(cylinder.introduceToDE(project.getDE().getActiveGroup(true), null)));
		Thread.sleep(1000);
		click(new Point3d(2, 6, 0.5), 1);
		assertTrue(cylinder.isSelected(), "selected by a click");
		SwingUtilities.invokeAndWait(() -> find(as.getCore().getFrame(), javax.swing.JToggleButton.class, "T").doClick());
		assertEquals(ui.edition.RvEditMode.ActionType.TRANSLATE, app.appstate.RvEditContextManager.getCurrentActionType());

		// the X arrow of the translate gizmo through the cylinder's middle, dragged one metre
		Point3d c0 = cylinder.getBoundingBox().center();
		drag(new Point3d(c0.x + 0.3, c0.y, c0.z), new Point3d(c0.x + 1.3, c0.y, c0.z));
		Point3d c1 = cylinder.getBoundingBox().center();
		assertEquals(1, c1.x - c0.x, 0.3, "moved along x: " + c0 + " -> " + c1);
		assertEquals(c0.y, c1.y, 0.05);
		assertEquals(c0.z, c1.z, 0.05);

		// the ring around the vertical, grabbed half-way between the other two rings (which cross it where it meets the x and y axes) and dragged a quarter of a turn
		SwingUtilities.invokeAndWait(() -> find(as.getCore().getFrame(), javax.swing.JToggleButton.class, "R").doClick());
		double r = cylinder.getManipulatorSize() / Math.sqrt(2), lengthX = cylinder.getBoundingBox().lengthX();
		drag(new Point3d(c1.x + r, c1.y + r, c1.z), new Point3d(c1.x - r, c1.y + r, c1.z));
		assertTrue(cylinder.getBoundingBox().lengthX() < lengthX - 0.2, "turned about the vertical: " + cylinder.getBoundingBox());
		assertEquals(0, cylinder.getBoundingBox().center().distance(c1), 0.05, "about its middle");
	}
}
