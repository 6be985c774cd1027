package util.indexation;

import java.nio.ByteBuffer;

import tuples.Points;

/**
 * The records of the legacy octrees: x, y, z and the colour (as a float), 4 bytes each,
 * big-endian.
 */
public class RvSpatialIndexingRecord_legacy
{
	public static final int BYTE_SIZE = 16;

	public static Points.Point4f fromBytesRawPoint4f(byte[] bytes, int offset)
	{
		final ByteBuffer b = ByteBuffer.wrap(bytes, offset, BYTE_SIZE);
		return new Points.Point4f(b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat());
	}
}
