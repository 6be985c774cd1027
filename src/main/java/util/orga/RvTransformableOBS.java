package util.orga;

import algo.IRvTransformable;

import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import tuples.Matrices;
import tuples.Points;

import util.geom.RvMatrixTransformation;

/**
 * An observable object with an attached {@code Mat4f}.
 */
public class RvTransformableOBS
	extends RvBaseOBS
	implements IRvTransformable
{
	////////////////////////////////
	// Fields
	
	/** 
	 * The current transformation matrix; can be:
	 * <ul>
	 * <li>{@code null}</li>
	 * </ul> 
	 */
	protected Matrices.Mat4f m_mat;
	
	/**
	 * Only setGroup writes this field. getGroup reads it when no structure node is set, and goes
	 * through the structure node otherwise.
	 */
	protected RvDEItemGroup m_group;
	
	/** The item which uses this transformation matrix - might be {@code null} */
	protected RvGroupStructureNode m_nodeStruct;
	
	/** Full name of this object */
	protected String m_sNameFull;
	//*******************************************************************************
	/** \return Informations about this object suitable for debugging. */
	public String printHash()
	{
		String s = super.printHash();
		
		s += "\n\tMatrix = " +RvMatrixTransformation.toString(m_mat);
		
		return s;
	}
	//*******************************************************************************
	//*******************************************************************************
	
	
	
	/** @return The current transformation matrix, might be {@code null}; */
	public Matrices.Mat4f getTransformationMatrix() { return m_mat; }
	
	/** Just assign the internal transformation matrix to the given one; brutal mode won't notify observers */
	public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject){ m_mat=mtxInnerToProject; }
	
	
	
	
	
	
	@Override
	public Matrices.Mat4f applyTransform(final Matrices.Mat4d mtx, Object referenceProperty, boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation)
	{
		// This type does not apply transforms; every call throws.
		throw new UnsupportedOperationException();
	}
	//******************************************************************************* 
	//******************************************************************************* 
	
	
	
	
	@Override
	public boolean setCenter_raw(final float xx, final float yy, final float zz, final boolean bInformWorld)
	{
		// The matrix may be null at first or after setTransformationMatrix_DUM, so an identity is
		// created before the translation is written into it. bInformWorld is not used, no observer
		// is notified, and the result is always true.
		createIdentityIfNull();	
		RvMatrixTransformation.setTranslation(m_mat, xx, yy, zz);
		return true;
	}
	//*******************************************************************************
	@Override
	public Points.Point3f getCenter()
	{
		// A null matrix reads as the origin (0,0,0) without allocating one, so querying the center
		// never creates a matrix.
		if ( m_mat==null )
			return new Points.Point3f();
		
		return RvMatrixTransformation.getTranslation(m_mat);
	}
	//*******************************************************************************
	@Override
	public boolean setCenter_raw(final double xx, final double yy, final double zz, final boolean bInformWorld)
	{
		// Makes sure the matrix exists before the interface's default implementation handles the
		// double coordinates.
		createIdentityIfNull();
		
		return IRvTransformable.super.setCenter_raw(xx, yy, zz, bInformWorld);
	}
	//*******************************************************************************
	//*******************************************************************************
	/** Create a new Identity matrix (if null, otherwise does nothing). */
	private void createIdentityIfNull()
	{
		if ( m_mat==null )
			m_mat=RvMatrixTransformation.getIdentity4f();
	}
	//*******************************************************************************
	//*******************************************************************************
	
	
	
	
	
	
	
	
	public void setGroupStructure(final RvGroupStructureNode nodeStruct)
	{
		m_nodeStruct=nodeStruct;
	}
	//*******************************************************************************
	public void setFullName(final String sNameFull)
	{
		m_sNameFull=sNameFull;
	}
	
	public void setGroup(RvDEItemGroup group)
	{
		m_group=group;
	}
	//*******************************************************************************
	//*******************************************************************************
	
	
	public String getFullName()
	{
		return m_sNameFull;
	}
	
	public RvDEItemGroup getGroup()
	{
		// The group is read from the structure node when one is set, otherwise from m_group.
		if ( m_nodeStruct==null )
			return m_group;
		return getGroupStructure().getItemGroup();
	}
	
	public RvGroupStructureNode getGroupStructure()
	{
		return m_nodeStruct;
	}
}
