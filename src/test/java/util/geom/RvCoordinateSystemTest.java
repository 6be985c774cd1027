/*
 * Checks chained RvCoordinateSystem objects and XML loading. A local system under a common one
 * transforms to the common frame and back, a copy equals its original and notifies its observers,
 * and a user system written to XML loads back with its name, type, metadata and matrix.
 */
package util.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tuples.Matrices;
import tuples.Points;

class RvCoordinateSystemTest
{
	/**
	 * A pure translation matrix, used for comparisons.
	 */
	private static Matrices.Mat4d translation(double x, double y, double z)
	{
		Matrices.Mat4d m = Matrices.Mat4d.identity();
		RvMatrixTransformation.setTranslation(m, x, y, z);
		return m;
	}

	/**
	 * Builds a system whose cartesian frame is a translation to (x,y,z), under the given parent.
	 */
	private static RvCoordinateSystem system(IRvCoordinateSystem.CoordinateSystemType type, String name, IRvCoordinateSystem parent,
			double x, double y, double z)
	{
		RvCartesianSystem c = new RvCartesianSystem();
		c.setOrigin(x, y, z);
		return new RvCoordinateSystem(c, null, type, name, parent);
	}

	@Test
	void transformsChainUpToTheWorldAndCopiesStandForTheSameSystem()
	{
		RvCoordinateSystem common = system(IRvCoordinateSystem.CoordinateSystemType.COMMON, "common", null, 100, 0, 0);
		RvCoordinateSystem local = system(IRvCoordinateSystem.CoordinateSystemType.LOCAL, "local", common, 0, 5, 0);
		Points.Point3d p = new Points.Point3d(1, 1, 1);
		local.getInnerToCommon().transform(p);
		// (1,1,1) plus (0,5,0) plus (100,0,0) gives (101,6,1).
		assertTrue(p.epsilonEquals(new Points.Point3d(101, 6, 1), 1e-12));
		local.getCommonToInner().transform(p);
		assertTrue(p.epsilonEquals(new Points.Point3d(1, 1, 1), 1e-12));
		// Up to PARENT only, the result is the local system's own translation.
		assertTrue(local.getInnerToAncsetor(IRvCoordinateSystem.Basis.PARENT).epsilonEquals(translation(0, 5, 0), 0));

		RvCoordinateSystem copy = new RvCoordinateSystem(local);
		assertEquals(local, copy);
		// The copy equals the original, yet a separately built system with the same values does
		// not, so equality is not decided by values alone.
		assertNotEquals(local, system(IRvCoordinateSystem.CoordinateSystemType.LOCAL, "local", common, 0, 5, 0));
		int[] told = { 0 };
		copy.addObserver((o, arg) -> told[0]++);
		// setIdentity notifies the observer exactly once.
		copy.setIdentity();
		assertEquals(1, told[0]);
	}

	@Test
	void userSystemsReadBackFromTheirFile(@TempDir Path dir) throws Exception
	{
		RvCoordinateSystem cs = system(IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED, "Grid A", null, 1, 2, 3);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("CoordinateSystems");
		doc.appendChild(root);
		Element sys = doc.createElement("CoordSys");
		root.appendChild(sys);
		// The type text "USER" loads as USER_DEFINED, and the author element becomes string
		// metadata.
		for (String[] kv : new String[][] { { "type", "USER" }, { "name", "Grid A" }, { "author", "me" } })
		{
			Element e = doc.createElement(kv[0]);
			e.setTextContent(kv[1]);
			sys.appendChild(e);
		}
		Element m = doc.createElement("Matrix");
		sys.appendChild(m);
		// The translation is written into the Matrix element that the loader reads back.
		IRvCoordinateSystem.writeInnerToParentXML(cs, m);
		Path f = dir.resolve("cs.xml");
		javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(doc),
				new javax.xml.transform.stream.StreamResult(f.toFile()));

		List<IRvCoordinateSystem> l = IRvCoordinateSystem.load(f.toFile(), null);
		assertEquals(1, l.size());
		IRvCoordinateSystem r = l.get(0);
		assertEquals("Grid A", r.getSystemName());
		assertEquals(IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED, r.getType());
		assertEquals("me", r.getStringMetadata("author"));
		assertTrue(r.getTransformInnerToParent().epsilonEquals(translation(1, 2, 3), 0));
		// A missing file gives an empty list and does not throw.
		assertTrue(IRvCoordinateSystem.load(dir.resolve("missing.xml").toFile(), null).isEmpty());
		Files.delete(f);
	}
}
