/*
 * Builds pyramid, rectangular torus and dish items from primitives with null owners. It checks
 * their volumes, a copy and a mesh, and a dish read back through the legacy record path.
 */
package util.model.primitives;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;

import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;

import org.junit.jupiter.api.Test;

import util.orga.RvConfigurationManager;

/** Primitives of an imported model become items that keep their dimensions. */
class RvPrimitivesImportTest {

	@Test
	void pyramidAndTorusKeepTheirVolumeThroughACopy() {
		// A 2 x 2 base narrowing to a point 3 high gives a volume of 1/3 * 4 * 3 = 4.
		RvPrimPyramid pyr = new RvPrimPyramid(null);
		pyr.xBottom = 2;
		pyr.yBottom = 2;
		pyr.xTop = 0;
		pyr.yTop = 0;
		pyr.height = 3;
		RvDEItem pyramid = pyr.createDEItem(null, null, true, false);
		assertInstanceOf(RvPyramidItem.class, pyramid);
		assertEquals(4, pyramid.volume_raw(), 1e-9);
		assertEquals(4, RvDE.copyItem(pyramid, "copy").volume_raw(), 1e-9);

		// A ring between radii 1 and 2, 1 high and swept a quarter turn, gives π(2² - 1²) * 1 / 4
		// = 0.75π.
		RvPrimRectangularTorus tor = new RvPrimRectangularTorus(null);
		tor.insideRadius = 1;
		tor.outsideRadius = 2;
		tor.height = 1;
		tor.angle = Math.PI / 2;
		RvDEItem torus = tor.createDEItem(null, null, true, false);
		assertEquals(0.75 * Math.PI, torus.volume_raw(), 1e-9);
		assertNotNull(torus.getMesh(false, false, 0, 0, 0, false, false));
	}

	@Test
	void databaseRecordGivesTheItemOfItsClass() {
		RvPrimDish prim = new RvPrimDish(null);
		prim.diameter = 2;
		prim.height = 0.5;
		RvDishItem dish = (RvDishItem) prim.createDEItem(null, null, true, false);
		// The record carries the class name, the name and the dish's own description, under the
		// three keys set here.
		RvConfigurationManager record = new RvConfigurationManager();
		record.setConfigurationItem("CLASSNAME", RvDishItem.class.getName());
		record.setConfigurationItem("NAME", "dish");
		record.setConfigurationItem("SPECIFICDATA", dish.getMyDescription());
		RvDEItem read = RvDEItemLegacyManager.createSingleItemInstanceFromRecord(record, null);
		assertInstanceOf(RvDishItem.class, read);
		assertEquals("dish", read.name());
		// With radius 1 and height 0.5, the sphere radius is (1² + 0.5²) / (2 * 0.5) = 1.25.
		assertEquals(1.25, ((RvDishItem) read).getSphereRadius(), 1e-9);
	}
}
