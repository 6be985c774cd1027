package app;

import util.indexation.BlockType;

/** The metadata of an index file: a block that holds the name, version, dates... blocks. */
public class MetaDataMslPayload extends MslPayload
{
	public MetaDataMslPayload() { super(); }

	public MetaDataMslPayload(MetaDataMslPayload pSrc) { super(pSrc); }

	@Override
	public MetaDataMslPayload cloneSelf() { return new MetaDataMslPayload(this); }

	@Override
	public BlockType getBlockType() { return BlockType.META_DATA; }
}
