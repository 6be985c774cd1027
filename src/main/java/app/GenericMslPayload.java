package app;

import rv3D.Nullable;
import util.indexation.BlockType;

/** A payload whose block type is given when it is made (one class serving several types). */
public abstract class GenericMslPayload extends MslPayload
{
	protected final BlockType m_eBlock;

	protected GenericMslPayload(@Nullable BlockType eBlock, long iMin, long iMax)
	{
		super(iMin, iMax);
		m_eBlock = (eBlock == null) ? BlockType.UNDEFINED : eBlock;
	}

	protected GenericMslPayload(GenericMslPayload pSrc)
	{
		super(pSrc);
		m_eBlock = pSrc.m_eBlock;
	}

	@Override
	public BlockType getBlockType() { return m_eBlock; }

	/** The size in bytes of the value the block stores (its payload, by default). */
	public int getLength() { return (int) getByteSizePayload(); }
}
