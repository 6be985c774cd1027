package util.indexation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.CRC32;

import app.MslNode;
import app.RootMslPayload;
import app.TocMslPayload;
import io.CountingDataInputStream;
import octree.Point2l;
import octree.RvPointCloudOctreeNode;
import pov.RvLocator;
import pov.RvLocatorResourcePack;
import tuples.Matrices;
import util.gen.LongRange;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Reads and writes the index files of point clouds (octrees and station packs). A file is a
 * signature then blocks, each a type (2 bytes), a size (4 or 8 bytes, see
 * {@link BlockType#writeBlockSize}) and the data, up to an END block. The common blocks (name,
 * dates, bounds, grid, record layout, metadata...) are handled here; subclasses add theirs by
 * overriding {@link #writeBlock} and {@link #readBlock(CountingDataInputStream, BlockType)}, and
 * read their node indices in {@link #loadNodeIndices}.
 */
public abstract class RvPointCloudSerializer<T>
{
	public static final int SIGNATURE = 0x52564D53;
	public static final String VERSION = "1";

	protected final Class<T> m_class;
	protected final boolean m_bWriting;
	private RvSpatialIndexingPointGroupFormat m_groupFormat;
	protected RvPointCloudOctreeNode.ConcatenationMethodType m_concatType = RvPointCloudOctreeNode.ConcatenationMethodType.SIZE_LIMIT;

	private final MslNode m_root = new MslNode(null, new RootMslPayload());
	private Path m_pathTopDir = null;
	private File m_fileMain = null;
	public File m_fileCur = null;
	public CountingDataInputStream m_input = null;

	public RvBoundingBox m_BB = new RvBoundingBox();
	public RvMetadataSet m_metadataSet = new RvMetadataSet();
	public SpatialIndexingParams m_params = new SpatialIndexingParams();
	protected RvPointRecordMeta m_rangedMeta = new RvPointRecordMeta(-1);
	private String m_sName = "";
	protected Date m_dateCreated = new Date();
	private Date m_dateSurveyed = null;
	private long m_startTime = 0;
	private double m_secondsElapsed = 0;
	private double m_secondsElapsedFlat = 0;
	protected long m_numPoints = 0;
	protected long m_numNodes = 0;
	protected double m_maxGranularity = 0;
	protected double m_coordPrecision = 0;

	protected int m_iCurBlockSize = 0;
	protected int m_iCurNode = 0;
	protected short m_iFileIndex = 0;
	public long m_iFilePosition = 0;
	protected int m_iMaxFilesNeeded = 1;
	protected boolean m_bNodeChecksum = false;
	public long m_iNodeBytePosition = 0;
	public int m_iLimitDepth = -1;
	public int m_numSmallNodes = 0;
	public Map<String, Point2l> m_smallNodesMap = new HashMap<>();
	public IRvFileExt.RvFileExt m_flatNodeExt;
	private final Map<BlockType, LongRange> m_blockLimits = new HashMap<>();
	private Consumer<Float> m_progressHandler = null;

	protected RvPointCloudSerializer(Class<T> cls, boolean bWriting, RvSpatialIndexingPointGroupFormat groupFormat)
	{
		m_class = cls;
		m_bWriting = bWriting;
		setGroupFormat(groupFormat);
	}

	// ------------------------------------------------------------------ what a subclass is about

	public abstract T getTarget();

	public abstract void setTarget(T target);

	/**
	 * The class of the record formats of the nodes.
	 */
	public abstract <C extends IRvSpatialIndexingFormat> Class<C> getFormatClass();

	/**
	 * The blocks written in the header, in order.
	 */
	protected abstract BlockType[] getHeaderBlocks();

	/**
	 * Reads the node index block of this type.
	 */
	protected abstract boolean loadNodeIndices(CountingDataInputStream buff, BlockType blockType, int iCurBlockSize) throws IOException;

	/**
	 * Writes the data of the nodes after the header.
	 * 
	 * @return bytes written
	 */
	public long writeNodeHeavyData(DataOutputStream out) throws IOException
	{ return 0; }

	// ------------------------------------------------------------------ files and paths

	public MslNode getRoot() { return m_root; }

	public RootMslPayload getRootPayload() { return (RootMslPayload) m_root.getPayload(); }

	public TocMslPayload getTocOrCreate() { return RootMslPayload.getTocOrCreate(m_root); }

	/**
	 * The node of the table of contents; null before there is one.
	 */
	public MslNode getToc()
	{ return m_root.findFirst(BlockType.TOC, app.ITreeNode.SearchStyle.CHILD_DIRECT); }

	public Path getPathTopDir() { return m_pathTopDir; }

	/**
	 * @param bFolderOfFile the path is a file whose folder is taken; that file is the main one
	 */
	public void setPathTopDir(Path path, boolean bFolderOfFile)
	{
		m_pathTopDir = path == null ? null : (bFolderOfFile && !path.toFile().isDirectory() && path.getParent() != null ? path.getParent() : path);
		if (path != null && !path.equals(m_pathTopDir))
			m_fileMain = path.toFile();
	}

	public File getMainFile() { return m_fileMain; }

	public void setMainFile(File file, boolean bTopPathToo)
	{
		m_fileMain = file;
		if (bTopPathToo && file != null)
			setPathTopDir(file.toPath(), true);
	}

	public String getMainHeaderFileName() { return m_groupFormat == null ? null : m_groupFormat.getMainHeaderFileName(); }

	/**
	 * The name of the i-th data file: the main header for the first, then numbered ones.
	 */
	public String getIndexFileName(int iFile)
	{
		final String main = getMainHeaderFileName();
		if (iFile == 0 || main == null)
			return main;
		return main + "." + iFile;
	}

	public File getDataFile(int iFile)
	{
		final String name = getIndexFileName(iFile);
		return name == null || m_pathTopDir == null ? null : m_pathTopDir.resolve(name).toFile();
	}

	public RvSpatialIndexingPointGroupFormat getGroupFormat() { return m_groupFormat; }

	public void setGroupFormat(RvSpatialIndexingPointGroupFormat format)
	{
		m_groupFormat = format;
		if (format != null)
			m_flatNodeExt = format.getRawFlatExt();
	}

	public RvPointCloudOctreeNode.ConcatenationMethodType getConcatType() { return m_concatType; }

	public void setConcatType(RvPointCloudOctreeNode.ConcatenationMethodType type) { m_concatType = type; }

	public String getName() { return m_sName; }

	public void setName(String sName) { m_sName = sName == null ? "" : sName; }

	public Date getDateSurveyed() { return m_dateSurveyed; }

	public boolean setDateSurveyed(Date date) { m_dateSurveyed = date; return true; }

	protected Matrices.Mat4d getTransformation() { return RvMatrixTransformation.getIdentity4d(); }

	protected void setTransformation(Matrices.Mat4d mat) {}

	public RvPointRecordMeta getRangedMeta() { return m_rangedMeta; }

	/**
	 * Station packs are not handled here.
	 */
	public boolean addLocator(RvLocatorResourcePack pack) { return false; }

	public void removeLocators() {}

	public void setLocators(List<T> targets)
	{
		if (targets != null && !targets.isEmpty())
			setTarget(targets.get(0));
	}

	/**
	 * Takes the common settings of another serializer.
	 */
	protected void copyBasic(RvPointCloudSerializer<T> input)
	{
		m_sName = input.m_sName;
		m_BB = new RvBoundingBox(input.m_BB);
		m_rangedMeta = input.m_rangedMeta;
		m_params = input.m_params;
		m_metadataSet = input.m_metadataSet;
		m_dateCreated = input.m_dateCreated;
		m_dateSurveyed = input.m_dateSurveyed;
		m_numPoints = input.m_numPoints;
		m_numNodes = input.m_numNodes;
		m_concatType = input.m_concatType;
		// the locator (or octree) the input serializes goes along; a legacy station source knows
		// only its .loc file
		final T target = input.getTarget();
		final File fileLoc = input.getRootPayload().getFileLoc();
		if (target != null)
			setTarget(target);
		else if (fileLoc != null && m_class.isAssignableFrom(RvLocator.class))
			setTarget(m_class.cast(new RvLocator(fileLoc.toPath(), null)));
	}

	// ------------------------------------------------------------------ timing and progress

	public void setStartTime() { m_startTime = System.currentTimeMillis(); }

	/**
	 * The seconds since {@link #setStartTime()}, kept as the time the concatenation took.
	 */
	public double calcElapsedConcat()
	{
		m_secondsElapsed = (System.currentTimeMillis() - m_startTime) / 1000.0;
		return m_secondsElapsed;
	}

	public double getSecondsElapsedFlat() { return m_secondsElapsedFlat; }

	public void setSecondsElapsedFlat(double s) { m_secondsElapsedFlat = s; }

	public void setProgressHandler(Consumer<Float> handler) { m_progressHandler = handler; }

	public void setProgress(float f)
	{
		if (m_progressHandler != null)
			m_progressHandler.accept(f);
	}

	// ------------------------------------------------------------------ blocks: writing

	/**
	 * A block holding one integer of byteSize bytes.
	 * 
	 * @return bytes written
	 */
	public long writeSizedBlockInt(DataOutputStream out, long value, int byteSize) throws IOException
	{ return BlockType.writeIntType(out, value, byteSize); }

	/**
	 * Writes the data of a common block.
	 * 
	 * @return bytes written; 0 when the type is not a common one
	 */
	public long writeBlock(DataOutputStream out, BlockType type) throws IOException
	{
		switch (type)
		{
			case VERSION: return RvAttribute.writeString(out, VERSION, true);
			case NAME: return RvAttribute.writeString(out, getName(), true);
			case DATE_CREATED: out.writeLong(m_dateCreated.getTime()); return 8;
			case DATE_SURVEY: out.writeLong(m_dateSurveyed == null ? 0 : m_dateSurveyed.getTime()); return 8;
			case ELAPSED_CREATED: out.writeDouble(m_secondsElapsed); return 8;
			case NUM_POINTS_GLOBAL: out.writeLong(m_numPoints); return 8;
			case NUM_NODES_GLOBAL: out.writeLong(m_numNodes); return 8;
			case FILE_IND_COUNT: out.writeShort(m_iMaxFilesNeeded); return 2;
			case GRID_SIZE: out.writeInt(m_params.gridSize); return 4;
			case MAX_GRANULARITY: out.writeDouble(m_maxGranularity); return 8;
			case COORD_PRECISION: out.writeDouble(m_coordPrecision); return 8;
			case SOURCE_TYPE: out.writeByte(m_params.m_sourceType.ordinal()); return 1;
			case RANGED_META: return m_rangedMeta.write(out);
			case META_DATA: return RvAttribute.writeString(out, m_metadataSet.toString(), true);
			case BB_32F_XYZ:
			{
				final tuples.Points.Point3d min = m_BB.min(), max = m_BB.max();
				for (double v : new double[] { min.x, min.y, min.z, max.x, max.y, max.z })
					out.writeFloat((float) v);
				return 24;
			}
			case TRANSFORMATION:
			{
				final Matrices.Mat4d m = getTransformation();
				for (int r = 0; r < 4; r++)
					for (int c = 0; c < 4; c++)
						out.writeDouble(m.getElement(r, c));
				return 128;
			}
			default: return 0;
		}
	}

	/**
	 * Writes a whole block: type, size and data.
	 */
	protected long writeWholeBlock(DataOutputStream out, BlockType type) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(bytes);
		writeBlock(data, type);
		data.flush();
		long n = RvFormatSerializer.writeType(out, type);
		n += type.writeBlockSize(out, bytes.size());
		bytes.writeTo(out);
		return n + bytes.size();
	}

	/**
	 * Writes the file: signature, header blocks, node data and END.
	 * 
	 * @return bytes written
	 */
	public long writeFile(DataOutputStream out, Consumer<Float> reportProgress) throws IOException
	{
		if (reportProgress != null)
			setProgressHandler(reportProgress);
		long n = 4;
		out.writeInt(SIGNATURE);
		final BlockType[] blocks = getHeaderBlocks();
		for (int i = 0; i < blocks.length; i++)
		{
			n += writeWholeBlock(out, blocks[i]);
			setProgress(50f * (i + 1) / blocks.length);
		}
		n += writeNodeHeavyData(out);
		n += RvFormatSerializer.writeType(out, BlockType.END);
		n += BlockType.END.writeBlockSize(out, 0);
		setProgress(100f);
		return n;
	}

	public boolean writeHumanReadable() { return false; }

	public boolean writeInfoString(PrintWriter out, int iVerbosity)
	{
		out.println("Name: " + getName());
		out.println("Format: " + m_groupFormat + ", " + m_concatType);
		out.println("Bounds: " + m_BB);
		if (iVerbosity > 0)
			out.println("Records: " + m_rangedMeta);
		return true;
	}

	// ------------------------------------------------------------------ blocks: reading

	/**
	 * Reads the data of a common block.
	 * 
	 * @return false when the type is not a common one
	 */
	public boolean readBlock(CountingDataInputStream in, BlockType type) throws IOException
	{
		switch (type)
		{
			case VERSION: RvAttribute.readString(in); return true;
			case NAME: setName(RvAttribute.readString(in)); return true;
			case DATE_CREATED: m_dateCreated = new Date(in.readLong()); return true;
			case DATE_SURVEY: { final long t = in.readLong(); m_dateSurveyed = t == 0 ? null : new Date(t); return true; }
			case ELAPSED_CREATED: m_secondsElapsed = in.readDouble(); return true;
			case NUM_POINTS_GLOBAL: m_numPoints = in.readLong(); return true;
			case NUM_NODES_GLOBAL: m_numNodes = in.readLong(); return true;
			case FILE_IND_COUNT: m_iMaxFilesNeeded = in.readShort(); return true;
			case GRID_SIZE: m_params.gridSize = in.readInt(); return true;
			case MAX_GRANULARITY: m_maxGranularity = in.readDouble(); return true;
			case COORD_PRECISION: m_coordPrecision = in.readDouble(); return true;
			case SOURCE_TYPE: m_params.m_sourceType = io.workorder.SourceType.SourceTypeImport.values()[in.readUnsignedByte()]; return true;
			case RANGED_META: m_rangedMeta = RvPointRecordMeta.read(in, -1); return true;
			case META_DATA: m_metadataSet = new RvMetadataSet(); m_metadataSet.fromString(RvAttribute.readString(in)); return true;
			case BB_32F_XYZ:
			{
				final float[] v = new float[6];
				for (int i = 0; i < 6; i++)
					v[i] = in.readFloat();
				m_BB = new RvBoundingBox();
				m_BB.add(v[0], v[1], v[2]);
				m_BB.add(v[3], v[4], v[5]);
				return true;
			}
			case TRANSFORMATION:
			{
				final Matrices.Mat4d m = new Matrices.Mat4d();
				for (int r = 0; r < 4; r++)
					for (int c = 0; c < 4; c++)
						m.setElement(r, c, in.readDouble());
				setTransformation(m);
				return true;
			}
			case CHECKSUM_BEGIN:
			case CHECKSUM_END:
			case IGNORE:
				in.skipNBytes(m_iCurBlockSize);
				return true;
			default: return false;
		}
	}

	/**
	 * Reads one block, type and size first.
	 * 
	 * @return false at END
	 */
	public boolean readBlock(CountingDataInputStream in) throws IOException
	{
		final BlockType type = RvFormatSerializer.readType(in);
		final long size = type.readBlockSize(in);
		final long start = in.getByteCount();
		m_blockLimits.put(type, new LongRange(start, start + size));
		m_iCurBlockSize = (int) size;
		if (type == BlockType.END)
			return false;
		boolean bDone;
		if (type == BlockType.ALLNODE_INDEX || type == BlockType.ALLNODE_INDEX_CHECKSUM)
			bDone = loadNodeIndices(in, type, m_iCurBlockSize);
		else
			bDone = readBlock(in, type);
		final long read = in.getByteCount() - start;
		if (!bDone)
			Rvlog.logger.debug("Skipping block " + type);
		if (read < size)
			in.skipNBytes(size - read);
		return true;
	}

	/**
	 * Moves to the data of the next block of this type.
	 * 
	 * @return the byte range of its data; null when END comes first
	 */
	public LongRange skipToBlock(CountingDataInputStream in, BlockType wanted) throws IOException
	{
		for (;;)
		{
			final BlockType type = RvFormatSerializer.readType(in);
			final long size = type.readBlockSize(in);
			final long start = in.getByteCount();
			m_blockLimits.put(type, new LongRange(start, start + size));
			m_iCurBlockSize = (int) size;
			if (type == wanted)
				return m_blockLimits.get(type);
			if (type == BlockType.END)
				return null;
			in.skipNBytes(size);
		}
	}

	/**
	 * The byte range of the data of the last block of this type read.
	 */
	public LongRange getBlockDataLimits(BlockType type)
	{ return m_blockLimits.get(type); }

	public long getBlockDataStart(BlockType type)
	{
		final LongRange r = m_blockLimits.get(type);
		return r == null ? -1 : r.min();
	}

	protected BlockType[] getBlocksToRead() { return getHeaderBlocks(); }

	/**
	 * Prepares the reading: finds the main file; false when there is none.
	 */
	protected boolean preRead()
	{
		if (m_fileMain == null && getMainHeaderFileName() != null && m_pathTopDir != null)
			m_fileMain = m_pathTopDir.resolve(getMainHeaderFileName()).toFile();
		return m_fileMain != null;
	}

	/**
	 * Opens a file as the input, at its start.
	 */
	protected boolean openStream(File f) throws IOException
	{
		closeCurrentFile();
		if (f == null || !f.isFile())
			return false;
		m_fileCur = f;
		m_input = new CountingDataInputStream(new BufferedInputStream(new FileInputStream(f)));
		m_iFilePosition = 0;
		return true;
	}

	/**
	 * Reads a data file: its blocks, or its flat data.
	 */
	protected void readData(File f) throws IOException
	{
		if (!openStream(f))
			throw new IOException("Cannot open " + f);
		if (m_concatType == RvPointCloudOctreeNode.ConcatenationMethodType.FLAT)
			readFlatData(m_input);
		else
			readConcatData(m_input);
	}

	/**
	 * Reads the i-th data file, the main one for 0.
	 */
	public boolean openFile(short iFile) throws IOException
	{
		final File f = iFile == 0 ? m_fileMain : getDataFile(iFile);
		if (f == null || !f.isFile())
			return false;
		m_iFileIndex = iFile;
		readData(f);
		return true;
	}

	public void closeCurrentFile()
	{
		if (m_input == null)
			return;
		try
		{ m_input.close(); }
		catch (IOException e)
		{ Rvlog.logger.debug(Rvlog.toString(e)); }
		m_input = null;
	}

	/**
	 * Reads the header of the group of nodes: its signature.
	 */
	public boolean readGroupHeader(DataInputStream in) throws IOException
	{ return in.readInt() == SIGNATURE; }

	/**
	 * Reads the signature then the blocks of a concatenated file until END.
	 */
	public void readConcatData(CountingDataInputStream in) throws IOException
	{
		if (!readGroupHeader(in))
			throw new IOException("Not an index file: " + m_fileCur);
		while (readBlock(in))
		{}
	}

	/**
	 * Reads flat node files; nothing here.
	 */
	protected void readFlatData(CountingDataInputStream in) throws IOException {}

	public boolean hasNextNode() { return false; }

	protected int getIndexOffset() { return 0; }

	protected int getNodeIndexSize() { return 0; }

	public long writeBlockAllNodeIndex(DataOutputStream out, boolean bChecksum) throws IOException
	{ return 0; }

	/**
	 * The indices of the nodes, from 0 to their number.
	 */
	public util.gen.IntRange getNodeIndexRange() { return new util.gen.IntRange(0, (int) m_numNodes); }

	/**
	 * Reads the whole main file.
	 */
	public boolean buildFromFile()
	{
		if (!preRead())
			return false;
		try
		{
			return openFile((short) 0);
		}
		catch (IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		finally
		{
			closeCurrentFile();
		}
	}

	// ------------------------------------------------------------------ checksums

	/**
	 * The CRC32 of the node bytes of the file.
	 */
	protected long calcCheckSumNodes(boolean bOverWrite, RandomAccessFile raf) throws IOException
	{
		final CRC32 crc = new CRC32();
		final byte[] buf = new byte[1 << 16];
		raf.seek(m_iNodeBytePosition);
		int n;
		while ((n = raf.read(buf)) > 0)
			crc.update(buf, 0, n);
		return crc.getValue();
	}

	/**
	 * Checks (or, when bOverWrite, just computes) the checksum of the main file.
	 */
	public boolean calcCheckSumFile(boolean bOverWrite, boolean bHeavy)
	{
		if (m_fileMain == null || !m_fileMain.isFile())
			return false;
		try (RandomAccessFile raf = new RandomAccessFile(m_fileMain, "r"))
		{
			calcCheckSumNodes(bOverWrite, raf);
			return true;
		}
		catch (IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}
}
