/*
 * Writes octree files by hand around RvOctreeSerializer and loads them back with a fresh
 * serializer on the same folder. Both tests set float X, Y, Z attributes, a 0 to 8 bounding box
 * and grid size 64 before writing the header. Both store a root node "0" of 30 points and a child
 * "07" of 12 points. The first test gives each node its own file. The second appends both nodes to
 * the main file after an index of byte offsets and lengths.
 */
package octree;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.gen.IntRange;
import util.indexation.AttributePoint;
import util.indexation.AttributeStyle;
import util.indexation.BlockType;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvAttribute;
import util.indexation.RvFormatSerializer;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvRangedPointRecordAttribute;

/**
 * An octree of flat node files is written (header by the serializer, an empty small-node index,
 * one node file per node) then loaded back by the octree loader.
 */
class RvOctreeFileTest
{
	@TempDir
	Path dir;

	/**
	 * Writes the records back to back in the format's layout, with no header, so the file length
	 * is the point count times the record size.
	 */
	static void writeNode(Path file, IRvSpatialIndexingFormat format, List<IRvSpatialIndexingRecord> points) throws IOException
	{
		final ByteBuffer b = ByteBuffer.allocate(points.size() * format.recordByteSize());
		for (IRvSpatialIndexingRecord p : points)
			format.write(p, b);
		Files.write(file, b.array());
	}

	/**
	 * Makes n points on a small grid from (x0,y0,z0), with x stepping 0.25 over 4 values, y 0.125
	 * over 7 and z 0.5 over 3. For example, a start of 5 keeps every coordinate between 5 and 6,
	 * above 4 on each axis of the 0 to 8 box.
	 */
	static List<IRvSpatialIndexingRecord> points(int n, double x0, double y0, double z0)
	{
		final List<IRvSpatialIndexingRecord> l = new ArrayList<>();
		for (int i = 0; i < n; i++)
			l.add(new IRvSpatialIndexingRecord.SimpleCoord3D(x0 + 0.25 * (i % 4), y0 + 0.125 * (i % 7), z0 + 0.5 * (i % 3)));
		return l;
	}

	@Test
	void writtenFlatOctreeIsReadBackWithItsNodesAndPoints() throws IOException
	{
		final RvPointRecordMeta meta = new RvPointRecordMeta(-1);
		for (AttributePoint a : new AttributePoint[] { AttributePoint.X, AttributePoint.Y, AttributePoint.Z })
			meta.addAttribute(new RvRangedPointRecordAttribute(a, 4, AttributeStyle.FLOATING, null, a.name()));

		final RvOctreeSerializer<RvPointCloudOctree> out = new RvOctreeSerializer<>(RvPointCloudOctree.class, dir)
		{
			// Only the small-node index block is replaced, by the string "oc" and a count of 0.
			// The returned size is what writeStringUTF16 reports plus 4 for the int; every other
			// block goes through the normal writer.
			@Override
			public long writeBlock(DataOutputStream o, BlockType type) throws IOException
			{
				if (type != BlockType.SMALLNODE_INDEX)
					return super.writeBlock(o, type);
				final int n = RvAttribute.writeStringUTF16(o, "oc");
				o.writeInt(0);
				return n + 4;
			}
		};
		// FLAT is set on both the writer and the reader, so the loader looks for one file per node
		// id.
		out.setConcatType(RvPointCloudOctreeNode.ConcatenationMethodType.FLAT);
		out.m_BB.add(0, 0, 0);
		out.m_BB.add(8, 8, 8);
		// The reader's own params read 64 after loading, so the grid size travels in the header.
		out.m_params.gridSize = 64;
		// This call sets the per-depth record formats; getFormat(0) and getFormat(1) are then used
		// for the root and the child.
		out.setRangedMeta(meta, 1, out.getFormatClass());
		final List<IRvSpatialIndexingRecord> rootPts = points(30, 1, 1, 1), childPts = points(12, 5, 5, 5);
		try (DataOutputStream o = new DataOutputStream(Files.newOutputStream(out.getMainFile().toPath())))
		{
			out.writeFile(o, null);
		}
		writeNode(dir.resolve("0.oc"), out.getFormat(0), rootPts);
		// No file exists for id "01", and the loader gives null for it below.
		writeNode(dir.resolve("07.oc"), out.getFormat(1), childPts);

		final RvOctreeSerializer<RvPointCloudOctree> in = new RvOctreeSerializer<>(RvPointCloudOctree.class, dir);
		in.setConcatType(RvPointCloudOctreeNode.ConcatenationMethodType.FLAT);
		final RvPointCloudOctree oc = in.loadOctree();
		assertNotNull(oc);
		assertEquals(64, in.m_params.gridSize);
		// 30 root points plus 12 child points make 42.
		assertEquals(42, oc.getTotalPoints());
		final RvPointCloudOctreeNode child = (RvPointCloudOctreeNode) oc.getNodeById("07");
		assertNotNull(child);
		assertSame(oc.getRoot(), child.getParent());
		assertNull(oc.getNodeById("01"));
		// The identity mapping returns the records as they were read.
		final List<IRvSpatialIndexingRecord> read = child.getPoints(Function.identity());
		assertEquals(childPts.size(), read.size());
		for (int i = 0; i < read.size(); i++)
		{
			// The grid values 0.25, 0.125 and 0.5 added to whole starts are exact in a float, so
			// 1e-6 is ample.
			assertEquals(childPts.get(i).getXD(), read.get(i).getXD(), 1e-6);
			assertEquals(childPts.get(i).getYD(), read.get(i).getYD(), 1e-6);
			assertEquals(childPts.get(i).getZD(), read.get(i).getZD(), 1e-6);
		}
		assertEquals(rootPts.size(), oc.getRoot().getPoints(Function.identity()).size());
	}

	@Test
	void concatenatedOctreeReadsEachDepthWithItsOwnRecordLayout() throws IOException
	{
		// the normals are stored from depth 1 on, so the child's records are longer than the root's
		final RvPointRecordMeta meta = new RvPointRecordMeta(-1);
		for (AttributePoint a : new AttributePoint[] { AttributePoint.X, AttributePoint.Y, AttributePoint.Z })
			meta.addAttribute(new RvRangedPointRecordAttribute(a, 4, AttributeStyle.FLOATING, null, a.name()));
		meta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.NORMAL, 4, AttributeStyle.INTEGER, new IntRange(1, 8), "Normal"));
		final List<IRvSpatialIndexingRecord> rootPts = points(30, 1, 1, 1), childPts = points(12, 5, 5, 5);
		// A one-element array lets the anonymous serializer read the data start, which is known
		// only after the header has been measured.
		final long[] dataPos = { 0 };
		final RvOctreeSerializer<RvPointCloudOctree> out = new RvOctreeSerializer<>(RvPointCloudOctree.class, dir)
		{
			@Override
			public long writeNodeHeavyData(DataOutputStream o) throws IOException
			{
				final long rootSize = (long) rootPts.size() * getFormat(0).recordByteSize();
				// The block holds 4 bytes for the node count, then per node 3 or 5 bytes for the
				// id "0" or "07" as writeStringUTF16 writes it, plus two 8-byte longs for offset
				// and length.
				final int size = 4 + (3 + 16) + (5 + 16);
				// The returned count adds the type and size fields to the block body.
				long n = RvFormatSerializer.writeType(o, BlockType.ALLNODE_INDEX) + BlockType.ALLNODE_INDEX.writeBlockSize(o, size);
				o.writeInt(2);
				RvAttribute.writeStringUTF16(o, "0");
				o.writeLong(dataPos[0]);
				o.writeLong(rootSize);
				RvAttribute.writeStringUTF16(o, "07");
				// The child's data starts right after the root's 30 records.
				o.writeLong(dataPos[0] + rootSize);
				o.writeLong((long) childPts.size() * getFormat(1).recordByteSize());
				return n + size;
			}
		};
		out.m_BB.add(0, 0, 0);
		out.m_BB.add(8, 8, 8);
		out.m_params.gridSize = 64;
		out.setRangedMeta(meta, 1, out.getFormatClass());
		final java.io.ByteArrayOutputStream header = new java.io.ByteArrayOutputStream();
		// This first write goes to memory only, to measure the header. The index size does not
		// depend on dataPos, so the second write has the same length and its offsets point just
		// past the header.
		out.writeFile(new DataOutputStream(header), null);
		dataPos[0] = header.size();
		try (DataOutputStream o = new DataOutputStream(Files.newOutputStream(out.getMainFile().toPath())))
		{
			out.writeFile(o, null);
		}
		final Path data = dir.resolve("data");
		writeNode(data, out.getFormat(0), rootPts);
		// The root data is appended first and the child's second, in the order the index gives.
		Files.write(out.getMainFile().toPath(), Files.readAllBytes(data), java.nio.file.StandardOpenOption.APPEND);
		// The same scratch file is overwritten by the child's records before they are appended.
		writeNode(data, out.getFormat(1), childPts);
		Files.write(out.getMainFile().toPath(), Files.readAllBytes(data), java.nio.file.StandardOpenOption.APPEND);

		// Unlike the first test, no concatenation type is set on this loader, so the nodes are
		// read from the main file through the index.
		final RvPointCloudOctree oc = new RvOctreeSerializer<>(RvPointCloudOctree.class, dir).loadOctree();
		assertNotNull(oc);
		final List<IRvSpatialIndexingRecord> read = ((RvPointCloudOctreeNode) oc.getNodeById("07")).getPoints(Function.identity());
		assertEquals(childPts.size(), read.size());
		for (int i = 0; i < read.size(); i++)
			assertEquals(childPts.get(i).getZD(), read.get(i).getZD(), 1e-6);
	}
}
