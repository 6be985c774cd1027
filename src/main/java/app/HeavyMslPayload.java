package app;

import rv3D.NotNull;

import util.gen.LongRange;
import util.indexation.BlockType;

/**
 *	Simple example heavy payload
 */
public class HeavyMslPayload extends MslPayload
{
	public HeavyMslPayload()
	{
	}
	
	public HeavyMslPayload(final LongRange rangePayload)
	{
		super(rangePayload);
	}
	
	public HeavyMslPayload(final HeavyMslPayload pSrc)
	{
		super(pSrc);
	}
	
	@Override
	public HeavyMslPayload cloneSelf()
	{
		// Copies through the copy constructor, so a clone stays a HeavyMslPayload and keeps its
		// block type.
		return new HeavyMslPayload(this);
	}
	
	/**
	 * @return Block type used for heavy data payloads
	 */
	@NotNull
	@Override
	public BlockType getBlockType()
	{
		return BlockType.ALLNODE_HEAVY_DATA;
	}
}
