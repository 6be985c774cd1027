/*
 * Represents one node of a point cloud octree whose points are a byte slice of a file, located by
 * file path, byte offset, byte length and record format. Bytes are read on demand through the
 * owning octree's readNodeBytes, optionally checked against a CRC32 and reported to the current
 * CPU manager, then decoded through the format's iterator into streams of records. Geometries and
 * scene-graph branches are built from those streams and kept per canvas/context pair in
 * m_displays, which display, updateBranchGroup and undisplayPointCloud replace or remove. Region
 * queries, ray casts and point picking recurse over the children and prune by bounding box. set()
 * must run before any load, because the byte length is turned into a point count through the
 * format.
 */
package octree;

import algo.IRvRegion;

import app.deitem.RvDEItem;
import app.project.RvProject;

import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterators;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import resource.IOwner;
import resource.Resource;
import resource.RvOctreeNodeCLBuffers;
import resource.StreamResource;
import resource.SubSourceDescriptor;
import resource.TimedOwner;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.images.IRvFileExt;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvSpatialIndexingRecord_legacy;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvUtilPicking;
import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvPointCloudGeometry;
import util.profiling.RvProfiler;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;

import lorranix.RegionContainer;

/**
 * Node class corresponding to binary file in the octree.
 *
 */
public class RvPointCloudOctreeNode extends RvOctreeNode
		implements Comparable<RvPointCloudOctreeNode>, IRvSpatialIndexingProvider, IOwner<RvOctreeNodeCLBuffers> {
	/**
	 * Each constant decides how a whole octree is loaded; only SIZE_LIMIT and FLAT override
	 * loadOctree, so UNDEFINED, VERTICALLY and HORIZONTALLY reach the throwing default.
	 */
	public static enum ConcatenationMethodType {
		UNDEFINED, @Deprecated
		VERTICALLY, @Deprecated
		HORIZONTALLY,
		/**
		 * Octrees stored in size-limited concatenated files are rebuilt from their index by the
		 * octree's simple-concat loader.
		 */
		SIZE_LIMIT {
			@Override
			public <T extends RvPointCloudOctree> T loadOctree(RvOctreeSerializer<T> serOctree) {
				return RvPointCloudOctree.loadOctreeFromSimpleConcat(serOctree);
			};
		},
		/**
		 * Flat layouts, with one file per node plus a shared small-node file, are rebuilt by
		 * scanning the folders.
		 */
		FLAT {
			@Override
			public <T extends RvPointCloudOctree> T loadOctree(RvOctreeSerializer<T> serOctree) {
				return RvPointCloudOctree.buildOctreeFromFlatFolders(serOctree);
			};
		};

		/**
		 * Default for constants without an override: it refuses to build and reports the top
		 * directory in the exception message.
		 */
		public <T extends RvPointCloudOctree> T loadOctree(RvOctreeSerializer<T> serOctree) {
			throw new IllegalArgumentException(
					"can't build that octree for now : folder " + serOctree.getPathTopDir() + "doesn't contain an index");
		}
	}

	/**
	 * Upper bound on the far point size given to the shaders; getPointFarSize takes the smaller of
	 * this and the depth-0 granularity.
	 */
	static final float POINT_FARSIZE_MAX_ALLOWED = 0.05f;
	private static final boolean bDisplayCubicBB = false;

	/**
	 * Both comparators return 0 for any pair, so sorting with them keeps all nodes equal;
	 * compareTo reads the chosen constant only to decide whether to compare spatially.
	 */
	public static enum ComparableMethodType implements Comparator<RvPointCloudOctreeNode> {
		STAY_HERE_PTS_LIST_SIZE {
			@Override
			public int compare(RvPointCloudOctreeNode o1, RvPointCloudOctreeNode o2) {
				return 0;
			}
		},

		SPATIALLY {
			@Override
			public int compare(RvPointCloudOctreeNode o1, RvPointCloudOctreeNode o2) {
				return 0;
			}
		};

	}

	/**
	 * Created lazily by touchOwner and refreshed with s_lifetimeMilliOCL on each later call; stays
	 * null until the first touch.
	 */
	@Nullable
	protected TimedOwner<RvOctreeNodeCLBuffers> m_ownerOCL;

	/**
	 * NONE disables verification, UNTESTED is set by setCheckSum, and testCheckSum moves UNTESTED
	 * to PASSED or FAILED once bytes are present.
	 */
	public static enum ChecksumStatus {
		NONE, UNTESTED, PASSED, FAILED
	};

	/**
	 * Lifetime in milliseconds given to the timed owner on creation and on every refresh.
	 */
	protected static int s_lifetimeMilliOCL = 5000;
	/**
	 * Status applied by setCheckSum, so the next bytes read for the node get compared with the
	 * stored checksum.
	 */
	public static final ChecksumStatus INITIAL_CHECKSUM = ChecksumStatus.UNTESTED;

	private static final boolean TIME_LOADING = true;
	private static final boolean TIME_GEOM = true;
	/**
	 * Edge length of one grid cell in this node: bounding box X length divided by the grid size,
	 * e.g. 10 m over a grid of 200 gives 0.05 m.
	 */
	private double m_nodeGranularity;

	@Override
	public double getNodeGranularity() {
		return m_nodeGranularity;
	}

	boolean m_bDepthLimitReached = false;

	public static final boolean HAS_TO_LOAD_PARENT = false;

	/**
	 * Returns the eigen point cloud bounding box when it is preferred and valid,
	 * otherwise the node bounding box.
	 */
	@Override
	public RvBoundingBox getBoundingBox(boolean bPreferEigenWhenAvailable) {
		RvBoundingBox boundingBox;
		// The eigen box exists only once createGeometry has streamed the points; before that, or
		// when it is invalid, the node's own box is returned.
		if (bPreferEigenWhenAvailable && RvBoundingBox.isValid(m_nodeEigenPointCloudBoundingBox)) {
			boundingBox = m_nodeEigenPointCloudBoundingBox;
		} else {
			boundingBox = super.getBoundingBox();
		}
		return boundingBox;
	}

	/**
	 * Kept consistent with m_dataByteLength: each setter derives the other through recordByteSize.
	 */
	protected int m_nbEigenPoints = 0;

	/**
	 * Requires the format to be set first, since the byte length is points times record size, e.g.
	 * 1000 points of 16-byte records give 16000 bytes.
	 */
	public void setNbEigenPoints(int nbpoints) {
		m_nbEigenPoints = nbpoints;
		m_dataByteLength = nbpoints * recordByteSize();
	}

	public int getNbEigenPoints() {
		return m_nbEigenPoints;
	}

	private int m_dataByteLength = 0;

	/**
	 * Integer division drops any partial trailing record, e.g. 50 bytes with 16-byte records
	 * counts 3 points; requires the format to be set first.
	 */
	public void setDataByteLength(int dataLength) {
		m_dataByteLength = dataLength;
		m_nbEigenPoints = dataLength / recordByteSize();
	}

	public int getDataByteLength() {
		return m_dataByteLength;
	}

	/**
	 * Filled by calcTotalPoints; stays 0 until that has run on the subtree.
	 */
	protected long m_nbEigenAndDescendantPoints = 0;

	public long getNbEigenAndDescendantPoints() {
		return m_nbEigenAndDescendantPoints;
	}

	/**
	 * Source file of the node bytes; canLoad requires it to be set and present on disk.
	 */
	private Path m_file;

	public void setFile(Path file) {
		m_file = file;
	}

	public Path getFile() {
		return m_file;
	}

	/**
	 * -1 marks an unset or rejected offset; setDataIndex restores it on negative input.
	 */
	private long m_dataIndex = -1;
	protected IRvSpatialIndexingFormat m_format;
	private RvPointRecordMeta m_meta;

	/**
	 * Rejects negative offsets with a log entry and returns false, which makes set() skip the byte
	 * length for that node.
	 */
	public boolean setDataIndex(long dataIndex) {
		if (dataIndex < 0) {
			m_dataIndex = -1;
			Rvlog.logger.error("Negative byte index specified for node " + getNodeStringGlobalId()
					+ " Is the octree header corrupt?");
			return false;
		}
		m_dataIndex = dataIndex;
		return true;
	}

	public long getDataIndex() {
		return m_dataIndex;
	}

	public void setFormat(IRvSpatialIndexingFormat format) {
		m_format = format;
	}

	public IRvSpatialIndexingFormat getFormat() {
		return m_format;
	}

	public RvPointRecordMeta getMeta() {
		return m_meta;
	}

	public int recordByteSize() {
		return m_format.recordByteSize();
	}

	/**
	 * Local copy used by loadNodeEigenPointCloud and findConcatenateFullPath; the getter below
	 * reads the octree's value instead of this field.
	 */
	private int m_endDepthOfTopConcat = -1;

	public void setEndDepthOfTopConcat(int endDepthOfTopConcat) {
		m_endDepthOfTopConcat = endDepthOfTopConcat;
	}

	public int getEndDepthOfTopConcat() {
		return ((RvPointCloudOctree) getOctreeStructure()).getEndDepthOfTopConcat();
	}

	/**
	 * Step used by findConcatenateFileName to group depths (VERTICALLY) or child indices
	 * (HORIZONTALLY) into one file.
	 */
	private int m_concatenationStep = -1;

	public void setConcatenationStep(int concatenationStep) {
		m_concatenationStep = concatenationStep;
	}

	public int getConcatenationStep() {
		return m_concatenationStep;
	}

	/**
	 * Only SPATIALLY makes compareTo compare ids and scores; this setter stores the comparator
	 * type despite its name.
	 */
	private ComparableMethodType m_comparableMethodType = ComparableMethodType.SPATIALLY;

	public void setConcatenationMethodType(ComparableMethodType comparableMethodType) {
		m_comparableMethodType = comparableMethodType;
	}

	public ComparableMethodType getComparableMethodType() {
		return m_comparableMethodType;
	}

	/**
	 * Per-point flag values; an empty array means no clashes, and null is never stored because
	 * setFlagArray replaces it with the empty array.
	 */
	private float[] m_vFlags = FLOATS_EMPTY;
	/**
	 * Null until the first createGeometry call, which grows it over the streamed records and then
	 * enlarges it once by the node granularity.
	 */
	private RvBoundingBox m_nodeEigenPointCloudBoundingBox;

	public boolean hasClashes() {
		return !RvUtil.isNullOrEmpty(m_vFlags);
	}

	@Deprecated
	public synchronized float[] getFlagArray() {
		return m_vFlags;
	}

	/**
	 * get the grid size used by the octree, affecting the maximum number of voxel
	 * in a each direction
	 * 
	 * @return
	 */
	public int getGridSize() {
		// Falls back to 200 whenever the structure is not a RvPointCloudOctree, including while it
		// is still null.
		return this.getOctreeStructure() instanceof RvPointCloudOctree
				? ((RvPointCloudOctree) this.getOctreeStructure()).getGridSize()
				: 200;
	}

	/**
	 * Null is stored as the empty array; the refresh of representations is skipped only when both
	 * the old and the new arrays are empty, so clearing flags still reaches every display.
	 */
	public synchronized void setFlagArray(float[] fFlagArray) {
		int lengthBefore = m_vFlags.length;
		if (fFlagArray == null) {
			fFlagArray = FLOATS_EMPTY;
		}
		m_vFlags = fFlagArray;
		int lengthAfter = m_vFlags.length;
		if (lengthAfter == 0 && lengthBefore == 0) {
			return;
		}
		updateVisualFlags();
	}

	/**
	 * Pushes the current flags into every representation of this node, whatever its canvas or
	 * context.
	 */
	private void updateVisualFlags() {
		for (NodeRepresentation rep : m_displays) {
			updateVisualFlags(rep);
		}
	}

	/**
	 * The branch group only learns whether flags exist, while the geometry receives the flag
	 * values themselves or the empty array.
	 */
	private void updateVisualFlags(NodeRepresentation rep) {
		if (rep.pointsRep != null) {
			rep.pointsRep.setHasFlags(hasClashes());
		}
		if (rep.geometry != null) {
			rep.geometry.updateVisualFlags(hasClashes() ? m_vFlags : FLOATS_EMPTY);
		}
	}

	/**
	 * When true, unloadNodeEigenPointCloud(false) keeps the bytes; set by loadNodeEigenPointCloud
	 * for nodes within the top concatenation depth or by lockInRam.
	 */
	private boolean m_loadingIsLockedInRam = false;

	public void lockInRam(boolean bLock) {
		m_loadingIsLockedInRam = bLock;
	}

	/**
	 * Tie-breaker in compareTo when two nodes have the same global id.
	 */
	double m_displayScore = -1;
	/**
	 * Raw record bytes of this node; null means not loaded, which is what hasData and isLoaded
	 * test.
	 */
	private byte[] m_bytes;

	/**
	 * Stores bytes directly, without a checksum test or a CPU manager notification.
	 */
	public void setDataBytes(byte[] bytes) {
      m_bytes=bytes; 
	}

	private boolean hasData() {
		if (m_bytes != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Raised while getDataBytesImmediate reads from disk so that concurrent getDataBytes callers
	 * wait instead of starting a second read.
	 */
	private AtomicBoolean m_isBusyLoading = new AtomicBoolean(false);

	public boolean isBusyLoading() {
		return m_isBusyLoading.get();
	}

	/**
	 * Starts at NONE, so no checksum is tested until setCheckSum has been called.
	 */
	ChecksumStatus m_status = RvPointCloudOctreeNode.ChecksumStatus.NONE;
	private static RvProfiler.Averager s_loaderStats;
	private static RvProfiler.Averager s_geomStats;
	private static final RvConfigurationManager appConfigDefault = new RvConfigurationManager();
	static {
		appConfigDefault.setConfigurationItem("POINTCLOUD RESOLUTION", 1);

	}
	private static final boolean SETTING_SHUFFLE_POINTS = true;
	
	
	
	
	/**
	 * Used by iterator when no bytes could be loaded, giving an iterator over zero records.
	 */
	static final byte[] EMPTY = new byte[] {};
	public static final float[] FLOATS_EMPTY = new float[] {};
	public static final byte[] BYTES_EMPTY = new byte[] {};
	/**
	 * Twelve edge colours indexed by depth; getColorBoundingBoxEdge wraps the depth modulo this
	 * length.
	 */
	protected static final Color[] DEFAULT_COLORS = { Color.WHITE, Color.RED, Color.BLUE, Color.ORANGE, Color.CYAN,
			Color.GREEN, Color.LIGHT_GRAY, Color.MAGENTA,
			Color.DARK_GRAY, Color.PINK, Color.YELLOW, Color.GRAY };
	private static final int DEFAULT_RESOLUTION = 1;
	/**
	 * Unit wire boxes keyed 0 to 11 in the same colour order as DEFAULT_COLORS; they are scaled to
	 * the node box by a transform when displayed.
	 */
	private static final RvConfigurationManager boundingBoxGeometries = new RvConfigurationManager();
	static {
		int ctr = 0;
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.WHITE));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.RED));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.BLUE));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.ORANGE));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.CYAN));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.GREEN));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.LIGHT_GRAY));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.MAGENTA));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.DARK_GRAY));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.PINK));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.YELLOW));
		boundingBoxGeometries.setConfigurationItem(ctr++, RvGeometryManager.createWiredBoxGeometry(1, Color.GRAY));
	}

	/**
	 * Shared by every bounding-box appearance built in createNodeEigenBoundingBoxBranchGroup.
	 */
	private static final LineAttributes laBoundingBoxDefault = new LineAttributes();
	static {
		laBoundingBoxDefault.setLineAntialiasingEnable(true);
		laBoundingBoxDefault.setLineWidth(1);
	}
	private static double s_heuristiquePixelRatio;
	private static double s_undisplayedPixelRatio;
	private static double s_heuristiquePixelRatioHD;
	public static String geometryKey;

	static {
		// pixel ratio for standard definition screen
		s_heuristiquePixelRatio = 2;
		// Derived from the standard ratio: 2 + 3 gives 5.
		s_undisplayedPixelRatio = s_heuristiquePixelRatio + 3;

		// pixel ratio for HD definition screen
		s_heuristiquePixelRatioHD = 2;
		// Tag set as user data on each geometry built by createGeometry.
		geometryKey = RvPointCloudOctreeNode.class.getSimpleName();
		// Loading samples are taken in getDataBytesImmediate and geometry samples in
		// createGeometry; getLoadingStats and getGeomStats read them.
		s_loaderStats = RvProfiler.Averager.make("point bytes loading", 1000, true);
		s_geomStats = RvProfiler.Averager.make("point geom creation", 1000, true);

	}

	/**
	 * Granularity is taken from the given box and getGridSize; propagateTheRootToAllNodes
	 * recomputes it once the octree structure is attached.
	 */
	protected RvPointCloudOctreeNode(RvBoundingBox bb) {
		super(bb);
		m_nodeGranularity = getBoundingBox().lengthX() / getGridSize();
	}

	/**
	 * Only granularity and the comparator type are copied here; file, offsets and bytes of the
	 * source are left to the parent constructor and later setters.
	 */
	public RvPointCloudOctreeNode(RvPointCloudOctreeNode nodeSource) {
		super(nodeSource);
		m_nodeGranularity = nodeSource.m_nodeGranularity;
		m_comparableMethodType = nodeSource.m_comparableMethodType;
	}

	// overridden to narrow the return type of the type returned by the parent
	// class:
	@Override
	public RvPointCloudOctreeNode getParent() {
		return (RvPointCloudOctreeNode) super.getParent();
	}

	// overridden to narrow the return type of the type returned by the parent
	// class:
	@Override
	public RvPointCloudOctreeNode getChild(int i) {
		return (RvPointCloudOctreeNode) super.getChild(i);
	}

	/**
	 * Builds the name of the concatenated file holding a node, according to the
	 * concatenation method.
	 * 
	 * @param depth                  depth of the node
	 * @param nodeStringGlobalId     global ID of the node
	 * @param concatenationMethodType
	 * @param endDepthOfTopConcat    the depth where the upper concatenation stopped
	 * @param concatanationStep
	 * @param isSmallNode
	 * @return
	 */
	@Deprecated
	public static String findConcatenateFileName(int depth, String nodeStringGlobalId,
			ConcatenationMethodType concatenationMethodType, int endDepthOfTopConcat, int concatanationStep,
			boolean isSmallNode) {
		// Examples with id "0263": depth 1 with endDepthOfTopConcat 1 gives "0_concat" (or "0" for
		// FLAT); HORIZONTALLY with end depth 1 and step 4 reads digit '6' at index 2, rounds it
		// down to 4 and gives "024_concat". The id must hold one digit per level; SIZE_LIMIT and
		// UNDEFINED below the top yield "".
		String concatenateFileName = "";
		if (depth <= endDepthOfTopConcat) {
			concatenateFileName += nodeStringGlobalId.substring(0, 1);
			if (concatenationMethodType != ConcatenationMethodType.FLAT) {
				concatenateFileName += "_concat"; //$NON-NLS-1$
			}
		} else if (ConcatenationMethodType.FLAT == concatenationMethodType) {
			concatenateFileName = (isSmallNode ? "smallNodes" : nodeStringGlobalId); //$NON-NLS-1$
		} else if (ConcatenationMethodType.VERTICALLY == concatenationMethodType) {
			// Rounds the depth below the top down to a multiple of the step, e.g. depth 7, end
			// depth 2, step 2: 5/2=2, 2*2=4, 4+2=6, so the first 7 id characters name the file.
			int nodeConcatenateDepth = (depth - endDepthOfTopConcat) / concatanationStep;
			nodeConcatenateDepth = nodeConcatenateDepth * concatanationStep;
			nodeConcatenateDepth = nodeConcatenateDepth + endDepthOfTopConcat;
			concatenateFileName = (nodeStringGlobalId.substring(0, nodeConcatenateDepth + 1) + "_concat"); //$NON-NLS-1$
		} else if (ConcatenationMethodType.HORIZONTALLY == concatenationMethodType) {
			int childId = Integer.parseInt(nodeStringGlobalId.substring(endDepthOfTopConcat + 1, endDepthOfTopConcat + 2));
			int nodeConcatenateId = childId / concatanationStep;
			nodeConcatenateId = nodeConcatenateId * concatanationStep;
			concatenateFileName = nodeStringGlobalId.substring(0, endDepthOfTopConcat + 1);
			concatenateFileName += nodeConcatenateId + "_concat"; //$NON-NLS-1$
		}
		return concatenateFileName;
	}

	public static DoubleSummaryStatistics getLoadingStats() {
		return s_loaderStats.stats();
	}

	public static DoubleSummaryStatistics getGeomStats() {
		return s_geomStats.stats();
	}

	/**
	 * Reads the bytes if missing; nodes at or above the local top concatenation depth are then
	 * pinned so that a plain unload keeps them.
	 */
	public synchronized void loadNodeEigenPointCloud() {
		m_bytes = getDataBytes();
		if (getDepth() <= m_endDepthOfTopConcat) {
			m_loadingIsLockedInRam = true;
		}

	}
	/**
	 * Return the contents of the binary file.
	 * Concurrent accesses are allowed, provided the related octree is thread safe and able to sustain multiple accesses.
	 * 
	 * @return
	 */
	public byte[] getDataBytes() {
		// When another thread is reading, polls every 10 ms for up to about 5 s; once the read
		// ends it returns m_bytes as left by that read, which is null if the checksum failed. On
		// timeout or interruption it tries its own immediate read.
		if (!this.isBusyLoading()) {
			return getDataBytesImmediate();
		} else {
			boolean bCanGetNow = false;
			boolean bDone = false;
			int maxWaitMillisec = 5_000;
			int millisecwaiting = 0;
			int littleNapMillisec = 10;
			while (!bDone) {
				try {
					Thread.sleep(littleNapMillisec);
					millisecwaiting += littleNapMillisec;
				} catch (InterruptedException e) {
					Rvlog.logger.error(Rvlog.toString(e));
					bDone = true;
				}

				if (!this.isBusyLoading()) {
					bDone = true;
					bCanGetNow = true;
					break;
				} else if (millisecwaiting > maxWaitMillisec) {
					Rvlog.logger.error("Didn't get any result waiting... this should NEVER happen!");
					bDone = true;
					break;
				}
			} // while lapping
			if (bCanGetNow) {
				return m_bytes;
			} else {
				return getDataBytesImmediate();
			}
		} // end busy loading
	}

	/**
	 * Reads only when no bytes are held and the checksum has not failed, so a FAILED node keeps
	 * returning null without touching the disk again. The checksum is tested unless the status is
	 * NONE, and failing bytes go through the normal unload path, which respects the RAM lock and
	 * any CPU manager.
	 */
	private byte[] getDataBytesImmediate() {
		if (m_bytes == null) {
			if (m_status != ChecksumStatus.FAILED) {
				m_isBusyLoading.set(true);
				try (RvProfiler.Sample sample = s_loaderStats.startAsync(m_nbEigenPoints)) {
					m_bytes = ((RvPointCloudOctree) getOctreeStructure()).readNodeBytes(getFile(), getDataByteLength(), m_dataIndex);
					
					// The CPU manager is told about each freshly read node; without a current
					// manager nothing tracks the bytes and unloading clears them locally.
					RvPointCloudOctreeCPUManager octreeCPUMgr = RvPointCloudOctreeCPUManager.getCurrent();
					if(octreeCPUMgr != null) {
						octreeCPUMgr.onNodeLoaded(this);
					}
				}
				if (m_status != ChecksumStatus.NONE) {
					if (testCheckSum() == ChecksumStatus.FAILED) {
						unloadNodeEigenPointCloud(); // unload bytes if we can't check integrity
					}
				}
				m_isBusyLoading.set(false);
			}
		}
		return m_bytes;
	}

	/**
	 * Loads the bytes if needed, then streams every record at stride 1 into a geometry. Returns
	 * null when the geometry has no points after the predicate and transformer, otherwise tags it
	 * with geometryKey after reapplying the flags to existing representations.
	 */
	private synchronized RvPointCloudGeometry createGeometry(Predicate<IRvSpatialIndexingRecord> predicate,
			Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer, int nbPointsMinForCreation) {
		if (!hasData()) {
			loadNodeEigenPointCloud();
		}
		try (RvProfiler.Sample t0 = s_geomStats.startAsync(m_nbEigenPoints)) {
			RvPointCloudGeometry geom = null;
			var hasNormals = getFormat().hasNormals();
			var hasSegmentation = getFormat().hasFlags();
			var stream = this.stream(1);
			boolean bNewEigenBox = m_nodeEigenPointCloudBoundingBox == null;
			if (bNewEigenBox) {
				m_nodeEigenPointCloudBoundingBox = new RvBoundingBox();
				// peek sits before the filter and map added by the static overload, so the eigen
				// box grows over unfiltered, untransformed records as the geometry consumes them.
				stream = stream.peek(m_nodeEigenPointCloudBoundingBox::add);
			}
			geom = createGeometry(stream, (int) this.size(), FLOATS_EMPTY, hasNormals, hasSegmentation,
					predicate, transformer, nbPointsMinForCreation);
			if (bNewEigenBox && RvBoundingBox.isValid(m_nodeEigenPointCloudBoundingBox)) {
				// Once computed and valid, the eigen box is enlarged once by one node granularity.
				m_nodeEigenPointCloudBoundingBox.enhance(this.m_nodeGranularity);
			}
			if (geom == null || geom.nbPointsInShape == 0) {
				return null;
			}
			setFlagArray(m_vFlags);
			geom.setUserData(RvPointCloudOctreeNode.geometryKey);
			return geom;
		}
	}

	/**
	 * Filtering runs before mapping, so the predicate judges raw records and the transformer only
	 * sees survivors; a geometry reporting no content gives null.
	 */
	private static RvPointCloudGeometry createGeometry(Stream<IRvSpatialIndexingRecord> stream, int totalSize,
			float[] vfFlagArray, boolean hasNormals, boolean hasSegmentation,
			Predicate<IRvSpatialIndexingRecord> predicate,
			Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer, int nbPointsMinForCreation) {
		if (predicate != null) {
			stream = stream.filter(predicate);
		}
		if (transformer != null) {
			stream = stream.map(transformer);
		}
		RvPointCloudGeometry pointCloudGeom = new RvPointCloudGeometry(stream, totalSize, vfFlagArray, hasNormals,
				hasSegmentation, nbPointsMinForCreation);
		return pointCloudGeom.hasGeometry() ? pointCloudGeom : null;
	}

	/**
	 * Stride 1 visits every record; the underlying iterator loads the bytes first when the file
	 * exists.
	 */
	public Iterator<IRvSpatialIndexingRecord> getPointIterator() {
		return iterator(1);
	}

	/**
	 * Returns null when the structure is not a point cloud octree; SIZE_LIMIT octrees use the
	 * folder itself, others the concatenated name plus the group format's raw flat extension.
	 */
	@Deprecated
	public Path findConcatenateFullPath(Path folder) {
		if (!(getOctreeStructure() instanceof RvPointCloudOctree)) {
			return null;
		}
		RvPointCloudOctree octree = (RvPointCloudOctree) getOctreeStructure();
		if (octree.getConcatenationMethodType() == ConcatenationMethodType.SIZE_LIMIT) {
			return folder.toAbsolutePath();
		}
		var fileName = findConcatenateFileName(getDepth(), getNodeStringGlobalId(),
				octree.getConcatenationMethodType(), m_endDepthOfTopConcat, m_concatenationStep, m_isSmallNode);
		return folder.resolve(fileName + octree.getGroupFormat().getRawFlatExt().getDotExt());
	}

	/**
	 * Builds a detachable branch with a unit wire box scaled to the eigen box (or node box) and
	 * translated to its centre. Depths 0 to 11 pick their colour; deeper nodes fall back to entry
	 * 0, unlike getColorBoundingBoxEdge, which wraps.
	 */
	private BranchGroup createNodeEigenBoundingBoxBranchGroup() {
		// add an appearance for the bounding box we want to visualize
		Appearance appBB = new Appearance();
		appBB.setLineAttributes(laBoundingBoxDefault);

		// Create the bounding box geometry:
		Shape3D shpBB = new Shape3D();
		List<Geometry> nodeEigenBoundingBoxGeometry = (List<Geometry>) boundingBoxGeometries
				.getConfigurationItem(this.getDepth() < boundingBoxGeometries.nbConfigurationItems() ? this.getDepth() : 0);
		RvGeometryManager.assignGeometryToShape(shpBB, nodeEigenBoundingBoxGeometry);
		shpBB.setAppearance(appBB);
		Transform3D transfBB = new Transform3D();
		var boundingBox = getBoundingBox(true);
		transfBB.setTranslation(new Vectors.Vector3d(boundingBox.center()));
		transfBB.setScale(new Vectors.Vector3d(boundingBox.lengthX(), boundingBox.lengthY(), boundingBox.lengthZ()));
		TransformGroup translationGroupBB = new TransformGroup();
		translationGroupBB.setTransform(transfBB);
		translationGroupBB.addChild(shpBB);
		BranchGroup nodeEigenBoundingBox = new BranchGroup();
		nodeEigenBoundingBox.setCapability(BranchGroup.ALLOW_DETACH);
		nodeEigenBoundingBox.addChild(translationGroupBB);
		return nodeEigenBoundingBox;
	}

	/**
	 * Attaches the structure and recomputes granularity from the node box, not the eigen box,
	 * because getGridSize can only read the octree once it is attached; then repeats for each
	 * child.
	 */
	@Override
	public void propagateTheRootToAllNodes(IRvOctree octreeStructure) {
		m_octreeStructure = octreeStructure;
		this.m_nodeGranularity = getBoundingBox(false).lengthX() / getGridSize();
		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).propagateTheRootToAllNodes(getOctreeStructure());
			}
		}
	}

	/**
	 * Loads only when this node is not deeper than the requested depth.
	 */
	public void loadNodePointCloudAccordingToDepth(int requestedDepth) {
		if (getDepth() <= requestedDepth) {
			loadNodeEigenPointCloud();
		}
	}

	/**
	 * Visits every descendant even past the requested depth; the depth check inside decides
	 * whether each one loads.
	 */
	public void loadNodeAndDescendantPointCloudAccordingToDepth(int depth) {
		loadNodePointCloudAccordingToDepth(depth);
		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).loadNodeAndDescendantPointCloudAccordingToDepth(depth);
			}
		}
	}

	/**
	 * Rebuilds the representation of this node for one context and canvas and swaps it into the
	 * scene. Returns the number of points drawn plus 8 for a bounding box. A predicate is used
	 * only for PARTIALLY; INCLUDED draws the whole node. Bytes are loaded even when only bounds
	 * are requested.
	 */
	protected long display(RvOctreeContext context, RvCanvas3D forThisCanvas, RvPointCloudOctree.OctreePointInfo pi,
			IRvRegion.IntersectState stateClipping, short stateIncrementClipping, boolean showNormals,
			int nbPointsMinForCreation) {
		long ret = 0;
		int displaySettings = pi.getDisplaySettings();
		boolean bDisplayPointCloud = (displaySettings & RvPointCloudOctree.DISPLAY_POINTS) != 0;
		boolean bDisplayBounds = (displaySettings & RvPointCloudOctree.DISPLAY_BOUNDS) != 0;

		RvPointCloudBranchGroup branchGroup = null;
		BranchGroup nodeEigenBoundingBox = null;

		Predicate<IRvSpatialIndexingRecord> predicate = stateClipping == IRvRegion.IntersectState.PARTIALLY
				? context.getPointPredicate(this)
				: null;

		RvPointCloudGeometry geom = null;
		// Loading and geometry creation run under the node lock; the scene-graph swap below runs
		// outside it.
		synchronized (this) {
			loadNodeEigenPointCloud();

			if (bDisplayPointCloud) {
				if (!hasData()) {
					Rvlog.logger.error("No point data was read for node " + getNodeIntegerGlobalId());
					// Returns before any representation is replaced, so a previous display for
					// this pair stays in place.
					return ret;
				}
				geom = this.createGeometry(predicate,
						((RvPointCloudOctree) getOctreeStructure()).getCurrentDisplayPointTransformer(),
						nbPointsMinForCreation);
				if (geom != null) {
					RvPointCloudOctree octree = (RvPointCloudOctree) getOctreeStructure();
					branchGroup = new RvPointCloudBranchGroup(geom, forThisCanvas.panel().getShowPointIntensity());
					branchGroup.setUserData(this);
					branchGroup.setHasFlags(hasClashes());
					branchGroup.setPointSizeRatio(pi.getPointSizeRatio());
					// The uniforms combine canvas frame size, image plate width, front clip
					// distance, the finest octree granularity, the capped far size and the point
					// budget.
					float farSize = getPointFarSize();
					branchGroup.updateUniforms(
							forThisCanvas.getFrameSize(),
							(float) forThisCanvas.getImagePlateWidthInMeters(), 
							(float) forThisCanvas.frontClipDistance(),
							(float) octree.getNodeGranularity(octree.getDepthMax()), 
							farSize,
							(int) pi.getMaxDisplayPoints());
					ret += geom.nbPointsInShape;
				}
			}

			if (bDisplayBounds) {
				nodeEigenBoundingBox = createNodeEigenBoundingBoxBranchGroup();
				nodeEigenBoundingBox.setUserData(getNodeStringGlobalId());
				ret += 8;
			}
		}
		boolean hasNormals = this.getFormat().hasNormals();
		if (branchGroup != null) {
			branchGroup.setHasNormals(hasNormals && showNormals);
			branchGroup.setHasSegmentation(hasNormals && showNormals);
		}
		NodeRepresentation nodeRepresentation = new NodeRepresentation(this, forThisCanvas, context, geom, branchGroup,
				nodeEigenBoundingBox, stateClipping, stateIncrementClipping);
		// The old representation, if any, is detached from the group before the new one is
		// displayed.
		NodeRepresentation previousNodeRepresentation = replaceRepresentation(context, forThisCanvas,
				nodeRepresentation);
		RvOctreeContextGroup group = forThisCanvas.getOctreeContextGroup(context, this.getProject());
		if (previousNodeRepresentation != null) {
			previousNodeRepresentation.detach(group);
		}
		nodeRepresentation.display(group);
		return ret;
	}

	/**
	 * Keeps at most one representation per canvas/context pair, matched by identity. A null newRep
	 * removes the match; the previous entry, or null, is returned so the caller can detach it. The
	 * new one gets the current flags.
	 */
	private NodeRepresentation replaceRepresentation(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas,
			NodeRepresentation newRep) {
		NodeRepresentation previousrep = null;
		synchronized (m_displays) {
			ListIterator<NodeRepresentation> iterator = m_displays.listIterator();
			while (iterator.hasNext()) {
				var rep = iterator.next();
				if (rep.canvas == forThisCanvas && rep.octreeContext == forThisContext) {
					previousrep = rep;
					if (newRep != null) {
						iterator.set(newRep);
					} else {
						iterator.remove();
					}
					break;
				}
			}
			if (previousrep == null) {
				if (newRep != null) {
					m_displays.add(newRep);
				}
			}
			if (newRep != null) {
				updateVisualFlags(newRep);
			}
			return previousrep;
		}
	}
	/**
	 * FLAT naming puts small nodes in the shared "smallNodes" file instead of one named after the
	 * node id.
	 */
	private boolean m_isSmallNode = false;

	public void setIsSmallNode(boolean b) {
		m_isSmallNode = b;
	}

	/**
	 * One entry per canvas/context pair; replaceRepresentation holds the list lock across its
	 * whole scan and update.
	 */
	private List<NodeRepresentation> m_displays = Collections.synchronizedList(new LinkedList<>());
	private int m_iCheckSum;

	/**
	 * Stores the expected CRC and marks the status UNTESTED so the next testCheckSum compares it.
	 */
	public void setCheckSum(int iCheckSum) {
		m_status = INITIAL_CHECKSUM;
		m_iCheckSum = iCheckSum;
	}

	public int getCheckSum() {
		return m_iCheckSum;
	}

	/**
	 * Without bytes it returns the status as is; only UNTESTED triggers a computation, so PASSED
	 * and FAILED stay until setCheckSum is called again.
	 */
	public ChecksumStatus testCheckSum() {
		if (m_bytes == null) {
			return m_status;
		}
		if (m_status == ChecksumStatus.UNTESTED) {
			int iCheckSum = calcChecksum(m_bytes);
			if (iCheckSum == getCheckSum()) {
				m_status = ChecksumStatus.PASSED;
			} else {
				m_status = ChecksumStatus.FAILED;
				Rvlog.logger.error("Octree node " + getNodeStringGlobalId() + " failed checksum: " + iCheckSum + "/"
						+ getCheckSum());
			}
		}
		return m_status;
	}

	/**
	 * CRC32 yields 32 bits in a long; the int cast keeps the bit pattern, e.g. 0xFFFFFFFF becomes
	 * -1, so stored checksums must use the same cast.
	 */
	public static int calcChecksum(byte[] bytes) {
		Checksum checksum = new CRC32();
		checksum.update(bytes, 0, bytes.length);
		return (int) checksum.getValue();
	}

	/**
	 * Octant codes use bit 0 for X, bit 1 for Y and bit 2 for Z; a set bit means the larger half.
	 */
	private static final int X_BIT_POSITION = 0;
	private static final int Y_BIT_POSITION = 1;
	private static final int Z_BIT_POSITION = 2;

	public static final int BIGX_BIT = 1 << X_BIT_POSITION;
	public static final int BIGY_BIT = 1 << Y_BIT_POSITION;
	public static final int BIGZ_BIT = 1 << Z_BIT_POSITION;

	/**
	 * 0 & anything is 0, so each SMALL constant is 0 and only the BIG bits add to a code.
	 */
	public static final int SMALLX_BIT = 0 & BIGX_BIT;
	public static final int SMALLY_BIT = 0 & BIGY_BIT;
	public static final int SMALLZ_BIT = 0 & BIGZ_BIT;

	/**
	 * Examples: TOP_LEFT_FRONT is 4, BOTTOM_RIGHT_REAR is 1|2 = 3 and TOP_RIGHT_REAR is 1|2|4 = 7.
	 */
	public static final int BOTTOM_LEFT_FRONT = SMALLX_BIT | SMALLY_BIT | SMALLZ_BIT;
	public static final int TOP_LEFT_FRONT = SMALLX_BIT | SMALLY_BIT | BIGZ_BIT;
	public static final int BOTTOM_RIGHT_FRONT = BIGX_BIT | SMALLY_BIT | SMALLZ_BIT;
	public static final int TOP_RIGHT_FRONT = BIGX_BIT | SMALLY_BIT | BIGZ_BIT;
	public static final int BOTTOM_LEFT_REAR = SMALLX_BIT | BIGY_BIT | SMALLZ_BIT;
	public static final int TOP_LEFT_REAR = SMALLX_BIT | BIGY_BIT | BIGZ_BIT;
	public static final int BOTTOM_RIGHT_REAR = BIGX_BIT | BIGY_BIT | SMALLZ_BIT;
	public static final int TOP_RIGHT_REAR = BIGX_BIT | BIGY_BIT | BIGZ_BIT;

	/**
	 * Combines bits 32 to 47 and bits 0 to 15 of the global id with the canvas id.
	 */
	private static Points.Point3i getDisplayKey(RvPointCloudOctreeNode node, RvCanvas3D forThisCanvas) {
		return new Points.Point3i((int) ((node.getNodeIntegerGlobalId() >> 32) & 0xFFFF),
				(int) (node.getNodeIntegerGlobalId() & 0xFFFF), forThisCanvas.id());
	}

	/**
	 * Each descendant reached by the walk is unloaded with force, so RAM locks are ignored.
	 */
	public synchronized void clearNodeAndAllChildren() {
		this.walkDescendants(WalkingMethod.DEPTH_FIRST, n -> {
			if (n instanceof RvPointCloudOctreeNode) {
				((RvPointCloudOctreeNode) n).unloadNodeEigenPointCloud(true);
			}
			return true;
		}, new IntRange(), false);
	}

	public synchronized boolean unloadNodeEigenPointCloud() {
		return unloadNodeEigenPointCloud(false);
	}

	/**
	 * Returns false only when the node is locked and not forced. Otherwise it returns true even
	 * when the current CPU manager decides when to release; without a manager the bytes are
	 * dropped at once.
	 */
	public boolean unloadNodeEigenPointCloud(boolean bForce) {
		boolean bUnloaded = false;
		if (bForce || !m_loadingIsLockedInRam) {
			bUnloaded = true;
			
			RvPointCloudOctreeCPUManager octreeCPUMgr = RvPointCloudOctreeCPUManager.getCurrent();
			if(octreeCPUMgr != null) {
				octreeCPUMgr.onNodeUnused(this, bForce);
			} else {//No octree memory manager, will unload locally
				this.unloadHard();
			}
		}
		return bUnloaded;
	}
	
	/**
	 * Drops the bytes without touching the checksum status: a PASSED node is not re-verified on
	 * reload, and a FAILED node is not re-read.
	 */
	public synchronized void unloadHard() {
		m_bytes = null;
	}

	/**
	 * Removes the representation for the pair, detaches and releases its points branch and
	 * detaches its box. Returns the points removed plus 8 for a box. Bytes are unloaded only once
	 * no representation remains on any canvas, subject to the RAM lock.
	 */
	public long undisplayPointCloud(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) {
		long ret = 0;
		NodeRepresentation previousNodeRepresentation = replaceRepresentation(forThisContext, forThisCanvas, null);
		if (previousNodeRepresentation != null) {
			if (previousNodeRepresentation.pointsRep != null) {
				previousNodeRepresentation.pointsRep.detach();
				previousNodeRepresentation.pointsRep.release();
				ret += previousNodeRepresentation.pointsRep.nbPointsInShape();
			}
			if (previousNodeRepresentation.boxRep != null) {
				previousNodeRepresentation.boxRep.detach();
				ret += 8;
			}
		}
		if (m_displays.isEmpty()) {// free ram only if no canvas info
			unloadNodeEigenPointCloud();
		}
		return ret;
	}

	/**
	 * The target is static, so one call changes the ratio for every node; the recursion writes the
	 * same value again in each descendant.
	 */
	public void setNodeSelectionCriteriaCoeff(float value) {
		s_heuristiquePixelRatioHD = value;
		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).setNodeSelectionCriteriaCoeff(value);
			}
		}
	}

	/**
	 * Distance from the given point to the bounding sphere of the node, zero when
	 * the point is inside it.
	 * 
	 * @param x
	 * @param y
	 * @param z
	 * @return
	 */
	public double roundDistanceFrom_raw(double x, double y, double z) {
		var boundingBox = getBoundingBox(true);
		Points.Point3d cellC = boundingBox.center();
		double distanceToCenter = RvUtilGeom.distance(cellC.x, cellC.y, cellC.z, x, y, z);
		double cellHalfSize = 0.5 * boundingBox.lengthMax();
		// Radius of the sphere around a cube of edge lengthMax: with lengthMax 2 it is 1.732, so a
		// point 5 away from the centre gives 3.268.
		double radius = RvUtilGeom.SQRT3 * cellHalfSize;
		return Math.max(distanceToCenter - radius, 0);
	}

	/**
	 * Collects nodes that possibly intersect any container, using the fast test on boxes enlarged
	 * by fThreshold. Nodes above minDepth are not added but are still descended into; nodes deeper
	 * than maxDepth stop the descent.
	 */
	public void updateNodeListIntersectingFast(List<RegionContainer> containers,
			RvPointCloudOctree.OctreeLoadNodeLists octreeLoadNodeLists, float fThreshold, int maxDepth, int minDepth) {
		if (getDepth() > maxDepth) {
			// except if maximal depth reached
			return;
		} else if (!isNodePossiblyIntersecting(containers, fThreshold, true)) {
			return;
		}

		if (getDepth() >= minDepth) {
			octreeLoadNodeLists.getNodesTouching().add(this);
		} // if
		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).updateNodeListIntersectingFast(containers, octreeLoadNodeLists, fThreshold, maxDepth,
						minDepth);
			}
		} // for
	} // updateNodeListsIntersectingFast()

	/**
	 * No depth limits, no margin and the full test; the first failed intersection prunes the whole
	 * subtree.
	 */
	public void updateNodeListAccordingToVolume(RvPointCloudOctree.OctreeLoadNodeLists octreeLoadNodeLists,
			RegionContainer volume) {
		if (!isNodePossiblyIntersecting(volume, 0, false)) {
			return;
		}
		octreeLoadNodeLists.getNodesTouching().add(this);

		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).updateNodeListAccordingToVolume(octreeLoadNodeLists, volume);
			}
		} // for
	} // updateNodeListAccordingToVolume()

	/**
	 * Returns true on the first region that may intersect and false for an empty list.
	 */
	public boolean isNodePossiblyIntersecting(List<RegionContainer> regions, float fThreshold, boolean bFast) {
		this.getProject();
		for (RegionContainer region : regions) {
			if (isNodePossiblyIntersecting(region, fThreshold, bFast)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The fast test can only confirm: when it says no, the full test still runs, so bFast saves
	 * time only on positive answers.
	 */
	public boolean isNodePossiblyIntersecting(RegionContainer region, float fThreshold, boolean bFast) {
		var projOctree = this.getProject();
		// To see if the cell bounding box belongs to the selection volume, we may need
		// to add
		// a margin to the bounding box, that is why we take a lattice point and enhance
		// a little bit
		// first, mark cell boundaries partially inside
		RvBoundingBox boundingBox = getBoundingBox(true);
		RvBoundingBox boundingBoxEnhanced = boundingBox.getEnhanced(fThreshold);
		if ((bFast && region.intersectsPossiblyFast(boundingBoxEnhanced, projOctree))
				|| region.intersectsPossibly(boundingBoxEnhanced, projOctree)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 when the volume has no item or no bytes can be obtained. getDataBytes may load the
	 * bytes, and they stay loaded afterwards.
	 */
	public int computeNodeNumberOfPointsInVolume(RegionContainer volume) {
		RvDEItem item = volume.getItem();
		if (item == null) {// just to be sure ...
			return 0;
		}
		int numberOfPtsInVolume = 0;

		// take the full bytes of the node
		byte[] bytes = getDataBytes();
		if (bytes == null) {
			return 0;
		}
		// iterate points and check if they are inside the volume
		int pointInfoSize = recordByteSize();

		IRvProject myProject = getProject();
		// Steps one record at a time, e.g. 48 bytes of 16-byte records decode offsets 0, 16 and
		// 32; only the leading coordinates are read.
		for (int i = 0; i < bytes.length; i += pointInfoSize) {
			Points.Point4f pt = RvSpatialIndexingRecord_legacy.fromBytesRawPoint4f(bytes, i);
			
			Points.Point3d pt3d = new Points.Point3d(pt.x, pt.y, pt.z);
			if (item.contains(pt3d, myProject)) {
				numberOfPtsInVolume++;
			}
		}

		return numberOfPtsInVolume;
	}

	/**
	 * Adds this node's count to each child's subtree count, so every node is read.
	 */
	public int computeNumberOfPointsInVolume(RegionContainer volume) {
		int numberOfPtsInVolume = 0;
		numberOfPtsInVolume = computeNodeNumberOfPointsInVolume(volume);
		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				numberOfPtsInVolume += getChild(i).computeNumberOfPointsInVolume(volume);
			} // if
		} // for

		return numberOfPtsInVolume;
	} // computeNumberOfPointsInVolume()

	/**
	 * Negative depths get white; others wrap, e.g. depth 13 gives 13 % 12 = 1, red.
	 */
	public static Color getColorBoundingBoxEdge(int depth) {
		if (depth < 0) {
			return RvPointCloudOctreeNode.DEFAULT_COLORS[0];
		} else {
			return RvPointCloudOctreeNode.DEFAULT_COLORS[depth % RvPointCloudOctreeNode.DEFAULT_COLORS.length];
		} // if
	} // getColorBoundingBoxEdge()

	/**
	 * Sequential stream of unknown size with the IMMUTABLE characteristic (1024) over the record
	 * iterator.
	 */
	@Override
	public Stream<IRvSpatialIndexingRecord> stream(int stride) {
		return StreamSupport.stream(
				Spliterators.spliteratorUnknownSize(iterator(stride), 1024),
				false);
	}

	/**
	 * Loads when the file exists; with no bytes it wraps the empty array so iteration yields no
	 * records. granularity is passed to the format's iterator as its stride.
	 */
	@Override
	public Iterator<IRvSpatialIndexingRecord> iterator(int granularity) {
		if (!isLoaded() && canLoad()) {
			loadNodeEigenPointCloud();
		}
		byte[] bytes = (m_bytes == null) ? EMPTY : m_bytes;
		return this.getFormat().createIterator(granularity, ByteBuffer.wrap(bytes));
	}

	/**
	 * Count from the header byte length, not from loaded bytes, so it is nonzero even when nothing
	 * is in memory.
	 */
	@Override
	public long size() {
		return m_nbEigenPoints;
	}

	@Override
	public boolean isLoaded() {
		if (m_bytes != null) {
			return true;
		} else {
			return false;
		}
	}

	public Points.Point3d getBoundingBoxCenter3d(boolean bPreferEigen) {
		RvBoundingBox boundingBox = getBoundingBox(bPreferEigen);
		return boundingBox.center();
	} // getBoundingBoxCenter3d()

	/**
	 * True only when a file is set and exists on disk.
	 */
	@Override
	public boolean canLoad() {
		if (m_file != null && m_file.toFile().exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Completes at once with the current state when already loaded or not loadable; otherwise
	 * loads on the common pool and reports isLoaded, which is false if the read or the checksum
	 * failed.
	 */
	@Override
	public CompletableFuture<Boolean> loadData() {
		if (isLoaded() || !canLoad()) {
			return CompletableFuture.completedFuture(isLoaded());
		} else {
			return CompletableFuture.runAsync(() -> loadNodeEigenPointCloud()) //
					.thenApplyAsync(noData -> isLoaded());
		}
	} // loadData()

	/**
	 * With SPATIALLY, ids are compared in descending order (argument first), e.g. this id 5
	 * against 9 gives 1, then display scores ascending; any other type returns -1.
	 */
	@Override
	public int compareTo(RvPointCloudOctreeNode node) {
		int res = -1;
		if (m_comparableMethodType == ComparableMethodType.SPATIALLY) {
			// priority to the comparison spatially, if the ancestors are not the
			// same, we don't have to do sub comparison of the display score
			res = Long.compare(node.getNodeIntegerGlobalId(), getNodeIntegerGlobalId());
			if (res == 0) {
				res = Double.compare(m_displayScore, node.m_displayScore);
			}
		} // if
		return res;
	} // compareTo()

	@Override
	public void getConcernedNodes(RegionContainer aVolume, int fromThisDepth, int toThisDepthIncluded, Set<RvOctreeNode> nodeList) {
		// -1 removes the lower depth limit; otherwise nodes deeper than it end the descent.
		if (toThisDepthIncluded != -1 && getDepth() > toThisDepthIncluded) {
			// were asking to break up at current depth:
			return;
		}
		// Nodes whose box cannot intersect the volume prune their whole subtree.
		if (!aVolume.intersectsPossibly( getBoundingBox(true), getProject())) {
			return;
		}
		if (getDepth() >= fromThisDepth) {
			nodeList.add(this);
		}

		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).getConcernedNodes(aVolume, fromThisDepth, toThisDepthIncluded, nodeList);
			}
		}
	}

	@Override
	public void getConcernedNodes(List<RegionContainer> insideTheseVolumes, int fromThisDepth, int toThisDepthIncluded, Set<RvOctreeNode> nodeList) {
		if (toThisDepthIncluded != -1 && getDepth() > toThisDepthIncluded) {
			// were asking to break up at current depth:
			return;
		}

		// A null or empty list collects nothing.
		if (RvUtil.isNullOrEmpty(insideTheseVolumes)) {
			return;
		}

		boolean bPossiblyIntersectsAtLeastOneRequiredVolume = false;
		for (RegionContainer aVolume : insideTheseVolumes) {
			if (aVolume.intersectsPossibly(getBoundingBox(true), getProject())) {
				bPossiblyIntersectsAtLeastOneRequiredVolume = true;
				break;
			} // if
		} // for

		if (!bPossiblyIntersectsAtLeastOneRequiredVolume) {
			return;
		}

		if (getDepth() >= fromThisDepth) {
			nodeList.add(this);
		}

		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).getConcernedNodes(insideTheseVolumes, fromThisDepth, toThisDepthIncluded, nodeList);
			} // if
		} // for
	} // getConcernedNodes()

	/**
	 * True when any context shows this node on the canvas.
	 */
	public boolean isDisplayed(RvCanvas3D forThisCanvas) {
		return m_displays.stream().anyMatch(rep -> rep.canvas == forThisCanvas);
	}

	/**
	 * Matches canvas and context by identity and returns null when neither is shown.
	 */
	@Nullable
	public NodeRepresentation getRepresentation(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) {
		return m_displays
				.stream()
				.filter(rep -> rep.canvas == forThisCanvas && rep.octreeContext == forThisContext)
				.findFirst()
				.orElse(null);
	} // getRepresentation()

	@Nullable
	public RvPointCloudBranchGroup getCurrentBranchGroupInCanvas(RvOctreeContext forThisContext,
			RvCanvas3D forThisCanvas) {
		NodeRepresentation rep = getRepresentation(forThisContext, forThisCanvas);
		return rep != null ? rep.pointsRep : null;
	} // getCurrentBranchGroupInCanvas()

	/**
	 * Example: a depth-0 granularity of 0.2 gives 0.05, while 0.01 stays 0.01.
	 */
	private float getPointFarSize() {
		// point size at depth 0, capped to POINT_FARSIZE_MAX_ALLOWED
		RvPointCloudOctree octree = ((RvPointCloudOctree) getOctreeStructure());
		float farSize = (float) octree.getNodeGranularity(0);
		farSize = Math.min(farSize, POINT_FARSIZE_MAX_ALLOWED);
		return farSize;
	}

	/**
	 * Rebuilds the geometry only when there is no representation or it is out of date for the new
	 * state and increment. EXCLUDED gives no geometry, so an existing display is removed;
	 * otherwise uniforms are refreshed on every call.
	 */
	public synchronized boolean updateBranchGroup(RvOctreeContext octreeContext, RvCanvas3D canvas,
			RvPointCloudOctree.OctreePointInfo pi, short stateIncrementClipping, IRvRegion.IntersectState stateNew, boolean showNormals, int nbPointsMinForCreation) {
		RvPointCloudOctree octree = (RvPointCloudOctree) getOctreeStructure();
		NodeRepresentation rep = getRepresentation(octreeContext, canvas);
		RvPointCloudGeometry geom = rep != null ? rep.geometry : null;
		boolean bMustRefresh = false;
		// When the representation is current, geom keeps its existing geometry, so only the
		// uniforms and point size ratio change below.
		if (rep == null || rep.isOutOfDate(stateNew, stateIncrementClipping)) {
			if (stateNew == IRvRegion.IntersectState.EXCLUDED) {
				geom = null;
			} else if (stateNew == IRvRegion.IntersectState.PARTIALLY) {
				geom = this.createGeometry(octreeContext.getPointPredicate(this),
						octree.getCurrentDisplayPointTransformer(),
						nbPointsMinForCreation);
			} else if (stateNew == IRvRegion.IntersectState.INCLUDED) {
				geom = this.createGeometry(null,//entire
						octree.getCurrentDisplayPointTransformer(),
						nbPointsMinForCreation);
			}
			bMustRefresh = true;
		}
		boolean bDisplayed = false;
		if (rep != null && rep.pointsRep != null) {
			bDisplayed = true;
			if (geom != null) {
				if (bMustRefresh) {
					rep.pointsRep.setGeometry_DUM(geom);
				}
				float farSize = getPointFarSize();
				
				rep.pointsRep.updateUniforms(
						canvas.getFrameSize(), 
						(float)canvas.getImagePlateWidthInMeters(),
						(float)canvas.frontClipDistance(),
						(float)octree.getNodeGranularity(octree.getDepthMax()), 
						farSize,
						(int) pi.getMaxDisplayPoints());

				rep.pointsRep.setPointSizeRatio(pi.getPointSizeRatio());
				rep.geometry = geom;
				rep.setStateClipping(stateNew);
				rep.m_stateIncrementClipping = stateIncrementClipping;
			} else {
				undisplayPointCloud(octreeContext, canvas);
			}
			// True whenever a points branch existed on entry, including when it was just removed.
			return bDisplayed;
		}

		// we're missing a branchgroup, see if we need to put one here
		bDisplayed = false;
		if (stateNew == IRvRegion.IntersectState.EXCLUDED) {
			undisplayPointCloud(octreeContext, canvas);
		} else {
			// A result above zero can also come from the 8 counted for a bounding box.
			if (display(octreeContext, canvas, pi, stateNew, stateIncrementClipping, showNormals, nbPointsMinForCreation) > 0)
				bDisplayed = true;
		}

		return bDisplayed;
	}

	@Override
	public String name() {
		return "node " + getNodeStringGlobalId();
	}

	/**
	 * Creates nodes through the protected box constructor.
	 */
	public static Function<RvBoundingBox, RvPointCloudOctreeNode> getFactory() {
		return RvPointCloudOctreeNode::new;
	}

	/**
	 * Post-order recursion: each child total is computed and stored before being added, so every
	 * node in the subtree gets its own cached total.
	 */
	long calcTotalPoints() {
		RvMutable.Long pts = new RvMutable.Long(m_nbEigenPoints);
		forAllChildren(node -> {
			if (node instanceof RvPointCloudOctreeNode) {
				RvPointCloudOctreeNode child = (RvPointCloudOctreeNode) node;
				child.calcTotalPoints();
				pts.set(pts.get() + child.getNbEigenAndDescendantPoints());
			}
		});
		this.m_nbEigenAndDescendantPoints = pts.get();
		return m_nbEigenAndDescendantPoints;
	}

	@Override
	public void getConcernedLeafNodes(RegionContainer aVolume, Set<RvOctreeNode> nodeList) {
		// Pruned by the eigen box when valid; only nodes without children are collected.
		if (!aVolume.intersectsPossibly( getBoundingBox(true), getProject())) {
			return;
		}
		if (isLeaf()) {
			nodeList.add(this);
		}
		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).getConcernedLeafNodes(aVolume, nodeList);
			}
		}
	}

	/**
	 * Candidacy requires passing each enabled filter; children are still visited when this node is
	 * not a candidate.
	 */
	public void getAPrioriConcernedDisplayedNodesFromSameProject(RegionContainer aVolume, boolean bOnlyLoadedNodes,
			boolean bOnlyLeafNodes, Set<RvPointCloudOctreeNode> nodeList) {
		var myBBToConsider = getBoundingBox(true);
		if (!aVolume.intersectsPossibly(myBBToConsider, getProject())) {
			return;
		}

		boolean bIsCandidate = true;

		if (bOnlyLoadedNodes) {
			if (!isLoaded()) {
				bIsCandidate = false;
			}
		}

		if (bOnlyLeafNodes) {
			if (!isLeaf()) {
				bIsCandidate = false;
			}
		}

		if (bIsCandidate) {
			nodeList.add(this);
		}

		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).getAPrioriConcernedDisplayedNodesFromSameProject(aVolume, bOnlyLoadedNodes, bOnlyLeafNodes,
						nodeList);
			}
		}
	}

	/**
	 * NOT OPTIMIZED VERSION
	 * 
	 * @param eye
	 * @param direction
	 * @param bOnlyLoadedNodes
	 * @param bOnlyLeafNodes
	 * @param nodeList
	 */
	public void getRayCastNodes(Points.Point3d eye, Vectors.Vector3d direction, boolean bOnlyLoadedNodes, boolean bOnlyLeafNodes,
			Set<RvPointCloudOctreeNode> nodeList) {
		var myBBToConsider = getBoundingBox(true);
		// An invalid box prunes the whole subtree.
		if (!RvBoundingBox.isValid(myBBToConsider)) {
			return;
		}
		// Inverse direction for the slab test; a zero component gives an infinite inverse under
		// IEEE arithmetic.
		Vectors.Vector3d directionInv = new Vectors.Vector3d(1 / direction.x, 1 / direction.y, 1 / direction.z);
		if (!myBBToConsider.intersects(eye, direction, directionInv)) {
			return;
		}

		boolean bIsCandidate = true;

		if (bOnlyLoadedNodes) {
			if (!isLoaded()) {
				bIsCandidate = false;
			}
		}

		if (bOnlyLeafNodes) {
			if (!isLeaf()) {
				bIsCandidate = false;
			}
		}

		if (bIsCandidate) {
			nodeList.add(this);
		}

		for (int i = 0; i < NB_CHILDREN; i++) {
			if (getChild(i) != null) {
				getChild(i).getRayCastNodes(eye, direction, bOnlyLoadedNodes, bOnlyLeafNodes, nodeList);
			}
		}
	}

	/**
	 * Order matters: the parent link and local id come before computeNodeID, and the format before
	 * setDataByteLength, which divides by the record size. The length is skipped when the offset
	 * is negative.
	 */
	public void set(Path path, long posBytes, long iNumBytes, RvOctreeNode parent, byte localID,
			IRvSpatialIndexingFormat rootFormat, boolean isSmallNode) {
		if (parent != null) {
			parent.setChild(localID, this);
		}
		setNodeLocalId(localID);
		setFile(path);
		computeNodeID();
		setFormat(rootFormat);
		setIsSmallNode(isSmallNode);
		if (setDataIndex(posBytes)) {
			setDataByteLength((int) iNumBytes);
		}
	}

	/**
	 * Number of points shown by this node in the given context and canvas.
	 * 
	 * @param forThisContext
	 * @param forThisCanvas
	 * 
	 * @return
	 */
	public long numDisplayedPoints(RvOctreeContext forThisContext, RvCanvas3D forThisCanvas) {
		// 0 when the pair has no representation or no points branch.
		return Optional
				.ofNullable(getRepresentation(forThisContext, forThisCanvas))
				.map(rep -> rep.pointsRep)
				.map(pts -> (Integer)pts.nbPointsInShape())
				.orElse(0);
	}

	/**
	 * Groups ray-hit nodes by depth and drops nodes coarser than the threshold. Insertion before
	 * the first smaller depth orders the sets deepest first, e.g. depths 2, 5, 3 give 5, 3, 2.
	 * Without the loaded-only restriction only leaves are gathered.
	 */
	private List<Set<RvPointCloudOctreeNode>> getRayCastNodes(Points.Point3d eye, Vectors.Vector3d direction,
			double pointCloudPickingVoxelSizeThreshold, boolean bOnlyLoadedNodes) {
		Map<Integer, Set<RvPointCloudOctreeNode>> nodeListsPerDepth = new HashMap<Integer, Set<RvPointCloudOctreeNode>>();
		boolean bOnlyLeafNodes = !bOnlyLoadedNodes;
		Set<RvPointCloudOctreeNode> nodeLists = new HashSet<RvPointCloudOctreeNode>();
		getRayCastNodes(eye, direction, bOnlyLoadedNodes, bOnlyLeafNodes, nodeLists);
		for (RvPointCloudOctreeNode node : nodeLists) {
			if (node.getNodeGranularity() > pointCloudPickingVoxelSizeThreshold) {
				continue;
			}
			int depth = node.getDepth();
			Set<RvPointCloudOctreeNode> nodesThisDepth = nodeListsPerDepth.get(depth);
			if (nodesThisDepth == null) {
				nodesThisDepth = new HashSet<RvPointCloudOctreeNode>();
				nodeListsPerDepth.put(depth, nodesThisDepth);
			} // if
			nodesThisDepth.add(node);
		} // for

		List<Set<RvPointCloudOctreeNode>> resultsSortedByDepth = new ArrayList<Set<RvPointCloudOctreeNode>>();
		List<Integer> depthList = new ArrayList<Integer>();

		for (Map.Entry<Integer, Set<RvPointCloudOctreeNode>> entry : nodeListsPerDepth.entrySet()) {
			int depth = entry.getKey();
			Set<RvPointCloudOctreeNode> nodesThisDepth = entry.getValue();

			if (resultsSortedByDepth.isEmpty()) {
				resultsSortedByDepth.add(nodesThisDepth);
				depthList.add(depth);
				continue;
			} // if

			// find where to insert it
			int insertIndex = -1;
			for (int i = 0; i < depthList.size(); i++) {
				int recordedDepth = depthList.get(i);
				if (depth > recordedDepth) {
					insertIndex = i;
					break;
				} // if
			} // for

			if (insertIndex != -1) {
				depthList.add(insertIndex, depth);
				resultsSortedByDepth.add(insertIndex, nodesThisDepth);
			} else {
				depthList.add(depth);
				resultsSortedByDepth.add(nodesThisDepth);
			} // if
		} // for

		return resultsSortedByDepth;
	} // getRayCastNodes()

	/**
	 * Picks the closest point along the ray, walking the ray-cast nodes depth by
	 * depth and by distance.
	 * 
	 * @param paramPicking
	 * @param locator
	 * @param insideTheseVolumes
	 * @param intersectMode
	 * @param outsideTheseVolumes
	 * @return
	 */
	public IRvSpatialIndexingRecord getPickedPoint_NEW(PickPointCloudParameters paramPicking, RvLocator locator,
			List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		// pickingShape 2 selects the conic mode, where tolerances grow with the distance along the
		// ray.
		boolean bConic = (paramPicking.pickingShape == 2);

		Points.Point3d eyeInDataSystem = paramPicking.pickRayParam.eye;
		Vectors.Vector3d directionInDataSystem = paramPicking.pickRayParam.clickedDirection;
		// An infinite threshold keeps nodes of every granularity.
		List<Set<RvPointCloudOctreeNode>> nodesSortedByDepth= getRayCastNodes(eyeInDataSystem,
				directionInDataSystem, Double.POSITIVE_INFINITY, paramPicking.bOnlyLoadedNodes);

		if (RvUtil.isNullOrEmpty(nodesSortedByDepth)) {
			return null;
		}

		RvCartesianSystem cartEye = new RvCartesianSystem();
		cartEye.setOrigin(eyeInDataSystem);
		cartEye.setVerticalAxis(directionInDataSystem, false);

		// order nodes per distance
		List<List<RvPointCloudOctreeNode>> nodesSortedByDepthAndByDistance = new ArrayList<List<RvPointCloudOctreeNode>>();
		List<List<Double>> nodesDistances = new ArrayList<List<Double>>();

		for (Set<RvPointCloudOctreeNode> nodesThisDepth : nodesSortedByDepth) {
			if (RvUtil.isNullOrEmpty(nodesThisDepth)) {
				continue;
			}
			List<RvPointCloudOctreeNode> nodeOrderedList = new ArrayList<RvPointCloudOctreeNode>();
			List<Double> distanceOrderedList = new ArrayList<Double>();

			for (RvPointCloudOctreeNode node : nodesThisDepth) {
				double roundD = node.roundDistanceFrom_raw(eyeInDataSystem.x, eyeInDataSystem.y, eyeInDataSystem.z);
				if (nodeOrderedList.isEmpty()) {
					nodeOrderedList.add(node);
					distanceOrderedList.add(roundD);
					continue;
				} // if

				// find where to insert it
				int insertIndex = -1;
				for (int i = 0; i < distanceOrderedList.size(); i++) {
					double recordedD = distanceOrderedList.get(i);
					if (roundD < recordedD) {
						insertIndex = i;
						break;
					} // if
				} // for

				if (insertIndex != -1) {
					distanceOrderedList.add(insertIndex, roundD);
					nodeOrderedList.add(insertIndex, node);
				} else {
					distanceOrderedList.add(roundD);
					nodeOrderedList.add(node);
				} // if
			} // for

			if (RvUtil.isNullOrEmpty(nodeOrderedList)) {
				continue;
			}
			nodesSortedByDepthAndByDistance.add(nodeOrderedList);
			nodesDistances.add(distanceOrderedList);
		} // for

		IRvSpatialIndexingRecord closestRecord = null;
		double closestDistance = Double.POSITIVE_INFINITY;

		RvPointCloudOctreeNode closestNode = null;

		// Conic strides are raised to at least 5, and nodes needing a stride above 1000 are
		// skipped.
		int granularityMax = 1_000;
		int granularityMin = 5;

		double planarDistanceThresholdAt1m = 0.01;
		double pointPickingInfluenceAt1meterDistance = 0.005;
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();

		for (int iRelativeDepth = 0; iRelativeDepth < nodesSortedByDepthAndByDistance.size(); iRelativeDepth++) {
			List<RvPointCloudOctreeNode> nodesSortedThisDepth = nodesSortedByDepthAndByDistance.get(iRelativeDepth);
			List<Double> nodesDistancesThisDepth = nodesDistances.get(iRelativeDepth);
			if (RvUtil.isNullOrEmpty(nodesSortedThisDepth)) {
				continue;
			}

			// A coarse depth (granularity above 0.05) is skipped when a deeper non-empty depth
			// exists, leaving the search to finer data.
			boolean bHasDetailedDataUnderneath = iRelativeDepth < nodesSortedByDepthAndByDistance.size() - 1
					&& !RvUtil.isNullOrEmpty(nodesSortedByDepthAndByDistance.get(iRelativeDepth + 1));

			RvPointCloudOctreeNode aNodeThisDepth = nodesSortedThisDepth.get(0);
			if (aNodeThisDepth.getNodeGranularity() > 0.05 && bHasDetailedDataUnderneath) {
				continue;
			}

			for (int iNode = 0; iNode < nodesSortedThisDepth.size(); iNode++) {
				RvPointCloudOctreeNode node = nodesSortedThisDepth.get(iNode);
				double nodeDist = nodesDistancesThisDepth.get(iNode);
				// Sphere distance is a lower bound for the node's points, so a node starting
				// beyond the best point found cannot hold a closer one.
				if (nodeDist > closestDistance) {// since in its depth is already farest, no need to go on
					continue;
				}

				int granularityFastSearch = 10;
				if (bConic) {
					if (nodeDist == 0) {
						granularityFastSearch = 10;// arbitrary
					} else {
						// Example: lengthMax 1 at distance 2 gives 0.25; with radius 0.01 the
						// search size is 0.02, ratio 12.5, stride 12. A ratio of 3 is raised to 5
						// and 2000 skips the node.
						double nodeArea1m = node.getBoundingBox(true).lengthMax() * node.getBoundingBox(true).lengthMax()
								/ (nodeDist * nodeDist);
						double searchSquareSize1m = 2 * paramPicking.pickRayNeighborhoodRadius;
						double ratio = nodeArea1m / searchSquareSize1m;
						double granularityFastSearchProposition = ratio;
						granularityFastSearch = (int) (granularityFastSearchProposition);
						if (granularityFastSearch == 0) {
							granularityFastSearch = 1; // no choice
						} // if
						if (granularityFastSearch < granularityMin) {
							granularityFastSearch = granularityMin;
						} // if
					} // if
				} // if

				if (granularityFastSearch > granularityMax) {
					continue; // that node will have too many points to consider
				} // if

				IRvSpatialIndexingRecord seedRecord = node.getHoveredRecord(eyeInDataSystem,
						directionInDataSystem, locator, paramPicking.pickRayDistanceToPivotMin,
						paramPicking.pickRayDistanceToPivotMax, planarDistanceThresholdAt1m,
						granularityFastSearch,
						paramPicking.bFilteredWithMask, paramPicking.mask,
						pointPickingInfluenceAt1meterDistance, bConic, temporarilyLoadedOctreeNodes,
						insideTheseVolumes, intersectMode, outsideTheseVolumes, layerPredicate);
				if (seedRecord == null) {
					continue;
				}

				double seedDistance = RvUtilGeom.distance(seedRecord.getCoordsD(), eyeInDataSystem);

				if (closestRecord == null || seedDistance < closestDistance) {
					closestRecord = seedRecord;
					closestDistance = seedDistance;
					closestNode = node;
				}
			} // for
		} // for

		// The precise pass rescans the winning node at stride 1, so the result can change to
		// another record.
		if (closestNode != null && paramPicking.bPrecisePicking == true) {
			closestRecord = closestNode.getHoveredRecord(eyeInDataSystem, directionInDataSystem, locator,
					paramPicking.pickRayDistanceToPivotMin, paramPicking.pickRayDistanceToPivotMax,
					planarDistanceThresholdAt1m, 1, paramPicking.bFilteredWithMask, paramPicking.mask,
					pointPickingInfluenceAt1meterDistance, bConic, temporarilyLoadedOctreeNodes, insideTheseVolumes,
					intersectMode, outsideTheseVolumes, layerPredicate);
		}

		// The map serves as a set of nodes loaded only for picking; each is unloaded once, after
		// every pass.
		for (Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes
				.entrySet()) {
			RvPointCloudOctreeNode node = entry.getValue();
			if (node != null) {
				node.unloadNodeEigenPointCloud();
			}
		}

		return closestRecord;
	} // getPickedPoint_NEW()

	public IRvSpatialIndexingRecord getPickedPoint(PickPointCloudParameters paramPicking, RvLocator locator,
			List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		// A global flag selects the picking algorithm for every node.
		if (RvUtilPicking.bLegacy) {
			return getPickedPoint_LEGACY(paramPicking, locator, insideTheseVolumes, intersectMode,outsideTheseVolumes,
					layerPredicate);
		} else {
			return getPickedPoint_NEW(paramPicking, locator, insideTheseVolumes, intersectMode,outsideTheseVolumes,
					layerPredicate);
		}
	} // getPickedPoint()

	/**
	 * Walks depths deepest first and, within a depth, nodes by distance at a fixed stride of 10.
	 * The first node that yields a hit ends that depth, and the first depth with a hit ends the
	 * search; nodes loaded for a depth are unloaded before the next.
	 */
	@Deprecated
	public IRvSpatialIndexingRecord getPickedPoint_LEGACY(PickPointCloudParameters paramPicking, RvLocator locator,
			List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		long timecode = System.currentTimeMillis();

		boolean bConic = (paramPicking.pickingShape == 2);

		timecode = System.currentTimeMillis();
		Points.Point3d eyeInDataSystem = paramPicking.pickRayParam.eye;
		Vectors.Vector3d directionInDataSystem = paramPicking.pickRayParam.clickedDirection;
		List<Set<RvPointCloudOctreeNode>> nodesSortedByDepth = getRayCastNodes(eyeInDataSystem,
				directionInDataSystem, Double.POSITIVE_INFINITY, paramPicking.bOnlyLoadedNodes);

		if (RvUtil.isNullOrEmpty(nodesSortedByDepth)) {
			return null;
		}

		timecode = System.currentTimeMillis();

		for (Set<RvPointCloudOctreeNode> nodesThisDepth : nodesSortedByDepth) {
			if (RvUtil.isNullOrEmpty(nodesThisDepth)) {
				continue;
			}
			List<RvPointCloudOctreeNode> nodeOrderedList = new ArrayList<RvPointCloudOctreeNode>();
			List<Double> distanceOrderedList = new ArrayList<Double>();

			for (RvPointCloudOctreeNode node : nodesThisDepth) {
				double roundD = node.roundDistanceFrom_raw(eyeInDataSystem.x, eyeInDataSystem.y, eyeInDataSystem.z);
				if (nodeOrderedList.isEmpty()) {
					nodeOrderedList.add(node);
					distanceOrderedList.add(roundD);
					continue;
				} // if

				// find where to insert it
				int insertIndex = -1;
				for (int i = 0; i < distanceOrderedList.size(); i++) {
					double recordedD = distanceOrderedList.get(i);
					if (roundD < recordedD) {
						insertIndex = i;
						break;
					} // if
				} // for

				if (insertIndex != -1) {
					distanceOrderedList.add(insertIndex, roundD);
					nodeOrderedList.add(insertIndex, node);
				} else {
					distanceOrderedList.add(roundD);
					nodeOrderedList.add(node);
				} // if
			} // for

			IRvSpatialIndexingRecord closestRecord = null;
			RvPointCloudOctreeNode relatedNode = null;
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>();

			for (RvPointCloudOctreeNode node : nodeOrderedList) {
				closestRecord = node.getHoveredRecord(eyeInDataSystem, directionInDataSystem, locator,
						paramPicking.pickRayDistanceToPivotMin, paramPicking.pickRayDistanceToPivotMax,
						0.01, 10, paramPicking.bFilteredWithMask, paramPicking.mask,
						0.005, bConic, temporarilyLoadedOctreeNodes, insideTheseVolumes,
						intersectMode, outsideTheseVolumes, layerPredicate);
				if (closestRecord == null) {
					continue;
				}

				relatedNode = node;
				if (paramPicking.bPrecisePicking == true) {
					closestRecord = node.getHoveredRecord(eyeInDataSystem, directionInDataSystem, locator,
							paramPicking.pickRayDistanceToPivotMin, paramPicking.pickRayDistanceToPivotMax,
							0.01, 1, paramPicking.bFilteredWithMask, paramPicking.mask,
							0.005, bConic, temporarilyLoadedOctreeNodes, insideTheseVolumes,
							intersectMode, outsideTheseVolumes, layerPredicate);
				}
				break;
			}// for node

			for (Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes
					.entrySet()) {
				RvPointCloudOctreeNode node = entry.getValue();
				if (node != null) {
					node.unloadNodeEigenPointCloud();
				}
			}

			if (closestRecord != null) {
				return closestRecord;
			}
		} // for

		return null;
	} // getPickedPoint_LEGACY()

	public List<IRvSpatialIndexingRecord> getPoints(
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper) {
		// Stride 1 with no mask, visibility or volume filters; bytes loaded here are unloaded
		// again because no map is given.
		return getPoints(1, false, 0, mapper, false, false, null, null, null, null, null, null);
	}

	public List<IRvSpatialIndexingRecord> getPoints(int granularity, boolean bFilteredWithMask, int mask,
			boolean bOnlyIfLoaded, boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas, List<RegionContainer> insideTheseVolumes,
			IRvRegion.IntersectMode intersectMode, List<RegionContainer> outsideTheseVolumes,
			Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		// Each record is copied into a default record; no map is given, so any temporary load is
		// undone at once.
		return getPoints(granularity, bFilteredWithMask, mask, IRvSpatialIndexingRecord.Default::new, bOnlyIfLoaded,
				bOnlyIfDisplayed, inThisCanvas, null, insideTheseVolumes, intersectMode, outsideTheseVolumes,
				layerPredicate);
	}

	public List<IRvSpatialIndexingRecord> getPoints(int granularity, boolean bFilteredWithMask, int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, boolean bOnlyIfLoaded,
			boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes,
			List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
				// Returns null rather than an empty list when restricted to loaded or displayed
				// nodes and the condition fails.
				if ((bOnlyIfLoaded || bOnlyIfDisplayed) && !this.isLoaded()) {
					return null;
				}

				if (bOnlyIfDisplayed && !isDisplayed(inThisCanvas)) {
					return null;
				}

				boolean bLoadedForThisPurpose = !this.isLoaded();

				IRvSpatialIndexingProvider filteredRecords = this;
				Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(insideTheseVolumes,
						outsideTheseVolumes, intersectMode, layerPredicate, this.getBoundingBox(true));
				// The always-false sentinel returns null without streaming.
				if (pointPredicate == RvClippingManager.predicateAlwaysFalse) {
					// eg: no squeleton selected. Kind of a unique exemption.
					return null;
				}
				if (pointPredicate != null) {
					filteredRecords = filteredRecords.filtered(pointPredicate);
				}
				if (bFilteredWithMask) {
					filteredRecords = filteredRecords.filtered(rec -> rec.isAnyFieldTrue(mask));
				}
				Stream<IRvSpatialIndexingRecord> stream = filteredRecords.stream(granularity);
				List<IRvSpatialIndexingRecord> relatedRecords = stream.map(mapper).collect(Collectors.toList());

				// Bytes loaded by this call are unloaded at once, or left for the caller when a
				// map is given.
				if (bLoadedForThisPurpose) {
					if (temporarilyLoadedNodes == null) {
						unloadNodeEigenPointCloud();
					} else {
						temporarilyLoadedNodes.put(this, this);
					}
				}
				return relatedRecords;
			}

	public List<IRvSpatialIndexingRecord> getPoints(RvOctreeContext context, int granularity,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper, boolean bOnlyIfLoaded,
			boolean bOnlyIfDisplayed, RvCanvas3D inThisCanvas,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes) {
		if ((bOnlyIfLoaded || bOnlyIfDisplayed) && !this.isLoaded()) {
			return null;
		}

		if (bOnlyIfDisplayed && !isDisplayed(inThisCanvas)) {
			return null;
		}
		boolean bLoadedForThisPurpose = !this.isLoaded();

		IRvSpatialIndexingProvider filteredRecords = this;
		// The context's predicate replaces the volume arguments; no mask filter applies here.
		Predicate<IRvSpatialIndexingRecord> pointPredicate = context.getPointPredicate(this);
		if (pointPredicate == RvClippingManager.predicateAlwaysFalse) {
			// eg: no squeleton selected. Kind of a unique exemption.
			return null;
		}
		if (pointPredicate != null) {
			filteredRecords = filteredRecords.filtered(pointPredicate);
		}
		Stream<IRvSpatialIndexingRecord> stream = filteredRecords.stream(granularity);
		List<IRvSpatialIndexingRecord> relatedRecords = stream.map(mapper).collect(Collectors.toList());

		if (bLoadedForThisPurpose) {
			if (temporarilyLoadedNodes == null) {
				unloadNodeEigenPointCloud();
			} else {
				temporarilyLoadedNodes.put(this, this);
			}
		}
		return relatedRecords;
	}

	/**
	 * Holds one candidate with its ray metrics; scalD starts at infinity so the first projection
	 * tested against it passes.
	 */
	class data {
		IRvSpatialIndexingRecord rec;
		double dPlaneSquared;
		double distToVoxel;
		double scalD = Double.POSITIVE_INFINITY;
		double x, y, z;

		public boolean isValid() {
			return rec != null;
		}
	}

	/**
	 * Keeps the record with the smallest distance along the ray that lies within the planar
	 * tolerance, scaled by distance in conic mode. The first streamed record enters the reduction
	 * unchecked, so it is tested again after the stream ends. The perpendicular-distance formula
	 * holds only for a unit direction.
	 */
	public IRvSpatialIndexingRecord getHoveredRecord(Points.Point3d origin, Vectors.Vector3d direction, RvLocator locator,
			double minDistance, double maxDistance, double planarDistanceThresholdAt1m, int granularity,
			boolean bFilteredWithMask, int mask, double pointPickingInfluenceAt1meterDistance, boolean bConic,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes,
			List<RegionContainer> insideTheseVolumes, IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideTheseVolumes, Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		boolean bLoadedForThisPurpose = !this.isLoaded();

		IRvSpatialIndexingProvider filteredRecords = this;
		if (locator != null) {
			final int id = locator.id();
			filteredRecords = filteredRecords.filtered(rec -> rec.getId() == id);
		}

		Predicate<IRvSpatialIndexingRecord> pointPredicate = RvClippingManager.getPointPredicate(insideTheseVolumes,
				outsideTheseVolumes, intersectMode, layerPredicate, this.getBoundingBox(true));
		if (pointPredicate == RvClippingManager.predicateAlwaysFalse) {
			// eg: no squeleton selected. Kind of a unique exemption.
			return null;
		}
		if (pointPredicate != null) {
			filteredRecords = filteredRecords.filtered(pointPredicate);
		}

		Stream<IRvSpatialIndexingRecord> stream = filteredRecords.stream(granularity);
		var myself = this;
		Optional<data> closest = stream.map(record -> {
			data theData = this.new data();
			theData.rec = new IRvSpatialIndexingRecord.Enrich(record, myself);
			return theData;
		}).reduce((bestYet, newRecord) -> {
			double x = newRecord.rec.getX();
			double y = newRecord.rec.getY();
			double z = newRecord.rec.getZ();
			double vx = x - origin.x;
			double vy = y - origin.y;
			double vz = z - origin.z;

			double newScalD1 = vx * direction.x + vy * direction.y + vz * direction.z;

			if (newScalD1 < minDistance) {
				return bestYet;
			} else
			if (newScalD1 < bestYet.scalD) {
				// Pythagoras gives the squared distance to the ray. Example: origin 0, direction
				// (0,0,1), point (0.003,0,2) gives scalD 2 and distance 0.003; conic influence
				// 0.005 leaves -0.002, below 0.02, so it is accepted.
				newRecord.dPlaneSquared = vx * vx + vy * vy + vz * vz - newScalD1 * newScalD1;
				double radiusInfluence = 0.5 * pointPickingInfluenceAt1meterDistance
						* (bConic ? newScalD1 : 1d);
				double distToVoxel = Math.sqrt(newRecord.dPlaneSquared) - radiusInfluence;
				newRecord.distToVoxel = distToVoxel;
				if (newRecord.distToVoxel < planarDistanceThresholdAt1m * (bConic ? newScalD1 : 1d)) {
					newRecord.scalD = newScalD1;
					newRecord.x = newRecord.rec.getX();
					newRecord.y = newRecord.rec.getY();
					newRecord.z = newRecord.rec.getZ();
					return newRecord;
				}
			}
			return bestYet;
		});
		// Bytes loaded for this search are unloaded at once or recorded for the caller to unload
		// later.
		if (bLoadedForThisPurpose) {
			if (temporarilyLoadedNodes == null) {
				unloadNodeEigenPointCloud();
			} else {
				temporarilyLoadedNodes.put(this, this);
			}
		}

		data foundOrInvalid = closest.orElse(this.new data());
		if (foundOrInvalid.rec != null) {
			if (!foundOrInvalid.isValid()) {
				return null;
			}
			// Recomputes the metrics on the survivor, because an unchecked first record can
			// survive when no later one qualifies.
			double vx = foundOrInvalid.rec.getX() - origin.x;
			double vy = foundOrInvalid.rec.getY() - origin.y;
			double vz = foundOrInvalid.rec.getZ() - origin.z;
			double newScalD = vx * direction.x + vy * direction.y + vz * direction.z;
			if (newScalD < minDistance) {
				return null;
			}
			double dPlaneSquared = vx * vx + vy * vy + vz * vz - newScalD * newScalD;
			double radiusInfluence = 0.5 * pointPickingInfluenceAt1meterDistance
					* (bConic ? newScalD : 1d);
			double distToVoxel = Math.sqrt(dPlaneSquared) - radiusInfluence;
			if (distToVoxel < planarDistanceThresholdAt1m * (bConic ? newScalD : 1d)) {
				return foundOrInvalid.rec;
			}
		}
		return null;
	}

	public IRvSpatialIndexingRecord getHoveredPointOfTheCloud(PickPointCloudParameters paramPicking,
			Matrices.Mat4d mtxDataToDestCS, Matrices.Mat4d mtxDestCSToData, List<RegionContainer> isolationVolumes,
			IRvRegion.IntersectMode intersectionMode, List<RegionContainer> volumesClipping,
			Predicate<IRvSpatialIndexingRecord> layerPredicate) {
		RvProject project = this.getProject();

		RvPickRayParam pickRayParamCommon = paramPicking.pickRayParam;
		// Avoiding big offset:
		RvPickRayParam pickRayParamData = paramPicking.pickRayParam.commonToData(project);
		pickRayParamData.applyMatrix(mtxDestCSToData);

		// The parameter object is swapped for the call and restored right after, so callers see
		// their own ray again.
		paramPicking.pickRayParam = pickRayParamData;
		IRvSpatialIndexingRecord pickedRecordInDataSystemOrig = getPickedPoint(paramPicking, null, isolationVolumes,
				intersectionMode, volumesClipping, layerPredicate);
		// restore the caller's picking ray
		paramPicking.pickRayParam = pickRayParamCommon;

		if (pickedRecordInDataSystemOrig == null) {
			return null;
		}

		if (mtxDestCSToData == null) {
			return pickedRecordInDataSystemOrig;
		}

		// Without a matrix the original record is returned; otherwise a mutable copy gets
		// transformed coordinates narrowed to float.
		IRvMutableSpatialIndexingRecord pickedRecordInDataSystem = new IRvMutableSpatialIndexingRecord.Enrich(pickedRecordInDataSystemOrig);
		double x = RvMatrixTransformation.getTransformedX(pickedRecordInDataSystem.getXD(),
				pickedRecordInDataSystem.getYD(), pickedRecordInDataSystem.getZD(), 1, mtxDestCSToData);
		double y = RvMatrixTransformation.getTransformedY(pickedRecordInDataSystem.getXD(),
				pickedRecordInDataSystem.getYD(), pickedRecordInDataSystem.getZD(), 1, mtxDestCSToData);
		double z = RvMatrixTransformation.getTransformedZ(pickedRecordInDataSystem.getXD(),
				pickedRecordInDataSystem.getYD(), pickedRecordInDataSystem.getZD(), 1, mtxDestCSToData);

		pickedRecordInDataSystem.setCoord((float)x, (float)y, (float)z);

		return pickedRecordInDataSystem;
	} // getHoveredPointOfTheCloud()
	
	/**
	 * Describes this node's byte slice of its file as a generic sub-source with no file extension.
	 */
	public SubSourceDescriptor<Path> getDescriptor() {
		return new SubSourceDescriptor<Path>(StreamResource.Source.GENERIC, getFile(), getByteRange(),IRvFileExt.NONE);
	}
	private LongRange getByteRange() {
		// From the data index to the index plus the byte length, e.g. index 4096 and length 1600
		// give 4096 to 5696.
		return new LongRange(getDataIndex(), getDataIndex()+getDataByteLength());
	}

	@Override
	public boolean stillNeedsData(Resource<? extends RvOctreeNodeCLBuffers> resource) {
		// Delegates to the timed owner created by touchOwner.
		return m_ownerOCL.stillNeedsData(resource);
	}
	/**
	 * Creates the owner with a lifetime of s_lifetimeMilliOCL or refreshes the existing one, then
	 * returns it.
	 */
	public TimedOwner<RvOctreeNodeCLBuffers> touchOwner() {
		if (m_ownerOCL == null) {
			m_ownerOCL = new TimedOwner<>(s_lifetimeMilliOCL);
		} else {
			m_ownerOCL.refresh(s_lifetimeMilliOCL);
		}
		return m_ownerOCL;
	} // touchOwner()
} //class
