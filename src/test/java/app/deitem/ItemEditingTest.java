package app.deitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXTable;

import org.jogamp.vecmath.Point2d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvSelectionManager;
import app.project.RvProject;
import components.pivotPointEdition.Dialog_PivotPointManager;
import app.project.RvProjectManager;
import main.MySurveyAppState;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.components.RvPointPanel;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;
import view.gen.RvCanvas3D;
import view.pov.RvPanelPointOfView;

/**
 * In the started program (behind the licence check, an edition that creates items), opened on the
 * station S1 looking down at the floor: items made by clicks in the station view, then edited from
 * the property panel. Needs a display (Xvfb).
 */
class ItemEditingTest
{
	@TempDir
	static Path dir;

	static MySurveyAppState as;
	static RvProject project;
	static RvPanelPointOfView station;

	@BeforeAll
	static void start() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		Path folder = SampleProject.write(dir.resolve("sample"));
		AtomicBoolean done = new AtomicBoolean();
		as = StartTest.start(done, w -> {}, "project=" + folder, "station=" + SampleProject.STATION, "lookat=4 4 0");
		done.set(true);
		assertNotNull(as, "no application state");
		project = (RvProject) RvProjectManager.getCurrent().getProjects().get(0);
		station = as.getCore().df_PovViews()[0].panel();
		ItemManualCreationTest.as = as;
		Thread.sleep(5000);
	}

	@AfterAll
	static void close() throws Exception
	{
		if (as != null) SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	/** The mouse moves onto the point as the station view shows it and clicks there (twice for a double click). */
	static void click(Point3d p, int clicks) throws Exception
	{
		RvCanvas3D c = station.canvas();
		Point2d px = c.get3DTo2DPoint(new org.jogamp.vecmath.Point3d(p.x, p.y, p.z));
		int x = (int) Math.round(px.x), y = (int) Math.round(px.y);
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false)));
		Thread.sleep(300);
		for (int n = 1; n <= clicks; n++) {
			int count = n;
			SwingUtilities.invokeAndWait(() -> {
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
					c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, count, false, MouseEvent.BUTTON1));
			});
			if (n < clicks) UserDriver.clicksHandled();
		}
		UserDriver.clickDelayOver();
	}

	@Test
	void aPolylineClickedInTheStationViewIsDrawnThere() throws Exception
	{
		ItemManualCreationTest.startCreating("Polyline");
		Point3d[] pts = { ItemManualCreationTest.floor(15, 15), ItemManualCreationTest.floor(25, 15), ItemManualCreationTest.floor(25, 25) };
		for (int i = 0; i < pts.length; i++) click(pts[i], i == pts.length - 1 ? 2 : 1);
		RvLineItem line = null;
		for (RvDEItem it : project.getDE().getActiveGroup(true).safeItemList())
			if (it instanceof RvLineItem l) line = l;
		assertNotNull(line, "a polyline in the active group");
		assertTrue(line.isFullyCreated(), "the creation ended");
		assertEquals(SampleProject.STATION, line.sourceLocatorName(), "made from the station");
		List<Point3d> v = line.getCopyVerticesInCommonSystem();
		for (Point3d p : pts)
			assertTrue(v.stream().anyMatch(q -> q.distance(p) < 0.3), p + " is a vertex of " + v);
		// the station view chooses again the items it shows after each click, as the 3D view does
		RvLineItem made = line;
		for (int i = 0; i < 100 && !station.canvas().getSceneGraphManager().isDisplayed(made); i++) Thread.sleep(100);
		assertTrue(station.canvas().getSceneGraphManager().isDisplayed(line), "drawn in the station view");
	}

	/** The showing components of the class under the container, in their order. */
	static <T extends Component> List<T> all(Container c, Class<T> cls, List<T> found)
	{
		for (Component k : c.getComponents()) {
			if (cls.isInstance(k) && k.isShowing()) found.add(cls.cast(k));
			if (k instanceof Container kc) all(kc, cls, found);
		}
		return found;
	}

	/** The showing button of the text under the container (the window or dialog). */
	static AbstractButton button(Container c, String text)
	{
		return all(c, AbstractButton.class, new ArrayList<>()).stream().filter(b -> text.equals(b.getText() == null ? null : b.getText().trim())).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text));
	}

	/** The dialog of the class that shows (waits for it: a menu's entry first waits for the menu, slow on a busy machine). */
	static <T extends Window> T dialog(Class<T> cls) throws Exception
	{
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing() && cls.isInstance(w)) return cls.cast(w);
		throw new AssertionError("no " + cls.getSimpleName() + " shows");
	}

	/** A cylinder made by three clicks on the floor in the station view: its axis, then its radius. */
	static RvGenericCylinderItem cylinder() throws Exception
	{
		ItemManualCreationTest.startCreating("Cylinder");
		click(ItemManualCreationTest.floor(15, 15), 1);
		click(ItemManualCreationTest.floor(25, 15), 1);
		click(ItemManualCreationTest.floor(25, 18), 1);
		Thread.sleep(1000);
		RvDEItem item = RvSelectionManager.getSelectedItem();
		assertTrue(item instanceof RvGenericCylinderItem && item.isFullyCreated(), "the new cylinder, selected: " + item);
		return (RvGenericCylinderItem) item;
	}

	/** The item as the project's database holds it (null when it holds none). */
	static RvDEItem stored(RvDEItem item)
	{
		List<RvDEItem> stored = project.getDE().databaseManager().getAllItems(project.getDE().id(), null, 0);
		return stored == null ? null : stored.stream().filter(it -> it.id() == item.id()).findFirst().orElse(null);
	}

	/** Types the number into the coordinate field of the property panel and presses Enter. */
	static void type(JFormattedTextField field, String number) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			field.setText(number);
			// what the Enter key does in the focused field
			try { field.commitEdit(); } catch (java.text.ParseException e) { throw new AssertionError(e); }
		});
		Thread.sleep(1000);
	}

	/** The cylinder's axis, from its bottom centre to its top centre, of length 1. */
	static Point3d axis(RvGenericCylinderItem cylinder)
	{
		Point3d axis = new Point3d(cylinder.getCenter(1, false));
		axis.sub(new Point3d(cylinder.getCenter(0, false)));
		axis.scale(1 / axis.distance(new Point3d()));
		return axis;
	}

	@Test
	void aCylinderIsReshapedFromThePropertyPanelAndGetsAPivot() throws Exception
	{
		RvGenericCylinderItem cylinder = cylinder();
		Point3d top = new Point3d(cylinder.getCenter(1, false));
		double height = cylinder.getHeight(false);
		// the bottom centre's point editor (x shown as -x: the panel's real frame)
		JFormattedTextField x = all(all(as.propertyComponent(), RvPointPanel.class, new ArrayList<>()).get(0), JFormattedTextField.class, new ArrayList<>()).get(0);
		double shown = Double.parseDouble(x.getText());
		type(x, String.format(Locale.US, "%.3f", shown + 1));
		assertEquals(-shown - 1, cylinder.getCenter(0, false).x, 0.01, "the bottom centre moved");
		assertEquals(0, top.distance(new Point3d(cylinder.getCenter(1, false))), 0.01, "the top stayed");
		assertTrue(cylinder.getHeight(false) > height + 0.5, "the cylinder is longer: " + cylinder.getHeight(false));
		assertTrue(station.canvas().getSceneGraphManager().isDisplayed(cylinder), "drawn in the station view");
		assertEquals(-shown - 1, ((RvGenericCylinderItem) stored(cylinder)).getCenter(0, false).x, 0.01, "stored as edited");

		// the Item section's orientation: φ turned by a quarter turns the axis about the vertical
		SwingUtilities.invokeAndWait(() -> button(as.propertyComponent(), "Item").doClick());
		SwingUtilities.invokeAndWait(() -> button(as.propertyComponent(), "Position and orientation").doClick());
		Thread.sleep(1000);
		JFormattedTextField phi = all(all(as.propertyComponent(), RvPointPanel.class, new ArrayList<>()).get(3), JFormattedTextField.class, new ArrayList<>()).get(1);
		Point3d axis0 = axis(cylinder);
		type(phi, String.format(Locale.US, "%.2f", Double.parseDouble(phi.getText()) + 90));
		Point3d axis = axis(cylinder);
		assertEquals(0, axis.x * axis0.x + axis.y * axis0.y, 0.1, "turned by a quarter: " + axis0 + " -> " + axis);
		assertEquals(axis0.z, axis.z, 0.1, "about the vertical: " + axis0 + " -> " + axis);
		RvGenericCylinderItem back = (RvGenericCylinderItem) stored(cylinder);
		assertEquals(0, new Point3d(back.getCenter(1, false)).distance(new Point3d(cylinder.getCenter(1, false))), 0.01, "stored turned");

		// the Item section's pivots: a new pivot given its coordinates, the active one
		SwingUtilities.invokeAndWait(() -> button(as.propertyComponent(), "Pivots").doClick());
		SwingUtilities.invokeLater(() -> button(as.propertyComponent(), "Edit the pivots").doClick());
		Dialog_PivotPointManager pivots = dialog(Dialog_PivotPointManager.class);
		int before = cylinder.nbPivots();
		SwingUtilities.invokeAndWait(() -> button(pivots, "New pivot").doClick());
		SwingUtilities.invokeAndWait(() -> {
			JXTable table = all(pivots, JXTable.class, new ArrayList<>()).get(0);
			if (table.isEditing()) table.getCellEditor().stopCellEditing();
			int row = table.getRowCount() - 1;
			List<String> columns = new ArrayList<>();
			for (int c = 0; c < table.getColumnCount(); c++) columns.add(table.getColumnName(c));
			String[] xyz = { "0.1", "0.2", "0.3" };
			for (int c = 0; c < 3; c++) {
				table.editCellAt(row, columns.indexOf("XYZ".substring(c, c + 1)));
				((JTextField) table.getEditorComponent()).setText(xyz[c]);
				assertTrue(table.getCellEditor().stopCellEditing(), "a coordinate is a number");
			}
			// its Active box ticked
			table.setValueAt(Boolean.TRUE, row, columns.indexOf("Actif"));
			button(pivots, "Apply and close").doClick();
		});
		assertEquals(before + 1, cylinder.nbPivots(), "the new pivot");
		RvPivot pivot = cylinder.getSelectedPivot();
		assertEquals(RvPivot.TypePivot.USER_DEFINED, pivot.getType(), "the active pivot");
		assertEquals(0, new Point3d(pivot.getX(), pivot.getY(), pivot.getZ()).distance(new Point3d(0.1, 0.2, 0.3)), 1e-6, "at the coordinates typed");
	}

	@Test
	void aCylinderIsHiddenInTheStationsColouredAndDeleted() throws Exception
	{
		RvGenericCylinderItem cylinder = cylinder();
		Point3d axis = new Point3d(cylinder.getBoundingBox().center());
		Point2d px = station.canvas().get3DTo2DPoint(new org.jogamp.vecmath.Point3d(axis.x, axis.y, axis.z));
		assertTrue(station.canvas().getSceneGraphManager().isDisplayed(cylinder), "drawn in the station view");
		UserDriver.choose(station.canvas(), (int) px.x, (int) px.y, "ContextualMenuManager.ttc.hideinPanos");
		assertTrue(UserDriver.waitFor(() -> !station.canvas().getSceneGraphManager().isDisplayed(cylinder), 60), "no longer drawn in the station view");
		assertFalse(stored(cylinder).isDrawnOnPovView(), "stored hidden in the stations");

		// the colour swatch of the property panel, a colour chosen in its dialog
		JButton swatch = all(as.propertyComponent(), JButton.class, new ArrayList<>()).stream().filter(b -> b.getBackground().equals(cylinder.getBasisColor())).findFirst().orElseThrow();
		SwingUtilities.invokeLater(swatch::doClick);
		JDialog chooser = dialog(JDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			StartTest.find(chooser, JColorChooser.class).setColor(Color.GREEN);
			button(chooser, "OK").doClick();
		});
		Thread.sleep(1000);
		assertEquals(Color.GREEN, cylinder.getBasisColor(), "coloured");
		assertEquals(Color.GREEN, stored(cylinder).getOverrideColor(), "stored coloured");

		// Delete from its contextual menu, confirmed
		SwingUtilities.invokeAndWait(() -> cylinder.setDrawnOnPovView(true, true));
		new Thread(() -> {
			try { UserDriver.choose(station.canvas(), (int) px.x, (int) px.y, "ContextualMenuManager.ttc.delete"); } catch (Exception e) { throw new RuntimeException(e); }
		}).start();
		JDialog confirm = dialog(JDialog.class);
		SwingUtilities.invokeAndWait(() -> button(confirm, "Yes").doClick());
		assertTrue(UserDriver.waitFor(() -> !project.getDE().getActiveGroup(true).safeItemList().contains(cylinder), 60), "no longer in its group");
		assertTrue(UserDriver.waitFor(() -> !station.canvas().getSceneGraphManager().isDisplayed(cylinder), 60), "no longer drawn");
		assertTrue(UserDriver.waitFor(() -> stored(cylinder) == null, 60), "no longer stored");
	}

}
