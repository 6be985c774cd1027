package util.indexation;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * How the points of an octree node are laid out in bytes, and how to read them back.
 */
public interface IRvSpatialIndexingFormat
{
	RvPointRecordMeta getMeta();

	int recordByteSize();

	boolean hasNormals();

	boolean hasFlags();

	/**
	 * The records of the buffer, one every granularity records.
	 */
	Iterator<IRvSpatialIndexingRecord> createIterator(int granularity, ByteBuffer buffer);

	/**
	 * Writes one record in the layout.
	 */
	void write(IRvSpatialIndexingRecord record, ByteBuffer buffer);
}
