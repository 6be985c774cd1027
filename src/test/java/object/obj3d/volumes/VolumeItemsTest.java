/*
 * Checks the geometry that volume items derive once they are built. Most tests make one item with
 * null constructor arguments, set its shape with _DUM setters or from a primitive, and finish it
 * with doneCreating_DUM. They then read signed distances, picked points, end centres, bounding
 * boxes, meshes or normals. One test feeds a box's mesh into a mesh item and asks the mesh item to
 * recognize the primitive again.
 */
package object.obj3d.volumes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jogamp.java3d.GeometryArray;
import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimIndexedMesh;

/** Geometry of the volume items as the model uses them. */
class VolumeItemsTest {

	@Test
	void cylinderDistancesAndPicking() {
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, null);
		// The axis runs from (0,0,0) to (0,0,4); the distances below show that the third argument
		// acts as a radius of 1.
		cyl.set_DUM(new Point3d(0, 0, 0), new Point3d(0, 0, 4), 1);
		cyl.doneCreating_DUM();
		// (2,0,2) is 2 from the axis, so it lies 1 outside the wall of radius 1.
		assertEquals(1, cyl.distanceToSigned_raw(2, 0, 2), 1e-5);
		// Inside points give negative values: 0.5 from the axis is 0.5 inside the wall.
		assertEquals(-0.5, cyl.distanceToSigned_raw(0.5, 0, 2), 1e-5);
		// On the axis above the top end at z 4, the cap is nearest, 1 away.
		assertEquals(1, cyl.distanceToSigned_raw(0, 0, 5), 1e-5);
		// A ray from (5,0,2) heading in -x first meets the wall at x = 1.
		Point3d hit = cyl.getPickedCoordinates_raw(new Point3d(5, 0, 2), new Vector3d(-1, 0, 0));
		assertNotNull(hit);
		assertEquals(1, hit.x, 1e-5);
		// At z 9 the ray passes above the cylinder's top at z 4, so there is no hit.
		assertNull(cyl.getPickedCoordinates_raw(new Point3d(5, 0, 9), new Vector3d(-1, 0, 0)));
	}

	@Test
	void importedCylinderPrimitiveKeepsItsEnds() {
		RvPrimCylinder prim = new RvPrimCylinder(null);
		Mat4d mtx = new Mat4d();
		mtx.setIdentity();
		// The primitive is placed with no rotation, shifted 10 along x.
		mtx.setTranslation(new Vector3d(10, 0, 0));
		prim.setTransformationMatrix(mtx);
		prim.diameter = 2;
		prim.height = 4;
		RvGenericCylinderItem cyl = (RvGenericCylinderItem) prim.createDEItem(null, null, true, false);
		// The ends come out at z -2 and 2, so the height of 4 is split evenly around the
		// primitive's origin along its z axis.
		assertEquals(0, cyl.getCenter(0, false).distance(new Point3f(10, 0, -2)), 1e-5);
		assertEquals(0, cyl.getCenter(1, false).distance(new Point3f(10, 0, 2)), 1e-5);
		// getDiameter gives back the primitive's diameter, 2, not a radius.
		assertEquals(2, cyl.getDiameter(false), 1e-5);
	}

	@Test
	void shearedConeDistanceBeyondItsTopSection() {
		RvGenericConeItem cone = new RvGenericConeItem(null, null);
		cone.setDiamBottom_DUM(2);
		cone.setDiamTop_DUM(1);
		cone.setHeigth_DUM(2);
		cone.setXOffset_DUM(0.2);
		cone.doneCreating_DUM();
		// The top section is centered on (0.1, 0, 1).
		assertEquals(1, cone.distanceToSigned_raw(0.1, 0, 2), 1e-4);
		// Only the existence of the mesh of the sheared cone is checked.
		RvPrimIndexedMesh mesh = cone.getMesh(false, false, 0, 0, 0, false, false);
		assertNotNull(mesh);
	}

	/**
	 * The segment runs from z 3 down to z -1 at x 0.5 and y 0, so it spans the cone's whole
	 * height.
	 */
	@Test
	void aLineDownThroughAConeNarrowingUpwardsMeetsIt() {
		// Diameters 2 at z 0 and 1 at z 2: the vertical line x = 0.5 is inside below z = 2.
		assertTrue(RvGenericConeItem.segmentIntersectsCone(0.5, 0, 3, 0.5, 0, -1, null, 2, 1, 0, 2, 0));
	}

	@Test
	void dishMadeWithDiameterAndHeightHasItsShape() {
		RvDishItem dish = new RvDishItem(null, null);
		dish.setDiameterCap_DUM(1);
		dish.setHeigth_DUM(0.4);
		dish.doneCreating_DUM();
		assertNotNull(dish.createGeometryInstance(), "drawn");
		// The bounding box's z extent equals the given height of 0.4.
		assertEquals(0.4, dish.getBoundingBox().lengthZ(), 1e-5);
	}

	@Test
	void meshOfACubeBecomesABox() {
		RvMeshItem item = new RvMeshItem(null, null);
		// A 1 x 2 x 3 box at the origin in a new cartesian system.
		RvGenericBoxItem box = RvGenericBoxItem.createBox(new util.geom.RvCartesianSystem(), null, 0, 0, 0, 1, 2, 3);
		item.compileWithThisPrimitive(box.getMesh(false, false, 0, 0, 0, false, false), true);
		// The compiled box mesh is recognized as a box, and a new box item comes back with the
		// volume 1 x 2 x 3 = 6.
		Object prim = item.tryCreatePrimitiveItem();
		assertInstanceOf(RvGenericBoxItem.class, prim);
		assertEquals(6, ((RvGenericBoxItem) prim).volume_raw(), 1e-5);
		// Four points are no box.
		RvPrimIndexedMesh square = RvPrimIndexedMesh.getMesh(List.of(new Point3f(0, 0, 0), new Point3f(1, 0, 0), new Point3f(1, 1, 0), new Point3f(0, 1, 0)), null);
		item.compileWithThisPrimitive(square, true);
		// After the square is compiled into the same item, it no longer gives a box.
		assertNull(item.tryCreatePrimitiveItem());
	}

	@Test
	void tubeElbowJoinsItsCylinders() {
		RvGenericTubeItem tube = new RvGenericTubeItem(null, null);
		tube.setWithElbows_DUM(true);
		tube.setGeometry_DUM(List.of(new Point3f(0, 0, 0), new Point3f(10, 0, 0), new Point3f(10, 10, 0)), 0.5);
		tube.doneCreating_DUM();
		// Three points make two straight parts meeting at one corner, (10,0,0), so there is one
		// elbow.
		assertEquals(1, tube.getElbows().size());
		List<Point3f> curve = tube.getElbows().get(0).getCurve();
		// The elbow starts and ends where the straight parts do, 0.5 m before and after the corner.
		assertEquals(0, curve.get(0).distance(new Point3f(9.5f, 0, 0)), 1e-4);
		assertEquals(0, curve.get(curve.size() - 1).distance(new Point3f(10, 0.5f, 0)), 1e-4);
	}

	@Test
	void tubeSurfaceFacesOutwards() {
		RvGenericTubeItem tube = new RvGenericTubeItem(null, null);
		tube.setGeometry_DUM(List.of(new Point3f(0, 0, 0), new Point3f(10, 0, 0)), 0.5);
		tube.doneCreating_DUM();
		// The geometry is read as a Java 3D GeometryArray that carries coordinates and normals.
		GeometryArray ga = (GeometryArray) tube.createGeometryInstance();
		org.jogamp.vecmath.Point3f c = new org.jogamp.vecmath.Point3f(), p = new org.jogamp.vecmath.Point3f();
		for (int i = 0; i < ga.getVertexCount(); i++) {
			ga.getCoordinate(i, p);
			c.add(p);
		}
		// c is the mean of all vertices, which for this straight tube from x 0 to 10 lies near its
		// axis at mid-length.
		c.scale(1f / ga.getVertexCount());
		// The normals, made from the triangles' turning order, point away from the tube's axis.
		org.jogamp.vecmath.Vector3f n = new org.jogamp.vecmath.Vector3f(), out = new org.jogamp.vecmath.Vector3f();
		for (int i = 0; i < ga.getVertexCount(); i++) {
			ga.getCoordinate(i, p);
			ga.getNormal(i, n);
			// out runs from that centre to the vertex; a positive dot product with the normal
			// means the normal faces away from it.
			out.sub(p, c);
			assertTrue(n.dot(out) > 0, "vertex " + i);
		}
	}
}
