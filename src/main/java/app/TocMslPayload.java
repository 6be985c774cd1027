package app;

import util.indexation.BlockType;

/** The table of contents of an index file: a block that only holds the blocks under it. */
public class TocMslPayload extends MslPayload
{
	public TocMslPayload() { super(); }

	public TocMslPayload(TocMslPayload pSrc) { super(pSrc); }

	@Override
	public TocMslPayload cloneSelf() { return new TocMslPayload(this); }

	@Override
	public BlockType getBlockType() { return BlockType.TOC; }
}
