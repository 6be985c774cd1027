package util.indexation;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import io.CountingDataInputStream;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import util.gen.RvBoundingBox;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/**
 * The index of a point-cloud octree: its main file ("index.mso") holds the header blocks, then
 * either the index of all nodes, whose points lie in the main file (concatenated octrees), or
 * the index of the small nodes only, the others lying in flat node files beside it. Opening the
 * serializer reads the header and leaves the input at the node index, from which
 * {@link RvPointCloudOctreeNode.ConcatenationMethodType#loadOctree} builds the octree.
 * <p>
 * The node index is: the number of nodes (4 bytes), then for each node in preorder its id
 * (short UTF-16 string, the digits of its path from the root "0"), its byte position in the
 * main file (8 bytes) and byte size (8 bytes).
 */
public class RvOctreeSerializer<T extends RvPointCloudOctree> extends RvPointCloudSerializer<T>
{
	public static final IRvFileExt.RvFileExt EXT_MSO = new IRvFileExt.RvFileExt("mso");

	private T m_octree = null;
	private IRvSpatialIndexingFormat[] m_formatsFlat = new IRvSpatialIndexingFormat[0];

	/**
	 * @param folder the folder of the index
	 */
	public RvOctreeSerializer(Class<T> cls, Path folder)
	{
		super(cls, false, RvSpatialIndexingPointGroupFormat.OCTREE_V1);
		setPathTopDir(folder, false);
		setMainFile(folder.resolve(getMainHeaderFileName()).toFile(), false);
	}

	@Override public T getTarget() { return m_octree; }

	@Override public void setTarget(T octree) { m_octree = octree; }

	/**
	 * The octree built from this index, if any.
	 */
	public T getOctree() { return m_octree; }

	/**
	 * A new empty octree of the class of this serializer, which becomes its octree.
	 */
	public T getNewInstance()
	{
		try
		{
			m_octree = m_class.getDeclaredConstructor().newInstance();
			return m_octree;
		}
		catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e)
		{
			Rvlog.logger.error("Cannot create an octree of " + m_class + " for " + getPathTopDir() + ": " + e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <C extends IRvSpatialIndexingFormat> Class<C> getFormatClass()
	{ return (Class<C>) (Class<?>) RvSpatialIndexingPointFormats.OCTREE_V1.class; }

	@Override
	protected BlockType[] getHeaderBlocks()
	{
		return m_concatType == RvPointCloudOctreeNode.ConcatenationMethodType.FLAT ? BlockType.FLAT_OCTREE_BLOCKS : BlockType.W_CONCAT_OCTREE_BLOCKS;
	}

	/**
	 * The record format of a depth (the formats are built down to it when missing).
	 */
	public IRvSpatialIndexingFormat getFormat(int depth)
	{
		if (m_formatsFlat.length <= depth)
			setRangedMeta(getRangedMeta(), Math.max(0, depth), getFormatClass());
		return m_formatsFlat[Math.max(0, Math.min(depth, m_formatsFlat.length - 1))];
	}

	public IRvSpatialIndexingFormat[] getFormatsFlat()
	{
		if (m_formatsFlat.length == 0)
			setRangedMeta(getRangedMeta(), Math.max(0, m_iLimitDepth), getFormatClass());
		return m_formatsFlat;
	}

	/**
	 * The record layout, and the formats of the depths 0 to maxDepth.
	 */
	public <C extends IRvSpatialIndexingFormat> void setRangedMeta(RvPointRecordMeta meta, int maxDepth, Class<C> formatClass)
	{
		m_rangedMeta = meta;
		m_formatsFlat = RvPointCloudOctree.flattenRecordMeta(meta, maxDepth, formatClass);
	}

	@Override
	public boolean readBlock(CountingDataInputStream in, BlockType type) throws IOException
	{
		final boolean b = super.readBlock(in, type);
		if (b && type == BlockType.RANGED_META)
			m_formatsFlat = new IRvSpatialIndexingFormat[0];
		return b;
	}

	/**
	 * Opens the main file and reads its header, stopping at the node index (left to read).
	 */
	public boolean open()
	{
		if (!preRead())
			return false;
		try
		{
			if (!openStream(getMainFile()) || !readGroupHeader(m_input))
			{
				Rvlog.logger.error("Not an octree index: " + getMainFile());
				closeCurrentFile();
				return false;
			}
			for (;;)
			{
				final BlockType type = RvFormatSerializer.readType(m_input);
				final long size = type.readBlockSize(m_input);
				final long start = m_input.getByteCount();
				m_iCurBlockSize = (int) size;
				if (type == BlockType.END)
				{
					closeCurrentFile();
					return false;
				}
				if (type == BlockType.SMALLNODE_DATA || type == BlockType.ALLNODE_HEAVY_DATA)
					m_iNodeBytePosition = start;
				else if (type == BlockType.SMALLNODE_INDEX || type == BlockType.ALLNODE_INDEX)
				{
					m_iFilePosition = start;
					return true;
				}
				else
					readBlock(m_input, type);
				final long read = m_input.getByteCount() - start;
				if (read < size)
					m_input.skipNBytes(size - read);
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			closeCurrentFile();
			return false;
		}
	}

	/**
	 * Builds the octree: opens the index and loads the nodes by the concatenation type.
	 */
	public T loadOctree()
	{
		if (!open())
			return null;
		try
		{
			return getConcatType().loadOctree(this);
		}
		finally
		{
			closeCurrentFile();
		}
	}

	@Override
	protected boolean loadNodeIndices(CountingDataInputStream in, BlockType type, int size) throws IOException
	{ return m_octree != null && readNodeIndexV1(m_octree, m_octree.getRoot()); }

	/**
	 * Reads the node index at the input into the octree, whose root is given.
	 */
	public boolean readNodeIndexV1(T octree, RvPointCloudOctreeNode root) throws IOException
	{
		final int n = m_input.readInt();
		for (int i = 0; i < n; i++)
		{
			final String id = RvAttribute.readStringUTF16(m_input);
			final long pos = m_input.readLong(), size = m_input.readLong();
			if ("0".equals(id))
			{
				root.set(getMainFile().toPath(), pos, size, null, (byte) 0, getFormat(0), false);
				continue;
			}
			final RvOctreeNode parent = octree.getNodeById(id.substring(0, id.length() - 1));
			if (parent == null)
			{
				Rvlog.logger.error("Node " + id + " has no parent in the index.");
				return false;
			}
			final byte localId = Byte.parseByte(id.substring(id.length() - 1));
			final RvBoundingBox bounds = parent.getBoundingBoxOctreeOfChild(localId);
			final RvPointCloudOctreeNode node = octree.createNode(bounds);
			node.set(getMainFile().toPath(), pos, size, parent, localId, getFormat(id.length() - 1), false);
		}
		return true;
	}

	/**
	 * A copy of the octree's index in a folder beside it ("&lt;name&gt;_copy" when no folder is
	 * given), sharing the same header; the new serializer, or null.
	 */
	public static RvOctreeSerializer<RvPointCloudOctree> createOctreeAttachment(RvPointCloudOctree octree, Path folder)
	{
		if (octree == null || octree.getRootDir() == null)
			return null;
		final Path src = octree.getRootDir();
		final Path dest = folder != null ? folder : src.resolveSibling(src.getFileName() + "_copy");
		try
		{
			org.apache.commons.io.FileUtils.copyDirectory(src.toFile(), dest.toFile());
			return new RvOctreeSerializer<>(RvPointCloudOctree.class, dest);
		}
		catch (IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}
}
