/*
 * Builds line items in three ways and checks their measures and signed distances. The first way
 * uses the _DUM setters, the second the legacy item factory with simulated clicks, and the third
 * the vertex manager's static move. Each built item is finished with doneCreating_DUM before any
 * measure is read.
 */
package object.obj3d.lines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

/** Measures of a line item, through its vertex manager and the polygon calculators. */
class RvLineItemTest {

	/**
	 * Makes a flat rectangle in the z = 0 plane with corners (0,0), (lu,0), (lu,lv), (0,lv), on an
	 * item built with two null constructor arguments.
	 */
	private static RvLineItem rectangle(float lu, float lv) {
		RvLineItem item = new RvLineItem(null, null);
		item.setParameters_DUM("isRectangle:1");
		item.setGeometry_DUM(List.of(new Point3f(0, 0, 0), new Point3f(lu, 0, 0), new Point3f(lu, lv, 0), new Point3f(0, lv, 0)));
		item.doneCreating_DUM();
		return item;
	}

	@Test
	void rectangleAreaPerimeterAndDistance() {
		RvLineItem item = rectangle(2, 3);
		// 2 x 3 gives area 6, and the perimeter is 2 x (2 + 3) = 10.
		assertEquals(6, item.area(), 1e-6);
		assertEquals(10, item.perimeter(), 1e-6);
		// Above the surface, then beside it.
		assertEquals(1, item.distanceToSigned_raw(1, 1.5, 1), 1e-5);
		// (3, 1.5, 0) lies in the plane, 1 past the edge x = 2, so its distance is 1 as well.
		assertEquals(1, item.distanceToSigned_raw(3, 1.5, 0), 1e-5);
	}

	@Test
	void rectangleCreatedByThreeClicks() {
		// The factory looks up the class registered under RvLineItem.classId and creates it with
		// the rectangle parameter; the result is cast back to RvLineItem.
		RvLineItem item = (RvLineItem) app.deitem.RvDEItemLegacyManager.createItem(app.deitem.RvDEItemLegacyManager.getItemClass(RvLineItem.classId), "isRectangle:1", null, null);
		for (Point3d P : List.of(new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(1, 0, 2))) {
			// The click count is raised before each point is given, once for each of the three
			// points.
			item.incrementNbClicks();
			item.updateStructureAtGivenStage_createModeCreateVertex(null, null, null, 0, 0, P, true, null);
		}
		item.doneCreating_DUM();
		// The third click only gives the width: the corners are (0,0,0) (4,0,0) (4,0,2) (0,0,2).
		assertEquals(4, item.nbCalculatedVertices());
		// Length 4 along x times width 2 along z gives area 8.
		assertEquals(8, item.area(), 1e-5);
		assertEquals(0, item.getCopyCalculatedVertices(false).get(2).distance(new Point3f(4, 0, 2)), 1e-5);
	}

	@Test
	void draggedRectangleCornerKeepsARectangle() {
		List<Point3f> square = List.of(new Point3f(0, 0, 0), new Point3f(2, 0, 0), new Point3f(2, 2, 0), new Point3f(0, 2, 0));
		// Corner 0 of a 2 x 2 square is dragged to (-1,-1,0.5), with (0,0,1) as the plane normal;
		// the result is read by vertex index.
		var moves = RvLineEigenVertexManager.applyMoveVertex(square, 0, new Point3d(-1, -1, 0.5), true, true, new tuples.Vectors.Vector3f(0, 0, 1), null);
		// The opposite corner (2,2) stays; the point is taken into the plane first.
		assertEquals(0, ((Point3f) moves.getConfigurationItem(0)).distance(new Point3f(-1, -1, 0)), 1e-6);
		// Corner 1 keeps the fixed corner's x, 2, and takes the dragged y, -1.
		assertEquals(0, ((Point3f) moves.getConfigurationItem(1)).distance(new Point3f(2, -1, 0)), 1e-6);
		// Corner 3 takes the dragged x, -1, and keeps the fixed corner's y, 2.
		assertEquals(0, ((Point3f) moves.getConfigurationItem(3)).distance(new Point3f(-1, 2, 0)), 1e-6);
	}

	@Test
	void polylineHasLengthButNoArea() {
		RvLineItem item = new RvLineItem(null, null);
		item.setGeometry_DUM(List.of(new Point3f(0, 0, 0), new Point3f(3, 0, 0), new Point3f(3, 4, 0)));
		item.doneCreating_DUM();
		// Without the rectangle parameter, three points make an open line: the area is exactly 0
		// and the length is 3 + 4 = 7.
		assertEquals(0, item.area(), 0);
		assertEquals(7, item.getTotalLength(), 1e-6);
		// (1,2,0) is 2 from the first segment along y = 0 and 2 from the second along x = 3, so
		// the nearest distance is 2.
		assertEquals(2, item.distanceToSigned_raw(1, 2, 0), 1e-5);
	}
}
