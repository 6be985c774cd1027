package util.picking;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * A class turning a simple component into a more complex structure.
 * 
 * <li> The depth buffer is composed of a base patched by an additional depth buffer.
 */
public class RvPatchableDepthBufferPano extends RvDepthBufferPano
{

	// ------------------------ FIELDS ----------------------------------------------------------------
	/**
	 * The patch that covers only a portion (excepts bugs) of the global depth buffer.
	 */
	@NotNull
	protected RvDepthBufferPano m_dbPatch;
	
	/**
	 * The standard width ratio to apply to the patch for pixel retrieval.
	 * <li> e.g. 3000x1500 base PDB (as the default pano) with a patch completing only the ground
	 * would have a ratio of 1 (same size). 
	 * But, if we want to patch some higher resolution stuff as the sky zenith, we may have a 5x ratio.
	 * Then, any specific pixel retrieval of the patched DB would be multiplied when being get in the patch.
	 * <li> setter must set it.
	 */
	private double m_fPatchRatio;


// ----------------------------------------------------------------------------------------------------
	/**
	 * @return this.m_fPatchRatio
	 */
	public double getPatchRatio() {
		return m_fPatchRatio;
	}
	
// ----------------------------------------------------------------------------------------------------
	/** Does it have a patch associated?
	 */
	public final boolean hasPatch()
	{
		if (m_dbPatch != null)
			return true;

		return false;
	}


// ----------------------------------------------------------------------------------------------------
	/**
	 * Creates a patchable depth buffer pano.
	 * @return null if <code>dbBase</code> is null
	 */
	@Nullable
	public static RvPatchableDepthBufferPano create(@Nullable RvDepthBufferPano dbBase, @Nullable RvDepthBufferPano dbPatch)
	{
		if (dbBase == null) {
			return null;
		}
		return new RvPatchableDepthBufferPano(dbBase, dbPatch);
	}

	
// ----------------------------------------------------------------------------------------------------
	/**
	 * Use {@link #create(RvDepthBufferPano, RvDepthBufferPano) } instead.
	 * @param dbBase
	 * @param dbPatch could be null
	 */
	protected RvPatchableDepthBufferPano(@NotNull RvDepthBufferPano dbBase, @Nullable RvDepthBufferPano dbPatch)
	{
		super(dbBase);
		m_dbPatch = dbPatch;
		
		// The ratio is computed only when a patch is given; without one it stays 0 until a later
		// lookup computes it lazily.
		if (hasPatch())
		{
			// Different widths are allowed and only logged, because lookups scale coordinates by
			// the patch ratio.
			if (this.getWidth() != dbPatch.getWidth())
			{
				Rvlog.logger.warn("Linking a patch (" + dbPatch.getWidth() + ") with different size than its substrate (" + this.getWidth() + ")");
			}
			// Forced so the ratio always reflects the patch passed to this constructor.
			setPatchRatio(true);
		}
	}


// ----------------------------------------------------------------------------------------------------
	/** 
	 * (re)-computes the patch ratio, setter for {@link #m_fPatchRatio}.
	 * @param bForce force the calculation even if already computed.
	 */
	private void setPatchRatio(boolean bForce)
	{
		// we optimize to avoid recomputing patch ratio for each depth retrieval...
		if (!bForce && getPatchRatio() != 0.)
			return;

		// we assume pano ratio 2:1
		double dWidthP = m_dbPatch.getWidth();
		// Only widths are compared, so the patch is expected to keep the same aspect as the base
		// and a single ratio serves both axes.
		double dWidthB = this.getWidth();

		// A zero width on either side gives ratio 0, which also reads as "not computed", so
		// lookups then recompute it on every call. Example: a 15000-wide patch over a 3000-wide
		// base gives 5.0, so base pixel (100, 40) maps to patch pixel (500, 200).
		if (dWidthP != 0. && dWidthB != 0.)
			m_fPatchRatio = dWidthP / dWidthB;
		else
			m_fPatchRatio = 0.;
	}


// ----------------------------------------------------------------------------------------------------
	// ---------------------------------LOCAL RETRIEVAL METHODS -----------------------------------------
	/**
	 * Creates a patchable depth buffer pano.
	 * Using a patch with a different size than the base DB is supported, if would be used to complete high resolution patches.
	 * @param dbBase
	 * @param dbPatch can be null
	 */
	public static RvPatchableDepthBufferPano combine(RvDepthBufferPano dbBase, RvDepthBufferPano dbPatch)
	{
		if (dbBase == null)
			return null;
		
		return new RvPatchableDepthBufferPano(dbBase, dbPatch);
	}
	

// ----------------------------------------------------------------------------------------------------
	/**
	 * Creates a patch based on only nulled "black" pixels for patching.
	 * <li>sets <code>this.m_dbPatch</code>
	 * @return
	 */
	public RvDepthBufferPano createBlankPatch()
	{
		// The patch ratio is recomputed here, since the new patch may differ in size from the previous one.
		m_dbPatch = this.getBlankCopy();
		setPatchRatio(true);
		return m_dbPatch;
	}

	
// ----------------------------------------------------------------------------------------------------
	/**
	 * @return <code>this.m_dbPatch</code> if set, else, creates a new one thanks to {@link #createBlankPatch()}
	 */
	public RvDepthBufferPano getOrCreatePatch()
	{
		// The patch is created lazily on first access, so this never returns null.
		if(!hasPatch())
			createBlankPatch();
		
		return m_dbPatch;
	}


// ----------------------------------------------------------------------------------------------------
	public RvDepthBufferPano getPatch()
	{
		return m_dbPatch;
	}
	

// ----------------------------------------------------------------------------------------------------
	@Override
	public RvDepthBuffer.DepthBufferPointQuality getQuality(int x, int y)
	{
		// The patch wins wherever it defines a quality; an UNDEFINED patch pixel falls through to
		// the base at the unscaled coordinates.
		if (hasPatch())
		{
			RvDepthBufferPano buffer = m_dbPatch;

			// we take in account the ratio to define the pixel in the patch.
			int xp = x;
			int yp = y;
			// if ratio == 1, no need to change
			setPatchRatio(false); // for performance issues, should warn for ratio change and avoid this line
			// An exact ratio of 1 keeps the coordinates; any other ratio scales and rounds them to
			// the nearest pixel inside the patch, e.g. ratio 0.5 and x = 3 give round(1.5) = 2.
			if (getPatchRatio() != 1.) 
			{
				xp = Math.min((int) Math.round(getPatchRatio()*x), buffer.getWidth() - 1);
				yp = Math.min((int) Math.round(getPatchRatio()*y), buffer.getHeight() - 1);
			}
			// The patch's own data and version are used so its quality is decoded with its own
			// encoding.
			RvDepthBuffer.DepthBufferPointQuality qual = getQuality(buffer.getData(), buffer.version(), xp, yp);
			if(qual != RvDepthBuffer.DepthBufferPointQuality.UNDEFINED)
				return qual;
		}

		return getQuality(getData(), version(), x, y);
	}
	
	
// ----------------------------------------------------------------------------------------------------
	@Override
	public double getDepth(int x, int y)
	{
		if (hasPatch())
		{
			RvDepthBufferPano buffer = m_dbPatch;
			
			// we take in account the ratio to define the pixel in the patch.
			int xp = x;
			int yp = y;
			// if ratio == 1, no need to change
			setPatchRatio(false); // for performance issues, should warn for ratio change and avoid this line
			// Same coordinate mapping as getQuality, so depth and quality refer to the same patch
			// pixel.
			if (getPatchRatio() != 1.) 
			{
				xp = Math.min((int) Math.round(getPatchRatio()*x), buffer.getWidth() - 1);
				yp = Math.min((int) Math.round(getPatchRatio()*y), buffer.getHeight() - 1);
			}
			
			// Depth comes from the patch only when its quality is defined; otherwise the base
			// answers at the original coordinates.
			RvDepthBuffer.DepthBufferPointQuality qual = getQuality(buffer.getData(), buffer.version(), xp, yp);
			if(qual != RvDepthBuffer.DepthBufferPointQuality.UNDEFINED)
				return buffer.getDepth(xp, yp);
		}
		
		return super.getDepth(x, y);
	}


// ----------------------------------------------------------------------------------------------------
	@Override
	public RvDepthPixel getPixel(int iCol, int iRow)
	{
		int iARGB;
		if (hasPatch())
		{
			RvDepthBufferPano buffer = m_dbPatch;
			
			// we take in account the ratio to define the pixel in the patch.
			int iColp = iCol;
			int iRowp = iRow;
			// if ratio == 1, no need to change
			setPatchRatio(false); // for performance issues, should warn for ratio change and avoid this line
			if (getPatchRatio() != 1.) 
			{
				iColp = Math.min((int) Math.round(getPatchRatio()*iCol), buffer.getWidth() - 1);
				iRowp = Math.min((int) Math.round(getPatchRatio()*iRow), buffer.getHeight() - 1);
			}
			
			RvDepthBuffer.DepthBufferPointQuality qual = getQuality(buffer.getData(), buffer.version(), iColp, iRowp);
			if(qual != RvDepthBuffer.DepthBufferPointQuality.UNDEFINED)
				iARGB= buffer.getData().getRGB(iColp, iRowp); // Retrieves depth pixel in RGBA format
			else
				iARGB= getData().getRGB(iCol, iRow); // Retrieves depth pixel in RGBA format
		}
		else
		{
			// Read failures are caught only on this path; the error is logged and the pixel value
			// becomes 0.
			try
			{
				iARGB= getData().getRGB(iCol, iRow); // Retrieves depth pixel in RGBA format
			}
			catch(Exception ex)
			{
				Rvlog.logger.error(Rvlog.toString(ex));
				iARGB = 0;
			}
		}
		
		// The pixel always carries this buffer's version and base dimensions, even when its value
		// came from the patch.
		return new RvDepthPixel(this.version(), iARGB, getWidth(), getHeight()); // here we return the pixel coordinates ref.
	}
	

// ----------------------------------------------------------------------------------------------------
	/**
	 * Resizes the base and, if any, the patch of the given PDB to the destination width.
	 */
	public static RvPatchableDepthBufferPano getResizedPDB(RvPatchableDepthBufferPano srcDepthBuffer,int destW, boolean bMustClone)
	{
		// Base and patch are both resized to the same destW; srcDepthBuffer must be non-null.
		RvDepthBufferPano dbBase = srcDepthBuffer.getResizedDepthBuffer(destW, bMustClone);
		RvDepthBufferPano dbPatch = (!srcDepthBuffer.hasPatch() ? null : srcDepthBuffer.m_dbPatch.getResizedDepthBuffer(destW, bMustClone));

		return new  RvPatchableDepthBufferPano(dbBase, dbPatch);
	}
	

// ----------------------------------------------------------------------------------------------------
	public void removePatch()
	{
		if(!hasPatch())
			return;
		
		// Later lookups go straight to the base; the stored ratio keeps its last value.
		m_dbPatch = null;
	}


// ----------------------------------------------------------------------------------------------------
	/** 
 	 * @return a new PDB based on this one, whose patch is a clone of the base with merged patched data.
 	 * @see RvDepthBufferPano#flattenDepths(RvDepthBufferPano, RvDepthBufferPano) 
	 */
	public @NoDiscard RvPatchableDepthBufferPano flatten()
	{
		// The clone receives the merged data, so this buffer and its patch are left unchanged.
		RvDepthBufferPano dbBaseClone = RvDepthBufferPano.cloneDB(this);
		
		if (this.hasPatch())
			RvDepthBufferPano.flattenDepths(dbBaseClone, this.getPatch());
		else
			Rvlog.logger.warn("Tried to flatten a PDB that had no patch.");
		
		// The result keeps this buffer as its base and uses the merged clone as its patch; without
		// a patch, the new patch is a plain clone of the base.
		return new RvPatchableDepthBufferPano(this, dbBaseClone); // clone base makes PDB base a patch!
	}
	
}
