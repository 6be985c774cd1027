package resource;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.images.ImageFileExt;
import util.picking.IRvPointQualityFilter;

/**
 * Base for depth buffers, which store per-pixel distance and point quality in an image.
 */
public abstract class RvDepthBuffer {

	/**
	 * Image format for the depth buffers. Image extension must 
	 * be chosen accordingly to format as we save intermediate calculation results 
	 * into this image, so intermediate result can 
	 * be of medium or high size.
	 * A recommended format is <code>ImageFileExt.PNG</code> which offers lossless storage 
	 * with alpha channel support.
	 */
	public static final ImageFileExt DB_FORMAT = ImageFileExt.PNG;
	
	/**
	 * <code>BufferedImage.TYPE_INT_ARGB</code> is recommended for max precision.
	 */
	public static final int DB_TYPE = BufferedImage.TYPE_INT_ARGB;

	/**
	 * The version of the depth buffer format.
	 * FORMAT_V1 is not density-aware.
	 * FORMAT_V2 builds up on V1 and adds density information.
	 */
	public enum DepthBufferVersion {
		/**
		 * Ordinals index the {0, V1, V2} value arrays of DepthBufferPointQuality, so constants
		 * must stay in this order.
		 */
		UNDEFINED (false),
		FORMAT_V1 (true),
		FORMAT_V2 (true);
		private boolean useAlphaChannel = false; // This is used to know whether or not we can expect the alpha channel of the depthBuffer to be significant.
		DepthBufferVersion(boolean useAlpha){
			useAlphaChannel = useAlpha;
		}
		
		public boolean useAlphaChannel(){
			return useAlphaChannel;
		}
	}
	/**
	 * FORMAT_V1 is the version used when no other version is given.
	 */
	public static final DepthBufferVersion defaultDepthBufferFormat = DepthBufferVersion.FORMAT_V1;
	
	/** Qualification of a point of the depth buffer. 
	 * This enum represents a pixel of a depth buffer (created from a scan, or a resampling).
	 */
	public enum DepthBufferPointQuality implements IRvPointQualityFilter
	{	
		/** Regular point in the depth buffer. */
		STANDARD(255, 15),
		/** No-point, skimmed away from a depthbuffer (resample). */
		NOPOINT(254, 1),
		/** Point that was a surface, which was cut off from a depth buffer. */
		SKIM(253, 2),
		
		UNDEFINED(0, 0), // Most important to be 0, as it is the value that empty png pixels resolve to.
		CLEANED(100, 3),
		FOREIGN(99, 4),
		PSEUDO(98, 5);

		private final int [] m_vals;
		
		DepthBufferPointQuality(int valV1, int valV2){
			// Index 0 is the UNDEFINED version, where every quality maps to 0; a new version needs
			// another slot here.
			this.m_vals = new int [] {0, valV1, valV2};
		}
		
		public int getVal(DepthBufferVersion version) {
			return m_vals[version.ordinal()];
		}
		
		/** Declare criteria to select points for picking.
		 * (Useful to skip retrieval of certain qualified points.*/
		@Override
		public boolean filter(DepthBufferPointQuality typeToSearch){
			// Matches only the exact same constant.
			if(this == typeToSearch)
				return true;
			return false;
		}
		
		
		/**
		 * Returns the first constant whose value matches, or null if none does. Under UNDEFINED
		 * every value is 0, so getEnum(0, UNDEFINED) returns STANDARD.
		 */
		public static DepthBufferPointQuality getEnum(int ID, DepthBufferVersion version) {
			for(DepthBufferPointQuality curID : DepthBufferPointQuality.values())
            	if (curID.getVal(version) == ID)
                    return curID;
            return null;
		}
		
		/** Creates and returns an LUT (Look-Up Table) with 2^8 entries for quick transcription of pixel 
		 * values obtained from image, as values are limited from 0 to 2^8-1 in most image formats. */
		public static DepthBufferPointQuality[] getLookupTable(DepthBufferVersion version) {
			// Values must lie in 0..255 or the store below goes out of bounds. Indices with no
			// constant stay UNDEFINED; for V1, index 255 is STANDARD and 101 is UNDEFINED.
			DepthBufferPointQuality[] array = new DepthBufferPointQuality[0x100];
			int iMax = 0x100; // 2^8
			for(int i=0; i<iMax; i++) {
				array[i]=UNDEFINED;
			}
			// Later constants overwrite earlier ones at a shared index, so under UNDEFINED index 0
			// ends up as PSEUDO.
			for(DepthBufferPointQuality val : DepthBufferPointQuality.values()) {
				int index = val.getVal(version);
				array[index] = val;
			}
			return array;
		}
		
		/**
		 * Gives one name for each of the 256 indices, with "UNDEFINED" for unmapped values.
		 */
		public static String[] getLUTNames(DepthBufferVersion version) {
			DepthBufferPointQuality [] array =  getLookupTable(version);
			int iMax = 0x100; // 2^8
			String [] labels = new String[iMax];
			for(int i=0; i<iMax; i++) {
				labels[i] = array[i].name();
			}
			return labels;
		}
		
		/**
		 * Holds only values used by some constant; when values repeat, the last declared constant
		 * wins.
		 */
		public static Map<Integer, String> getLUTMap(DepthBufferVersion version) {
			Map<Integer, String> map = new HashMap<>();
			for(DepthBufferPointQuality enu : DepthBufferPointQuality.values()) {
				map.put(enu.getVal(version), enu.name());
			}
			return map;
		}
		
		public static final IRvPointQualityFilter anyFilterPointQuality = new IRvPointQualityFilter() {
			public boolean filter(DepthBufferPointQuality typeToSearch){
				// Accepts any non-null quality.
				if(typeToSearch!=null)
					return true;
				return false;
			}
		};
		
		public static final IRvPointQualityFilter octreeFilterPointQuality = new IRvPointQualityFilter() {
			public boolean filter(DepthBufferPointQuality typeToSearch){
				// Passes STANDARD, UNDEFINED and also null.
				if(typeToSearch==FOREIGN || typeToSearch==PSEUDO || typeToSearch==NOPOINT || typeToSearch==SKIM || typeToSearch==CLEANED)
					return false;
				else
					return true;
			}
		};
		
		public static final IRvPointQualityFilter pickableFilterPointQuality = new IRvPointQualityFilter() {
			public boolean filter(DepthBufferPointQuality typeToSearch){
				// Only STANDARD and FOREIGN are pickable.
				if(typeToSearch==STANDARD || typeToSearch==FOREIGN)
					return true;
				else
					return false;
			}
		};
		
		public static final IRvPointQualityFilter demoFilterPointQuality = new IRvPointQualityFilter() {
			public boolean filter(DepthBufferPointQuality typeToSearch){
				// Like the pickable filter, but also shows PSEUDO points.
				if(typeToSearch==STANDARD || typeToSearch==FOREIGN || typeToSearch==PSEUDO)
					return true;
				else
					return false;
			}
		};
	}
	
	/**
	 * Generate an easy choice of image sizes.
	 */
	public enum ImageSize {
		/**
		 * The value is the height, and the width is twice that: _8K is 8192 x 4096.
		 */
		_2K(1024),
		_4K(1024*2),
		_6K(1024*3),
		_8K(1024*4),
		_10K(1024*5),
		;
		public static final ImageSize defaultDim = _8K;
		protected final int m_iHeight;
		ImageSize(int iHeight) {
			m_iHeight = iHeight;
		}
		public String getName() {
			// Integer division of the width: _2K gives 2048 / 1024 = "2K", and _10K gives "10K".
			return String.format("%dK", getWidth() / 1024);
		}
		public int getWidth() {
			return getHeight()*2;
		}
		public int getHeight() {
			return m_iHeight;
		}
		public static final String[] getNames() {
			List<String> vNames = new ArrayList<String>();
			for(ImageSize enu : ImageSize.values()) {
				vNames.add(enu.getName());
			}
			return vNames.toArray(new String[0]);
		}
	}

	// Queries from a depth buffer.
	
	/** 
	 * Queries the depth (in meters) from depth buffer and calculates coordinates for a given direction relative to the origin. 
	 * @param direction - direction from origin to the point wanted.
	 * @param filter - quality filter applied to the queried pixel.
	 * @return a point3d for the coordinates obtained.
	 */
	public abstract Points.Point3d getCoordinatesRelative(Vectors.Vector3d direction, IRvPointQualityFilter filter);
	/** 
	 * Queries the depth (in meters) from depth buffer and calculates coordinates for a given direction relative to origin. 
	 * @param origin - motor transform
	 * @param direction - direction from origin to the point wanted, relative to the motor matrix.
	 * @param filter - quality filter applied to the queried pixel.
	 * @return a point3d for the coordinates obtained.
	 */
	public abstract Points.Point3d getCoordinates(Matrices.Mat4d origin, Vectors.Vector3d direction, IRvPointQualityFilter filter);
	
	/**
	 *  Gets depth neighbors of the given point from the depth buffer.
	 */
	public abstract List<Points.Point3d> getNeighborPoints(Matrices.Mat4d origin, Matrices.Mat4d origin_inverse, Points.Point3d pt3d, IRvPointQualityFilter filter);

}
