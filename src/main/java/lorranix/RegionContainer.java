package lorranix;

import algo.IRvRegion;

import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.Objects;
import java.util.function.Predicate;

import rv3D.NotNull;

import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Base for containers pairing a region with the project it belongs to. Region and project are
 * fixed and non-null after construction; only the dirty flag changes.
 */
abstract public class RegionContainer
{
	@NotNull protected final IRvRegion m_region;
	/** Project the container belongs to.*/
	@NotNull protected final IRvProject m_project;
	protected boolean m_bDirty;

	public IRvRegion getRegion() {return m_region;}

	public void setDirty(boolean bDirty) {m_bDirty=bDirty;}
	public boolean isDirty() {return m_bDirty;}
	public abstract boolean isParticipating();
	public abstract RegionContainer clone(IRvRegion bbx);
	
	/** Project the container or its contained data belong to, if any.*/
	@NotNull public IRvProject getRelatedProject() {return m_project;}
	  
	/** Default protected constructor useful for derived classes.*/	
	protected RegionContainer(@NotNull IRvRegion region, @NotNull IRvProject relatedProject)
	{
		m_region=Objects.requireNonNull(region, "Container region cannot be null");
		m_project=Objects.requireNonNull(relatedProject, "Container project cannot be null");
		// New containers start dirty so the first pass processes them.
		m_bDirty=true;
	}
	
	//*************
	//*** Metadata
	//*************
	protected abstract String serialize(boolean bAdd);

	/** Associated metadata key.*/
	protected abstract String getMetaKey();
	
	//Soporte seguimiento cambios
	public void setInDatabase(boolean bAdd, boolean bFire)
	{
		RvDEItem item=getItem();
		if (item==null)
			return; //Not supported
		
		// Adding stores the serialized state under getMetaKey(); removing drops that key. Regions
		// that are not RvDEItem are skipped.
		if (bAdd)
			item.addMetadata(getMetaKey(), serialize(bAdd), bFire);
		else
			item.removeMetadata(getMetaKey(), bFire);
	}

	public int getOCLBufferSize()
	{
		RvDEItem item=getItem();
		// Gives 0 when the region is not an RvDEItem, otherwise that item's inner OCL size.
		return(item==null) ? 0 : ((RvDEItem)getRegion()).getSizeInnerOCL();
	}
	
	/** Returns related item if any i.e. getRegion() is an instance of RvDEItem.*/
	@Deprecated
	public RvDEItem getItem()
	{
		if (!(m_region instanceof RvDEItem)) //Could be null
			return null;
		return (RvDEItem)m_region;
	}

	public boolean intersectsPossibly(RvBoundingBox bb, IRvProject srcProject)
	{
		if (m_region==null)
			return false;
		
		// bb is in srcProject's space; the transition matrix between the two projects lets the
		// region test it.
		return m_region.intersects(bb, RvProjectManager.getTransitionMatrix(getRelatedProject(), srcProject));
	}
	
	public boolean intersectsPossiblyFast(RvBoundingBox bb, IRvProject srcProject)
	{
		if (m_region==null)
			return false;
		
		return m_region.intersectsApprox(bb, RvProjectManager.getTransitionMatrix(getRelatedProject(), srcProject));
	}
	
	public boolean contains(double x, double y, double z, IRvProject srcProject)
	{
		if (m_region==null)
			return false;
		return m_region.contains(x, y, z, RvProjectManager.getTransitionMatrix(getRelatedProject(), srcProject));
	}

	public Predicate<IRvSpatialIndexingRecord> asPredicate()
	{
		// The region itself serves as the predicate.
		return m_region;
	}

	/** Allow to access custom fields by external classes.*/
	public abstract Object getState(String methodAndArg);
	
	/** Not isolated by default; derived classes may override.*/
	public boolean isIsolated() {return false;}
	
	protected boolean copyFrom(RegionContainer src)
	{
		// Copies only between containers holding the same region and project instances (reference
		// comparison). Otherwise returns false and changes nothing.
		if (m_region!=src.m_region || m_project!=src.m_project)
			return false;
		
		m_bDirty=src.m_bDirty;
		return true;
	}
}
