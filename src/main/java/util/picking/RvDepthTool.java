/*
 * Gathers manual test routines for panoramic depth buffers and spherical projection, with main
 * choosing one through a hard-coded selector string. Each routine builds its own inputs (fixed
 * file paths, a locator, or hand-placed 3D points under an identity transform), calls the panorama
 * utilities, and then either logs the results or writes an image to disk for visual checking. The
 * routines share no state.
 */
package util.picking;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.CacheOperation;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public abstract class RvDepthTool
{
	/**
	 * Depth buffer tools
	 * 
	 * @param sArgs     Command line arguments
	 * @throws IOException
	 */
	public static void main(final String [] sArgs)
	throws IOException
	{
		Rvlog.initialize("E:/_tmp");
		
		final String testKey = "SPHERICAL POLYGON";
		// Only the case matching this string runs, so change testKey to pick another routine;
		// polygonSphericalBoundingBoxUnitTest and segmentSphericalBoundingBoxUnitTest have no case
		// here.
		String selected = testKey;
		switch ( selected )
		{
			case "CREATE RESIZED DEPTH BUFFER":
				final File depthBufferKey = Paths.get("Z:/DATA/_TESTS/SAMPLE_STATION/IMG/G_9 DEPTH.png").toFile();
				final BufferedImage srcDepthBuffer = RvUtilImage.load(depthBufferKey);
				// A failed load leaves the switch without writing anything.
				if ( srcDepthBuffer==null )
					break;
				final RvDepthBufferPano db = RvDepthBufferPano.create(srcDepthBuffer, RvDepthBuffer.defaultDepthBufferFormat);
				final int destW = 2048;
				final RvDepthBufferPano destDepthBuffer = db.getResizedDepthBuffer(destW,false);
				final File destDepthBufferKey = Paths.get("Z:/_tmp/DEPTH BUFFER.png").toFile();
				RvUtilImage.saveImage(destDepthBuffer.getData(), destDepthBufferKey, ImageFileExt.PNG);
				
			break;
			case "SPHERICAL POLYGON":
				polygonSphericalProjectionUnitTest();
			break;
			case "SPHERICAL SEGMENT":
				segmentSphericalProjectionUnitTest();
			break;
		}
		
		
	}
	
	public static void polygonSphericalProjectionUnitTest()
	{
		final RvLocator locator = new RvLocator(Paths.get("Z:/DATA/_TESTS/SAMPLE_STATION/G_9.loc"),null);
		
		final RvPanoResourcePack packPano = locator.getPackPano();
		if ( packPano==null )
		{
			Rvlog.logger.error("Invalid resource pack for locator "+locator.name());
			return;
		}
		
		// Both images are loaded right away from the pack, and the depth image's size later
		// defines the W by H pixel grid used to place the found points.
		final BufferedImage depthBuffer  = packPano.getResource(LocImageType.HIGH_RES_DEPTH,CacheOperation.PRELOAD).tryToLoadNow();
		final BufferedImage imageBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR,CacheOperation.PRELOAD).tryToLoadNow();
		final int imageMargin = packPano.imageMargin();
		
		final Matrices.Mat4d transformationMatrix = locator.matDepthToData();
		// The inverse of the depth-to-data matrix takes points from data coordinates into the
		// depth buffer's local frame.
		final Matrices.Mat4d mtxInvert = new Matrices.Mat4d(transformationMatrix);
		mtxInvert.invert();
		
		final RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(locator.position());
		cartesian.setAxis(locator.axisX(), locator.axisZ(), false, false);
		
		// Describes a lengthU by lengthV rectangle centred at (offsetU, offsetV), at height
		// hauteur in the locator's frame; with these values the corners are (±0.5, ±0.5, 2).
		double offsetU = 0;
		double offsetV = 0;
		double hauteur = 2;
		double lengthU = 1;
		double lengthV = 1;
		final Points.Point3d P1 = cartesian.localToGlobal(-0.5*lengthU+offsetU, -0.5*lengthV+offsetV, hauteur);
		final Points.Point3d P2 = cartesian.localToGlobal( 0.5*lengthU+offsetU, -0.5*lengthV+offsetV, hauteur);
		final Points.Point3d P3 = cartesian.localToGlobal( 0.5*lengthU+offsetU, 0.5*lengthV+offsetV, hauteur);
		final Points.Point3d P4 = cartesian.localToGlobal(-0.5*lengthU+offsetU, 0.5*lengthV+offsetV, hauteur);
		
		final ArrayList<Points.Point3d> polygon = new ArrayList<>();
		polygon.add(P1); polygon.add(P2); polygon.add(P3); polygon.add(P4);
		
		Rvlog.logger.debug("Loading depth buffer");
		final RvDepthBufferPano db = RvDepthBufferPano.create(depthBuffer, RvDepthBuffer.defaultDepthBufferFormat);
		if ( db==null )
		{
			Rvlog.logger.error("NULL DB!");
			return;
		}
		
		int searchResolution = 1; 
		
		Rvlog.logger.debug("Finding points");
		final List<Points.Point3d> polygonLocal = new ArrayList<>();
		// Each corner is moved into the depth buffer's local frame before the search, and
		// polygonLocal keeps the corners in the same order.
		for ( final Points.Point3d P:polygon )
		{
			final Points.Point3d PLocal = new Points.Point3d(P);
			mtxInvert.transform(PLocal);
			polygonLocal.add(PLocal);
		}
		// A null result skips the overlay further down and leaves only the colour background in
		// the saved image.
		final List<IRvSpatialIndexingRecord> ptslumMotorLocal = db.getPointsInsideUtilSurfaceSameProject(imageBuffer, imageMargin, null, null, polygonLocal, searchResolution, true, "Z:/DATA/_TESTS/spherical projection",null);
		
		Rvlog.logger.debug("Creating result image");
		int W = depthBuffer.getWidth();
		int H = depthBuffer.getHeight();
		final int destW = 2000;
		final int destH = destW/2;
		BufferedImage tmpBuff = new BufferedImage(destW,destH,BufferedImage.TYPE_INT_RGB);
		
		final Vectors.Vector3d localDirection = new Vectors.Vector3d();
		final Points.Point3d PUnit = new Points.Point3d();
		
		for ( int iCol=0; iCol<destW; ++iCol )
		{
			for ( int iRow=0; iRow<destH; ++iRow )
			{
				// Both axes are mirrored by counting from the far edge before scaling to the
				// source size: with destW 2000, iCol 0 gives srcCol W and thetaX 2π, and iCol 1000
				// gives W/2 and π; iRow 0 gives srcRow H and thetaY π/2, and iRow 500 gives 0, so
				// thetaY runs from π/2 down towards -π/2.
				final int srcCol = (int)( ((double)(destW-iCol)*(double)W) / (double)destW );
				final int srcRow = (int)( ((double)(destH-iRow)*(double)H) / (double)destH );
				
				final double thetaX = Math.PI*2.0 * srcCol / W;
				final double thetaY = Math.PI * (srcRow-H/2.0) / H;
				
				RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(thetaX, thetaY, PUnit);
				// Swaps and negates the unit-sphere components into the local direction convention
				// used when sampling the panoramic colour image.
				localDirection.set(-PUnit.x, PUnit.z, PUnit.y);
				
				final Color col = RvUtilPano.getPanoramicImageColor_local(localDirection,imageBuffer,imageMargin,null);
				final int rgb = col.getRGB();
				tmpBuff.setRGB(iCol%destW, iRow%destH, rgb);
			}
		}
		
		final Graphics2D	graphics2D = tmpBuff.createGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		
		if ( ptslumMotorLocal!=null )
		{
			for ( final IRvSpatialIndexingRecord ptlumMotorLocal:ptslumMotorLocal )
			{
				// Each found point goes from its local XYZ to pixel coordinates in the W by H
				// depth-buffer grid and is then scaled to the 2000 by 1000 output.
				final Points.Point2d deptBufferCoordsDouble = RvUtilPano.getPixelCoordinatesDouble(ptlumMotorLocal.getX(),ptlumMotorLocal.getY(),ptlumMotorLocal.getZ(),W,H);
				
				final int srcCol = (int)deptBufferCoordsDouble.x;
				final int srcRow = (int)deptBufferCoordsDouble.y;
				final int iCol = (int)( ((double)srcCol*destW) / (double)W );
				final int iRow = (int)( ((double)srcRow*destH) / (double)H );
				final Color col = new Color(ptlumMotorLocal.getColor());
				
				// Marks the point with red forced to 255 while keeping its own green and blue; the
				// modulo folds a column or row equal to or beyond the output size back into the
				// image.
				tmpBuff.setRGB(iCol%destW, iRow%destH, RvColorHelper.RgbToInt(255,col.getGreen(),col.getBlue()));
			}
		}
		
		graphics2D.dispose();
		
		RvUtilImage.saveImage(tmpBuff, "Z:/DATA/_TESTS/spherical projection with point cloud.jpg", ImageFileExt.JPG);
		
		Rvlog.logger.debug("DONE!");
		
		
		
		
	}
	
	public static void segmentSphericalProjectionUnitTest()
	{
		final Matrices.Mat4d transformationMatrix = new Matrices.Mat4d();
		transformationMatrix.setIdentity();
		
		// The angle is given in degrees and turned into radians for the rotation, while P1 and P2
		// span 200 units along x at the same y and z.
		double thetaDeg = 0;
		final Matrices.Mat4d rot = RvMatrixTransformation.rotate(new Vectors.Vector3d(0,1,0), thetaDeg*Math.PI/180.0, new Vectors.Vector3d(1,0,0), new Vectors.Vector3d(0,1,0), new Vectors.Vector3d(0,0,1));
		
		final Points.Point3d P1 = new Points.Point3d(100,-10,0.5);
		final Points.Point3d P2 = new Points.Point3d(-100,-10,0.5);
		rot.transform(P1);
		rot.transform(P2);
		
		final int W = 1000;
		final int H = 500;
		
		// Inversion de la matrice : 
		final Matrices.Mat4d mtxInvert = new Matrices.Mat4d(transformationMatrix);
		// With an identity transform the inverse is also the identity, so the projection sees P1
		// and P2 in the coordinates given to it.
		mtxInvert.invert();
		
		// The results come back keyed by string names, so the keys read below must match the ones
		// the utility stores, and each value is cast to its expected type.
		final RvConfigurationManager segmentMgr = RvUtilPano.getSegmentSphericalProjectionParameters(W,H,transformationMatrix,mtxInvert,P1,P2);
		
		final double thetaStartSegment = (double)segmentMgr.getConfigurationItem("THETA START");
		final double thetaStartSegmentDeg = thetaStartSegment*180.0/Math.PI;
		final double thetaEndSegment = (double)segmentMgr.getConfigurationItem("THETA END");
		final double thetaEndSegmentSegmentDeg = thetaEndSegment*180.0/Math.PI;
		final Points.Point2d[] sphericalBB = (Points.Point2d[]) segmentMgr.getConfigurationItem("SPHERICAL BB");
		final Points.Point3d pivotSegment = (Points.Point3d) segmentMgr.getConfigurationItem("PIVOT THETA");
		@SuppressWarnings("unchecked")
		final ArrayList<Points.Point2d> sphericalCoords = (ArrayList<Points.Point2d>) segmentMgr.getConfigurationItem("SPHERICAL COORDS");
		
		final double thetaMin = sphericalBB[0].x;
		final double thetaMax = sphericalBB[1].x;
		final double phiMin = sphericalBB[0].y;
		final double phiMax = sphericalBB[1].y;
		
		final Points.Point2i depthBufferCoords1 = RvUtilPano.sphericalCoordinatesToPixelCoordinates_nonModulo(sphericalBB[0], W, H);
		final Points.Point2i depthBufferCoords2 = RvUtilPano.sphericalCoordinatesToPixelCoordinates_nonModulo(sphericalBB[1], W, H);
		
		int iWmin = depthBufferCoords2.x;
		int iWmax = depthBufferCoords1.x;
		// When the box straddles the panorama seam the max column falls below the min, and adding
		// W unwraps it: with W 1000, iWmin 900 and iWmax 100 become 900 and 1100.
		if (iWmax<iWmin)
			iWmax+=W;
		
		int iHmin = 0;
		
		BufferedImage tmpBuff = new BufferedImage(W,H,BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics2D = tmpBuff.createGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphics2D.setColor(Color.WHITE);
		
		// Draws straight pixel lines between consecutive spherical samples; with fewer than two
		// samples nothing is drawn.
		for ( int i=0; i<sphericalCoords.size()-1; ++i )
		{
			final Points.Point2d seg1 = sphericalCoords.get(i);
			final Points.Point2d seg2 = sphericalCoords.get(i+1);
			
			// Coordonnees spheriques => coordonnees "image" DB
			Points.Point2i seg1pix = RvUtilPano.sphericalCoordinatesToPixelCoordinates_nonModulo(seg1, W, H);
			int iW1 = seg1pix.x;
			int iH1 = seg1pix.y;
			
			Points.Point2i seg2pix = RvUtilPano.sphericalCoordinatesToPixelCoordinates_nonModulo(seg2, W, H);
			int iW2 = seg2pix.x;
			int iH2 = seg2pix.y;
		
			// Columns shift left by iWmin so the box starts at the left image edge, and rows are
			// not shifted because iHmin is 0.
			graphics2D.draw(new Line2D.Double(iW1-iWmin, iH1-iHmin, iW2-iWmin, iH2-iHmin));
		}
		
		graphics2D.dispose();
		
		RvUtilImage.saveImage(tmpBuff, "Z:/DATA/_TESTS/output.jpg", ImageFileExt.JPG);
		
		tmpBuff = null;
		
		
	}
	
	
	
	
	public static void polygonSphericalBoundingBoxUnitTest()
	{
		final Matrices.Mat4d transformationMatrix = new Matrices.Mat4d();
		transformationMatrix.setIdentity();
		
		// Builds a 2 by 1 rectangle at z=1 and turns it by -55 degrees before asking for its pixel
		// bounding box.
		final Matrices.Mat4d rot = RvMatrixTransformation.rotate(new Vectors.Vector3d(0,1,0), -Math.PI*55.0/180.0, new Vectors.Vector3d(1,0,0), new Vectors.Vector3d(0,1,0), new Vectors.Vector3d(0,0,1));
		final Points.Point3d P1 = new Points.Point3d(-1,0,1);
		final Points.Point3d P2 = new Points.Point3d(1,0,1);
		final Points.Point3d P3 = new Points.Point3d(1,1,1);
		final Points.Point3d P4 = new Points.Point3d(-1,1,1);
		
		rot.transform(P1);
		rot.transform(P2);
		rot.transform(P3);
		rot.transform(P4);
		
		final List<Points.Point3d> polygon = new ArrayList<>();
		polygon.add(P1); polygon.add(P2); polygon.add(P3); polygon.add(P4);
		
		final int W = 10000;
		final int H = 5000;
		
		// Inversion de la matrice : 
		final Matrices.Mat4d mtxInvert = new Matrices.Mat4d(transformationMatrix);
		mtxInvert.invert();
		
		// As the logging below shows, x and z hold the min and max columns, and y and w hold the
		// min and max rows.
		final Points.Point4i depthBufferBB = RvUtilPano.getPixelBoundingBox(W, H, transformationMatrix, mtxInvert, polygon);
		
		Rvlog.logger.debug("iW min = "+depthBufferBB.x);
		Rvlog.logger.debug("iW max = "+depthBufferBB.z);
		Rvlog.logger.debug("iH min = "+depthBufferBB.y);
		Rvlog.logger.debug("iH max = "+depthBufferBB.w);
	}
	
	//*******************************************************************************
	//*******************************************************************************
	//*******************************************************************************
	public static void segmentSphericalBoundingBoxUnitTest()
	{
		final Matrices.Mat4d transformationMatrix = new Matrices.Mat4d();
		transformationMatrix.setIdentity();
		
		// Inversion de la matrice : 
		final Matrices.Mat4d mtxInvert = new Matrices.Mat4d(transformationMatrix);
		mtxInvert.invert();
		
		// A 1 degree turn applied to a segment from y=1 to y=-1 at x=-1, z=1.
		final Matrices.Mat4d rot = RvMatrixTransformation.rotate(new Vectors.Vector3d(0,1,0), Math.PI*1.0/180.0, new Vectors.Vector3d(1,0,0), new Vectors.Vector3d(0,1,0), new Vectors.Vector3d(0,0,1));
		final Points.Point3d P1 = new Points.Point3d(-1,1,1);
		final Points.Point3d P2 = new Points.Point3d(-1,-1,1);
	
		rot.transform(P1);
		rot.transform(P2);
		
		final int W = 10000;
		final int H = 5000;
		final RvConfigurationManager mgr = RvUtilPano.getSegmentSphericalProjectionParameters(W,H,transformationMatrix,mtxInvert,P1,P2);
		
		final double thetaStartSegment = (double)mgr.getConfigurationItem("THETA START");
		final double thetaEndSegment = (double) mgr.getConfigurationItem("THETA END");
		final Points.Point2d[] sphericalBB = (Points.Point2d[])mgr.getConfigurationItem("SPHERICAL BB");
		final Points.Point3d pivotSegment = (Points.Point3d)mgr.getConfigurationItem("PIVOT THETA");
		
		// Angles come back in radians and are logged in degrees; box index 0 holds the minima and
		// index 1 the maxima, with theta in x and phi in y.
		Rvlog.logger.debug("theta min = "+sphericalBB[0].x*180.0/Math.PI);
		Rvlog.logger.debug("theta max = "+sphericalBB[1].x*180.0/Math.PI);
		Rvlog.logger.debug("phi min   = "+sphericalBB[0].y*180.0/Math.PI);
		Rvlog.logger.debug("phi max   = "+sphericalBB[1].y*180.0/Math.PI);
		Rvlog.logger.debug("thetaStartSegment = "+thetaStartSegment*180.0/Math.PI);
		Rvlog.logger.debug("thetaEndSegment   = "+thetaEndSegment*180.0/Math.PI);
		// Compares references, so only the P1 object itself logs P1 and any other object, even one
		// with equal coordinates, logs P2.
		if ( pivotSegment==P1 )
			Rvlog.logger.debug("pivotSegment   = P1");
		else
			Rvlog.logger.debug("pivotSegment   = P2");
	}
	//*******************************************************************************
	//*******************************************************************************
	//*******************************************************************************
}
