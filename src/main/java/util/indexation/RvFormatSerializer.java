package util.indexation;

import java.io.DataOutputStream;
import java.io.IOException;

import io.CountingDataInputStream;

/**
 * The type tag of the blocks of the index files: the block's id on 2 bytes.
 */
public class RvFormatSerializer
{
	public static final int TYPE_BYTES = Short.BYTES;

	public static int writeType(DataOutputStream out, BlockType type) throws IOException
	{
		out.writeShort(type.getID());
		return TYPE_BYTES;
	}

	public static BlockType readType(CountingDataInputStream in) throws IOException
	{ return BlockType.find(in.readShort()); }
}
