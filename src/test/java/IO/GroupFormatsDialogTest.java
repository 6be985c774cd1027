package IO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import io.files.GroupFileFormat;
import main.MySurveyAppState;
import app.site.RvTransformations;
import database.RvDatabaseDEGroup;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;
import orys.view.platines.CivilWorksFrameTest;
import sample.SampleProject;
import sample.StartTest;
import sample.UserDriver;
import tuples.Matrices;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import util.RvSystemDef;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.model.primitives.RvPrimPolygon;
import util.RvTranslation;
import util.components.treeTable.RvTreeTableNode;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

/**
 * Import and export of item groups in the started program (edition behind the licence check), as
 * a user runs them: the toolbar's Import button, the file typed in the file chooser, the import
 * dialog's button; the group's row selected in the Groups browser, the Export button of its
 * properties, the format chosen in the export dialog, the file typed in the file chooser. An RVM
 * file (with its ATT) holding a cylinder, a sphere and a cone is imported first; each format
 * family is then exported and read back. Needs a display (Xvfb) and xdotool for the file chooser.
 */
@Timeout(300)
class GroupFormatsDialogTest
{
	@TempDir
	static Path dir;

	static MySurveyAppState as;
	static RvProject project;
	/** The group of the RVM file imported at the start, and its items' names and centres. */
	static RvDEItemGroup site;
	static Map<String, Point3d> centres;

	@BeforeAll
	@Timeout(300)
	static void startAndImportAnRvmFile() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
		RvFunctionManager.set_versiontype(LicenceVersion.DISTRIB);
		as = StartTest.start(SampleProject.write(dir.resolve("sample")));
		assertTrue(as != null && as.isReady(), "the start did not finish");
		project = (RvProject) RvProjectManager.getCurrent().getMainProject();

		// the input file, written by the program's RVM writer, with an ATT file beside it
		RvDEItemGroup group = new RvDEItemGroup(null);
		group.setName("SITE1", false);
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, project);
		cyl.name("CYL1", false);
		cyl.set_DUM(new Point3d(1, 1, 0.5), new Point3d(1, 1, 2.5), 0.3);
		RvSphereItem sphere = new RvSphereItem(null, project);
		sphere.name("SPH1", false);
		sphere.setCenter(new Point3d(3, 2, 1));
		sphere.setRadius(0.5, false);
		RvGenericConeItem cone = new RvGenericConeItem(null, project);
		cone.name("CONE1", false);
		cone.setCenters_DUM(new Point3d(5, 1, 0), new Point3d(5, 1, 1));
		cone.setDiamBottom_DUM(0.4);
		cone.setDiamTop_DUM(0.2);
		for (RvDEItem item : List.of(cyl, sphere, cone)) {
			item.calculateInnerFields();
			group.linkItemToGroup_DUM(item);
		}
		File rvm = dir.resolve("in/site.rvm").toFile();
		rvm.getParentFile().mkdirs();
		// in real axes, as the export dialog writes it: the items keep their axes
		assertTrue(GroupFileFormat.RVM.write(rvm, group, null, new Matrices.Mat4d(RvTransformations.MATRIX_MOTOR2REAL)));
		Files.writeString(dir.resolve("in/site.att"), ":CADC_Attributes_File v1.0 , start: NEW , end: END , name_end: := , sep: &end&\n"
				+ "NEW SITE1\n:TYPE:=SITE&end&\nEND\n");

		site = importThroughDialog(rvm, "SITE1");
		centres = centres(site);
		assertEquals(List.of("CYL1", "SPH1", "CONE1"), new ArrayList<>(centres.keySet()), "the imported items");
	}

	@AfterAll
	static void close() throws Exception
	{
		if (as != null) SwingUtilities.invokeAndWait(as.getCore().getFrame()::dispose);
	}

	@Test
	void rvmExportHoldsEveryItemAndComesBackInPlaceAndAnAttAloneLeavesTheRootGroup() throws Exception
	{
		String rvm = Files.readString(exportThroughDialog(site, GroupFileFormat.RVM, "site-out.rvm").toPath());
		assertEquals(3, rvm.split("\nPRIM\n", -1).length - 1, rvm);
		assertTrue(rvm.contains("\n\t 9\n"), "the sphere's primitive");
		assertSameItems(centres, centres(importThroughDialog(dir.resolve("site-out.rvm").toFile(), "SITE1")));

		RvDEItemGroup root = project.getDE().getDefaultGroup();
		RvDEItemGroup imported = project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles);
		String rootName = root.name(), importedName = imported.name();
		File att = dir.resolve("att/zone.att").toFile();
		att.getParentFile().mkdirs();
		Files.writeString(att.toPath(), ":CADC_Attributes_File v1.0 , start: NEW , end: END , name_end: := , sep: &end&\n"
				+ "NEW /SITE9\n:TYPE:=SITE&end&\nNEW /V-101\n:TYPE:=EQUI&end&\n:POSITION:=E 1000mm N 2000mm U 500mm&end&\nEND\nEND\n");
		RvDEItemGroup zone = importThroughDialog(att, "zone");
		assertEquals(rootName, root.name(), "the root group keeps its name");
		assertEquals(importedName, imported.name());
		assertEquals("/SITE9", zone.getChild(0).name());
		RvDEItem v101 = zone.getChild(0).items().get(0);
		assertEquals("/V-101", v101.name());
	}

	@Test
	void attLeafUnderAPlacedOwnerSitsAtTheOwnersPositionPlusItsOwn() throws Exception
	{
		// P-1 lies 1 m east of ZONE7 (2 m east), P-2 3 m east of the unplaced SITE7: the same place
		File att = dir.resolve("att/pair.att").toFile();
		att.getParentFile().mkdirs();
		Files.writeString(att.toPath(), "NEW /SITE7\nNEW /ZONE7\n:POSITION:=E 2000mm&end&\nNEW /P-1\n:POSITION:=E 1000mm N 500mm&end&\nEND\nEND\n"
				+ "NEW /P-2\n:POSITION:=E 3000mm N 500mm&end&\nEND\nEND\n");
		Map<String, Point3d> placed = centres(importThroughDialog(att, "pair"));
		assertTrue(placed.get("/P-1").distance(placed.get("/P-2")) < 1e-3, "in place: " + placed);
	}

	@Test
	void rvmBoxPyramidToriDishesAndFacetsComeInAsItemsInPlaceAndTheExportedRectangleAndPolygonComeBack() throws Exception
	{
		// a rectangle and a polygon written by the RVM export (in real axes, as its dialog asks)
		RvDEItemGroup group = new RvDEItemGroup(null);
		group.setName("SHAPES", false);
		Map<String, RvBoundingBox> expected = new LinkedHashMap<>();
		for (float[] pts : List.of(new float[] { 0, 0, 0, 2, 0, 0, 2, 0, 1, 0, 0, 1 }, new float[] { 3, 0, 0, 5, 0, 0, 5, 1, 0.5f, 4, 2, 1, 3, 0, 1 })) {
			RvPrimPolygon polygon = new RvPrimPolygon(null);
			RvArrayPoint3f contour = new RvArrayPoint3f();
			for (int i = 0; i < pts.length; i += 3) contour.add(new Point3f(pts[i], pts[i + 1], pts[i + 2]));
			polygon.contourAndHoles = new ArrayList<>(List.of(contour));
			RvDEItem item = polygon.createDEItem(as, project, true, false);
			item.name(pts.length == 12 ? "RECT" : "POLY", false);
			group.linkItemToGroup_DUM(item);
			expected.put(item.name(), item.getBoundingBox());
		}
		File rvm = dir.resolve("shapes.rvm").toFile();
		assertTrue(GroupFileFormat.RVM.write(rvm, group, null, new Matrices.Mat4d(RvTransformations.MATRIX_MOTOR2REAL)));
		// then, as another program writes them (mm, real axes): kind, matrix, box, parameters
		List<String> lines = new ArrayList<>(Files.readAllLines(rvm.toPath()));
		String[][] prims = { { "BOX", "2", "1 2 3", "1000 2000 500" }, { "PYR", "1", "5 0 0", "2000 1000 1000 500 200 100 3000" },
				{ "RTOR", "3", "10 0 0", "1000 1500 500 1.5707963" }, { "CTOR", "4", "15 0 0", "1000 300 1.5707963" }, { "EDISH", "5", "20 0 0", "1000 400" },
				{ "SDISH", "6", "25 0 0", "1000 400" }, { "LINE", "10", "0 0 0", "0 1000" },
				{ "FACET", "11", "30 0 0", "1\n1\n3\n0 0 0\n0 0 1\n1000 0 0\n0 0 1\n0 1000 0\n0 0 1" } };
		double[][] realBoxes = { { 0.5, 1, 2.75, 1.5, 3, 3.25 }, { 3.9, -0.55, -1.5, 5.9, 0.45, 1.5 }, { 10, 0, -0.25, 11.5, 1.5, 0.25 }, { 15, 0, -0.3, 16.3, 1.3, 0.3 },
				{ 19, -1, 0, 21, 1, 0.4 }, { 24, -1, 0, 26, 1, 0.4 }, null, { 30, 0, 0, 31, 1, 0 } };
		for (int k = 0; k < prims.length; k++) {
			String[] t = prims[k][2].split(" ");
			lines.addAll(lines.size() - 4, List.of("CNTB", "\t 1 \t 2", prims[k][0], "\t 0 0 0", "\t 1", "PRIM", "\t 1\t 1", "\t " + prims[k][1],
					"\t 0.001 0 0 " + t[0], "\t 0 0.001 0 " + t[1], "\t 0 0 0.001 " + t[2], "\t 0 0 0", "\t 0 0 0", prims[k][3], "CNTE", "\t 1\t 2"));
			if (realBoxes[k] != null) {
				RvBoundingBox bb = new RvBoundingBox();
				bb.add(RvTransformations.realToMotor(realBoxes[k][0], realBoxes[k][1], realBoxes[k][2]));
				bb.add(RvTransformations.realToMotor(realBoxes[k][3], realBoxes[k][4], realBoxes[k][5]));
				expected.put(prims[k][0], bb);
			}
		}
		Files.write(rvm.toPath(), lines);

		RvDEItemGroup shapes = importThroughDialog(rvm, "SHAPES");
		Map<String, RvDEItem> items = new LinkedHashMap<>();
		shapes.forAllItemsRecursive(it -> items.put(it.name(), it));
		assertEquals(expected.keySet(), items.keySet(), "an item a primitive, but for the line");
		Map<String, Class<?>> kinds = Map.of("RECT", RvGenericBoxItem.class, "POLY", RvMeshItem.class, "BOX", RvGenericBoxItem.class, "PYR", RvPyramidItem.class,
				"RTOR", RvRectangularTorusItem.class, "CTOR", RvCircularTorusItem.class, "EDISH", RvDishItem.class, "SDISH", RvPortionSphereItem.class, "FACET", RvMeshItem.class);
		for (Map.Entry<String, RvBoundingBox> e : expected.entrySet()) {
			RvDEItem item = items.get(e.getKey());
			assertEquals(kinds.get(e.getKey()), item.getClass(), e.getKey());
			RvBoundingBox bb = item.getBoundingBox();
			assertTrue(bb.min().distance(e.getValue().min()) < 2e-3 && bb.max().distance(e.getValue().max()) < 2e-3, e.getKey() + " in place: " + bb + ", not " + e.getValue());
		}
		String summary = summaries.get(summaries.size() - 1);
		assertTrue(summary.contains("10 primitives, 1 primitives not read"), summary);
		view.threed.RvPanel3D view = UserDriver.view3D(as);
		runMenuEntry(shapes.getGroupStructureNode(), "ContextualMenuManager.ttc.showIn3D");
		runMenuEntry(shapes.getGroupStructureNode(), "ContextualMenuManager.ttc.localizeIn3D");
		assertTrue(UserDriver.waitFor(() -> items.values().stream().allMatch(view.canvas().getSceneGraphManager()::isDisplayed), 60), "the items drawn in the 3D view");
	}

	@Test
	void anE57IsRefusedTheChooserShowsAgainAndABadDatalIsReportedAndLeavesNoGroup() throws Exception
	{
		File e57 = dir.resolve("scan.e57").toFile(), bad = dir.resolve("bad.datal").toFile();
		Files.write(e57.toPath(), new byte[1024]);
		Files.writeString(bad.toPath(), "%PDF garbage\n\u0001\u0002 not a listing at all\n");
		SwingUtilities.invokeLater(CivilWorksFrameTest.button(as.getCore().getFrame(), "Import", null)::doClick);
		UserDriver.typeInFileChooser(RvTranslation.getString("SystemFolderPanel.ttc.selectFiles"), "ctrl+l", e57.getAbsolutePath());
		JDialog refusal = CivilWorksFrameTest.waitDialog(d -> StartTest.find(d.getContentPane(), JOptionPane.class) != null);
		assertTrue(StartTest.find(refusal.getContentPane(), JOptionPane.class).getMessage().toString().startsWith("scan.e57:"));
		SwingUtilities.invokeAndWait(() -> button(refusal, b -> UIManager.getString("OptionPane.okButtonText").equals(b.getText())).doClick());

		assertEquals(null, importTyped(bad, "bad"), "no group of the bad file");
		assertTrue(summaries.get(summaries.size() - 2).contains("Failed to parse file: bad.datal"), "the error shown: " + summaries);
		String summary = summaries.get(summaries.size() - 1);
		assertTrue(summary.contains("(bad.datal): 0 primitives, 0 primitives not read, 1 errors") && summary.contains("Failed to parse file: bad.datal"), summary);
		app.de.RvDE de = project.getDE();
		try (java.sql.PreparedStatement st = de.databaseManager().getConnection(de.DBName())
				.prepareStatement("SELECT COUNT(*) FROM " + RvDatabaseDEGroup.SCHEMA + "." + RvDatabaseDEGroup.TABLE + " WHERE NAME = ?")) {
			st.setString(1, "bad");
			java.sql.ResultSet rs = st.executeQuery();
			assertTrue(rs.next() && rs.getInt(1) == 0, "no group of the bad file in the database");
		}
	}

	@Test
	void anImportedItemHiddenIn3DLeavesTheOtherItemsOfTheImportDrawn() throws Exception
	{
		// the import dialog brings the items hidden in the views; the group's menu shows them
		List<RvDEItem> items = new ArrayList<>();
		site.forAllItemsRecursive(items::add);
		view.threed.RvPanel3D view = UserDriver.view3D(as);
		runMenuEntry(site.getGroupStructureNode(), "ContextualMenuManager.ttc.showIn3D");
		runMenuEntry(site.getGroupStructureNode(), "ContextualMenuManager.ttc.localizeIn3D");
		assertTrue(UserDriver.waitFor(() -> items.stream().allMatch(view.canvas().getSceneGraphManager()::isDisplayed), 60), "the imported items drawn in the 3D view");
		runMenuEntry(items.get(0), "ContextualMenuManager.ttc.hideIn3D");
		assertTrue(UserDriver.waitFor(() -> !view.canvas().getSceneGraphManager().isDisplayed(items.get(0)), 60), "the item hidden in the 3D view");
		for (RvDEItem item : items.subList(1, items.size()))
			assertTrue(item.isDrawnOn3DView() && view.canvas().getSceneGraphManager().isDisplayed(item), item.name() + " still drawn in the 3D view");
		runMenuEntry(site.getGroupStructureNode(), "ContextualMenuManager.ttc.showIn3D");
	}

	/** Runs the entry of the row's contextual menu in the Groups browser. */
	static void runMenuEntry(view.pov.IRvMenuProvider row, String key) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (util.components.popup.IRvMenuItem m : row.getContextualMenuItems(as.groupBrowser()))
				if (!(m instanceof util.components.popup.RvPopupMenu.Separator) && RvTranslation.getString(key).equals(m.getTitleTranslated())) m.getActionWhenClicked().run();
		});
	}

	@Test
	void datalExportNamesItemsThatComeBackInPlace() throws Exception
	{
		String datal = Files.readString(exportThroughDialog(site, GroupFileFormat.DATAL, "site-out.datal").toPath());
		assertTrue(datal.contains("NEW SITE /SITE1") || datal.contains("NEW SITE  /SITE1"), datal);
		assertTrue(datal.contains("NEW CYLINDER /CYL1") && datal.contains("NEW CONE /CONE1") && datal.contains("NEW DISH /SPH1"), datal);
		assertFalse(datal.contains("//"), datal);
		// the cylinder and the cone run north (real axes): their Z says so
		for (String name : List.of("CYLINDER /CYL1", "CONE /CONE1"))
			assertTrue(datal.matches("(?s).*NEW " + name + "\n  POS [^\n]*\n  ORI Y is [^\n]* and Z is E 90\\.0000 N 0\\.0000 U\n.*"), datal);
		RvDEItemGroup back = importThroughDialog(dir.resolve("site-out.datal").toFile(), "site-out");
		Map<String, Point3d> backCentres = centres(back);
		for (Map.Entry<String, Point3d> e : centres.entrySet())
			assertTrue(backCentres.get(e.getKey()).distance(e.getValue()) < 1e-3, e.getKey() + " in place: " + backCentres);
	}

	@Test
	void xmlAndCsvRowsHoldTheOriginOfEveryItem() throws Exception
	{
		List<String> csv = Files.readAllLines(exportThroughDialog(site, GroupFileFormat.CSV, "site-out.csv").toPath());
		assertEquals(6, csv.size(), "a header and a row per item type");
		for (int i = 1; i < csv.size(); i += 2) {
			String[] header = csv.get(i - 1).split(";", -1), row = csv.get(i).split(";", -1);
			for (int c = 0; c < header.length; c++)
				if (header[c].startsWith(RvTranslation.getString("Items.ttc.OrigineX").substring(0, 7)))
					assertFalse(row[c].isEmpty(), header[c] + " of " + row[0]);
		}
		String xml = Files.readString(exportThroughDialog(site, GroupFileFormat.XML, "site-out.xml").toPath());
		assertFalse(xml.matches("(?s).*name=\"" + RvTranslation.getString("Items.ttc.OrigineX") + "\"/>.*"), xml);
		assertTrue(xml.contains("name=\"SPH1\"") && xml.contains("name=\"CONE1\"") && xml.contains("name=\"CYL1\""), xml);
	}

	@Test
	void pdmsMacroAndDipdeFolderHoldEveryItem() throws Exception
	{
		String mac = Files.readString(exportThroughDialog(site, GroupFileFormat.PDMSRF, "site-out.mac").toPath());
		assertTrue(mac.contains("NEW CYLINDER /CYL1") && mac.contains("NEW CONE /CONE1") && mac.contains("NEW DISH /SPH1"), mac);
		for (String line : mac.split("\n"))
			if (line.trim().startsWith("ORI Y is E"))
				assertTrue(line.trim().matches("ORI Y is E -?[0-9.]+ N -?[0-9.]+ U and Z is E 90.0000 N 0.0000 U"), "the cylinder and the cone run north: " + line);
		File dipde = exportThroughDialog(site, GroupFileFormat.EDF_DIPDE, "dipde");
		List<String> rows = new ArrayList<>();
		for (File f : dipde.listFiles()) {
			List<String> lines = Files.readAllLines(f.toPath());
			assertTrue(lines.size() > 1, f + " holds more than its header");
			if (f.getName().endsWith(".csv")) rows.addAll(lines.subList(1, lines.size()));
		}
		assertEquals(3, rows.size(), "a CSV row per item");
		for (String row : rows) assertFalse(row.split(";", -1)[3].isEmpty(), "the origin of " + row);
	}

	static void assertSameItems(Map<String, Point3d> expected, Map<String, Point3d> actual)
	{
		assertEquals(expected.keySet(), actual.keySet());
		for (Map.Entry<String, Point3d> e : expected.entrySet())
			assertTrue(actual.get(e.getKey()).distance(e.getValue()) < 1e-3, e.getKey() + " in place: " + actual);
	}

	static Map<String, Point3d> centres(RvDEItemGroup group)
	{
		Map<String, Point3d> m = new LinkedHashMap<>();
		group.forAllItemsRecursive(it -> m.put(it.name(), new Point3d(it.getBoundingBox().center())));
		return m;
	}

	static List<RvDEItemGroup> groups()
	{
		List<RvDEItemGroup> v = new ArrayList<>();
		for (RvDEItemGroup root : List.of(project.getDE().getDefaultGroup(), project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles)))
			root.forAllGroupsRecursiveIncludingMe(v::add);
		return v;
	}

	/** The toolbar's Import button, the file typed in the chooser, the import dialog's button. */
	static RvDEItemGroup importThroughDialog(File file, String groupName) throws Exception
	{
		AbstractButton importButton = CivilWorksFrameTest.button(as.getCore().getFrame(), "Import", null);
		SwingUtilities.invokeLater(importButton::doClick);
		RvDEItemGroup g = importTyped(file, groupName);
		if (g == null) throw new AssertionError("no group " + groupName + " imported from " + file);
		return g;
	}

	/** The texts of the import's messages and summaries (closed once read), the last one last. */
	static final List<String> summaries = new ArrayList<>();

	/** The file typed in the import's chooser, the import dialog's button: the new group of this name, or null. */
	static RvDEItemGroup importTyped(File file, String groupName) throws Exception
	{
		Set<RvDEItemGroup> before = Collections.newSetFromMap(new IdentityHashMap<>());
		before.addAll(groups());
		UserDriver.typeInFileChooser(RvTranslation.getString("SystemFolderPanel.ttc.selectFiles"), "ctrl+l", file.getAbsolutePath());
		JDialog dialog = CivilWorksFrameTest.waitDialog(d -> d instanceof Dialog_Import);
		SwingUtilities.invokeLater(() -> button(dialog, b -> "OK".equals(b.getActionCommand())).doClick());
		long end = System.currentTimeMillis() + 60_000;
		while (dialog.isDisplayable() && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof DialogResultOfProcess d && w.isShowing()) {
						summaries.add(StartTest.find(d.getContentPane(), javax.swing.JLabel.class).getText() + "\n"
								+ StartTest.find(d.getContentPane(), javax.swing.JTextArea.class).getText());
						w.dispose();
					} else if (w instanceof JDialog d && w.isShowing() && StartTest.find(d.getContentPane(), JOptionPane.class) != null) {
						summaries.add(StartTest.find(d.getContentPane(), JOptionPane.class).getMessage().toString());
						w.dispose();
					}
			});
		}
		for (RvDEItemGroup g : groups())
			if (!before.contains(g) && groupName.equals(g.name())) return g;
		return null;
	}

	/** The group's row in the Groups browser, the Export button of its properties, the format. */
	static File exportThroughDialog(RvDEItemGroup group, GroupFileFormat format, String fileName) throws Exception
	{
		app.group.RvGroupBrowser browser = as.groupBrowser();
		int[] row = { -1 };
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < browser.getRowCount(); r++) browser.expandRow(r);
			for (int r = 0; r < browser.getRowCount(); r++)
				if (browser.getPathForRow(r).getLastPathComponent() instanceof RvTreeTableNode n
						&& n.getTreeTableUserObject().getTreeTableComponent() instanceof RvGroupStructureNode gs && gs.getItemGroup() == group) row[0] = r;
		});
		assertTrue(row[0] >= 0, "the group's row");
		Rectangle cell = browser.getCellRect(row[0], 0, true);
		SwingUtilities.invokeAndWait(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				browser.dispatchEvent(new MouseEvent(browser, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
					cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false, MouseEvent.BUTTON1));
		});
		String exportText = RvTranslation.getString("PM_RvDEItemGroup.ttc.labelExport");
		AbstractButton export = null;
		long end = System.currentTimeMillis() + 20_000;
		while (export == null && System.currentTimeMillis() < end) {
			Thread.sleep(250);
			export = button(as.getCore().getFrame(), b -> b.isShowing() && (exportText.equals(b.getText()) || exportText.equals(b.getToolTipText())));
		}
		assertNotNull(export, "the Export button of the group's properties");
		SwingUtilities.invokeLater(export::doClick);
		JDialog dialog = CivilWorksFrameTest.waitDialog(d -> d instanceof Dialog_Export);
		SwingUtilities.invokeAndWait(() -> {
			for (JComboBox<?> box : combos(dialog.getContentPane(), new ArrayList<>()))
				for (int i = 0; i < box.getItemCount(); i++)
					if (box.getItemAt(i) == format) box.setSelectedItem(format);
		});
		SwingUtilities.invokeLater(() -> button(dialog, b -> "OK".equals(b.getActionCommand())).doClick());
		File target = dir.resolve(fileName).toFile();
		UserDriver.typeInFileChooser(RvTranslation.getString("Export_Dialog.ttc.ChoixNomFichier"), "ctrl+a", target.getAbsolutePath());
		String no = UIManager.getString("OptionPane.noButtonText");
		JDialog result = CivilWorksFrameTest.waitDialog(d -> StartTest.find(d.getContentPane(), JOptionPane.class) != null);
		SwingUtilities.invokeAndWait(() -> button(result, b -> no.equals(b.getText())).doClick());
		assertTrue(target.exists(), "the exported " + format + ": " + target);
		return target;
	}

	static List<JComboBox<?>> combos(java.awt.Container c, List<JComboBox<?>> found)
	{
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof JComboBox<?> b) found.add(b);
			if (k instanceof java.awt.Container kc) combos(kc, found);
		}
		return found;
	}

	static AbstractButton button(java.awt.Container c, Predicate<AbstractButton> which)
	{
		for (AbstractButton b : CivilWorksFrameTest.all(c))
			if (which.test(b)) return b;
		return null;
	}
}
