package octree;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.gen.RvIOHelper;
import io.octree.RvPointCloudIndexingOctree;
import io.workorder.SourceType;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import pov.RvLocator;
import pov.RvOCLException;
import pov.panoramic.errorCodes;

import properties.IProperty;
import properties.IRvPropertyGetter;
import properties.IRvPropertyProvider;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTableDisplayable;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;
import util.indexation.IRvSpatialIndexingFormat;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvPointRecordMeta;
import util.indexation.RvRangedPointRecordAttribute;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvCanvas3D;
import view.pov.IRvMenuProvider;

import lorranix.RegionContainer;

/**
 * The point cloud is a collection of points in space(see {@link Points.Point3f})
 * We make an octree out of it, with 8 children per node {@link RvPointCloudOctreeNode}
 */
@SuppressWarnings("deprecation")
public class RvPointCloudOctree extends RvPointCloud
		implements IRvOctree, IRvPropertyProvider, IRvTableDisplayable, IRvMenuProvider {

	public static final int DEFAULT_GRID_SIZE = 200;
	public static final String displayOctreeNodeBoundingBoxListKey = "displayOctreeNodeBoundingBoxList";
	public static final String displayOctreeNodePointCloudListKey = "displayOctreeNodePointCloudList";
	public static final int SEARCH_POINTS_NB_ANCESTORS_FROM_LEAF = 2;
	public static final int SEARCH_POINTS_NB_ANCESTORS_FROM_LEAF_TEXTURE = 2;

	public static int DISPLAY_POINTS = 0x1;
	public static int DISPLAY_BOUNDS = 0x2;
	public static final int TIME_TO_LIVE_OCL = 10;
	protected int m_depthMax = -1;
	protected int m_gridSize = RvPointCloudOctree.DEFAULT_GRID_SIZE;
	/** Number of points of the project the octree was made from (header). */
	protected long m_nbProjectPoints = 0;
	/** Layout of the octree's files. */
	protected RvSpatialIndexingPointGroupFormat m_groupFormat = RvSpatialIndexingPointGroupFormat.OCTREE_V1;
	protected RvPointRecordMeta m_rangedMeta = new RvPointRecordMeta(-1);
	protected IRvSpatialIndexingFormat[] m_flatRecordFormats;
	protected SourceType.SourceTypeImport m_sourceType = SourceType.SourceTypeImport.UNDEFINED;
	// concatenation file depth variables
	private int m_endDepthOfTopConcat = -1;
	private int m_concatanationStep = -1;
	private RvPointCloudOctreeNode.ConcatenationMethodType m_concatenationMethodType = RvPointCloudOctreeNode.ConcatenationMethodType.SIZE_LIMIT;
	private boolean m_isOctreeReady = false;
	/**
	 * The factory function to create nodes, given a volume to define them. This function could return a subclass of a node depending on whether the tree is in an
	 * editable state or not.
	 */
	@NotNull
	private final Function<RvBoundingBox, RvPointCloudOctreeNode> m_nodeFactory;
	/**
	 * The current function used to transform a node before being displayed.
	 */
	private Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> m_currentDisplayPointTransformer;
	public static final Locale locale = Locale.US; // ensure decimals separators are points '.' not commas.
	/**
	 * A map containing all RandomAccessFiles, for random node access (without buffering).
	 * We maintain them open as long as the octree is to reduce overhead from opening/closing them for each node request.
	 */
	private final Map<Path, RandomAccessFile> m_fileRAFMap = Collections.synchronizedMap(new HashMap<>());
	/**
	 * The default octree context, used for the whole octree, unless some subclasses are implemented.
	 */
	@NotNull
	private final RvOctreeContext m_defaultContext;
	protected RvProject m_project;
	/**
	 * Helper to spatially target the given records to dimensions and projections, according to the visiting mode.<br>
	 * Note: can be null in the absence of a project, may result in having no visiting mode available.
	 */
	private RvOctreeSpatialIndexingHelper m_spatialIndexingHelper;
	private RvPointCloudOctreeNode m_root;

	public RvPointCloudOctree() {
		this(RvPointCloudOctreeNode.getFactory());
	}

	protected RvPointCloudOctree(Function<RvBoundingBox, RvPointCloudOctreeNode> nodeFactory) {
		m_defaultContext = new RvOctreeContext(this, "default");
		m_nodeFactory = nodeFactory;
	}

	/**
	 * initialize an empty octree with just a root node, and an external bounding box defining the whole study space.
	 *
	 * @param boundingBox the bounding box of the whole octree
	 */
	public void initRoot(RvBoundingBox boundingBox) {

		setRoot(createNode(boundingBox));
	}

	/**
	 * @param bDecimation unused
	 * @deprecated This constructors needs a bounding box defining the region occupied by the octree.
	 */
	@Deprecated
	public RvPointCloudOctree(boolean bDecimation) {
		this(RvPointCloudOctreeNode.getFactory());
	}

	/**
	 * Resets the points and children of this octree.
	 */
	public void clear() {
		// Requires a root. The nodes are emptied but kept, and the octree is flagged as not ready.
		m_root.clearNodeAndAllChildren();
		m_isOctreeReady = false;
	}

	//region geometry
	public RvOctreeSpatialIndexingHelper getSpatialIndexingHelper() {

		return m_spatialIndexingHelper;
	}

	/**
	 * Sets the spatial indexing helper.
	 *
	 * @param sih the helper to set.
	 */
	public void setSpatialIndexingHelper(RvOctreeSpatialIndexingHelper sih) {
		m_spatialIndexingHelper = sih;
	}

	@Override
	public RvPointCloudOctreeNode getRoot() {
		return m_root;
	}

	@Override
	public RvPointCloudOctreeNode createNode(RvBoundingBox boundingBox) {
		final RvPointCloudOctreeNode node = m_nodeFactory.apply(boundingBox);
		// Every node learns its octree at creation, before any caller uses it.
		node.propagateTheRootToAllNodes(this);
		return node;
	}

	/**
	 * Max depth of the octree is the max level reached by any node of the octree.
	 *
	 * @return the max depth
	 */
	public int getDepthMax() {

		return m_depthMax;
	}

	public IntRange calcRange() {
		return new IntRange(0, m_depthMax);
	}

	public RvSpatialIndexingPointGroupFormat getGroupFormat() {
		return m_groupFormat;
	}

	/** Edge of the nodes at this depth: the root's edge halved at each depth. */
	public double getNodeSize(int iDepth) {
		return m_root != null ? m_root.getBoundingBox().lengthX() / Math.pow(2, iDepth) : 0;
	}

	/** Size of the grid cells of the nodes at this depth (the node edge over the grid size). */
	public double getNodeGranularity(int iDepth) {
		return getNodeSize(iDepth) / m_gridSize;
	}

	/** The first depth whose granularity is below the voxel size, or the deepest one. */
	public int getDepth(double voxelSize) {
		for (int i = 0; i <= getDepthMax(); i++)
			if (getNodeGranularity(i) < voxelSize)
				return i;
		return Math.max(0, getDepthMax());
	}

	/** Box of the whole octree: of its points when bPreferEigenWhenAvailable, else of the root cube. */
	public RvBoundingBox getOctreeBoundingBox(boolean bPreferEigenWhenAvailable) {
		return m_root != null ? m_root.getBoundingBox(bPreferEigenWhenAvailable) : null;
	}

	/**
	 * The node of this global id ("0" the root, then one digit per level, e.g. "03" child 3 of the
	 * root), or null when the tree has no such node.
	 */
	public RvOctreeNode getNodeById(String id) {
		if (m_root == null || id == null || id.isEmpty() || id.charAt(0) != '0')
			return null;
		return m_root.getDescendant(id.substring(1));
	}

	/** Number of nodes of the tree. */
	public long calcNumNodes() {
		return m_root != null ? m_root.countDescendants() + 1 : 0;
	}
	//endregion

	//region attributes

	public int getGridSize() {

		return m_gridSize;
	}

	/**
	 * Gets the record format used at the given depth.
	 *
	 * @param iDepth -depth of format to get
	 * @return format
	 */
	public IRvSpatialIndexingFormat getFormat(int iDepth) {

		return m_flatRecordFormats[iDepth];
	}

	public RvPointRecordMeta getMeta(int iDepth) {

		return m_flatRecordFormats[iDepth].getMeta();
	}

	public SourceType.SourceTypeImport getSourceType() {
		return m_sourceType;
	}
	//endregion
	//region concatenation

	public RvPointRecordMeta getRangedMeta() {

		return m_rangedMeta;
	}
	//endregion

	//region displays and 3D forms

	public int getEndDepthOfTopConcat() {
		return m_endDepthOfTopConcat;
	}
	//endregion

	//region building

	public void setConcatanationStep(int concatanationStep) {
		m_concatanationStep = concatanationStep;
	}
	//endregion

	//region loading/hmo

	public int getConcatanationStep() {
		return m_concatanationStep;
	}

	public void setConcatenationMethodType(RvPointCloudOctreeNode.ConcatenationMethodType concatenationMethodType) {
		m_concatenationMethodType = concatenationMethodType;
	}
	//endregion
	//region stats

	public RvPointCloudOctreeNode.ConcatenationMethodType getConcatenationMethodType() {
		return m_concatenationMethodType;
	}
	
	public static <C extends IRvSpatialIndexingFormat> IRvSpatialIndexingFormat[] flattenRecordMeta(
			RvPointRecordMeta rangedMeta, int maxDepth, Class<C> formatClass) {
		// Written as maxDepth + 1 so that both -1 (depth unknown) and an overflowing
		// Integer.MAX_VALUE yield an empty array. Otherwise there is one format per depth,
		// 0..maxDepth inclusive.
		if (maxDepth + 1 <= 0) {
			Rvlog.logger.error(maxDepth + " is an invalid max depth for octree.");
			return new RvSpatialIndexingPointFormats.OCTREE_V1[0];
		}
		// The array's runtime type is formatClass[], so every stored element must be assignable to
		// formatClass. LEGACY gets LEGACY elements; any other class must accept OCTREE_V1
		// instances, or the store throws ArrayStoreException.
		IRvSpatialIndexingFormat[] flatRecordFormats = (IRvSpatialIndexingFormat[]) Array.newInstance(formatClass, maxDepth + 1);
		for (int i = 0; i <= maxDepth; i++) {
			RvPointRecordMeta meta = new RvPointRecordMeta(i, rangedMeta);
			if (formatClass == RvSpatialIndexingPointFormats.LEGACY.class) {
				flatRecordFormats[i] = new RvSpatialIndexingPointFormats.LEGACY();
			} else {
				flatRecordFormats[i] = new RvSpatialIndexingPointFormats.OCTREE_V1(meta);
			}
		}
		return flatRecordFormats;
	}
	//endregion

	//region Loading

	/**
	 * Gets the last entry before a node's granularity becomes smaller than a user-provided value.
	 * Used to find at what granularity/depth to load point cloud objects.
	 *
	 * @param granularityThreshold threshold, in meters, for the min granularity of a node.
	 * @return the max depth for which the octree nodes have a granularity greater or equal to the threshold.
	 */
	public int getEmbeddingDepth(double granularityThreshold) {
		int iEndDepth = getDepthMax();
		int iLastEntryDepth = 0;
		for (int i = 1; i <= iEndDepth; i++) {
			double depheGranularity = getNodeGranularity(i);
			// Written as a negation so that NaN granularities still count as coarse enough.
			// Example: depths 1..3 at 1.6, 0.8 and 0.4 with a threshold of 0.5 return 2. A max
			// depth of 0 or -1 returns 0.
			if (!(depheGranularity < granularityThreshold)) {
				iLastEntryDepth = i;
			} else {
				break;
			}
		}

		return iLastEntryDepth;
	}

	/**
	 * indicator to tell if the octree has finished loading
	 *
	 * @return true if it has been loaded or create
	 */
	public boolean getOctreeReady() {
		return m_isOctreeReady;
	}

	/**
	 * Loads the point clouds of the root and its descendants down to the end depth of the top concatenation.
	 */
	public void loadOctreePointCloudAccordingToStartDepthOfFileConcatanation() {

		m_root.loadNodeAndDescendantPointCloudAccordingToDepth(m_root.getEndDepthOfTopConcat());
	}

	//endregion
	public void setNodeSelectionCriteriaCoeff(float value) {

		m_root.setNodeSelectionCriteriaCoeff(value);
	}
	//endregion

	//region Accessors

	public Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> getCurrentDisplayPointTransformer() {
		return m_currentDisplayPointTransformer;
	}

	public void setCurrentDisplayPointTransformer(
			Function<IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> transformer) {
		m_currentDisplayPointTransformer = transformer;
	}

	@Deprecated
	public boolean buildOctreeFromOctreeIndexationFile(RvOctreeSerializer<?> serOctree) {
		Rvlog.logger.error("ERROR : This is a pre-legacy octree and is no longer supported.");
		// on lit le fichier principal
		Map<String, RvPointCloudOctreeNode> nodeMap = new HashMap<>();
		Path parentPath = serOctree.getPathTopDir();

		Points.Point3f bbmin = new Points.Point3f();
		Points.Point3f bbmax = new Points.Point3f();
		RvBoundingBox bb = new RvBoundingBox();

		int lineCounter = 0;

		initFromLoadInfo(serOctree);

		System.out.println("Building Octree ...");
		//noinspection CharsetObjectCanBeUsed
		try (FileReader fileReader = new FileReader(serOctree.getMainFile()); BufferedReader bufferedReader = new BufferedReader(fileReader)) {
			String line;
			// on calcule les différentes composantes du fichier, et l'on fabrique l'octree au
			// fur et à mesure
			while ((line = bufferedReader.readLine()) != null) {
				// Empty lines are not counted, so they do not shift the header indices.
				if (!line.equals("")) {
					String[] lineSplit = line.split(" ");
					if (0 == lineCounter) {
						bbmin.set(Float.parseFloat(lineSplit[0]),
								Float.parseFloat(lineSplit[1]),
								Float.parseFloat(lineSplit[2]));
					}

					if (1 == lineCounter) {
						bbmax.set(Float.parseFloat(lineSplit[0]),
								Float.parseFloat(lineSplit[1]),
								Float.parseFloat(lineSplit[2]));
						bb.add(bbmin);
						bb.add(bbmax);
					}

					if (2 == lineCounter) {
						m_depthMax = Integer.parseInt(lineSplit[0]);
					}

					if (3 == lineCounter) {
						m_nbProjectPoints = Long.parseLong(lineSplit[0]);
					}

					if (4 == lineCounter) {
						m_gridSize = Integer.parseInt(lineSplit[0]);
					}
					if (7 == lineCounter) {
						m_endDepthOfTopConcat = Integer.parseInt(lineSplit[0]);
					}

					if (8 == lineCounter) {
						m_concatanationStep = Integer.parseInt(lineSplit[0]);
					}

					if (9 == lineCounter) {
						// The integer is an ordinal into ConcatenationMethodType, so it depends on
						// the enum's declaration order.
						m_concatenationMethodType = RvPointCloudOctreeNode.ConcatenationMethodType.values()[Integer.parseInt(lineSplit[0])];
					}

					// Header layout by non-empty line index: 0 bbox min, 1 bbox max, 2 max depth,
					// 3 point count, 4 grid size, 7 end depth of top concatenation, 8 step, 9
					// method ordinal. Lines 5, 6 and 10 are ignored, and node lines start at index
					// 11.
					if (lineCounter > 10) { // Je parcours les lignes du fichier, à partir de la
						// ligne suivante
						List<Byte> familyTree = new ArrayList<>();
						// on stocke String nodeId comme première colonne de notre ligne
						String nodeGlobalId = lineSplit[0];
						String[] idSplit = nodeGlobalId.split("");
						// on stocke long nbNodeEigenPoint comme troisième colonne de notre ligne
						long nbNodeEigenPointAsLong = Long.parseLong(lineSplit[2]) / 20;

						int nbNodeEigenPoint = (int) nbNodeEigenPointAsLong;

						for (int i = 0; i < idSplit.length; i++) {
							// on stocke dans un tableau d'entiers la famille du node
							familyTree.add(Byte.parseByte(idSplit[i]));
						}
						// profondeur du node, déduite de la longueur de son id
						int depth = idSplit.length - 1;
						// A limit depth of -1 means no limit. Deeper nodes are skipped.
						if (depth <= serOctree.m_iLimitDepth || serOctree.m_iLimitDepth == -1) {
							// correspond à la bounding-box d'un node
							RvBoundingBox bbNode = RvPointCloudOctreeNode.getBoundingBoxOctree(depth, familyTree, bb);

							RvPointCloudOctreeNode node = createNode(bbNode);
							node.getBoundingBox(false).lengthX();
							byte nodeLocalId = familyTree.get(depth);
							node.setNodeLocalId(nodeLocalId);
							// on construit le id du Parent, de ce node Courant, pour l'association.
							String parentId = "";
							for (int i = 0; i < idSplit.length - 1; i++) {
								parentId = parentId.concat(idSplit[i]);
							}
							node.setNbEigenPoints(nbNodeEigenPoint);
							node.setDepth(depth);
							Path filePath = node.findConcatenateFullPath(serOctree.getPathTopDir());
							node.setFile(filePath);
							node.setDataIndex(Long.parseLong(lineSplit[1]));
							node.setEndDepthOfTopConcat(m_endDepthOfTopConcat);
							node.setConcatenationStep(m_concatanationStep);

							setConcatenationMethodType(m_concatenationMethodType);

							nodeMap.put(nodeGlobalId, node);
						}
					}
					lineCounter++;
				}
			}
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}

		Set<Map.Entry<String, RvPointCloudOctreeNode>> set = nodeMap.entrySet();
		// link each node to its parent, creating the missing parents.
		for (Map.Entry<String, RvPointCloudOctreeNode> tMapEntry : set) {
			String nodeId = tMapEntry.getKey();
			RvPointCloudOctreeNode node = tMapEntry.getValue();
			if (node != null) {
				if (nodeId.equals("0")) {
					m_root = node;

				} else {
					String parentId = calcParentID(nodeId);
					RvPointCloudOctreeNode fatherNode = nodeMap.get(parentId);
					if (fatherNode == null) {
						String[] idSplit = parentId.split("");
						ArrayList<Byte> familyTree = new ArrayList<Byte>();
						for (int i = 0; i < idSplit.length; i++) {
							familyTree.add(Byte.parseByte(idSplit[i]));
						}
						int depth = idSplit.length - 1;
						RvBoundingBox bbNode = RvPointCloudOctreeNode.getBoundingBoxOctree(depth, familyTree, bb);
						fatherNode = createNode(bbNode);
						byte nodeLocalId = familyTree.get(depth);
						fatherNode.setNodeLocalId(nodeLocalId);
						RvPointCloudOctreeNode nParent = nodeMap.get(calcParentID(parentId));
						fatherNode.setParent(nParent);
						if (nParent != null) {
							nParent.setChild(fatherNode.getNodeLocalId(), fatherNode);
						}
						fatherNode.setNbEigenPoints(0);
						fatherNode.setDepth(depth);
						Path filePath = fatherNode.findConcatenateFullPath(parentPath);
						fatherNode.setFile(filePath);
						fatherNode.setEndDepthOfTopConcat(m_endDepthOfTopConcat);

					}
					node.setParent(fatherNode);
					node.getParent().setChild(node.getNodeLocalId(), node);
				}
			}
		}
		System.out.println("Building Octree Done");
		m_isOctreeReady = true;
		return true;
	}

	//endregion

	@Override
	public Object getValue(IProperty prop) {
		RvOctreeContext.PointCloudOctreeProperty propOctree = prop.as(RvOctreeContext.PointCloudOctreeProperty.class);
		// Properties that are not octree properties fall back to element properties, then to the
		// default getter.
		if (propOctree == null) {
			RvDEElement.ElementProperty propEl = prop.as(RvDEElement.ElementProperty.class);
			if (propEl == null) {
				return IRvPropertyGetter.defaultGet(prop, this);
			} else {
				switch (propEl) {
					case DRAWN_IN_3D:
						return isShownIn3D();
					case COLOR:
						return defaultContext().getColor();
					default:
						return null;
				}
			}
		}
		switch (propOctree) {
			case NAME:
				return userName();
			case ACQUISITION_KEY:
				return acquisitionKey();
			case ROOT_DIR:
				return getRootDir();
			case NB_POINTS:
				return getTotalPoints();
			case COLORIZED:
				return defaultContext().isColorized();
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
		return defaultContext().setValue(prop, newValue, bInformWorld);
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		return defaultContext().isPropertyEditable(prop, context);
	}

	/**
	 * This is a convenient method for setting the value of the boolean isDisplayed on the scene panel.
	 *
	 * @param isDisplayed
	 */
	public boolean setShownIn3D(Boolean isDisplayed) {
		return defaultContext().setShownIn3D(isDisplayed);
	}
	//endregion

	//region Display

	public Boolean isShownIn3D() {
		return defaultContext().isShownIn3D();
	}

	public boolean isShownIn3D(@NotNull RvAppState appState) {
		return defaultContext().isShownIn3D(appState);
	}

	public boolean setColor(Color clr, boolean bInformWorld) {
		return defaultContext().setColor(clr, bInformWorld);
	}
	//endregion

	// region GetPicked Point Method
	public errorCodes iterateOverNodes(IRvNodeScorer scorer, Predicate<RvOctreeNode> cbPartake) {
		try {
			// A node rejected by the scorer is never passed to cbPartake.
			Predicate<RvOctreeNode> cbPartakeIfVisible = node -> {
				if (!scorer.test(node)) {
					return false;
				}
				return cbPartake.test(node);
			};
			m_root.walkDescendants(cbPartakeIfVisible, new IntRange());
		} catch (RvOCLException e) {
			Rvlog.logger.error("error in iterateOverNodes");
			Rvlog.logger.error(Rvlog.toString(e));
			// OpenCL failures become an error code instead of propagating.
			return e.getErrorCode();
		}
		return errorCodes.SUCCESS;
	}
	//endregion

	//region loading points
	/**
	 * @param volumes   récupérées dans les sceneObjects.
	 * @param fGridSize - parameter for choosing the granularity wanted.
	 */
	public OctreeLoadNodeLists getFastNodeListIntersectingVolumes(List<RegionContainer> volumes, float fGridSize) {
		// Searches only depths 0 through the end of the top concatenation.
		return getNodeListIntersectingVolumes(volumes, new IntRange(0, m_endDepthOfTopConcat), fGridSize);
	}

	/**
	 * Retourne une liste de nodes dont la granularité est celle désirée et dont la BB du node
	 * intersecte toutes les volumes des sceneObject.
	 */
	public OctreeLoadNodeLists getNodeListIntersectingVolumes(List<RegionContainer> volumes, IntRange iRange, float fGridSize) {
		// A null volume list gives null, not an empty result.
		if (volumes == null) {
			return null;
		}
		// récupère tous les nodes dans les volumes
		OctreeLoadNodeLists octreeLoadNodeLists = new OctreeLoadNodeLists();
		// The range's max is passed before its min, following the node method's parameter order.
		m_root.updateNodeListIntersectingFast(volumes, octreeLoadNodeLists, fGridSize, iRange.max(), iRange.min());
		return octreeLoadNodeLists;
	}

	public boolean updateAllDisplayedNodesBranchGroups(Iterable<RvCanvas3D> canvasses) {
		for (RvCanvas3D canvas : canvasses) {
			canvas.panel().updateOctreeItemAndPointCloudDisplayed(false);
		}
		return true;
	}

	//endregion

	//region builders toolkit

	/**
	 * Checks whether a folder holds an octree in one of the formats. See {@link RvSpatialIndexingPointGroupFormat}
	 *
	 * @param spatialIndexFolder the folder that contains the octree
	 * @return true if the folder actually contains an octree.
	 */
	public static boolean isOctreeFolder(Path spatialIndexFolder) {
		if (spatialIndexFolder == null) {
			Rvlog.logger.warn("null path given to isOctreeFolder.");
			// Logs the caller's stack so a null path can be traced.
			Rvlog.logger.warn(Rvlog.toString(new Throwable("See stack :")));
			return false;
		}
		// Checks the V1 header first, then legacy; either one present is enough.
		for (RvSpatialIndexingPointGroupFormat groupFormat : new RvSpatialIndexingPointGroupFormat[]{
				RvSpatialIndexingPointGroupFormat.OCTREE_V1,
				RvSpatialIndexingPointGroupFormat.OCTREE_LEGACY}) {
			String mainHeaderFileName = groupFormat.getMainHeaderFileName();
			if (mainHeaderFileName != null) {
				File index = spatialIndexFolder.resolve(mainHeaderFileName).toFile();
				if (index.exists()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds an octree from a folder, given the format. See {@link RvSpatialIndexingPointGroupFormat}
	 *
	 * @param serOctree The octree builder, filled with info.
	 */
	protected static <T extends RvPointCloudOctree> T buildOctreeFromFlatFolders(RvOctreeSerializer<T> serOctree) {
		switch (serOctree.getGroupFormat()) {
			// A legacy octree cannot be rebuilt from flat folders, so this gives null.
			case OCTREE_LEGACY:
				// old format cannot be built from folder
				return null;
			case OCTREE_V1:
				return buildOctreeFromFlatFoldersV1(serOctree);
			default:
				return null;
		}
	}

	protected int calcDepthMax() {
		m_depthMax = IRvOctree.calcDepthMax(getRoot());
		return m_depthMax;
	}

	//V1 method

	/**
	 * @param serOctree :all the parameters necessary to build exist in it
	 */
	private static <T extends RvPointCloudOctree> T buildOctreeFromFlatFoldersV1(RvOctreeSerializer<T> serOctree) {
		DataInputStream in = serOctree.m_input;
		T oc = null;
		try {
			readBlockSmallNodeIndex(in, serOctree);
			oc = pointNodesToFiles(serOctree);
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return oc;
	}

	/**
	 * @param serOctree :all the parameters necessary to build exist in it
	 */

	private static <T extends RvPointCloudOctree> T pointNodesToFiles(RvOctreeSerializer<T> serOctree) {
		Map<String, Point2l> smallNodesMap = serOctree.m_smallNodesMap;
		if (smallNodesMap == null) {
			return null;
		}

		//Exploring the folder.
		try (
				Stream<Path> allNodes = Files.walk(serOctree.getPathTopDir())
						.filter(path -> serOctree.m_flatNodeExt.isFileExtension(path))
						.sorted(flatNodePathComparator)) {
			// region Exploring the files and creating elements for each point files.
			// Check flat files
			noFiles:
			{
				List<File> dataFiles = allNodes.map(Path::toFile).collect(Collectors.toList());
				if (dataFiles.isEmpty()) {
					Rvlog.logger.error("error : no node files in the octree at path : " + serOctree.getPathTopDir());
					break noFiles;
				}
				noOctree:
				{
					T oc = serOctree.getNewInstance();
					if (oc == null) {
						break noOctree;
					}
					oc.initFromLoadInfo(serOctree);
					oc.setConcatenationMethodType(serOctree.getConcatType());
					// this assumes that the files are encountered in preorder (all descendants of first child, then move to next child).
					Stack<RvPointCloudOctreeNode> buildingStack = new Stack<>();

					RvPointCloudOctreeNode currentTop = null;
					IRvSpatialIndexingFormat rootFormat = serOctree.getFormat(0);
					if (smallNodesMap.containsKey("0")) {
						// Removing the root from the small-node map keeps flushSmallNodes from
						// creating it a second time.
						Point2l posAndSize = smallNodesMap.remove("0");
						// the root node is stored among the small nodes.
						oc.initRoot(serOctree.m_BB);
						currentTop = oc.getRoot();
						currentTop.set(serOctree.getMainFile().toPath(), posAndSize.x, posAndSize.y, null, (byte) 0, rootFormat, true);
						buildingStack.add(currentTop);
					}
					for (File dataFile : dataFiles) {
						String fullId = FilenameUtils.getBaseName(dataFile.getName());
						createOneNode(fullId, dataFile, serOctree, oc, rootFormat, buildingStack);
					}
					//endregion

					// region Handling small nodes (in their file)
					flushSmallNodes(serOctree, oc);
					int iMaxDepth = oc.calcDepthMax();
					oc.calcTotalPoints();
					// The serializer's depth limit and per-depth formats are brought in line with
					// the depth actually built.
					serOctree.m_iLimitDepth = iMaxDepth;
					serOctree.setRangedMeta(serOctree.getRangedMeta(), iMaxDepth, serOctree.getFormat(0).getClass());
					// endregion
					return oc;
				}
			}
			// endregion
		} catch (Exception e) {
			Rvlog.logger.error("buildOctreeFromFlatFolders exception:");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
		return null;
	}

	//region calc total points
	/**
	 * @return Total nb of points in this this octree and all of its descendants.
	 */
	public long calcTotalPoints() {

		return getRoot().calcTotalPoints();
	}

	/**
	 * @return Total nb of points in this this octree and all of its descendants.
	 */
	public long getTotalPoints() {

		return getRoot().getNbEigenAndDescendantPoints();

	}
	//endregion

	//endregion

	//region static methods

	/**
	 * Creates the remaining small nodes, whose points are stored in the main file.
	 */
	private static <T extends RvPointCloudOctree> void flushSmallNodes(RvOctreeSerializer<T> serOctree, T oc) {
		// Sorting by id creates parents before their children ("03" before "031"), so getNodeById
		// finds each parent.
		Stream<Map.Entry<String, Point2l>> allNodes = serOctree.m_smallNodesMap.entrySet().stream().sorted(Map.Entry.comparingByKey(String::compareTo));
		allNodes.forEach(entry -> {
			String nodeID = entry.getKey();
			Point2l posAndSize = entry.getValue();
			// The parent must already exist, either as a file node or as a small node flushed
			// earlier.
			RvOctreeNode parent = oc.getNodeById(calcParentID(nodeID));
			byte localId = calcLocalID(nodeID);
			RvBoundingBox bounds = parent.getBoundingBoxOctreeOfChild(localId);
			// in the case of small nodes, no need to create and write into yet another file.
			RvPointCloudOctreeNode node = oc.createNode(bounds);
			node.set(serOctree.getMainFile().toPath(), posAndSize.x, posAndSize.y, parent, localId, serOctree.getFormat(0), true);
		});
	}

	//endregion

	//region file reading and writing

	private static String calcParentID(String nodeID) {
		// Drops the last digit: "0213" gives "021", and "0" gives "". The id must not be empty.
		return nodeID.substring(0, nodeID.length() - 1);
	}

	//endregion

	//region attributes

	/**
	 * Creates the node of the given flat file, along with the missing intermediate small nodes, and pushes it on the building stack.
	 *
	 * @return the created node
	 * @throws Exception if the node cannot be attached to the octree
	 */
	private static <T extends RvPointCloudOctree> RvPointCloudOctreeNode createOneNode(String fullId, File dataFile,
	                                                                                   RvOctreeSerializer<T> serOctree, T oc, IRvSpatialIndexingFormat rootFormat, Stack<RvPointCloudOctreeNode> buildingStack)
			throws Exception {

		Byte localId = calcLocalID(fullId);

		RvBoundingBox bb = serOctree.m_BB;
		Map<String, Point2l> smallNodesMap = serOctree.m_smallNodesMap;
		Path smallNodesFilePath = serOctree.m_fileCur.toPath();
		RvPointCloudOctreeNode node;
		RvPointCloudOctreeNode currentTop = null;
		if (!buildingStack.isEmpty()) {
			// #region finding the parent, and creating middle nodes as necessary
			currentTop = buildingStack.peek();
			// Pops finished branches until the top is an ancestor of this id; this only works
			// because files arrive in preorder. If no stacked node qualifies, the stack empties,
			// peek throws EmptyStackException, and the caller turns that into a null result.
			while (!RvOctreeNode.isAncestor(currentTop, fullId)) {
				buildingStack.pop();
				currentTop = buildingStack.peek();
			}
			// When the top is an ancestor but not the direct parent, the nodes in between have no
			// file of their own and must come from the small-node map.
			if (!RvOctreeNode.isParent(currentTop, fullId)) {
				String topId = currentTop.getNodeStringGlobalId();
				// Example: top "02" and file "02135" give the difference "135"; dropping its last
				// digit leaves "13", so "021" and then "0213" are created.
				String difference = fullId.replaceFirst(topId, "");
				// An empty difference means this id equals the top's id, i.e. two files with the
				// same name.
				if (difference.isEmpty()) {
					throw new Exception(
							"Error: two files of the same name exist! Did you clear the folder before creating a new octree?");
				}
				// handles small nodes
				String[] split = calcParentID(difference).split("");
				for (String lId : split) {

					topId = topId.concat(lId);
					byte ilId = Byte.parseByte(lId);
					Point2l posAndSize = smallNodesMap.remove(topId);
					if (posAndSize == null) {
						Rvlog.logger.error("and we couldn't find the missing links in smallNodes: " + String.join(", ", difference));
						throw new Exception("nodes are not parent : " + topId + ", " + fullId);
					}
					//Creating intermediary nodes and adding to the stack.
					bb = currentTop.getBoundingBoxOctreeOfChild(ilId);
					RvPointCloudOctreeNode node1 = oc.createNode(bb);
					node1.set(smallNodesFilePath, posAndSize.x, posAndSize.y, currentTop, ilId, rootFormat, true);
					// Each intermediate node becomes the new top, so the next one and finally the
					// file node are attached beneath it.
					currentTop = buildingStack.push(node1);
				}
				// endregion
			}
			// endregion
			// Creating the node

			bb = currentTop.getBoundingBoxOctreeOfChild(localId);
			node = oc.createNode(bb);

		} else {

			// With an empty stack, the first file in name order has to be the root "0".
			if (!"0".equals(fullId)) {
				throw new Exception("Error: no '0.oc' file found!");
			}
			Rvlog.logger.debug("Created root node from flat list.");
			oc.initRoot(bb);
			node = oc.getRoot();
		}
		// A file node owns its whole file: it is read from offset 0 for the file's full length.
		// For the root, currentTop is still null, so it has no parent.
		node.set(dataFile.toPath(), 0L, dataFile.length(), currentTop, localId, rootFormat, false);

		// pushing the node to the building stack
		return buildingStack.push(node);
	}

	/**
	 * The last digit of a node id is its local id.
	 */
	private static byte calcLocalID(String srcNodeId) {
		// Node ids hold one decimal digit per level; a non-digit last character throws
		// NumberFormatException.
		return Byte.parseByte(srcNodeId.substring(srcNodeId.length() - 1));
	}

	private static int readBlockSmallNodeIndex(DataInputStream in, RvOctreeSerializer<?> serOctree)
			throws IOException {
		Map<String, Point2l> smallNodesMap = new HashMap<>();
		String sExt = RvRangedPointRecordAttribute.readStringUTF16(in);
		serOctree.m_numSmallNodes = in.readInt();
		for (int i = 0; i < serOctree.m_numSmallNodes; i++) {
			long globalID = in.readLong();
			// Position and size are stored as 32-bit ints and widened to long here.
			long pos = in.readInt();
			long byteSize = in.readInt();
			// Stored positions are relative to the node block, so the block start is added to make
			// them absolute offsets into the main file.
			pos += serOctree.m_iNodeBytePosition;
			smallNodesMap.put(RvPointCloudOctreeNode.getNodeGlobalIdFromLong(globalID), new Point2l(pos, byteSize));
		}
		serOctree.m_flatNodeExt = new IRvFileExt.RvFileExt(sExt);
		// Header bytes consumed: the extension as UTF-16 (2 bytes per char), one count byte, the
		// 4-byte node count, then 16 bytes per entry (8-byte id, 4-byte position, 4-byte size).
		// For a 2-char extension and 3 small nodes: 2*2 + 1 + 4 + 3*16 = 57 bytes.
		serOctree.m_iFilePosition += (sExt.length() * 2 + 1/*count of extension bytes*/ + 4)
				+ serOctree.m_numSmallNodes * (8 + 4 + 4);
		serOctree.m_smallNodesMap = smallNodesMap;
		return 0;
	}

	/**
	 * Copies the loading information of the serializer into this octree.
	 */
	public <T extends RvPointCloudOctree> void initFromLoadInfo(RvOctreeSerializer<T> serOctree) {
		m_rangedMeta = serOctree.getRangedMeta();
		m_flatRecordFormats = serOctree.getFormatsFlat();
		setConcatenationMethodType(serOctree.getConcatType());
		m_gridSize = serOctree.m_params.gridSize;
		m_metadata = serOctree.m_metadataSet;
		m_groupFormat = serOctree.getGroupFormat();
		m_sourceType = serOctree.m_params.m_sourceType;
	}

	//endregion

	//region smallNodes

	static final Comparator<? super Path> flatNodePathComparator = (pathA, pathB) -> {
		// Plain string order on names, e.g. "02.oc" before "021.oc" before "03.oc".
		final String nameA = pathA.toFile().getName();
		final String nameB = pathB.toFile().getName();
		return nameA.compareTo(nameB);
	};

	//endregion

	//region simple concatenation

	static final Comparator<? super Path> lblNodePathComparator = (pathA, pathB) -> {
		// Compares the numbers embedded in names like "points.9.index.txt" numerically, so 9 sorts
		// before 10, which plain name order would not do.
		final String numA = pathA.toFile().getName().replaceFirst("points.", "").replace(".index.txt", "");
		final String numB = pathB.toFile().getName().replaceFirst("points.", "").replace(".index.txt", "");
		return Integer.compare(Integer.parseInt(numA), Integer.parseInt(numB));
	};

	protected static <T extends RvPointCloudOctree> T loadOctreeFromSimpleConcat(RvOctreeSerializer<T> serOctree) {
		switch (serOctree.getGroupFormat()) {
			case OCTREE_V1:
				return loadOctreeFromFiles(serOctree);
			default:
				Rvlog.logger.error("error : Unknown group format for building octree: " + serOctree.getGroupFormat());
				return null;
		}
	}

	//endregion

	//region concatenation V1

	/**
	 * Loads the point cloud octree described by the given serializer, reading its node index.
	 *
	 * @param serOctree Octree builder, with info for the given folder.
	 * @return the built octree.
	 */
	public static <T extends RvPointCloudOctree> T loadOctreeFromFiles(RvOctreeSerializer<T> serOctree) {

		// A serializer can produce only one octree.
		if (serOctree.getOctree() != null) {
			Rvlog.logger.error("An octree is already associated with this serOctree.");
			return null;
		}
		T oc = serOctree.getNewInstance();
		if (oc == null) {
			return null;
		}
		oc.initFromLoadInfo(serOctree);
		Rvlog.logger.debug("Created root");
		oc.initRoot(serOctree.m_BB);
		RvPointCloudOctreeNode rootNode = oc.getRoot();
		rootNode.setNodeLocalId((byte) 0);
		try {
			// A false result still returns the partially filled octree. Read and parse exceptions
			// return null instead.
			if (!serOctree.readNodeIndexV1(oc, rootNode)) {
				Rvlog.logger.error("Walking the nodes did not complete properly! Octree may be incomplete with some nodes unfilled.");
			}
			serOctree.closeCurrentFile();
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException | IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
		oc.calcDepthMax();
		oc.calcTotalPoints();
		return oc;
	}

	private static Map<String, Point2l> readNodeMap(File file) {
		//Reading the index of smaller nodes for allocation
		try (FileReader fileReader = new FileReader(file); BufferedReader reader = new BufferedReader(fileReader)) {
			// The map key is the node id string.
			Function<String[], String> keyMapper = split -> split[0];
			Function<String[], Point2l> valueMapper = split -> new Point2l(Long.parseLong(split[1]), Long.parseLong(split[2]));
			// Each line is "id position size". A duplicate id makes toMap throw
			// IllegalStateException, which is not among the caught exceptions.
			return reader
					.lines()
					.map(line -> line.split(" "))
					.collect(Collectors.toMap(keyMapper, valueMapper))
			;
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException | IOException e) {
			Rvlog.logger.error("error reading smallNodes for the octree at path : " + file.getAbsolutePath() + " :");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	//endregion

	private RandomAccessFile getRAF(Path path) throws FileNotFoundException {
		// Holding the map lock makes the lookup and the put atomic, so each path gets only one
		// open handle.
		synchronized (m_fileRAFMap) {
			RandomAccessFile raf = m_fileRAFMap.get(path);
			if (raf == null) {
				raf = new RandomAccessFile(path.toFile(), "r");
				m_fileRAFMap.put(path, raf);
				Rvlog.logger.debug("RAF opened: " + path.toString());
			}
			return raf;
		}
	}

	public boolean closeRAF(Path path) {
		synchronized (m_fileRAFMap) {
			RandomAccessFile raf = m_fileRAFMap.get(path);
			if (raf != null) {
				try {
					// The handle is removed before closing so no other thread can fetch a handle
					// that is being closed. Returns false when the path was not open or close
					// failed.
					m_fileRAFMap.remove(path);
					raf.close();
					return true;
				} catch (IOException e) {
					Rvlog.logger.error(path + ": " + Rvlog.toString(e));
				}
			}
			return false;
		}
	}

	/**
	 * Synchronously reading an array of bytes from the path, and position given.
	 *
	 * @param path  the path to the file
	 * @param bytes the buffer to write into the file
	 * @param iPos  the initial position to read from
	 * @return true if the reading was a success, false if it failed.
	 */
	public boolean readBytesWithRAF(Path path, byte[] bytes, long iPos) {
		// Two attempts at most. If the first fails and a cached handle was closed, the retry opens
		// a fresh handle. If nothing was cached, the read is abandoned.
		for (int counter = 0; counter <= 1; ++counter) {
			try {
				RandomAccessFile raf = getRAF(path);
				// need to synchronize on the file itself
				// since switching active file can generate RAF suddenly being closed.
				// To prevent this, we need to be sure not to do anything while the read protocol is being performed.
				synchronized (raf) {
					raf.seek(iPos);
					raf.readFully(bytes);
				}
				return true;
			} catch (Exception e) {
				if (closeRAF(path)) {
					continue;
				}
				Rvlog.logger.error(path + ": " + Rvlog.toString(e));
				break;
			}
		}
		Rvlog.logger.error("Unable to open octree file: " + path);
		return false;
	}

	public void releaseAllRAFS() {
		synchronized (m_fileRAFMap) {
			// A failed close is only logged; the remaining handles are still closed and the map is
			// emptied.
			m_fileRAFMap.forEach((path, raf) -> {
				try {
					raf.close();
				} catch (IOException e) {
					Rvlog.logger.error("error in releaseAllRAFS");
					Rvlog.logger.error(Rvlog.toString(e));
				}
			});
			m_fileRAFMap.clear();
		}
	}

	public byte[] readNodeBytes(Path path, int lenBytes, long iPos) {
		IRvFileExt.RvFileExt ext = IRvFileExt.RvFileExt.getExtension(path.toFile());
		boolean bShouldRAF = RvOctreeSerializer.EXT_MSO.equals(ext);
		boolean bAlreadyRAF = m_fileRAFMap.containsKey(path);
		byte[] nodeBytes;
		// Uses a cached RandomAccessFile when one is already open for this path, when the
		// extension is MSO, or when concatenation is SIZE_LIMIT. Otherwise it does a one-shot
		// buffered read. Returns null if the RAF read fails.
		if (bAlreadyRAF || bShouldRAF || getConcatenationMethodType() == RvPointCloudOctreeNode.ConcatenationMethodType.SIZE_LIMIT) {
			// lenBytes must not be negative, or the allocation throws NegativeArraySizeException.
			nodeBytes = new byte[lenBytes];
			if (!readBytesWithRAF(path, nodeBytes, iPos)) {
				return null;
			}
		} else {
			String filePath = path.toString();
			nodeBytes = RvIOHelper.binaryFile2byteBuffer(filePath, iPos, lenBytes, false);
		}
		return nodeBytes;
	}

	/**
	 * @return the default octree context, used to describe the whole octree.
	 */
	@NotNull
	public RvOctreeContext defaultContext() {
		return m_defaultContext;
	}

	public static RvPointCloudIndexingOctree cloneOctree(RvPointCloudOctree octSource, UnaryOperator<RvOctreeNode> cbCloner) {
		RvPointCloudIndexingOctree octDest = new RvPointCloudIndexingOctree();
		// cloning the full tree
		RvOctreeNode.WalkingMethod.cloneTree(octDest, octSource, cbCloner);
		octDest.m_sourceType = octSource.getSourceType();
		octDest.m_gridSize = octSource.getGridSize();
		// sanity check :
		long numNodes = octDest.calcNumNodes();
		octDest.calcDepthMax();
		// A mismatch in depth or node count is only logged; the clone is still returned.
		if ((octDest.getDepthMax() != octSource.getDepthMax()) || (numNodes != octSource.calcNumNodes())) {
			Rvlog.logger.error("Mismatch in octree structure!");
		}
		return octDest;
	}

	public Path getRootDir() {
		// Null without a spatial indexing helper.
		return m_spatialIndexingHelper != null ? m_spatialIndexingHelper.getRootDir() : null;
	}

	/**
	 * Not supported by this octree.
	 */
	@Override
	public void cleanBufferedData() {

		throw new UnsupportedOperationException();
	}

	@Override
	public String acquisitionKey() {
		// Gives "" rather than null when there is no helper or no key.
		return m_spatialIndexingHelper != null && m_spatialIndexingHelper.acquisitionKey() != null
				? m_spatialIndexingHelper.acquisitionKey() :
				"";
	}

	@Override
	public boolean isVisitingModeAvailable() {
		throw new RvUtilExceptions.NotImplementedException();
	}

	@Override
	public RvPointCloudOctree getOctree() {
		return this;
	}

	//region IRvOctree Implementation
	@Override
	public void getSpatialIndexingRecords(
			List<RegionContainer> insideTheseVolumes,
			List<RegionContainer> outsideTheseVolumes,
			List<IRvSpatialIndexingRecord> recordsInside,
			boolean bFilteredWithMask,
			int mask,
			Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> processTransform,
			int granularity) {

		throw new UnsupportedOperationException();
	}

	@Override
	public IRvSpatialIndexingRecord getPickedPoint(
			Points.Point3d eyeInDataSystem,
			Vectors.Vector3d directionInDataSystem,
			double distanceToPivotMin,
			double distanceToPivotMax,
			float neighborhoodRadiusAt1meterRange,
			boolean bFilteredWithMask,
			int mask,
			int pickShape,
			RvLocator locator,
			boolean bOnlyDisplayedNodes,
			List<RegionContainer> insideVolumes,
			IRvRegion.IntersectMode intersectMode,
			List<RegionContainer> outsideVolumes,
			Predicate<IRvSpatialIndexingRecord> layerPredicate) {

		throw new UnsupportedOperationException();
	}

	//endregion

	@Override
	public void setProject(RvProject project) {
		m_project = project;
	}

	@Override
	public RvProject getProject() {
		return m_project;
	}

	@Override
	public RvOctreeNode setRoot(RvOctreeNode nodeRoot) {
		// The root can only be set once, so initRoot throws on an octree that already has a root.
		// clear() keeps the root, so initRoot cannot follow it either.
		if (m_root != null || !(nodeRoot instanceof RvPointCloudOctreeNode)) {
			throw new UnsupportedOperationException("Cannot overwrite an existing root node!");
		}
		m_root = (RvPointCloudOctreeNode) nodeRoot;
		// The root always has no parent and local id 0, and its global id is recomputed from
		// these.
		m_root.setParent(null);
		m_root.setNodeLocalId((byte) 0);
		m_root.computeNodeID();
		return m_root;
	}

	//region display
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(RvOctreeContext.PointCloudOctreeProperty.values());
	}

	@Override
	public String contextDependentType() {
		return "PointCloudOctree";
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
		List<IRvMenuItem> vEntries = new ArrayList<IRvMenuItem>();
		RvAppState appState = RvAppState.getCurrent();
		// No entries without an app state, the point-cloud feature or a visiting mode. The 360 and
		// 2D views also require the POC or debug feature.
		if (appState == null || !Feature.POINT_CLOUD.isAvailable()) {
			return vEntries;
		}
		if (!RvProjectManager.getCurrent().isVisitingModeAvailable()) {
			return vEntries;
		}
		boolean isPocAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
		if (isPocAvailable) {
			RvOctreeContext.addEntriesMainOctreeView360(vEntries, getProject());
			RvOctreeContext.addEntriesMainOctreeView2D(vEntries, getProject());
		}
		RvOctreeContext.addEntriesMainOctreeView3D(vEntries, getProject());
		addEntryReload(vEntries, getProject());
		return vEntries;
	} //endregion

	public static void addEntryReload(List<IRvMenuItem> contextualMenuItems, RvProject project) {
		RvAppState as = RvAppState.getCurrent();
		// The reload entry appears only in editor mode or when MSCREATOR is available, and only
		// with both a project and an app state.
		if (project == null || as == null || !as.getEditorMode() && !Feature.MSCREATOR.isAvailable()) {
			return;
		}
		Runnable r = project::reloadPointCloud;
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(new RvTranslation("ContextualMenuManager.ttc.reloadOctree"), false, "icons/contextmenu/refresh.png", r);
		contextualMenuItems.add(menuItem);
	}

	@Override
	public Object invoke(String methodName, String... args) {
		switch (methodName) {
			case "userName":
				return userName();
			case "getName":
			case "getTranslatedName":
			case "name":
				return "";
			case "type":
			case "contextDependentType":
				return contextDependentType();
			case "getAttribute":
			case "getAttributeString":
				// The arguments are invoked in turn as a method name plus its own arguments.
				// Unknown names give "".
				return args.length > 0 ? invoke(args) : "";
			case "isDisplayedInTopViewStr":
				return defaultContext().isDisplayedInTopViewStr();
			case "isDisplayedInPovViewStr":
				return defaultContext().isDisplayedInPovViewStr();
			case "isDisplayedIn3DViewStr":
				return defaultContext().isDisplayedIn3DViewStr();
			case "isMainCampaignPointCloudDisplayedStr":
				return defaultContext().isMainCampaignPointCloudDisplayedStr();
		}
		return "";
	}

	public String userName() {
		return "Point Cloud";
	}
	//endregion

	/**
	 * Returns the granularity of a whole octree, i.e size in meters of the finest node.
	 *
	 * @return the value of the smallest nodes of the octree, e.g a size in meters.
	 */
	@Override
	public double getTinySize() {
		// -1 means the depth has not been computed yet; it is calculated lazily here.
		if (m_depthMax == -1) {
			calcDepthMax();
		}
		return getNodeSize(m_depthMax);
	}

	public static class OctreePointInfo extends Observable {

		private static final long MAX_DISPLAY_POINTS = 5000000L;

		//region Nodes count
		private int m_nbBoundingBoxPoints = 0;

		public OctreePointInfo(Observer pcInfoObserver) {
			if (pcInfoObserver != null) {
				addObserver(pcInfoObserver);
			}
		}

		//endregion

		//region Display properties
		private int m_displaySettings = RvPointCloudOctree.DISPLAY_POINTS;

		public void setDisplaySettings(int val) {
			m_displaySettings = val;
		}

		public int getDisplaySettings() {
			return m_displaySettings;
		}

		public int getNbBoundingBoxPoints() {
			return m_nbBoundingBoxPoints;
		}
		//endregion

		//region Size stats

		private long m_nbDisplayPoints = 0L;

		public long getNbDisplayPoints() {
			return m_nbDisplayPoints;
		}

		public void setNbDisplayPoints(long val) {
			m_nbDisplayPoints = val;
		}

		private int m_nbDisplayNodes = 0;

		public int getNbDisplayNodes() {
			return m_nbDisplayNodes;
		}
		//endregion

		//region Caching stats

		private long m_timeSpentInwrites = 0L;

		public long getTimeSpentInWrites() {
			return m_timeSpentInwrites;
		}

		private long m_bytesWritten = 0L;

		public long getbytesWritten() {
			return m_bytesWritten;
		}
		//endregion

		public long getMaxDisplayPoints() {
			return m_maxDisplayPoints;
		}

		public void setMaxDisplayPoints(long val) {
			m_maxDisplayPoints = val;
		}

		private long m_maxDisplayPoints = MAX_DISPLAY_POINTS;

		public void updated() {
			// setChanged must come first, or notifyObservers does nothing.
			setChanged();
			notifyObservers();
		}

		public void logWrites(long time, long bytes) {
			m_timeSpentInwrites += time;
			m_bytesWritten += bytes;
		}

		private double m_pointSizeRatio;

		public void setPointSizeRatio(double pointSizeRatio) {
			m_pointSizeRatio = pointSizeRatio;
		}

		public double getPointSizeRatio() {
			return m_pointSizeRatio;
		}

		public boolean isDisplayBB() {
			if ((getDisplaySettings() & DISPLAY_BOUNDS) != 0) {
				return true;
			}
			return false;
		}

		public boolean isDisplayPoints() {
			if ((getDisplaySettings() & DISPLAY_POINTS) != 0) {
				return true;
			}
			return false;
		}

		public void setDisplayBB(boolean value) {
			if (value) {
				m_displaySettings |= DISPLAY_BOUNDS;
			} else {
				m_displaySettings &= ~DISPLAY_BOUNDS;
			}
		}

		public void setDisplayPoints(boolean value) {
			if (value) {
				m_displaySettings |= DISPLAY_POINTS;
			} else {
				m_displaySettings &= ~DISPLAY_POINTS;
			}
		}
	}

	/**
	 * The list of nodes that definitely intersect the region of interest is the nodeListIncluded,<br>
	 * whereas the excluded list holds the nodes fully outside of it.
	 */
	@Deprecated
	public static class OctreeLoadNodeLists {

		/**
		 * TreeSet requires the nodes to be mutually comparable; adding non-comparable nodes throws
		 * ClassCastException.
		 */
		private Set<RvPointCloudOctreeNode> m_nodeListIncluded = new TreeSet<>();
		private Set<RvPointCloudOctreeNode> m_nodeListExcluded = new TreeSet<>();

		public Set<RvPointCloudOctreeNode> getNodesTouching() {
			return m_nodeListIncluded;
		}

		public Set<RvPointCloudOctreeNode> getFullyExcludedNodes() {
			return m_nodeListExcluded;
		}

	}

}
