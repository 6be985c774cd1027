package resource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import pov.panoramic.RvUtilPano;

import rv3D.Nullable;

import tasks.RvTask;

import tuples.Points;

import util.RvMemoryUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.RvDepthPixel;

public class RvDepthBufferPanoHelper {

	/**
	 * Half-size in pixels, per axis, of a window covering neighborhoodSizeInMeters around a pixel
	 * of an equirectangular buffer. Example: W=8192, H=4096, row 2048 (equator), depth 10 m,
	 * neighborhood 0.1 m gives about 628 stencils across and 314 down, so half-sizes are (int)
	 * 6.52 = 6 on both axes.
	 */
	public static Points.Point2i getStencilHalfSize(
			int iDepthCol, int iDepthRow, 
			int W, int H, double depth, 
			double neighborhoodSizeInMeters, int stencilMinHalfSize, int stencilMaxHalfSize) {
		// Get latitude
		double phi = Math.PI * ((double)H/2. - (double)iDepthRow)/(double)H ;
		// Near the poles cosPhi tends to 0, so the width term grows without bound. At zero depth,
		// dividing by zero gives infinity, which casts to Integer.MAX_VALUE. In both cases the max
		// clamp catches it.
		double cosPhi = Math.cos(phi);
		double radiusAtThatDistanceInMeters = cosPhi*depth;
		double circonferenceAtThatDistanceInMeters = 2.*Math.PI*radiusAtThatDistanceInMeters;
		// neighborhoodSize should be expressed in meters.
		double nbStencilsW = circonferenceAtThatDistanceInMeters / neighborhoodSizeInMeters;
		// No need to multiply/divide by cos(phi) (=zero at poles, maximum at equator)
		double nbStencilsH = Math.PI*depth / neighborhoodSizeInMeters;
		int stencilHalfSizeW = (int) (0.5 * W/(nbStencilsW));
		int stencilHalfSizeH = (int) (0.5 * H/(nbStencilsH));
		if(stencilHalfSizeW>stencilMaxHalfSize)
			stencilHalfSizeW=stencilMaxHalfSize;
		if(stencilHalfSizeH>stencilMaxHalfSize)
			stencilHalfSizeH=stencilMaxHalfSize;
		// The min clamps run last, so if min exceeds max, min wins.
		if(stencilHalfSizeW<stencilMinHalfSize)
			stencilHalfSizeW=stencilMinHalfSize;
		if(stencilHalfSizeH<stencilMinHalfSize)
			stencilHalfSizeH=stencilMinHalfSize;		
		return new Points.Point2i(stencilHalfSizeW, stencilHalfSizeH);
	}
	
	/**
	 * Metric size of one pixel at the given depth. At the equator, with depth 10 m, W=8192 and
	 * H=4096, both sides come to about 0.0077 m, because W = 2H.
	 */
	public static Points.Point2d getPixelSize(
			int iDepthCol, int iDepthRow, 
			int W, int H, double depth) {
		// Get latitude
		double phi = Math.PI * ((double)H/2. - (double)iDepthRow)/(double)H ;
		double cosPhi = Math.cos(phi);
		double radiusAtThatDistanceInMeters = cosPhi*depth;
		double circonferenceAtThatDistanceInMeters = 2.*Math.PI*radiusAtThatDistanceInMeters;
		double pixelWidthAtThatDistance = circonferenceAtThatDistanceInMeters / W;
		// No need to multiply/divide by cos(phi) (=zero at poles, maximum at equator)
		double pixelHeightAtThatDistance = Math.PI*depth / H;
		return new Points.Point2d(pixelWidthAtThatDistance, pixelHeightAtThatDistance);
		
	}
	
	/**
	 * Format the distance to an integer that represent a color, in order to write it in a depth buffer.
	 * !! This works a little bit different depending on depth buffer format !!
	 * Pixel should be reconstructed with the following formula: <br>
	 * FORMAT_V1 : r100 = intPixel&0xFF
	 *       	   depth = intPixel>>8 / 1000000.
	 * FORMAT_V2 : r100 = intPixel&0x3F
	 * 		       density = (intPixel>>6)&0x03
	 * 		       depth = intPixel>>8 / 1000000.
	 * 	 
	 * @param distanceMeters
	 * @param depthBufferVersion 
	 * @param alpha point quality
	 * @return the pixel value, or 0 if r100 is greater than 1
	 */
	public static int localPoint2int(float distanceMeters, RvDepthBuffer.DepthBufferVersion depthBufferVersion, RvDepthBuffer.DepthBufferPointQuality alpha){
		RvDepthPixel pixel = new RvDepthPixel(depthBufferVersion, distanceMeters);
		// Distances whose r100 exceeds 1 are not written, and yield an empty pixel value of 0.
		if/*old depth buffer or not achieved single point*/(pixel.getR100()>1)
			return 0;
		return pixel.calcARGB(0.5, 0.5, depthBufferVersion, alpha);
	}
	public static int localPoint2int(float xMotorLocal, float yMotorLocal, float zMotorLocal, int W, int H, RvDepthBuffer.DepthBufferVersion depthBufferVersion){
		// Euclidean distance from the motor origin: (3, 4, 0) gives 5.
		double distanceMeters = Math.sqrt(xMotorLocal*xMotorLocal
								+ yMotorLocal*yMotorLocal
								+ zMotorLocal*zMotorLocal);
		Points.Point2d deptBufferCoordsDouble = RvUtilPano.getPixelCoordinatesDouble(xMotorLocal, yMotorLocal, zMotorLocal, W, H);
		return RvDepthPixel.createDepthPixel(depthBufferVersion, distanceMeters,
				deptBufferCoordsDouble.x, deptBufferCoordsDouble.y, W, H);
	}

	/**
	 * Writes depth buffer images to disk, to be used to quickly read coordinates.
	 *  
	 * @param W Width in pixels of the depth buffer to be created
	 */
	public static void createPanoramicDepthBuffer(
			RvTask task, float dedicatedProgressRange,
			List<Points.Point4f> ptslumMotorLocal, String imagePrefix, String acquisitionKey,
			int W, 
			boolean bVerbose, 
			RvDepthBuffer.DepthBufferVersion depthBuffVersion,
			RvDepthBuffer.DepthBufferPointQuality pointQuality 
		) {
			
		long starttime = Calendar.getInstance().getTimeInMillis();
		// Equirectangular buffers are 2:1; an odd W loses half a row.
		int H = W/2;
		BufferedImage depthBuffer;
		// Versions whose alpha is not significant are written without an alpha channel.
		if(depthBuffVersion.useAlphaChannel())
			depthBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		else
			depthBuffer = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		RvDepthBufferPano db = RvDepthBufferPano.create(depthBuffer, depthBuffVersion);
		if(db==null) {
			Rvlog.logger.error("Null DB.");
			return;
		}
		String msg = "";
		for(Points.Point4f ptlumMotorLocal : ptslumMotorLocal) {
			db.writeMotorLocalCoordinates(ptlumMotorLocal.x, ptlumMotorLocal.y, ptlumMotorLocal.z, pointQuality);
		}
		// Only a lowercase ".jpg" suffix is stripped: "scan.jpg" gives "scan DEPTH.png".
		if (imagePrefix.endsWith(".jpg")) {
			imagePrefix=imagePrefix.substring(0, imagePrefix.length()-".jpg".length());
		}
		Path path = Paths.get(imagePrefix + " DEPTH"+ImageFileExt.PNG.getDotExt());
		RvUtilImage.saveImage(depthBuffer, path.toFile(), ImageFileExt.PNG);
		RvMemoryUtil.writeTimespan("createPanoramicDepthBuffer", starttime);
		// Reduced copies are made from the buffer in memory after the full one is saved.
		createSmallPanoramicDepthBuffers(db, path);
	}
	public static void createSmallPanoramicDepthBuffers(@Nullable RvDepthBufferPano db, Path path) {		
		if(db==null) {
			Rvlog.logger.error("Null DB.");
			return;
		}
		// A small source only triggers a warning; the reduced copies are still written.
		if(db.getWidth()<=2048)
			Rvlog.logger.warn("img "+path+" is already small : "+db.getWidth());
		// Widths over 5000 reduce to 4096 and then 2048; smaller widths reduce to 2048 and then
		// 1024. Files are named "... DEPTH_Z.png" and "... DEPTH_Z2.png".
		int sizeZ = db.getWidth() > 5000 ? 1024*4 : 1024*2;
		path = Paths.get(path.toString().replace(".png", "_Z.png"));
		db = RvDepthBufferPano.getResizedDepthBuffer(db, sizeZ, false);
		RvUtilImage.saveImage(db.getData(), path.toFile(), ImageFileExt.PNG);
		
		sizeZ /= 2;
		path = Paths.get(path.toString().replace("_Z.png", "_Z2.png"));
		// The second level is resized from the first reduced buffer, not from the full one.
		db = RvDepthBufferPano.getResizedDepthBuffer(db, sizeZ, false);
		RvUtilImage.saveImage(db.getData(), path.toFile(), ImageFileExt.PNG);
	}

	// Assesses the relative depth differences between two depth buffers, resizing the larger one if needed.
	public static double compareDepths(RvDepthBufferPano db1, RvDepthBufferPano db2) {
		// Only widths are compared; the wider buffer is shrunk to the narrower one's width.
		if(db1.getWidth() != db2.getWidth()) {
			Rvlog.logger.warn("compareDepths must have matching dimensions.");
			if(db1.getWidth()>db2.getWidth()) 	db1 = RvDepthBufferPano.getResizedDepthBuffer(db1, db2.getWidth(), true);
			if(db2.getWidth()>db1.getWidth()) 	db2 = RvDepthBufferPano.getResizedDepthBuffer(db2, db1.getWidth(), true);
		}
		// Indexed [x][y]; pixels skipped below keep a difference of 0.
		float [][] mDiffs = new float [db1.getWidth()][db1.getHeight()];
		Rvlog.logger.debug(String.format("Size is %d x %d", db1.getWidth(), db1.getHeight()));
		float dSum = 0, dMax=1e-10f;
		int iSamples = 0;
		for(int i=0; i<db1.getWidth();i++) {
			for(int j=0; j<db1.getHeight();j++) {
				double d1 = db1.getDepth(i,j);
				double d2 = db2.getDepth(i,j);
				// A depth of 0 means no point, so only pixels filled in both buffers count. The
				// error is relative to db1: d1=10 and d2=9 give 0.1.
				if(d1!=0 && d2!=0) {
					float fDiff = (float) (Math.abs(d1-d2)/d1);
					dSum+=fDiff;
					dMax= Math.max(dMax, fDiff);
					mDiffs[i][j] = fDiff;
					iSamples++;
				}
			}
		}
		if(iSamples==0) {
			Rvlog.logger.error("No matching data in the depth buffers.");
			// Returns 0 when no pixel has a depth in both buffers.
			return 0;
		}
		double dAve =  (dSum / iSamples);
		Rvlog.logger.debug(String.format("Average %%|error| = %.2f%% with %.2f%% fill.", 
				100*dAve, 
				100*(float)iSamples/(float)db1.getWidth()/(float)db1.getHeight()));
		// The heatmap is scaled by the average error, so a pixel at the average maps to 1 and
		// larger errors go above 1.
		dMax = (float) Math.max(dAve, 1e-10f);
		// Build diff heatmap:
		BufferedImage imgHeatmap = new BufferedImage(db1.getWidth(), db1.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		for(int i=0; i<db1.getWidth();i++) {
			for(int j=0; j<db1.getHeight();j++) {
				Color color = RvUtilImage.getRainbowColor(mDiffs[i][j] / dMax);
				imgHeatmap.setRGB(i, j, color.getRGB());
			}
		}
		RvUtilImage.debugImg(imgHeatmap, "Heatmap max="+dMax);
		return dAve;
	}
}
