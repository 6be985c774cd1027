/*
 * Writes one group of two spheres through each text export, then reads the files back to check
 * them: CSV as a header plus one line per item, XML as a named root with nested item and property
 * elements, and the folder export that writes one CSV file per item type. Each test builds its own
 * group with the `group` helper inside its temporary folder. The last two tests check the format
 * registry. It picks a format from the file extension before the file is checked for existence,
 * and it returns the NULL_FILE_FORMAT marker when no format claims the extension.
 */
package io.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import object.obj3d.volumes.RvSphereItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tuples.Points;

import util.images.IRvFileExt;

/**
 * A group of items written in the text formats, then read back: CSV lines, XML elements, and the
 * registry finding the format of a file by its extension.
 */
class GroupFileFormatTest {

	/**
	 * Builds the group "Tanks" with two spheres whose fields follow the loop index: "Tank 0" at
	 * (0,2,3) with radius 0.5, and "Tank 1" at (1,2,3) with radius 1.5. The project folder is
	 * created under `dir` so the spheres have a project to belong to.
	 */
	private static RvDEItemGroup group(Path dir) throws Exception {
		RvProject project = new RvProject("p", Files.createDirectories(dir.resolve("project")), false);
		RvDEItemGroup group = new RvDEItemGroup(null);
		group.setName("Tanks", false);
		for (int i = 0; i < 2; i++) {
			RvSphereItem sphere = new RvSphereItem(null, project);
			sphere.name("Tank " + i, false);
			sphere.setCenter(new Points.Point3d(i, 2, 3));
			sphere.setRadius(0.5 + i, false);
			group.linkItemToGroup_DUM(sphere);
		}
		return group;
	}

	@Test
	void csvHasAHeaderThenOneLinePerItem(@TempDir Path dir) throws Exception {
		File f = dir.resolve("t.csv").toFile();
		// The message manager and the matrix are both passed as null, and the write still reports
		// success.
		assertTrue(GroupFileFormat.CSV.write(f, group(dir), null, null));
		List<String> lines = Files.readAllLines(f.toPath());
		// One header line plus one line per sphere gives three lines.
		assertEquals(3, lines.size());
		// The -1 limit keeps trailing empty fields, so empty last columns still count when the
		// header and the first data line are compared.
		int nbCols = lines.get(0).split(";", -1).length;
		assertEquals(nbCols, lines.get(1).split(";", -1).length);
		// Items come out in the order they were linked to the group.
		assertTrue(lines.get(1).contains("Tank 0") && lines.get(2).contains("Tank 1"));
	}

	@Test
	void xmlNestsItemsWithTheirProperties(@TempDir Path dir) throws Exception {
		File f = dir.resolve("t.xml").toFile();
		assertTrue(GroupFileFormat.XML.write(f, group(dir), null, null));
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
		Element root = doc.getDocumentElement();
		assertEquals("Tanks", root.getAttribute("name"));
		// getElementsByTagName searches all descendants, so this counts every item element under
		// the root, wherever it sits.
		assertEquals(2, root.getElementsByTagName("item").getLength());
		assertTrue(((Element) root.getElementsByTagName("item").item(1)).getElementsByTagName("property").getLength() > 0);
	}

	@Test
	void dipdeFolderHoldsCsvFilesPerItemTypeAndTextFilesForVertexTables(@TempDir Path dir) throws Exception {
		RvDEItemGroup group = group(dir);
		java.util.Map<String, List<app.deitem.RvDEItem>> map = io.util.RvUtilFormat.getMapItemsPerType(group);
		// Both spheres have the same type, so the map holds a single key.
		assertEquals(1, map.size());
		Path out = dir.resolve("dipde");
		assertTrue(io.util.RvUtilFormat.exportGroupTXT(out, map));
		assertTrue(io.util.RvUtilFormat.exportGroupCSV(out, map));
		String type = map.keySet().iterator().next();
		assertFalse(Files.exists(out.resolve(type + ".txt")), "spheres have no vertex table");
		// The per-type CSV has the same shape as the group CSV: a header plus two item lines.
		assertEquals(3, Files.readAllLines(out.resolve(type + ".csv")).size());
	}

	@Test
	void importRefusesMissingFilesAndUnknownExtensions(@TempDir Path dir) throws Exception {
		File unknown = dir.resolve("notes.doc").toFile();
		Files.writeString(unknown.toPath(), "text");
		RvImportOperation op = new RvImportOperation(unknown);
		// An unknown extension gives the NULL_FILE_FORMAT marker, and loading then fails with
		// BadExtension.
		assertSame(IFileFormat.NULL_FILE_FORMAT, op.getFileFormat());
		assertThrows(RvImportOperation.BadExtension.class, op::load);
		RvImportOperation missing = new RvImportOperation(dir.resolve("gone.rvm").toFile());
		// The format comes from the extension alone, so a missing .rvm file still resolves to RVM.
		// Only `load` reports that the file is absent.
		assertSame(GroupFileFormat.RVM, missing.getFileFormat());
		assertThrows(RvImportOperation.NoFile.class, missing::load);
	}

	@Test
	void formatsAreFoundByExtension() {
		// The upper-case "RVM" finds the RVM format, so the extension lookup ignores case here.
		assertSame(GroupFileFormat.RVM, FileFormatStyle.GROUP.getByExt(new IRvFileExt.RvFileExt("RVM")));
		assertSame(IFileFormat.NULL_FILE_FORMAT, FileFormatStyle.GROUP.getByExt(new IRvFileExt.RvFileExt("doc")));
		assertEquals(List.of(GroupFileFormat.MSZ), IFileFormat.getFormatsForFile(Path.of("a/b.msz")));
		assertTrue(GroupFileFormat.DATAL.knowsHowToRead(new File("x.datal")));
		// OBJ has an export but no reader, so `knowsHowToRead` is false even for a .obj file.
		assertTrue(!GroupFileFormat.OBJ.knowsHowToRead(new File("x.obj")), "OBJ is written only");
	}
}
