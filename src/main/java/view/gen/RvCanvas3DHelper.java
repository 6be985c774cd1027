/*
 * Screen-space snapping ("magnetizing") and hover detection for a 3D canvas. Segment and polyline
 * coordinates go through a matrix into common coordinates. The canvas projects them to pixels, and
 * each squared pixel distance is compared with the squared pixel threshold. The magnetize methods
 * that succeed write the snapped point, a type string ("POINT", "EDGE" or "LINE") and the
 * isMagnetized flag into the RvPickingManager passed in, then return true. Hovered polyline edges
 * are found by intersecting segments with a pick cone around the mouse ray, and hovered vertices
 * by the smallest projected distance.
 */
package view.gen;

import algo.primitives.RvAlgoSegment;
import algo.primitives.RvFrustum;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericConeItem;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.picking.RvPickingManager;

/**
 * Static helpers only; no fields, so all state comes from the canvas and result manager passed to
 * each call.
 */
public class RvCanvas3DHelper
{
	
	/**
	 * Finds the 3D point on the transformed segment whose screen image is the foot of P's screen
	 * perpendicular onto the projected segment. If that foot falls outside the projected segment,
	 * the result is clamped to the corresponding 3D endpoint.
	 */
	static Point3d projetteSurSegmentWRTImagePlate(Point3d P, double x1, double y1, double z1, double x2, double y2, double z2 , Mat4d mtxToApplyToSegment, final RvCanvas3D canvas, final Point3d eye)
	{
		final Point2d Ppix = canvas.get3DTo2DPoint(P); 
		
		final double	x1tmp	= RvMatrixTransformation.getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment),
						y1tmp	= RvMatrixTransformation.getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment),
						z1tmp	= RvMatrixTransformation.getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment),
						x2tmp	= RvMatrixTransformation.getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment),
						y2tmp	= RvMatrixTransformation.getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment),
						z2tmp	= RvMatrixTransformation.getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);
		
		final Point2d P1pix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
		final Point2d P2pix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);
		// The foot is computed on the infinite 2D line through the projected endpoints; clamping
		// to the segment happens just below.
		final Point2d Ppixproj = RvUtilGeom.projectionSurDroite(Ppix, P1pix, P2pix);

		final int pos = RvAlgoSegment.positionParRapportAuSegment(Ppixproj.x, Ppixproj.y, 0, P1pix.x, P1pix.y, 0, P2pix.x, P2pix.y, 0);
				
		// Position -1 returns the first transformed endpoint and 1 the second; any other value
		// means the foot lies between them.
		if (pos == -1)
			return new Point3d(x1tmp, y1tmp, z1tmp);
		if(pos == 1)
			return new Point3d(x2tmp, y2tmp, z2tmp);
		
		// The unprojected foot lies on the image plate, not on the segment. The ray from the eye
		// through it is intersected with the segment's 3D line to get the point whose image is the
		// foot.
		final Point3d Pproj = canvas.get2DTo3DPoint(Ppixproj);
		final Vector3d dir = RvUtilGeom.vecteurUnitaire(eye, Pproj);
		final Vector3d dirSeg = RvUtilGeom.vecteurUnitaire(x1tmp, y1tmp, z1tmp, x2tmp, y2tmp, z2tmp);

		return RvUtilGeom.intersectionDroiteDroite(eye, dir, new Point3d(x1tmp, y1tmp, z1tmp), dirSeg, false);

	}

	
	
	/**
	 * Same as projetteSurSegmentWRTImagePlate but without clamping, so the result can lie anywhere
	 * on the segment's infinite line.
	 */
	static Point3d projetteSurDroiteWRTImagePlate(Point3d P, double x1, double y1, double z1, double x2, double y2, double z2 , Mat4d mtxToApplyToSegment, final RvCanvas3D canvas, final Point3d eye)
	{
		final Point2d Ppix = canvas.get3DTo2DPoint(P); 
		
		final double	x1tmp	= RvMatrixTransformation.getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment),
						y1tmp	= RvMatrixTransformation.getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment),
						z1tmp	= RvMatrixTransformation.getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment),
						x2tmp	= RvMatrixTransformation.getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment),
						y2tmp	= RvMatrixTransformation.getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment),
						z2tmp	= RvMatrixTransformation.getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);
		
		final Point2d P1pix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
		final Point2d P2pix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);
		final Point2d Ppixproj = RvUtilGeom.projectionSurDroite(Ppix, P1pix, P2pix);
		final Point3d Pproj = canvas.get2DTo3DPoint(Ppixproj);
		final Vector3d dir = RvUtilGeom.vecteurUnitaire(eye, Pproj);
		final Vector3d dirSeg = RvUtilGeom.vecteurUnitaire(x1tmp, y1tmp, z1tmp, x2tmp, y2tmp, z2tmp);

		return RvUtilGeom.intersectionDroiteDroite(eye, dir, new Point3d(x1tmp, y1tmp, z1tmp), dirSeg, false);

	}


	
	/**
	 * Delegates with the point's coordinates; P1 and P2 are dereferenced without a null check.
	 */
	public static double distanceCarreeAuSegmentInImagePlate(
			double PpixX, double PpixY,
			Point3d P1, Point3d P2, Mat4d mtxToApplyToSegment, 
			RvCanvas3D canvas)
	{
		return distanceCarreeAuSegmentInImagePlate(PpixX, PpixY, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, canvas);
	}
	


	public static double distanceCarreeAuSegmentInImagePlate(
			double PpixX, double PpixY,
			Point3f P1, Point3f P2, Mat4d mtxToApplyToSegment, 
			RvCanvas3D canvas)
	{
		return distanceCarreeAuSegmentInImagePlate(PpixX, PpixY, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, canvas);
	}

	

	
	/**
	 * Returns the squared pixel distance from (PpixX, PpixY) to the segment after its endpoints
	 * are transformed by the matrix and projected by the canvas. Callers compare it with the
	 * threshold squared, so no square root is taken.
	 */
	public static double distanceCarreeAuSegmentInImagePlate(
			double PpixX, double PpixY,
			double x1, double y1, double z1, 
			double x2, double y2, double z2, 
			Mat4d mtxToApplyToSegment, RvCanvas3D canvas)
	{
		final double	x1tmp	= RvMatrixTransformation.getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment),
						y1tmp	= RvMatrixTransformation.getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment),
						z1tmp	= RvMatrixTransformation.getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment),
						x2tmp	= RvMatrixTransformation.getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment),
						y2tmp	= RvMatrixTransformation.getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment),
						z2tmp	= RvMatrixTransformation.getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);

		final Point2d P1pix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
		final Point2d P2pix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);

		return RvAlgoSegment.distanceCarreeAuSegment(PpixX, PpixY, P1pix.x, P1pix.y, P2pix.x, P2pix.y);

	}

	


	/**
	 * Delegates with the point's coordinates; P1 and P2 are dereferenced without a null check.
	 */
	public static double distanceCarreeALaDroiteInImagePlate(
			double PpixX, double PpixY,
			Point3d P1, Point3d P2, Mat4d mtxToApplyToSegment, 
			RvCanvas3D canvas)
	{
		return distanceCarreeALaDroiteInImagePlate(PpixX, PpixY, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, canvas);
	}
	


	public static double distanceCarreeALaDroiteInImagePlate(
			double PpixX, double PpixY,
			Point3f P1, Point3f P2, Mat4d mtxToApplyToSegment, 
			RvCanvas3D canvas)
	{
		return distanceCarreeALaDroiteInImagePlate(PpixX, PpixY, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, canvas);
	}
	

	
	/**
	 * Like distanceCarreeAuSegmentInImagePlate, but measures to the infinite projected line rather
	 * than the bounded segment.
	 */
	public static double distanceCarreeALaDroiteInImagePlate(
			double PpixX, double PpixY,
			double x1, double y1, double z1, 
			double x2, double y2, double z2, 
			Mat4d mtxToApplyToSegment, RvCanvas3D canvas)
	{
		final double	x1tmp	= RvMatrixTransformation.getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment),
						y1tmp	= RvMatrixTransformation.getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment),
						z1tmp	= RvMatrixTransformation.getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment),
						x2tmp	= RvMatrixTransformation.getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment),
						y2tmp	= RvMatrixTransformation.getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment),
						z2tmp	= RvMatrixTransformation.getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);

		final Point2d P1pix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
		final Point2d P2pix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);

		return RvAlgoSegment.distanceCarreeALaDroite(PpixX, PpixY, P1pix.x, P1pix.y, P2pix.x, P2pix.y);

	}

	
	
	/**
	 * A null point returns false before the result manager is written.
	 */
	public static boolean magnetizePoint(Point3d P, Point3f P1, Point3f P2,
			Mat4d mtxToApplyToSegment,
			boolean bTestSegmentCompliance, 
			RvCanvas3D canvas, Point3d eye, double distanceThresholdPix,  RvPickingManager resultMgr)
	{
		if(P == null || P1 == null || P2 == null)
			return false;
		
		return magnetizePoint(P, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, bTestSegmentCompliance, canvas, eye, distanceThresholdPix, resultMgr);
	}

	


	public static boolean magnetizePoint(Point3d P, Point3d P1, Point3d P2,
			Mat4d mtxToApplyToSegment,
			boolean bTestSegmentCompliance, 
			RvCanvas3D canvas, Point3d eye, double distanceThresholdPix,  RvPickingManager resultMgr)
	{
		if(P == null || P1 == null || P2 == null)
			return false;
		
		return magnetizePoint(P, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, bTestSegmentCompliance, canvas, eye, distanceThresholdPix, resultMgr);
	}



	/**
	 * Snaps P to the segment. It snaps to the nearer endpoint if that endpoint projects within the
	 * pixel threshold, otherwise to the point of the segment under P's screen position. Whenever
	 * bProceed stays true, the result manager is filled and the method returns true.
	 */
	public static boolean magnetizePoint(
			Point3d P, double x1, double y1, double z1, double x2, double y2, double z2,
			Mat4d mtxToApplyToSegment,
			boolean bTestSegmentCompliance, 
			RvCanvas3D canvas, Point3d eye, double distanceThresholdPix, RvPickingManager resultMgr)
	{
		boolean bProceed = true;

		final Point2d Ppix = canvas.get3DTo2DPoint(P); 
		
		// The optional pre-test rejects P when its screen distance to the projected segment
		// exceeds the threshold. Example: threshold 5 px rejects a squared distance of 26 but
		// keeps 25.
		if(bTestSegmentCompliance)
		{
			final double d2pix = distanceCarreeAuSegmentInImagePlate(Ppix.x, Ppix.y, x1, y1, z1, x2, y2, z2, mtxToApplyToSegment, canvas);

			if(d2pix > distanceThresholdPix * distanceThresholdPix)
				bProceed = false;
		}
		
		if(bProceed)
		{
			// Starting at infinity makes the first endpoint's distance the initial minimum.
			double dmin2pix = Double.POSITIVE_INFINITY;
			Point3d closest = null;

			final double
			x1tmp = RvMatrixTransformation.getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment),
			y1tmp = RvMatrixTransformation.getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment),
			z1tmp = RvMatrixTransformation.getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment),
			x2tmp = RvMatrixTransformation.getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment),
			y2tmp = RvMatrixTransformation.getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment),
			z2tmp = RvMatrixTransformation.getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);

			Point2d ptpix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
			// Squared pixel distance to the first transformed endpoint.
			double d2pix = (ptpix.x - Ppix.x) * (ptpix.x - Ppix.x) + (ptpix.y - Ppix.y) * (ptpix.y - Ppix.y);

			if(d2pix < dmin2pix)
			{
				dmin2pix = d2pix;
				closest = new Point3d(x1tmp, y1tmp, z1tmp);
			}
			
			// The second endpoint replaces the first only if strictly closer, so a tie keeps the
			// first endpoint.
			ptpix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);
			d2pix = (ptpix.x - Ppix.x) * (ptpix.x - Ppix.x) + (ptpix.y - Ppix.y) * (ptpix.y - Ppix.y);

			if(d2pix < dmin2pix)
			{
				dmin2pix = d2pix;
				closest = new Point3d(x2tmp, y2tmp, z2tmp);
			}

			// Endpoint snapping needs a strict inequality. Example: threshold 5 px with an
			// endpoint 3 px right and 4 px down gives 25, which is not below 25, so the code falls
			// through to edge snapping.
			if(closest != null && dmin2pix < distanceThresholdPix * distanceThresholdPix)
			{
				resultMgr.magnetizedPointInCommonSystem = closest;
				resultMgr.magnetType = "POINT";
				resultMgr.isMagnetized = true;
				return true;
			}
			else
			{
				// The endpoints passed here are already in common coordinates; the matrix argument
				// is null.
				resultMgr.magnetizedPointInCommonSystem = projetteSurSegmentWRTImagePlate(P, x1tmp, y1tmp, z1tmp, x2tmp, y2tmp, z2tmp, null, canvas, eye);
				resultMgr.magnetType = "EDGE";
				resultMgr.isMagnetized = true;
				return true;
			}

		}
		
		return false;
	}
	
	
	
	/**
	 * A null point returns false before the result manager is written.
	 */
	public static boolean magnetizePointOnInfiniteLine(Point3d P, Point3f P1, Point3f P2,
			Mat4d mtxToApplyToSegment,
			boolean bTestSegmentCompliance, 
			RvCanvas3D canvas, Point3d eye, double distanceThresholdPix,  RvPickingManager resultMgr)
	{
		if(P == null || P1 == null || P2 == null)
			return false;
		
		return magnetizePointOnInfiniteLine(P, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, bTestSegmentCompliance, canvas, eye, distanceThresholdPix, resultMgr);
	}

	
	
	public static boolean magnetizePointOnInfiniteLine(Point3d P, Point3d P1, Point3d P2,
			Mat4d mtxToApplyToSegment,
			boolean bTestSegmentCompliance, 
			RvCanvas3D canvas, Point3d eye, double distanceThresholdPix,  RvPickingManager resultMgr)
	{
		if(P == null || P1 == null || P2 == null)
			return false;
		
		return magnetizePointOnInfiniteLine(P, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, bTestSegmentCompliance, canvas, eye, distanceThresholdPix, resultMgr);
	}



	/**
	 * Snaps P onto the segment's infinite line. When bTestSegmentCompliance is false, it never
	 * rejects and always returns true. P is dereferenced directly in this overload.
	 */
	public static boolean magnetizePointOnInfiniteLine(
			Point3d P, double x1, double y1, double z1, double x2, double y2, double z2,
			Mat4d mtxToApplyToSegment,
			boolean bTestSegmentCompliance, 
			RvCanvas3D canvas, Point3d eye, double distanceThresholdPix, RvPickingManager resultMgr)
	{
		// Rejects P only when its screen distance to the projected infinite line exceeds the
		// threshold; the bounded segment is not used here.
		if(bTestSegmentCompliance)
		{
			final Point2d Ppix = canvas.get3DTo2DPoint(P.x, P.y, P.z); 

			final double d2pix = distanceCarreeALaDroiteInImagePlate(Ppix.x, Ppix.y, x1, y1, z1, x2, y2, z2, mtxToApplyToSegment, canvas);
			if(d2pix > distanceThresholdPix * distanceThresholdPix)
				return false;
		}
		
		final double
			x1tmp = RvMatrixTransformation.getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment),
			y1tmp = RvMatrixTransformation.getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment),
			z1tmp = RvMatrixTransformation.getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment),
			x2tmp = RvMatrixTransformation.getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment),
			y2tmp = RvMatrixTransformation.getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment),
			z2tmp = RvMatrixTransformation.getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);
		
		// The endpoints are already transformed; the matrix argument is null.
		resultMgr.magnetizedPointInCommonSystem = projetteSurDroiteWRTImagePlate(P, x1tmp, y1tmp, z1tmp, x2tmp, y2tmp, z2tmp, null, canvas, eye);
		resultMgr.magnetType = "LINE";
		resultMgr.isMagnetized = true;
		return true;
	}
	
	

	/**
	 * Only the second point (Px, Py, Pz) goes through mtxToApply. The first point is projected as
	 * given, so it must already be in common coordinates.
	 */
	public static double distanceCarreeAuPointInImagePlate(
			double x, double y, double z,
			double Px, double Py, double Pz,
			Mat4d mtxToApply,
			RvCanvas3D canvas)
	{
		final Point2d Ppix = canvas.get3DTo2DPoint(x, y, z); 

		final double	Pxtmp = RvMatrixTransformation.getTransformedX(Px, Py, Pz, 1, mtxToApply),
						Pytmp = RvMatrixTransformation.getTransformedY(Px, Py, Pz, 1, mtxToApply),
						Pztmp = RvMatrixTransformation.getTransformedZ(Px, Py, Pz, 1, mtxToApply);

		final Point2d ptpix = canvas.get3DTo2DPoint(Pxtmp, Pytmp, Pztmp);

		final double	d2pix = (ptpix.x - Ppix.x) * (ptpix.x - Ppix.x) + (ptpix.y - Ppix.y) * (ptpix.y - Ppix.y);

		return d2pix;

	}


	/**
	 * Same measure as distanceCarreeAuPointInImagePlate but in pixels rather than squared pixels.
	 */
	public static double distanceAuPointInImagePlate(
			double x, double y, double z,
			double Px, double Py, double Pz,
			Mat4d mtxToApply,
			RvCanvas3D canvas)
	{
		return Math.sqrt(distanceCarreeAuPointInImagePlate(x, y, z, Px, Py, Pz, mtxToApply, canvas));

	}

	


	/**
	 * Delegates with a zero translation.
	 */
	public static boolean magnetizePoint(
			Point3d P, List<?> polyline,
			Mat4d mtxToApplyToPolyline,
			boolean bClosed, 
			RvCanvas3D canvas, Point3d eye, double distanceThresholdPix,  RvPickingManager resultMgr)
	{
		return magnetizePoint(P, polyline, 0, 0, 0, mtxToApplyToPolyline, bClosed, canvas, eye, distanceThresholdPix, resultMgr);
	}


	/**
	 * Snaps P to the polyline edge found under P's screen position. The translation (tX, tY, tZ)
	 * is added to each raw vertex before the matrix is applied. Empty lists and lists whose
	 * element type has no point parser return false.
	 */
	public static boolean magnetizePoint(
			Point3d P, List<?> polyline, double tX, double tY, double tZ,
			Mat4d mtxToApplyToPolyline,
			boolean bClosed, 
			RvCanvas3D canvas, Point3d eye, double distanceThresholdPix,  RvPickingManager resultMgr)
	{
		
		if(RvUtil.isNullOrEmpty(polyline))
			return false;
	
		final BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polyline);
		if (visitor == null)
			return false;

		final Point2d Ppix = canvas.get3DTo2DPoint(P); 
		// Edge choice is made here by the pick-cone test, not by nearest distance.
		int imin = getHoveredEdgeIndex(Ppix.x, Ppix.y, polyline, tX, tY, tZ, mtxToApplyToPolyline, bClosed, canvas, distanceThresholdPix);
		
		if(imin != -1)
		{
			// The modulo wraps the last edge of a closed polyline back to vertex 0. For an open
			// polyline, imin + 1 is always below the size.
			final Point3d 
				P1 = RvUtil.getCoordinates(polyline.get(imin), visitor),
				P2 = RvUtil.getCoordinates(polyline.get((imin + 1) % polyline.size()), visitor);
		
			if(P1 == null || P2 == null)
				return false;
			
			// Applies the same translation that getHoveredEdgeIndex used, so the snapped edge
			// matches the hovered one.
			P1.x += tX;
			P1.y += tY;
			P1.z += tZ;

			P2.x += tX;
			P2.y += tY;
			P2.z += tZ;
			
			// The compliance test is off because the cone test already accepted this edge. From
			// here the call always snaps to an endpoint or to the edge.
			return magnetizePoint(P, P1, P2, mtxToApplyToPolyline, false, canvas, eye, distanceThresholdPix, resultMgr);
		}
		else
			return false;
	}

	
	
	/**
	 * Delegates with a zero translation.
	 */
	public static int getHoveredEdgeIndex(double PpixX, double PpixY, 
			List<?> polyline, 
			Mat4d mtxToCommon, 
			boolean bClosed, 
			RvCanvas3D canvas, double distanceThresholdPix)
	{
		return getHoveredEdgeIndex(PpixX, PpixY, polyline, 0, 0, 0, mtxToCommon, bClosed, canvas, distanceThresholdPix);
	}

	
	
	/**
	 * Builds the list of polyline edges, with the translation added to their vertices, and tests
	 * them against the pick cone. Returns the polyline edge index of the first hit, or -1.
	 */
	public static int getHoveredEdgeIndex(double PpixX, double PpixY, 
			List<?> polyline, 
			double tX, double tY, double tZ,
			Mat4d mtxToCommon, 
			boolean bClosed, 
			RvCanvas3D canvas, double distanceThresholdPix)
	{
		// Fewer than two vertices form no edge.
		if (polyline == null || polyline.size() < 2)
			return -1;

		final BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polyline);

		if (visitor == null)
			return -1;

		final List<Pair<Point3d, Point3d>> segments = new ArrayList<>();
		final List<Integer> edgeIndices = new ArrayList<>();

		// Number of edges: size - 1 when open, plus one closing edge when closed. Example: 4
		// vertices give edges 0-1, 1-2, 2-3, and closed adds 3-0.
		final int N = polyline.size() - 1 + (bClosed ? 1 : 0);
		for(int i = 0; i < N; i++)
		{
			// Edges touching a null vertex are skipped, so the segment list can be shorter than N.
			if( polyline.get(i) != null && polyline.get((i + 1) % polyline.size()) != null)
			{
				final Point3d
					P1 = RvUtil.getCoordinates(polyline.get(i), visitor),
					P2 = RvUtil.getCoordinates(polyline.get((i + 1) % polyline.size()), visitor);
				
				P1.x += tX;
				P1.y += tY;
				P1.z += tZ;

				P2.x += tX;
				P2.y += tY;
				P2.z += tZ;

				segments.add(new Pair<Point3d, Point3d>(P1, P2));
				// Records the polyline edge index of each kept segment. Example: 5 vertices, open,
				// vertex 1 null: edges 0 and 1 are skipped, segments are edges 2 and 3, and
				// segment index 1 maps back to edge 3.
				edgeIndices.add(i);
			}	
		}
			
		final int iSeg = getHoveredEdgeIndex(PpixX, PpixY, segments, mtxToCommon, canvas, distanceThresholdPix);
		return iSeg == -1 ? -1 : edgeIndices.get(iSeg);
	}
	

	/**
	 * Returns the index of the first segment in list order that intersects the pick cone around
	 * the mouse ray, or -1. When several segments overlap under the cursor, the lowest index wins
	 * rather than the nearest.
	 */
	public static int getHoveredEdgeIndex(double PpixX, double PpixY, 
			List<Pair<Point3d, Point3d>> segments, 
			Mat4d mtxToCommon, 
			RvCanvas3D canvas, double distanceThresholdPix)
	{
		if (RvUtil.isNullOrEmpty(segments))
			return -1;

		// Calcul le rayon de lecteur, en fonction de la taille de l'image 2D visible
		final Point2d mousePositionPivot = null;
		final Point2d mousePosition = new Point2d(PpixX, PpixY);
		// The pivot passed is null; the ray is taken from the eye through the mouse pixel in
		// common coordinates.
		final RvPickRayParam pickRayParamInCommon = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, null);

		final Point3d 
			eyeInCommon = pickRayParamInCommon.eye;
		
		final Vector3d dirInCommon = pickRayParamInCommon.clickedDirection;

		// A frame at the eye whose vertical axis is the click direction, so the cone's axis is the
		// mouse ray.
		final RvCartesianSystem cart = new RvCartesianSystem();
		cart.setOrigin(eyeInCommon);
		cart.setVerticalAxis(dirInCommon, false);

		final double z1 = canvas.frontClipDistance();
		final double z2 = canvas.backClipDistance();

		double r1 = 0;
		double r2 = 0;
		final int W = canvas.getWidth();
		final int H = canvas.getHeight();	
		
		switch (canvas.projectionMode())
		{
			// In orthographic mode one pixel has the same world size at every depth, so both radii
			// are equal. Example: view width 2 m over W = 800 px gives 0.0025 m per pixel, and a
			// threshold of 8 px gives r = 0.02 m.
			case ORTHOGRAPHIC:
				final Point3d 
					pointBasDroiteWorld = canvas.get2DTo3DPoint(W, H),
					pointBasGaucheWorld = canvas.get2DTo3DPoint(0, H);
				
				Vector3d u = RvUtilGeom.vecteur(pointBasGaucheWorld, pointBasDroiteWorld);
				final double widthInMeters = u.length(); // Length in meters.
				final double pixDim = widthInMeters / W;
				final double r = distanceThresholdPix * pixDim;
				r1 = r;
				r2 = r;
				break;

			// In perspective, the pixel size grows linearly with distance, so the radius at each
			// clip distance is the 1 m radius times that distance. Example: 0.001 m per pixel at 1
			// m and a 5 px threshold give 0.005 m; near 0.1 gives 0.0005 m and far 100 gives 0.5
			// m.
			default:
				final double pixDimAt1m = RvFrustum.computePixelDimensionAt1meterDistance(canvas.fieldOfView(), W);
				final double rAt1m = distanceThresholdPix * pixDimAt1m;
				r1 = z1 * rAt1m;
				r2 = z2 * rAt1m;
				break;
		}
		
		// A copy is made so that multiplying by mtxToCommon below leaves the cone frame's matrix
		// itself unchanged.
		final Mat4d 
			mtxToCone = cart.getTransformParentToInner(),
			mtxLineInnerToConeInner = new Mat4d(mtxToCone);
			
		// With a null mtxToCommon, the segments are used as given, in common coordinates.
		if (mtxToCommon != null)
			mtxLineInnerToConeInner.mul(mtxToCommon);

		// The cone spans from the front to the back clip distance along its axis, with the
		// diameters at those two ends.
		double
			diameterBottom = 2 * r1,
			diameterTop = 2 * r2,
			zBottom = z1,
			zTop = z2;

		final int N = segments.size();

		Point3d P1 = new Point3d(), P2 = new Point3d();
		for (int i = 0; i < N; i++)
		{
			final Pair<Point3d, Point3d> segment = segments.get(i);
			
			P1 = segment.getKey();
			P2 = segment.getValue();

			if (RvGenericConeItem.segmentIntersectsCone(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxLineInnerToConeInner, diameterBottom, diameterTop, zBottom, zTop, distanceThresholdPix))
				return i;
		}

		return -1;
	}
	 



	
	/**
	 * Returns the index of the non-null vertex whose projection is nearest to (PpixX, PpixY)
	 * within the threshold, or -1. No translation is applied here.
	 */
	public static int getHoveredVertexIndex(double PpixX, double PpixY, 
			List<?> polyline, 
			Mat4d mtxToApplyToPolyline,
			RvCanvas3D canvas, double distanceThresholdPix)
	{

		if(RvUtil.isNullOrEmpty(polyline))
			return -1;
	
		final BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polyline);
		if (visitor == null)
			return -1;

		double dmin2pix = Double.POSITIVE_INFINITY;
		double d2pix;
		int imin = -1;
		for (int i = 0; i < polyline.size(); i++)
		{
			if(polyline.get(i) != null)
			{
				final Point3d P = RvUtil.getCoordinates(polyline.get(i), visitor);
				// The matrix transforms P in place, so vertices reach pointIsHovered in common
				// coordinates.
				if (mtxToApplyToPolyline != null)
					mtxToApplyToPolyline.transform(P);
				// pointIsHovered already yields infinity for out-of-range or clipped vertices;
				// those never become the minimum. On ties, the strict comparison keeps the lower
				// index.
				d2pix = pointIsHovered(PpixX, PpixY, P.x, P.y, P.z, canvas, distanceThresholdPix);
				
				if(d2pix < dmin2pix)
				{
					dmin2pix = d2pix;
					imin = i;
				}
			}
		}

		// An infinite minimum never passes this test, so -1 also covers the case where every
		// vertex is out of range.
		if(imin != -1 && dmin2pix < distanceThresholdPix * distanceThresholdPix)
			return imin;
		else
			return -1;
	}

	
	/**
	 * Snaps to thisPointInCommonSystem when P projects within the pixel threshold of it. The
	 * stored result is that same object, not a copy. A null target yields infinity below and so
	 * returns false.
	 */
	public static boolean magnetizePoint(Point3d PInCommonSystem, Point3d thisPointInCommonSystem, 
			RvCanvas3D canvas, double distanceThresholdPix,  RvPickingManager resultMgr)
	{
		if(PInCommonSystem == null)
			return false;

		Point2d Ppix = canvas.get3DTo2DPoint(PInCommonSystem);
		if (Ppix == null)
			return false;
		
		final double dmin2pix = pointIsHovered(Ppix.x, Ppix.y, thisPointInCommonSystem, canvas, distanceThresholdPix);
		
		if(dmin2pix != Double.POSITIVE_INFINITY)
		{
			resultMgr.magnetizedPointInCommonSystem = thisPointInCommonSystem;
			resultMgr.magnetType = "POINT";
			resultMgr.isMagnetized = true;
			return true;
		}
		
		return false;
	}

	
	
	/**
	 * Null points give infinity, so they never count as hovered.
	 */
	public static double pointIsHovered(double PpixX, double PpixY, Point3d thisPoint, RvCanvas3D canvas, double distanceThresholdPix)
	{
		if(thisPoint == null)
			return Double.POSITIVE_INFINITY;

		return pointIsHovered(PpixX, PpixY, thisPoint.x, thisPoint.y, thisPoint.z, canvas, distanceThresholdPix);
	}

	
	
	public static double pointIsHovered(double PpixX, double PpixY, Point3f thisPoint, RvCanvas3D canvas, double distanceThresholdPix)
	{
		if(thisPoint == null)
			return Double.POSITIVE_INFINITY;

		return pointIsHovered(PpixX, PpixY, thisPoint.x, thisPoint.y, thisPoint.z, canvas, distanceThresholdPix);
	}
	

	/**
	 * Points outside the clip range, or with no projection, count as not hovered. Otherwise the
	 * squared pixel distance from (xp, yp) to the projection is returned when it is within the
	 * threshold.
	 */
	public static double pointIsHovered(double xp, double yp, double x, double y, double z, RvCanvas3D canvas, double distanceThresholdPix)
	{
		if (!canvas.fallsBetweenClipPlanes(x, y, z))
			return Double.POSITIVE_INFINITY;

		Point2d Pp = canvas.get3DTo2DPoint(x, y, z);
		if (Pp == null)
		{
			return Double.POSITIVE_INFINITY;
		}
		return pointIsHovered(xp, yp, Pp.x, Pp.y, distanceThresholdPix);
	}
	

	/**
	 * Integer pixel positions; either one null gives infinity.
	 */
	public static double pointIsHovered(Point2i mouse, Point2i Pp, double distanceThresholdPix)
	{
		if (mouse == null || Pp == null)
			return Double.POSITIVE_INFINITY;

		return pointIsHovered(mouse.x, mouse.y, Pp.x, Pp.y, distanceThresholdPix);
	}
	
	
	/**
	 * Returns the squared distance only when it is strictly below the threshold squared. Example:
	 * threshold 4 with offset (3, 2) gives 13, which is below 16, so 13 is returned; offset (4, 0)
	 * gives 16, so infinity is returned.
	 */
	private static double pointIsHovered(double mousex, double mousey, double px, double py, double distanceThresholdPix)
	{
		double	dmin2pix = Double.POSITIVE_INFINITY;

		final double d2pix = (mousex - px) * (mousex - px) + (mousey - py) * (mousey - py);

		if(d2pix < dmin2pix)
		{
			dmin2pix = d2pix;
		}

		if(dmin2pix < distanceThresholdPix * distanceThresholdPix)
			return dmin2pix;
		else
			return Double.POSITIVE_INFINITY; // On force à l'infini, ainsi on a l'assurance d'obtenir une distance infinie si la valeur n'est pas assez petite.
	}



}
