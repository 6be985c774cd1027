package algo;

import java.nio.ByteBuffer;
import java.util.function.Predicate;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/**
 * Region tested in its data coordinate system. The _raw methods take data coordinates. The other
 * methods first map a physical point through matrixToDataSystem, and a null matrix means no
 * mapping. As a Predicate, it tests a record's position in data coordinates.
 */
public interface IRvRegion extends Predicate<IRvSpatialIndexingRecord>, IRvTransformable
{
/**
 * Union of regions. With no regions, nothing is contained, contains3_raw gives EXCLUDED and the
 * approximate distance is +infinity.
 */
public static class OR implements IRvRegion
	{
	private IRvRegion[] m_vRegions;
	
	public IRvRegion[] getRegions()
		{
		return m_vRegions;
		}
	
	public OR(IRvRegion... vRegions)
		{
		// The array is kept as given, so later changes to it change this region.
		m_vRegions = vRegions;
		}
	
	@Override
	public IntersectState contains3_raw(RvBoundingBox bb)
		{
		// Starts at EXCLUDED. Any INCLUDED member returns at once and PARTIALLY is kept. UNKNOWN
		// from a member leaves the state unchanged.
		IntersectState commonState = IntersectState.EXCLUDED;
		for (IRvRegion region: m_vRegions)
			{
			IntersectState state = region.contains3_raw(bb);
			if (state == IntersectState.INCLUDED)
				{
				return IntersectState.INCLUDED;
				}
			else if (state == IntersectState.PARTIALLY)
				{
				commonState = state;
				}
			}
		return commonState;
		}
	
	@Override
	public boolean contains_raw(double x, double y, double z)
		{
		for (IRvRegion region: m_vRegions)
			{
			if (region.contains_raw(x, y, z))
				{
				return true;
				}
			}
		return false;
		}
	
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public double distanceToApprox_raw(double x, double y, double z)
		{
		// Distance to a union is the smallest member distance: members at 3 and 0.5 give 0.5.
		double dMinDist = Double.POSITIVE_INFINITY;
		for (IRvRegion region: m_vRegions)
			{
			double dDist = region.distanceToApprox_raw(x, y, z);
			if (dDist < dMinDist)
				{
				dMinDist = dDist;
				}
			}
		return dMinDist;
		}
	
	@Override
	public Mat4f getTransformationMatrix()
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public void setTransformationMatrix_DUM(Mat4f mtx)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public Mat4f applyTransform(Mat4d mtx, Object referencePropertie, boolean isRelativeTransform,
			boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public Point3f getCenter()
		{
		throw new UnsupportedOperationException();
		}
	}

/**
 * Complement of one region. Signed distances flip sign, so the inside of m_in becomes the outside.
 */
public static class NOT implements IRvRegion
	{
	private IRvRegion m_in;
	
	public IRvRegion getRegionIn()
		{
		return m_in;
		}
	
	public NOT(IRvRegion in)
		{
		m_in = in;
		}
	
	@Override
	public boolean contains_raw(double x, double y, double z)
		{
		return !m_in.contains_raw(x, y, z);
		}

	@Override
	public double distanceToSigned_raw(double x, double y, double z)
		{
		return -m_in.distanceToSigned_raw(x, y, z);
		}

	@Override
	public double distanceTo_raw(double x, double y, double z)
		{
		double signedD = m_in.distanceToSigned_raw(x, y, z);
		// Negated signed distance, floored at zero: a point inside m_in at -2 gives 2, and a point
		// outside m_in at 3 gives 0.
		return RvUtil.clamp(-signedD, 0, Double.POSITIVE_INFINITY);
		}

	@Override
	public double distanceToApprox_raw(double x, double y, double z)
		{
		return distanceTo_raw(x, y, z);
		}

	@Override
	public IntersectState contains3_raw(RvBoundingBox bb)
		{
		IntersectState state = m_in.contains3_raw(bb);
		if (state == IntersectState.INCLUDED)
			{
			return IntersectState.EXCLUDED;
			}
		else if (state == IntersectState.EXCLUDED)
			{
			return IntersectState.INCLUDED;
			}
		else
			{
			// Both PARTIALLY and UNKNOWN from m_in map to PARTIALLY.
			return IntersectState.PARTIALLY;
			}
		}
	
	@Override
	public Mat4f getTransformationMatrix()
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public void setTransformationMatrix_DUM(Mat4f mtx)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public Mat4f applyTransform(Mat4d mtx, Object referencePropertie, boolean isRelativeTransform,
			boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public Point3f getCenter()
		{
		throw new UnsupportedOperationException();
		}
	}

public static enum IntersectState
	{
	/**
	 * Meant to state the given bbox intersects the region in a not-yet-known way
	 * (especially when using bounding boxes and performing the intersection test in a physical
	 * system that does not match the data system). This is NOT normal intersection state.
	 */
	UNKNOWN,
	/**
	 * Indicate the whole volume lies in the region
	 */
	INCLUDED,
	/**
	 * Indicate the volume is partially in the region
	 */
	PARTIALLY,
	/**
	 * Indicate the whole volume lies out of the region
	 */
	EXCLUDED;
	}

/**
 * Selects how concatenate combines regions.
 */
public static enum IntersectMode
	{
	INTERSECTION,
	UNION;
	};

/**
 * Intersection of regions. With no regions, contains_raw is true and contains3_raw gives INCLUDED.
 */
public static class AND implements IRvRegion
	{
	private IRvRegion[] m_vRegions;
	
	public IRvRegion[] getRegions()
		{
		return m_vRegions;
		}
	
	public AND(IRvRegion... vRegions)
		{
		// The array is kept as given, so later changes to it change this region.
		m_vRegions = vRegions;
		}
	
	@Override
	public boolean contains_raw(double x, double y, double z)
		{
		for (IRvRegion region: m_vRegions)
			{
			if (!region.contains_raw(x, y, z))
				{
				return false;
				}
			}
		return true;
		}
	
	@Override
	public IntersectState contains3_raw(RvBoundingBox bb)
		{
		// Starts at INCLUDED. Any EXCLUDED member returns at once and PARTIALLY is kept. UNKNOWN
		// from a member leaves the state unchanged.
		IntersectState commonState = IntersectState.INCLUDED;
		for (IRvRegion region: m_vRegions)
			{
			IntersectState state = region.contains3_raw(bb);
			if (state == IntersectState.EXCLUDED)
				{
				return IntersectState.EXCLUDED;
				}
			else if (state == IntersectState.PARTIALLY)
				{
				commonState = state;
				}
			}
		return commonState;
		}

	@Override
	public double distanceToSigned_raw(double x, double y, double z)
		{
		// Keeps the largest member signed distance: members at -1 and 4 give 4.
		// With no regions the result is -infinity.
		double dMaxDist = Double.NEGATIVE_INFINITY;
		for (IRvRegion region: m_vRegions)
			{
			double dDist = region.distanceToSigned_raw(x, y, z);
			if (dDist > dMaxDist)
				{
				dMaxDist = dDist;
				}
			}
		return dMaxDist;
		}

	@Override
	public double distanceToApprox_raw(double x, double y, double z)
		{
		double dMinDist = Double.POSITIVE_INFINITY;
		for (IRvRegion region: m_vRegions)
			{
			double dDist = region.distanceToApprox_raw(x, y, z);
			if (dDist < dMinDist)
				{
				dMinDist = dDist;
				}
			}
		return dMinDist;
		}
	
	@Override
	public Mat4f getTransformationMatrix()
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public void setTransformationMatrix_DUM(Mat4f mtx)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public Mat4f applyTransform(Mat4d mtx, Object referencePropertie, boolean isRelativeTransform,
			boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
		{
		throw new UnsupportedOperationException();
		}
	
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
		{
		throw new UnsupportedOperationException();
		}

	@Override
	public Point3f getCenter()
		{
		throw new UnsupportedOperationException();
		}
	
	public static Point3d pointPourTest = new Point3d(-518.7475, -0.5936	, 82.9675);
	}

public static IRvRegion concatenate(IntersectMode mode, IRvRegion... vRegions)
	{
	// INTERSECTION builds an AND. Any other mode, null included, builds an OR.
	return (mode == IntersectMode.INTERSECTION) ? new AND(vRegions) : new OR(vRegions);
	}

public static IRvRegion negate(IRvRegion vRegion)
	{
	return new NOT(vRegion);
	}

/**
 * @param x
 * @param y
 * @param z
 * @return the signed distance to region for a point given in the data coordinate system.
 */
public double distanceToSigned_raw(double x, double y, double z);

/**
 * Signed distance for a point given in the physical system.
 * @param x
 * @param y
 * @param z
 * @param matrixToDataSystem transform from the physical system to the data system,
 * or null if the coordinates are already in the data coordinate system
 * @return
 */
default public double distanceToSigned(double x, double y, double z, Mat4d matrixToDataSystem)
	{
	if (matrixToDataSystem == null)
		{
		return distanceToSigned_raw(x, y, z);
		}
	else
		{
		// A w of 1 treats the input as a point, so the translation part of the matrix applies.
		return distanceToSigned_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1.,
				matrixToDataSystem),
				RvMatrixTransformation.getTransformedY(x, y, z, 1., matrixToDataSystem),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1., matrixToDataSystem));
		}
	}

/**
 * @param p
 * @return the signed distance to region when providing coordinates in the data system
 * (the method calls the raw method on components), or +infinity for a null point.
 */
default public double distanceToSigned_raw(Point3d p)
	{
	return (p == null) ? Double.POSITIVE_INFINITY : distanceToSigned_raw(p.x, p.y, p.z);
	}

/**
 * @param p
 * @param matrixToDataSystem
 * @return
 */
default public double distanceToSigned(Point3d p, Mat4d matrixToDataSystem)
{
return (p == null) ? Double.POSITIVE_INFINITY : distanceToSigned(p.x, p.y, p.z, matrixToDataSystem);
}

default public double distanceToSignedApprox_raw(RvBoundingBox bb)
	{
	throw new UnsupportedOperationException();
	}

default public double distanceTo_raw(double x, double y, double z)
	{
	// Inside the region the signed distance is negative, so this gives 0 there and the plain
	// distance outside.
	return Math.max(distanceToSigned_raw(x, y, z), 0);
	}


default public double distanceTo(double x, double y, double z, Mat4d matrixToDataSystem)
	{
	if (matrixToDataSystem == null)
		{
		return distanceTo_raw(x, y, z);
		}
	else
		{
		return distanceTo_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1.,
				matrixToDataSystem),
				RvMatrixTransformation.getTransformedY(x, y, z, 1., matrixToDataSystem),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1., matrixToDataSystem));
		}
	}

default public double distanceTo_raw(Point3d p)
	{
	return (p == null) ? Double.POSITIVE_INFINITY : distanceTo_raw(p.x, p.y, p.z);
	}


default public double distanceTo(Point3d p, Mat4d matrixToDataSystem)
	{
	return (p == null) ? Double.POSITIVE_INFINITY : distanceTo(p.x, p.y, p.z, matrixToDataSystem);
	}

default public double distanceTo_raw(Point3f p)
	{
	return (p == null) ? Double.POSITIVE_INFINITY : distanceTo_raw(p.x, p.y, p.z);
	}


default public double distanceTo(Point3f p, Mat4d matrixToDataSystem)
	{
	return (p == null) ? Double.POSITIVE_INFINITY : distanceTo(p.x, p.y, p.z, matrixToDataSystem);
	}

/**
 * Not supported unless overridden.
 */
default public double distanceTo_raw(RvBoundingBox bb)
	{
	throw new UnsupportedOperationException();
	}

@Deprecated
default double distanceToItem_raw(Point3d p)
	{
	return distanceTo_raw(p);
	}

default public double distanceToItem(Point3d p, Mat4d matrixToDataSystem)
	{
	return distanceTo(p, matrixToDataSystem);
	}

@Deprecated
default double distanceToItemCoord_raw(double x, double y, double z)
	{
	return distanceTo_raw(x, y, z);
	}

default public double distanceToItemCoord(double x, double y, double z, Mat4d matrixToDataSystem)
	{
	return distanceTo(x, y, z, matrixToDataSystem);
	}

/**
 * @param x
 * @param y
 * @param z
 * @return the approximate distance to region for a point given in the data coordinate system.
 */
public double distanceToApprox_raw(double x, double y, double z);

/**
 * Approximate distance for a point given in the physical system.
 * 
 * @param x
 * @param y
 * @param z
 * @param matrixToDataSystem transform from the physical system to the data system,
 * or null if the coordinates are already in the data coordinate system
 * @return
 */
default public double distanceToApprox(double x, double y, double z, Mat4d matrixToDataSystem)
	{
	if (matrixToDataSystem == null)
		{
		return distanceToApprox_raw(x, y, z);
		}
	else
		{
		return distanceToApprox_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1.,
				matrixToDataSystem),
				RvMatrixTransformation.getTransformedY(x, y, z, 1., matrixToDataSystem),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1., matrixToDataSystem));
		}
	}

/**
 * @param p
 * @return the approximate distance when providing coordinates in the data system
 * (the method calls the raw method on components), or +infinity for a null point.
 */
default public double distanceToApprox_raw(Point3d p)
	{
	return (p == null) ? Double.POSITIVE_INFINITY : distanceToApprox_raw(p.x, p.y, p.z);
	}

/**
 * @param p
 * @param matrixToDataSystem
 * @return
 */
default public double distanceToApprox(Point3d p, Mat4d matrixToDataSystem)
	{
	return (p == null) ? Double.POSITIVE_INFINITY : distanceToApprox(p.x, p.y, p.z,
			matrixToDataSystem);
	}

/**
 * Defaults to the exact bounding-box distance.
 */
default public double distanceToApprox_raw(RvBoundingBox bb)
	{
	return distanceTo_raw(bb);
	}


default public boolean liesOnSurface_raw(Point3d P, double tolerance)
	{
	// True only when the absolute signed distance is strictly below tolerance. A null point gives
	// +infinity and so false.
	if (Math.abs(distanceToSigned_raw(P)) < tolerance)
		{
		return true;
		}
	else
		{
		return false;
		}
	}

default public boolean withinDistance_raw(double x, double y, double z, double fThreshold)
	{
	// Strictly below the threshold here, while the Point3d overloads also accept a distance equal
	// to it.
	if (distanceTo_raw(x, y, z) < fThreshold)
		return true;
	else
		return false;
	}


/**
 * Takes into account the transform of the point to the data coordinate system.
 * 
 */
default public boolean withinDistance(double x, double y, double z, Mat4d matrixToDataSystem,
		double fThreshold)
	{
	if (distanceTo(x, y, z, matrixToDataSystem) < fThreshold)
		return true;
	else
		return false;
	}

default public boolean withinDistance_raw(Point3d p, double fThreshold)
	{
	// A null point gives +infinity, and so false for any finite threshold.
	if (distanceTo_raw(p) <= fThreshold)
		return true;
	else
		return false;
	}

default public boolean withinDistance(Point3d p, Mat4d matrixToDataSystem, double fThreshold)
	{
	if (distanceTo(p, matrixToDataSystem) <= fThreshold)
		return true;
	else
		return false;
	}


/**
 * Test for a point given in the data coordinate system;
 * by default, the point must lie within geometryEpsilon of the region.
 * @param x
 * @param y
 * @param z
 * @return
 */
public default boolean contains_raw(double x, double y, double z)
	{
	// Since distanceTo_raw is 0 inside, this accepts the interior plus a band just under
	// geometryEpsilon wide outside the surface.
	return withinDistance_raw(x, y, z, RvAlgoSettings.geometryEpsilon);
	}

public default boolean contains(double x, double y, double z, Mat4d matrixToDataSystem)
	{
	if (matrixToDataSystem == null)
		{
		return contains_raw(x, y, z);
		}
	else
		{
		return contains_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1.,
				matrixToDataSystem),
				RvMatrixTransformation.getTransformedY(x, y, z, 1., matrixToDataSystem),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1., matrixToDataSystem));
		}
	}

default public boolean contains_raw(Point3d p)
	{
	// A null point is never contained.
	if ((p == null) || !contains_raw(p.x, p.y, p.z))
		{
		return false;
		}
	else
		{
		return true;
		}
	}

default public boolean contains(Point3d p, Mat4d matrixToDataSystem)
	{
	if ((p == null) || !contains(p.x, p.y, p.z, matrixToDataSystem))
		{
		return false;
		}
	else
		{
		return true;
		}
	}

default public boolean contains_raw(Point3f p)
	{
	if ((p == null) || !contains_raw(p.x, p.y, p.z))
		{
		return false;
		}
	else
		{
		return true;
		}
	}

default public boolean contains(Point3f p, Mat4d matrixToDataSystem)
	{
	if ((p == null) || !contains(p.x, p.y, p.z, matrixToDataSystem))
		{
		return false;
		}
	else
		{
		return true;
		}
	}

public default boolean containsPossibly_raw(RvBoundingBox bb)
	{
	// UNKNOWN and PARTIALLY both count as possibly contained.
	if (contains3_raw(bb) != IntersectState.EXCLUDED)
		{
		return true;
		}
	return false;
	}

public default boolean containsPossibly(RvBoundingBox bb, Mat4d matrixToDataSystem)
	{
	return containsPossibly_raw(getTransformedBB(bb, matrixToDataSystem));
	}

default public boolean containsFast_raw(double x, double y, double z)
	{
	return contains_raw(x, y, z);
	}

default public boolean containsFast(double x, double y, double z, Mat4d matrixToDataSystem)
	{
	if (matrixToDataSystem == null)
		{
		return containsFast_raw(x, y, z);
		}
	else
		{
		return containsFast_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1.,
				matrixToDataSystem),
				RvMatrixTransformation.getTransformedY(x, y, z, 1., matrixToDataSystem),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1., matrixToDataSystem));
		}
	}

default public boolean containsFast_raw(RvBoundingBox bb)
	{
	throw new UnsupportedOperationException();
	}


@Override
public default boolean test(IRvSpatialIndexingRecord rec)
	{
	// rec must not be null. Its coordinates are taken as data coordinates.
	return contains_raw(rec.getX(), rec.getY(), rec.getZ());
	}

public default boolean test(IRvSpatialIndexingRecord rec, Mat4d matrixToDataSystem)
	{
	return contains(rec.getX(), rec.getY(), rec.getZ(), matrixToDataSystem);
	}

public default IntersectState contains3_raw(RvBoundingBox bb)
	{
	throw new UnsupportedOperationException();
	}


/**
 * @param bb
 * @param matrixToDataSystem
 * @return
 */
public default IntersectState contains3(RvBoundingBox bb, Mat4d matrixToDataSystem)
	{
	// The box is first mapped into the data system, so the _raw test sees data coordinates.
	return contains3_raw(getTransformedBB(bb, matrixToDataSystem));
		}

// Defaults to the exact test.
public default IntersectState contains3Fast_raw(RvBoundingBox bb)
	{
	return contains3_raw(bb);
	}

public default IntersectState contains3Fast(RvBoundingBox bb, Mat4d matrixToDataSystem)
	{
	return contains3Fast_raw(getTransformedBB(bb, matrixToDataSystem));
	}


public default boolean intersects_raw(RvBoundingBox bb)
	{
	// UNKNOWN and PARTIALLY both count as intersecting.
	if (contains3_raw(bb) != IntersectState.EXCLUDED)
		{
		return true;
		}
	else
		{
		return false;
		}
	}

public default boolean intersects(RvBoundingBox bb, Mat4d matrixToDataSystem)
	{
	return intersects_raw(getTransformedBB(bb, matrixToDataSystem));
	}

// Defaults to the exact test.
public default boolean intersectsApprox_raw(RvBoundingBox bb)
	{
	return intersects_raw(bb);
	}

public default boolean intersectsApprox(RvBoundingBox bb, Mat4d matrixToDataSystem)
	{
	return intersectsApprox_raw(getTransformedBB(bb, matrixToDataSystem));
	}

public default RvBoundingBox getTransformedBB(RvBoundingBox bb, Mat4d matrixToDataSystem)
	{
	RvBoundingBox bbToConsider;
	if (matrixToDataSystem == null)
		{
		// With a null matrix the same box instance is passed on, not a copy.
		bbToConsider = bb;
		}
	else
		{
		// without rotation, translating the box is enough
		if (RvMatrixTransformation.unscaledMatrixHasRotation(matrixToDataSystem))
			{
			bbToConsider = bb.getTransformedBoundingBox(matrixToDataSystem);
			}
		else
			{
			bbToConsider = bb.getTranslatedBoundingBox(matrixToDataSystem.m03,
					matrixToDataSystem.m13, matrixToDataSystem.m23);
			}
		}
	return bbToConsider;
	}


default public boolean isCapableOCL()
	{
	// False by default. The OCL size and serialization defaults below only log an error.
	return false;
	}

/**
 * Size of the region's serialization for OpenCL kernels; logs an error unless overridden.
 */
default public int getSizeInnerOCL()
	{
	Rvlog.logger
			.error("getSizeInnerOCL (and possibly serializeInnerOCL) has not been overriden for region " +
							this);
	// A size of 0 is returned after logging.
	return 0;

	}

/**
 * Writes the region for OpenCL kernels into the buffer; logs an error and returns false unless overridden.
 * @param buffer
 * @return
 */
default public boolean serializeInnerOCL(ByteBuffer buffer)
	{
	Rvlog.logger
			.error("getSizeInnerOCL (and possibly serializeInnerOCL) has not been overriden for region " +
							this);
	// The buffer is left untouched, and false reports that nothing was written.
	return false;
	}

}
