/*
 * Gives volume regions default geometric queries built on their bounding box, which is in the
 * inner data coordinate system, refined where needed by per-point contains_raw tests. Containment,
 * intersection and distance defaults first reject an invalid box, then delegate to RvBoundingBox.
 * contains3_raw and intersectsRoughAABB add a finer second stage only after the box test passes.
 * The local bounding box combined with the transformation matrix yields transformed boxes and an
 * XZ convex hull, and area and volume use -1 to mean none.
 */
package algo;

import algo.gen.RvAlgoConvexHull;
import algo.primitives.RvAlgoPolygon2D;

import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/** inner coord = coord system of the associated data in its data file !
 * @see IRvRegion for the "inner" functions only dealing with raw coordinates
 */
public interface IRvVolume extends IRvRegion{

	@Override
	default public boolean containsPossibly_raw(RvBoundingBox bb) {
		// An invalid box is never reported as contained; otherwise every one of its corners must
		// pass contains_raw.
		if (!RvBoundingBox.isValid(bb))
			return false;
		for (Point3f pt : bb.getCorners(false))
			if (!contains_raw(pt))
				return false;
		return true;
	}
	
	/**
	 * get the BB in the INNER dataset coord system !
	 * 
	 * @return boundingBox in the INNER dataset coord system !
	 */
	public RvBoundingBox getBoundingBox();
	
	default public RvBoundingBox getBoundingInfluence() {
		// Unless overridden, the influence region is the bounding box itself.
		return getBoundingBox();
	}
	
	
	default public Point3f getCenterBB() {
		RvBoundingBox bb = getBoundingBox();
		if (RvBoundingBox.isValid(bb))
			return bb.getCenter();
		else
			return null;
	}
	
	
	default public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian) {
		// Without a system, the inner-coordinate box is returned unchanged.
		if (cartesian == null)
			return getBoundingBox();
		
		RvBoundingBox innerBB = getLocalBoundingBox();
		if (!RvBoundingBox.isValid(innerBB))
			return null;
		
		// The eight local corners are transformed by the object's matrix and accumulated into a
		// new box tied to cartesian. P is overwritten each round before it is transformed, so one
		// point object serves all corners.
		RvBoundingBox BB = new RvBoundingBox(cartesian);
		Point3f P = new Point3f();
		Mat4f myMtx = getTransformationMatrix();
		for (int i = 0; i < 8; i++) {
			P.set( innerBB.corner(i, false) );
			myMtx.transform(P);
			BB.add(P);
		}
		return BB;
	}
	
	public RvBoundingBox getLocalBoundingBox();
	
	default public RvBoundingBox getScaledLocalBoundingBox() {
		Rvlog.logger.debug("TODO!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		return getLocalBoundingBox();
	}

	@Override
	public default boolean intersects_raw(RvBoundingBox BB) {
		// Either box being invalid means no intersection.
		if (!RvBoundingBox.isValid(BB))
			return false;
		RvBoundingBox myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB))
			return false;
		return myBB.intersects_raw(BB);
	}

	default public boolean intersects_raw(final RvBoundingBox2D BB) {
		// The 2D box's x maps to X and its y to Z, while Y spans from negative to positive
		// infinity, so the test becomes a column over the XZ rectangle checked against the
		// volume's box.
		RvBoundingBox BBInfini = new RvBoundingBox();
		BBInfini.add(new Point3d(BB.min().x, Float.NEGATIVE_INFINITY, BB.min().y));
		BBInfini.add(new Point3d(BB.min().x, Float.POSITIVE_INFINITY, BB.min().y));
		BBInfini.add(new Point3d(BB.min().x, Float.NEGATIVE_INFINITY, BB.max().y));
		BBInfini.add(new Point3d(BB.min().x, Float.POSITIVE_INFINITY, BB.max().y));
		BBInfini.add(new Point3d(BB.max().x, Float.NEGATIVE_INFINITY, BB.max().y));
		BBInfini.add(new Point3d(BB.max().x, Float.POSITIVE_INFINITY, BB.max().y));
		BBInfini.add(new Point3d(BB.max().x, Float.NEGATIVE_INFINITY, BB.min().y));
		BBInfini.add(new Point3d(BB.max().x, Float.POSITIVE_INFINITY, BB.min().y));
		return intersects_raw(BBInfini);
	}
	
	public List<Point3d> getUtilSurface(final Point3d P0);

	// distances
	default public double planarDistanceToItem_raw(final Point3d P) {
		// A null point counts as infinitely far.
		return (P==null) ? Float.POSITIVE_INFINITY : planarDistanceToItemCoord_raw(P.x, P.y, P.z);
	}

	default public double planarDistanceToItemCoord_raw(final double x, final double y, final double z) {
		RvBoundingBox BB = getBoundingBox();
		// An invalid box gives Double.MAX_VALUE rather than infinity.
		if (!RvBoundingBox.isValid(BB))
			return Double.MAX_VALUE;
		return BB.planarDistanceTo_raw(x, y, z, false, 1);
	}

	default public double planarDistanceToItem(final Point3d P, Mat4d matrixToDataSystem) {
		return (P==null) ? Float.POSITIVE_INFINITY : planarDistanceToItemCoord(P.x, P.y, P.z, matrixToDataSystem);
	}

	default public double planarDistanceToItemCoord(final double x, final double y, final double z,
			Mat4d matrixToDataSystem) {
		// With no matrix, the coordinates are taken as already in the data system; otherwise they
		// are mapped with w = 1, so the matrix's translation applies.
		if (matrixToDataSystem == null)
			return planarDistanceToItemCoord_raw(x, y, z);
		return planarDistanceToItemCoord_raw(
				RvMatrixTransformation.getTransformedX(x, y, z, 1, matrixToDataSystem),
				RvMatrixTransformation.getTransformedY(x, y, z, 1, matrixToDataSystem),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1, matrixToDataSystem));
	}

	/**
	 * returns the convexhull on the XZ projection of an item NEITHER ABSOLUTE NOR
	 * RELATIVETO NADA ITS INNER DATA SYSTEM
	 * 
	 * @return the convex hull as a set of points (class Point2D) on XZ planes
	 *         neither absolute nor relative to anything (its inner SYSTEM) !
	 */
	@Deprecated
	default public List<Point2d> getThePlanarConvexHull() {
		// An invalid local box yields null, whereas a null hull index list yields an empty list.
		RvBoundingBox innerBB = getLocalBoundingBox();
		if (!RvBoundingBox.isValid(innerBB))
			return null;
		List<Point2d> allVerticesPlanar = new ArrayList<>();
		Point3d corner;
		Mat4f myMtx = getTransformationMatrix();
		// Each local corner is transformed by the object's matrix and projected onto XZ by
		// dropping Y; the hull comes back as indices into this list.
		for (int i = 0; i < 8; i++) {
			corner = innerBB.corner(i, false);
			Point3f Pabs = new Point3f(corner);
			myMtx.transform(Pabs);
			allVerticesPlanar.add(new Point2d(Pabs.x, Pabs.z));
		}
		List<Integer> convexHull = RvAlgoConvexHull.getConvexHullJarvis_Point2d(allVerticesPlanar);
		List<Point2d> convexHullPlanarAbsolute = new ArrayList<>();
		if (convexHull == null)
			return convexHullPlanarAbsolute;
		for (Integer index : convexHull)
			convexHullPlanarAbsolute.add(allVerticesPlanar.get(index));
		return convexHullPlanarAbsolute;
	}


	/**
	 * @param volume
	 * @return true if the item BB intersects ; false otherwise. to determine
	 *         rapidely (command execution) if two objects intersect
	 *         
	 *         Little improvement to the AABB by adding a TestThePlanarConvexHull
	 */
	default public boolean intersectsRoughAABB(IRvVolume volume) {
		RvBoundingBox myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB))
			return false;
		RvBoundingBox otherBB = volume.getBoundingBox();
		// The cheap box overlap is checked first, and the planar hulls are compared only when the
		// boxes overlap.
		if (!myBB.intersects_raw(otherBB))
			return false;
		List<Point2d> thePlanarConvexHull = getThePlanarConvexHull();
		List<Point2d> thePlanarConvexHull2 = volume.getThePlanarConvexHull();
		boolean intersectsPolygons = RvAlgoPolygon2D.intersectsPolygons(thePlanarConvexHull, thePlanarConvexHull2);
		if (!intersectsPolygons)
			return false;
		return intersectsPolygons;
	}

	@Override
	default public IntersectState contains3_raw(RvBoundingBox bb) {
		RvBoundingBox myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB))
			return IntersectState.EXCLUDED;
		// Any box-level answer other than INCLUDED is returned as is; INCLUDED is then refined
		// with per-corner tests.
		IntersectState withBBs = myBB.contains3_raw(bb);
		if (withBBs != IntersectState.INCLUDED)
			return withBBs;
		boolean anyContained = false, anyExcluded = false;
		// Returns PARTIALLY as soon as both contained and excluded corners have been seen. For
		// example, if the first three corners pass contains_raw and the fourth fails, the loop
		// stops at the fourth.
		for (Point3f corner : bb.getCorners(false)) {
			if (contains_raw(corner)) {
				anyContained = true;
				if (anyExcluded)
					return IntersectState.PARTIALLY;
			} else {
				anyExcluded = true;
				if (anyContained)
					return IntersectState.PARTIALLY;
			}
		}
		// Reaching here means the corners were all contained or all excluded. With no corners at
		// all, neither flag is set and the exception is thrown.
		if (anyContained && !anyExcluded)
			return IntersectState.INCLUDED;
		else if (anyExcluded && !anyContained)
			return IntersectState.EXCLUDED;
		else
			throw new IllegalStateException("it's forbidden to have both included and excluded corners at this state !");
	}
	
	@Override
	default public double distanceToApprox_raw(double x, double y, double z) {
		RvBoundingBox myBB = getBoundingBox();
		// Any exception while measuring is logged and turned into positive infinity, the same
		// result an invalid box gives.
		try {
			if (!RvBoundingBox.isValid(myBB))
				return Float.POSITIVE_INFINITY;
			return myBB.distanceTo_raw(x, y, z);
		} catch (Exception e) {
			Rvlog.logger.error("error in distanceToApprox_raw : bounding box is probably not valid");
			Rvlog.logger.error(Rvlog.toString(e));
			return Float.POSITIVE_INFINITY;
		}
	}
	
	@Override
	default public double distanceToApprox_raw(RvBoundingBox bb) {
		RvBoundingBox myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB))
			return Float.POSITIVE_INFINITY;
		return myBB.distanceTo_raw(bb);
	}


	/**
	 * Exactly -1 marks no volume, so with the default volume_raw this returns false.
	 */
	default boolean	     isVolume	()										{ if (volume_raw()	!= -1f)return true; else return false;}

	// region (by default, it's also a volume!)
	// --------------------------------------------------
	default  double areaUV_raw			()									 	{return -1f;}	// -1 si pas de surfaces
	default  double area_raw								()			{return -1f;} // -1 si pas de surfaces
	default  double volume_raw								()			{return -1f;} // -1 si pas de volumes
	
	
	
}
