package planning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericCylinderItem;
import orys.view.platines.CivilWorksFrameTest;
import sample.SampleProject;
import sample.UserDriver;
import tuples.Points.Point3d;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;

/**
 * The 4D module in the started program (edition behind the licence check), opened from the toolbar:
 * an item made an animated object from its Groups row's menu is written whole by the VR export,
 * and, made a driven object, is put by its driving settings' Localiser at the initial position entered
 * and moved by the driving panel's slider once its driving is set.
 */
class My4DModuleTest
{
	@TempDir
	static Path dir;
	static MySurveyAppState as;
	static RvMy4DModule module;

	@BeforeAll
	static void anAnimatedObject() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		as = UserDriver.start(SampleProject.write(dir.resolve("sample")));
		RvGenericCylinderItem cylinder = new RvGenericCylinderItem(RvAppState.getCurrent(), UserDriver.project());
		cylinder.set_DUM(new Point3d(1, 1, 0.5), new Point3d(1, 1, 2.5), 0.3);
		cylinder.name("Pump2", false);
		UserDriver.add(cylinder);

		// the 4D module, opened from the toolbar
		AbstractButton open = CivilWorksFrameTest.button(as.getCore().getFrame(), "4D", null);
		SwingUtilities.invokeAndWait(open::doClick);
		module = as.getMy4DModule();
		assertNotNull(module, "the 4D module");

		// the item's Groups row menu makes it an animated object
		run(cylinder.getContextualMenuItems(as.groupBrowser()), RvTranslation.getString("ContextualMenuManager.ajouterALaListeObjetsAnimes"));
		assertEquals(1, module.getMy4DPlanning().getTransformableItemList().size());
	}

	@Test
	void theVRExportWritesTheAnimatedObjectAsAMesh() throws Exception
	{
		// the module's VR export button, the file chosen
		AbstractButton export = CivilWorksFrameTest.button(module, null, RvTranslation.getString("RvMy4DModule.toolbar.vrExport"));
		assertNotNull(export, "the VR export button");
		SwingUtilities.invokeLater(export::doClick);
		File out = dir.resolve("scene").toFile();
		CivilWorksFrameTest.choose(out);
		File written = new File(out.getPath() + ".scnvr");
		long end = System.currentTimeMillis() + 20_000;
		while (!written.exists() && System.currentTimeMillis() < end) Thread.sleep(250);
		Thread.sleep(1000);
		assertTrue(written.length() > 200, "the whole scenario: " + written.length() + " bytes");
		try (DataInputStream in = new DataInputStream(new FileInputStream(written))) {
			assertEquals("v1.4", in.readUTF());
			assertEquals("v1.2", in.readUTF());
			assertEquals(1, in.readInt());
			assertEquals(0, in.readInt());
			assertEquals(module.getMy4DPlanning().getTransformableItemList().get(0).id(), in.readLong(), "the animated copy of the item");
		}
	}

	@Test
	void aDrivenObjectIsMovedByTheDrivingPanelsSlider() throws Exception
	{
		// the animated copy's menu makes it a driven object
		app.deitem.RvDEItem animated = (app.deitem.RvDEItem) module.getMy4DPlanning().getTransformableItemList().get(0);
		run(animated.getContextualMenuItems(as.groupBrowser()), RvTranslation.getString("ContextualMenuManager.ajouterALaListeObjetsPilotes"));
		assertEquals(1, module.getMy4DPlanning().getRemotedObjects().size());
		planning.my4DElement.scenario.My4DynScenarioElement driven = module.getMy4DPlanning().getRemotedObjects().get(0);

		// its driving settings: translation X active and bounded, -2 to 2, then "Configurer"
		run(driven.getContextualMenuItems(module.getRemoteControlObjectBrowser()), "Paramétrage Pilotage");
		javax.swing.RootPaneContainer setting = window(planning.IHM.My4DAnimatedObjectDrivingSettingPanel.class);

		// "Localiser" puts the object at the initial position entered (X one unit further), its view
		// there; "Localiser Position Originale" puts it back
		tuples.Points.Point3d start = new tuples.Points.Point3d(animated.getBoundingBox().center());
		java.util.List<javax.swing.JTextField> initial = new java.util.ArrayList<>();
		String[] shown = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			java.util.List<javax.swing.JLabel> labels = new java.util.ArrayList<>();
			collect(setting.getContentPane(), javax.swing.JLabel.class, labels);
			java.util.List<javax.swing.JTextField> fields = new java.util.ArrayList<>();
			collect(setting.getContentPane(), javax.swing.JTextField.class, fields);
			int i = fields.indexOf(nextField(setting.getContentPane(), labels.stream().filter(l -> "Position Initiale:".equals(l.getText())).findFirst().get()));
			initial.addAll(fields.subList(i, i + 3));
			shown[0] = initial.get(0).getText();
			initial.get(0).setText("" + (Double.parseDouble(shown[0]) + 1));
			CivilWorksFrameTest.button(setting.getContentPane(), "Localiser", null).doClick();
		});
		Point3d entered = UserDriver.project().getNatifToData(Double.parseDouble(initial.get(0).getText()), Double.parseDouble(initial.get(1).getText()), Double.parseDouble(initial.get(2).getText()), true);
		tuples.Matrices.Mat4f placed = animated.getLocalToWorldTransformationMatrix();
		assertEquals(0, entered.distance(new Point3d(placed.m03, placed.m13, placed.m23)), 0.01, "at the entered initial position");
		SwingUtilities.invokeAndWait(() -> {
			CivilWorksFrameTest.button(setting.getContentPane(), "Localiser Position Originale", null).doClick();
			initial.get(0).setText(shown[0]);
		});
		assertEquals(0, animated.getBoundingBox().center().distance(start), 0.01, "back where it was");
		// translation X active and bounded, -2 to 2, the initial position 1.5 2 3
		SwingUtilities.invokeAndWait(() -> {
			java.util.List<javax.swing.JCheckBox> boxes = new java.util.ArrayList<>();
			for (AbstractButton b : CivilWorksFrameTest.all(setting.getContentPane()))
				if (b instanceof javax.swing.JCheckBox c && ("actif".equals(c.getText()) || "borné".equals(c.getText()))) boxes.add(c);
			boxes.get(0).setSelected(true);
			boxes.get(1).setSelected(true);
			java.util.List<javax.swing.JTextField> fields = new java.util.ArrayList<>();
			collect(setting.getContentPane(), javax.swing.JTextField.class, fields);
			int i = fields.indexOf(nextField(setting.getContentPane(), boxes.get(1)));
			fields.get(i).setText("-2");
			fields.get(i + 1).setText("2");
			fields.get(i + 2).setText("1");
			initial.get(0).setText("1.5");
			initial.get(1).setText("2.0");
			initial.get(2).setText("3.0");
		});
		// and the pivot, which followed the initial position, half a unit off it
		String[] configured = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			java.util.List<javax.swing.JTextField> fields = new java.util.ArrayList<>();
			collect(setting.getContentPane(), javax.swing.JTextField.class, fields);
			fields.get(3).setText("" + (Double.parseDouble(fields.get(3).getText()) + 0.5));
			configured[0] = pointFields(setting);
			CivilWorksFrameTest.button(setting.getContentPane(), "Configurer", null).doClick();
		});
		assertTrue(driven.getDrivingCapacities().translationX.bEnable && driven.getDrivingCapacities().translationX.bConstraint);
		assertTrue(configured[0].startsWith("1.5 2.0 3.0 "), configured[0]);

		// opened again, the settings show the initial position and pivot entered
		run(driven.getContextualMenuItems(module.getRemoteControlObjectBrowser()), "Paramétrage Pilotage");
		javax.swing.RootPaneContainer again = window(planning.IHM.My4DAnimatedObjectDrivingSettingPanel.class);
		String[] reopened = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			reopened[0] = pointFields(again);
			CivilWorksFrameTest.button(again.getContentPane(), "Configurer", null).doClick();
		});
		assertEquals(configured[0], reopened[0], "the initial position and pivot entered");

		// "Piloter": the panel has a slider for translation X (in the project's units), which moves the object
		tuples.Points.Point3d c0 = new tuples.Points.Point3d(animated.getBoundingBox().center());
		run(driven.getContextualMenuItems(module.getRemoteControlObjectBrowser()), "Piloter");
		javax.swing.RootPaneContainer panel = window(planning.IHM.My4DAnimatedObjectDrivingPanel.class);
		java.util.List<javax.swing.JSlider> sliders = new java.util.ArrayList<>();
		SwingUtilities.invokeAndWait(() -> collect(panel.getContentPane(), javax.swing.JSlider.class, sliders));
		assertEquals(1, sliders.size(), "one slider, translation X");
		SwingUtilities.invokeAndWait(() -> sliders.get(0).setValue(1));
		Thread.sleep(500);
		assertEquals(1, animated.getBoundingBox().center().distance(c0), 0.01, "moved by the slider's step from the middle");

		// its reset button puts the object back where it started
		SwingUtilities.invokeAndWait(() -> CivilWorksFrameTest.button(panel.getContentPane(), "Réinitialiser la position initiale", null).doClick());
		assertEquals(0, animated.getBoundingBox().center().distance(c0), 0.01, "back at its initial position");
	}

	/**
	 * The kinematic editor (toolbar), a movement added: a right-click with a cell of its row selected
	 * fails no more on the number, and opens on the first translations the moved object's menu and
	 * the kinematic's view.
	 */
	@Test
	void aRightClickOnTheKinematicEditorsTableOpensTheObjectsMenuAndTheKinematicsView() throws Exception
	{
		AbstractButton create = CivilWorksFrameTest.button(module, null, RvTranslation.getString("RvMy4DModule.toolbar.kinematicCreation"));
		SwingUtilities.invokeAndWait(create::doClick);
		javax.swing.RootPaneContainer editor = window(planning.IHM.kinematic.My4DKinematicSmartEditionPanel.class);
		List<javax.swing.JTable> tables = new java.util.ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			CivilWorksFrameTest.button(editor.getContentPane(), "Ajouter un déplacement", null).doClick();
			collect(editor.getContentPane(), javax.swing.JTable.class, tables);
		});
		rightClick(tables.get(0), 0);
		rightClick(tables.get(0), 1);
		javax.swing.MenuElement[] shown = javax.swing.MenuSelectionManager.defaultManager().getSelectedPath();
		assertTrue(shown.length > 0 && shown[0] instanceof javax.swing.JPopupMenu p && p.getComponentCount() > 0, "the object's menu");
		SwingUtilities.invokeAndWait(javax.swing.MenuSelectionManager.defaultManager()::clearSelectedPath);
		rightClick(tables.get(0), 2);
		java.awt.Window view = (java.awt.Window) window(planning.IHM.kinematic.My4DKinematicVisualizationPanel.class);
		SwingUtilities.invokeAndWait(() -> {
			view.dispose();
			CivilWorksFrameTest.button(editor.getContentPane(), "ANNULER", null).doClick();
		});
	}

	/** Selects the cell of the first row and column, then presses the right mouse button on the table. */
	static void rightClick(javax.swing.JTable table, int column) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			table.changeSelection(0, column, false, false);
			table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				java.awt.event.InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, java.awt.event.MouseEvent.BUTTON3));
		});
	}

	static void run(List<IRvMenuItem> menu, String title) throws Exception
	{
		IRvMenuItem entry = menu.stream().filter(m -> !(m instanceof util.components.popup.RvPopupMenu.Separator) && title.equals(m.getTitleTranslated())).findFirst().orElse(null);
		assertNotNull(entry, "the menu entry " + title);
		SwingUtilities.invokeAndWait(entry.getActionWhenClicked());
	}

	static javax.swing.RootPaneContainer window(Class<?> cls) throws Exception
	{
		long end = System.currentTimeMillis() + 10_000;
		while (System.currentTimeMillis() < end) {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (cls.isInstance(w) && w.isShowing()) return (javax.swing.RootPaneContainer) w;
			Thread.sleep(200);
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	static <T> void collect(java.awt.Container c, Class<T> cls, List<T> found)
	{
		for (java.awt.Component k : c.getComponents()) {
			if (cls.isInstance(k)) found.add(cls.cast(k));
			if (k instanceof java.awt.Container kc) collect(kc, cls, found);
		}
	}

	/** The texts of the driving settings' initial position and pivot fields (the first six). */
	static String pointFields(javax.swing.RootPaneContainer setting)
	{
		List<javax.swing.JTextField> fields = new java.util.ArrayList<>();
		collect(setting.getContentPane(), javax.swing.JTextField.class, fields);
		StringBuilder texts = new StringBuilder();
		for (javax.swing.JTextField f : fields.subList(0, 6)) texts.append(f.getText()).append(' ');
		return texts.toString();
	}

	static javax.swing.JTextField nextField(java.awt.Container c, java.awt.Component after)
	{
		List<java.awt.Component> all = new java.util.ArrayList<>();
		collect(c, java.awt.Component.class, all);
		for (int i = all.indexOf(after); i < all.size(); i++)
			if (all.get(i) instanceof javax.swing.JTextField t) return t;
		return null;
	}
}
