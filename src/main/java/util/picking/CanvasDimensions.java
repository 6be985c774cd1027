/*
 * Lists the panorama resolutions, each with a base height, a file-name suffix and a display name,
 * with every width taken as twice the height for a 2:1 image. Sizes come in a depth-buffer ("DB")
 * variant and an image variant, and only Z and Z2 make the two differ. The static helpers walk the
 * constants in declaration order, skipping ORIG and MIPMAP_MULTI, either to build labelled name
 * lists or to pick a resolution for a requested height.
 */
package util.picking;

import java.util.ArrayList;
import java.util.List;

public enum CanvasDimensions
{
	/** The original requested dimensions */
	ORIG				(		0,"","Original source"),
	/** Size enhanced for good MipMap packaging usage. */
	MIPMAP_MULTI		(		0,"","MipMapMulti"),
	
	/** MEDIUM */
	Z					( 2*1024,"_Z","Medium")
	{
		// The depth buffer keeps the full base height and the image gets half of it, so Z is 4096
		// wide and 2048 high for DB, and 2048 wide and 1024 high for images.
		@Override
		protected int getHeight(final boolean bDB)
		{
			if (bDB)
				return super.getHeight(true);
			
			return super.getHeight(true)/2;
		}
	},
	
	/** LOW */
	Z2					( 1*1024,"_Z2","Low")
	{
		// Same halving as Z: 1024 high for DB and 512 for images, giving widths of 2048 and 1024.
		@Override
		protected int getHeight(final boolean bDB)
		{
			if (bDB)
				return super.getHeight(true);
			
			return super.getHeight(true)/2;
		}
	},
	
	/** THUMBNAIL */
	TB					(	 256,"_TB","Thumb"),
	
	/** Undefined or incorrect. */
	UNKNOWN				(		0,"","None");
	////////////////////////////////
	// Fields
	/** Size of the generated texture in pixels, for depth-buffer usage */
	protected final int m_iHeight;
	
	/** String to append to file name for this application of this picture */
	protected final String m_sSuffix;
	
	/** Textual description of this resolution. */
	protected final String m_sName;
	//****************************************************************************
	
	
	
	private CanvasDimensions(final int iHeight, final String sSuffix, final String sName)
	{
		m_iHeight=iHeight;
		m_sSuffix=sSuffix;
		m_sName=sName;
	}
	//****************************************************************************
	protected int getWidth(final boolean bDB){ return getHeight(bDB)*2; }
	/** Just a shortcut for {@link #getWidth(boolean)} */
	public int getWidthDB()	{ return getWidth(true); }
	public int getWidthImage()	{ return getWidth(false); }
	
	protected int getHeight(final boolean bDB){ return m_iHeight; }
	/** Just a shortcut for {@link #getHeight(boolean)} */
	public int getHeightDB()	{ return getHeight(true); }
	public int getHeightImage()	{ return getHeight(false); }
	
	public String getSuffix()	{ return m_sSuffix; }
	
	public String getName()		{ return m_sName; }
	//****************************************************************************
	public static final String[] getNamesDB()
	{
		return getNames(true);
	}
	
	//****************************************************************************
	public static final String[] getNamesImg()
	{
		return getNames(false);
	}
	
	/**
	 * Builds one label per constant except ORIG and MIPMAP_MULTI, in declaration order, as the
	 * name followed by the width in units of 1024 pixels; Z with bDB true has width 4096 and gives
	 * "Medium (4K)", and UNKNOWN gives "None (0K)".
	 */
	protected static final String[] getNames(final boolean bDB)
	{
		final List<String> vNames=new ArrayList<>();
		
		for ( final CanvasDimensions dim:CanvasDimensions.values() )
		{
			if (dim==ORIG)
				continue;
			
			if (dim==MIPMAP_MULTI)
				continue;

			vNames.add(String.format("%s (%.0fK)",dim.getName(),dim.getWidth(bDB)/1024.0f));
		}
		return vNames.toArray(new String[0]);
	}
	//*******************************************************************************
	//*******************************************************************************
	//*******************************************************************************
	//*******************************************************************************
	
	
	public static final CanvasDimensions defaultDim=Z;
	
	
	//*******************************************************************************
	//*******************************************************************************
	//*******************************************************************************
	////////////////////////////////
	/** Try to find the closest resolution, either just higher, or as low as possible */
	protected static CanvasDimensions getClosestDim(final int iHeight, final boolean bDB)
	{
		for ( final CanvasDimensions dim:CanvasDimensions.values() )
		{
			if (dim==ORIG)
				continue;
			
			if (dim==MIPMAP_MULTI)
				continue;
			
			// Heights decrease in declaration order, so the first one below 1.5 times the request
			// wins: a DB request of 1000 gives a threshold of 1500, Z at 2048 is rejected and Z2
			// at 1024 is returned.
			if ( dim.getHeight(bDB)<iHeight*1.5f )
				return dim;
		}
		
		// Reached only when no height is below the threshold, as with a request of zero or less,
		// and then the last constant, UNKNOWN, is returned.
		return values()[values().length-1];
	}
	//*******************************************************************************
	public static CanvasDimensions getClosestDB(final int iHeight)
	{
		return CanvasDimensions.getClosestDim(iHeight,true);
	}
	
	public static CanvasDimensions getClosestImage(final int iHeight)
	{
		return CanvasDimensions.getClosestDim(iHeight,false);
	}
	//*******************************************************************************
	//*******************************************************************************
	//*******************************************************************************
}
