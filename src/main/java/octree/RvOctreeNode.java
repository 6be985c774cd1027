/*
 * Base class for the nodes of an octree. Each node holds a bounding box, up to eight children
 * indexed by a 3-bit octant code, a parent link, a depth, and identifiers built from the chain of
 * local ids. It also keeps a concurrent map whose keys are the components stored in the node.
 * Children are attached through setChild, which sets the child's local id and then its parent;
 * setParent recomputes depth and the integer id from the parent, so parents must be attached
 * before their descendants for these values to agree. Traversals go through the WalkingMethod
 * strategies, where a callback returning false prunes that node's subtree. Region, point, ray and
 * picking queries recurse over the children using getBoundingBox(true). Octant arithmetic uses bit
 * 1 for x, 2 for y and 4 for z.
 */
package octree;

import static algo.IRvRegion.IntersectState.INCLUDED;
import static algo.IRvRegion.IntersectState.PARTIALLY;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static util.geom.RvUtilGeom.SQRT3;
import static util.geom.RvUtilGeom.distance;
import static util.logging.Rvlog.logger;

import algo.IRvRegion.IntersectState;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3DSupportFields;

import lorranix.RegionContainer;

/**
 * One node in the octree
 *
 */
public abstract class RvOctreeNode {

  /**
   * Traversal strategies. Each one tests nodes with the predicate and descends below a node only
   * when the predicate returns true for it. With skiproot the start node is not tested, and its
   * children are tested as usual.
   */
  public enum WalkingMethod {

    /**
     * Tests all direct children of a node first, then recurses into each accepted child in order.
     * Siblings are therefore tested before their subtrees, but this is not a global level order:
     * the whole subtree of the first accepted child is finished before the second child's children
     * are tested.
     */
    BREADTH_FIRST {
      @Override
      void walkTree(final RvOctreeNode node, final Predicate<RvOctreeNode> callback,
          final boolean skiproot) {
        if (skiproot || callback.test(node)) walkChildren(node, callback);
      }

      private void walkChildren(final RvOctreeNode node, final Predicate<RvOctreeNode> callback) {
        final List<RvOctreeNode> toCheck = new ArrayList<>(NB_CHILDREN);
        // A null array occurs after clear(); such a node simply ends the walk on that branch.
        if (node.getChildren() == null) return;
        for (final RvOctreeNode c : node.getChildren()) {
          if (c != null && callback.test(c)) toCheck.add(c);
        }

        // Recursion starts only after every sibling has been tested, which is what separates this
        // from DEPTH_FIRST.
        toCheck.forEach(subnode -> walkChildren(subnode, callback));
      }
    },

    /**
     * Pre-order walk in child index order 0 to 7. Each subtree is completed before the next
     * sibling is tested.
     */
    DEPTH_FIRST {
      @Override
      void walkTree(final RvOctreeNode node, final Predicate<RvOctreeNode> callback,
          final boolean skiproot) {
        if (skiproot || callback.test(node)) {
          for (int i = 0; i < NB_CHILDREN; i++) {
            // Recursive calls pass false, so only the start node can ever be skipped.
            if (node.getChild(i) != null) walkTree(node.getChild(i), callback, false);
          }
        }
      }
    },

    /**
     * A FIFO queue gives true level order across the whole subtree, and there is no recursion, so
     * deep trees do not grow the call stack.
     */
    LEVEL_BY_LEVEL {
      @Override
      void walkTree(final RvOctreeNode root, final Predicate<RvOctreeNode> callback,
          final boolean skiproot) {
        // The deque is used only as a plain FIFO, through removeFirst and addLast.
        final Deque<RvOctreeNode> pending = new LinkedBlockingDeque<>();

        if (skiproot) {
          for (int i = 0; i < NB_CHILDREN; i++) {
            if (root.getChild(i) != null) pending.add(root.getChild(i));
          }
        } else
          pending.add(root);

        while (!pending.isEmpty()) {
          final RvOctreeNode node = pending.removeFirst();

          // Children of a rejected node are never queued, so pruning behaves the same as in the
          // recursive methods.
          if (callback.test(node) && node.getChildren() != null) {
            for (final RvOctreeNode c : node.getChildren())
              if (c != null) pending.addLast(c);
          }
        }
      }
    },

    /**
     * Delegates to s_default, which is DEPTH_FIRST until setDefault changes it.
     */
    DEFAULT {
      @Override
      void walkTree(final RvOctreeNode node, final Predicate<RvOctreeNode> callback,
          final boolean skiproot) {
        s_default.walkTree(node, callback, skiproot);
      }
    };

    abstract void walkTree(final RvOctreeNode node, final Predicate<RvOctreeNode> callback,
        final boolean skiproot);

    /**
     * Static and shared by every tree, so changing it affects all walks that use DEFAULT.
     */
    static WalkingMethod              s_default        = DEPTH_FIRST;

    static void setDefault(final @NotNull WalkingMethod method) {
      // DEFAULT delegating to itself would recurse until the stack overflows, so it is refused
      // here.
      if (method == DEFAULT)
        throw new IllegalArgumentException(
            "DON'T set default to DEFAULT! it will stack overflow!");
      s_default = method;
    }

    /**
     * The source root is cloned through the callback and installed in the destination before its
     * children are copied. This ordering means the destination root already exists when the
     * recursive copy links children to it.
     */
    static public void cloneTree(final IRvOctree octDest, final IRvOctree octSource,
        final UnaryOperator<RvOctreeNode> cbCloner) {
      final RvOctreeNode nodeSrcRoot = octSource.getRoot();
      final RvOctreeNode nodeDestRoot = cbCloner.apply(nodeSrcRoot);
      octDest.setRoot(nodeDestRoot);
      cloneTree(nodeDestRoot, nodeSrcRoot, cbCloner);
    }

    /**
     * Copies each existing child into the same slot index of the destination, using the callback
     * to build the node and setChild to link it, then recurses into it.
     */
    static public void cloneTree(final RvOctreeNode nodeDst, final RvOctreeNode nodeSrc,
        final UnaryOperator<RvOctreeNode> cbCloner) {
      for (byte i = 0; i < NB_CHILDREN; i++) {
        final RvOctreeNode nodeSrcChild = nodeSrc.getChild(i);
        if (nodeSrcChild != null) {
          final RvOctreeNode nodeDstChild = cbCloner.apply(nodeSrcChild);
          // A null result from the cloner ends the copy of this node's remaining children. The
          // loops of ancestors still continue with their own next children.
          if (nodeDstChild == null) return;

          nodeDst.setChild(i, nodeDstChild);
          cloneTree(nodeDstChild, nodeSrcChild, cbCloner);
        }
      }
    }

  }


  /**
   * Minimum projected size in pixels passed to isVisibleFromHere during picking. It is static, so
   * one value applies to every node.
   */
  public static int   nbPixelsMinForAnElement = 20;

  public static final int NB_CHILDREN = 8;

  /**
   * Bit i is set by setChild when slot i is assigned. Bits are only ever set in this class;
   * clear() does not reset them.
   */
  private byte        m_activeNodes;

  public byte getActiveNodes() {
    return m_activeNodes;
  }

  /**
   * Slot index equals the octant code. The array is created by the constructors, recreated by
   * setChild when needed, and set to null by clear().
   */
  protected RvOctreeNode[] m_children;

  public RvOctreeNode[] getChildren() {
    return m_children;
  }

  public RvOctreeNode getChild(final int i) {
    // Returns null when the array is gone. An index outside 0..7 throws
    // ArrayIndexOutOfBoundsException.
    return m_children != null ? m_children[i] : null;
  }

  /**
   * Returns the existing child, or, when asked, builds one covering octant childInd at half this
   * node's size. With bLimitToTinysize, no child is created when it would be smaller than the
   * octree's tiny size. The tiny-size check is ignored when that size is non-positive or infinite.
   * Example: node size 1.0 and tiny size 0.6 give a child size of 0.5, which is below 0.6, so the
   * result is null.
   */
  protected RvOctreeNode getChild(final byte childInd, final boolean bCreateIfNotExists,
      final boolean bLimitToTinysize) {
    if (getChild(childInd) != null) return getChild(childInd);
    if (!bCreateIfNotExists) return null;

    final Point3d myCenter = getBoundingBoxCenter3d();
    final double childCenter[] = new double[3];
    IRvOctree.getChildCenter(childInd, myCenter.x, myCenter.y, myCenter.z, getNodeSize(),
        childCenter);

    final double childSize = 0.5 * getNodeSize();

    // The octree creates the node, so the concrete node subclass is decided by the structure.
    // setChild then links the new node here.
    final IRvOctree octree = getStructure();
    if (bLimitToTinysize) {
      final double tinySize = octree.getTinySize();
      if (tinySize > 0 && tinySize != POSITIVE_INFINITY && childSize < tinySize) return null;
    }

    final RvBoundingBox childBB = new RvBoundingBox(new Point3d(childCenter), childSize);
    final RvOctreeNode child = octree.createNode(childBB);

    setChild(childInd, child);
    return child;
  }

  /**
   * Set by propagateTheRootToAllNodes or copied by the copy constructor. getRoot dereferences it
   * directly and throws NullPointerException while it is null.
   */
  protected IRvOctree m_octreeStructure;

  public IRvOctree getStructure() {
    return m_octreeStructure;
  }

  public RvOctreeNode getRoot() {
    return m_octreeStructure.getRoot();
  }

  public RvProject getProject() {
    return m_octreeStructure != null ? m_octreeStructure.getProject() : null;
  }

  /**
   * Stays -1 until setParent runs; a node whose parent is null gets depth 0.
   */
  private int m_depth = -1;

  public int getDepth() {
    return m_depth;
  }

  public void setDepth(final int depth) {
    m_depth = depth;
  }


  /**
   * Octant index of this node in its parent, written by setChild. It stays -1 for a node never
   * attached that way.
   */
  protected byte m_nodeLocalId = -1;


  public void setNodeLocalId(final byte localId) {
    m_nodeLocalId = localId;
  }

  public byte getNodeLocalId() {
    return m_nodeLocalId;
  }

  public boolean hasModels() {
    if (modelMap.size() > 0) return true;
    return false;
  }

  /**
   * Used as a concurrent set. addModel always stores 0 as the value, and only the keys are read in
   * this class.
   */
  protected Map<IRvOctreeComponent, Integer> modelMap = new ConcurrentHashMap<>();

  public String getNodeStringGlobalId() {
    return getNodeStringGlobalId(false);
  }

  public String getNodeStringGlobalId(final boolean withOffset) {
    // The capacity allows one character per level, counting this node. A local id of -1 takes two
    // characters.
    final StringBuilder sb = new StringBuilder(m_depth + 1);
    getNodeStringGlobalId(sb, withOffset);
    return sb.toString();
  }

  /**
   * Recurses to the top ancestor first, so digits appear from the top down. Example: below the top
   * node's own id, a child at local id 5 with its child at 3 appends "53", or "64" with the
   * offset.
   */
  private void getNodeStringGlobalId(final StringBuilder sb, final boolean withOffset) {
    if (m_parent != null) m_parent.getNodeStringGlobalId(sb, withOffset);
    sb.append(m_nodeLocalId + (withOffset ? 1 : 0));
  }

  /**
   * Decimal encoding of the path, one digit (local id + 1) per level under a leading 1. Example:
   * root 1, child 5 gives 16, and that node's child 3 gives 164.
   */
  private long m_nodeIntegerGlobalId = -1;

  public long getNodeIntegerGlobalId() {
    return m_nodeIntegerGlobalId;
  }


  /**
   * Subtracts one from each decimal character, turning the offset digits back into local ids.
   * Example: 164 gives "053", where the leading 0 comes from the root's 1.
   */
  public static String getNodeGlobalIdFromLong(final long iGlobalID) {
    final String strID = Long.toString(iGlobalID);
    final StringBuilder strOut = new StringBuilder(strID.length());
    for (int i = 0; i < strID.length(); i++) {
      char c = strID.charAt(i);
      c--;
      strOut.append(c);
    }
    return strOut.toString();
  }


  /**
   * Prefix test on string ids. A node counts as an ancestor of its own id, and single-digit local
   * ids keep one character per level.
   */
  static boolean isAncestor(final RvOctreeNode currentTop, final String id) {
    return id.startsWith(currentTop.getNodeStringGlobalId());
  }

  static boolean isParent(final RvOctreeNode currentTop, final String id) {
    if (!isAncestor(currentTop, id)) return false;
    // A parent's id is exactly one character shorter than its child's id.
    if (currentTop.getNodeStringGlobalId().length() == id.length() - 1) return true;
    return false;
  }


  protected RvBoundingBox m_boundingBox;

  public RvBoundingBox getBoundingBox() {
    return m_boundingBox;
  }

  public abstract RvBoundingBox getBoundingBox(boolean includeInsideStuff);


  public double getNodeGranularity() {
    return getNodeSize();
  }

  /**
   * Largest edge length of the box, or 0 when the box is invalid.
   */
  public double getNodeSize() {
    return RvBoundingBox.isValid(m_boundingBox) ? m_boundingBox.lengthMax() : 0;
  }

  public double getNodeBoundingRadius() {
    // Half the space diagonal of a cube with that edge length. Example: size 2 gives √3 ≈ 1.732.
    return SQRT3 * 0.5 * getNodeSize();
  }

  /**
   * Stores child in slot index and returns the previous occupant, or null. child must not be null
   * because it is dereferenced here.
   */
  public RvOctreeNode setChild(final byte index, final RvOctreeNode child) {
    final RvOctreeNode prev = getChild(index);

    if (m_children == null) m_children = new RvOctreeNode[NB_CHILDREN];
    m_children[index] = child;
    // The local id must be set before setParent, because setParent calls computeNodeID, which
    // reads m_nodeLocalId.
    child.setNodeLocalId(index);
    child.setParent(this);

    if (prev != null) {
      logger.error(
          "prev.setParent(this) => this is weird. Shouldn't we want to do prev.setParent(null) instead ?");
      prev.setParent(this);
    }

    // Marks slot index as occupied in the bit mask.
    m_activeNodes = RvUtil.setBit8(m_activeNodes, index, true);
    return prev;
  }

  private RvOctreeNode m_parent = null;

  public RvOctreeNode getParent() {
    return m_parent;
  }

  /**
   * Only this node is updated. Descendants keep their old depth and ids until their own setParent
   * runs.
   */
  public void setParent(final RvOctreeNode parent) {
    m_parent = parent;
    if (parent == null) m_depth = 0;
    else
      m_depth = parent.getDepth() + 1;
    computeNodeID();
  }

  private static final int X_BIT_POSITION = 0;
  private static final int Y_BIT_POSITION = 1;
  private static final int Z_BIT_POSITION = 2;

  /**
   * An octant code bit is set when the point's coordinate is strictly greater than the node center
   * on that axis. The SMALL values mark the lower side as 0.
   */
  public static final int BIGX_BIT = 1;
  public static final int BIGY_BIT = 2;
  public static final int BIGZ_BIT = 4;
  public static final int SMALLX_BIT = 0;
  public static final int SMALLY_BIT = 0;
  public static final int SMALLZ_BIT = 0;

  /**
   * Named octants follow the bit layout: bit 1 means right (x), bit 2 means rear (y) and bit 4
   * means top (z).
   */
  public static final int BOTTOM_LEFT_FRONT = 0;
  public static final int TOP_LEFT_FRONT = 4;
  public static final int BOTTOM_RIGHT_FRONT = 1;
  public static final int TOP_RIGHT_FRONT = 5;
  public static final int BOTTOM_LEFT_REAR = 2;
  public static final int TOP_LEFT_REAR = 6;
  public static final int BOTTOM_RIGHT_REAR = 3;
  public static final int TOP_RIGHT_REAR = 7;


  /**
   * Recursively sets the owning structure on this node and every existing descendant. Each child
   * receives the value just stored here.
   */
  public void propagateTheRootToAllNodes(final IRvOctree octreeStructure) {
    m_octreeStructure = octreeStructure;
    for (int i = 0; i < NB_CHILDREN; i++)
      if (getChild(i) != null) getChild(i).propagateTheRootToAllNodes(getOctreeStructure());
  }

  /**
   * Starts with eight empty slots. Depth and both ids stay at -1 until the node is attached.
   */
  protected RvOctreeNode(final RvBoundingBox bb) {
    m_boundingBox = bb;
    m_children = new RvOctreeNode[NB_CHILDREN];
  }

  // Copy constructor
  public RvOctreeNode(final RvOctreeNode nodeSource) {
    // Shares the same bounding box object, parent reference and structure, and copies ids and
    // depth. The copy starts with empty children and an empty model map, and it is not placed into
    // the parent's child array.
    m_boundingBox = nodeSource.m_boundingBox;
    m_nodeIntegerGlobalId = nodeSource.m_nodeIntegerGlobalId;
    m_nodeLocalId = nodeSource.m_nodeLocalId;
    m_depth = nodeSource.m_depth;
    m_parent = nodeSource.m_parent;

    m_octreeStructure = nodeSource.getOctreeStructure();
    m_children = new RvOctreeNode[NB_CHILDREN];
  }

  /**
   * Global id: the parent's id times 10 plus this node's local id plus 1; the root's id is 1.
   */
  public void computeNodeID() {
    // Each level adds one decimal digit, so ids of nodes at depth 19 or deeper exceed the range of
    // a long and wrap around.
    if (m_parent != null) m_nodeIntegerGlobalId = m_parent.getNodeIntegerGlobalId() * 10
        + m_nodeLocalId + 1;
    else
      m_nodeIntegerGlobalId = 1;
  }

  /**
   * Applies the octant entries 1..depth of childTree to bb in turn and skips entry 0, matching the
   * list layout of getPath(), whose first entry belongs to the top node. Example: depth 2 with [r,
   * 5, 3] narrows bb to octant 5, then to octant 3 of that.
   */
  public static RvBoundingBox getBoundingBoxOctree(final int depth,
      final List<Byte> childTree,
      RvBoundingBox bb) {
    RvBoundingBox boundingBox = bb;
    for (int i = 1; i <= depth; i++)
      boundingBox = getBoundingBoxOctree(childTree.get(i), boundingBox);

    return boundingBox;
  }

  public final RvBoundingBox getBoundingBoxOctreeOfChild(final int childIndex) {
    return getBoundingBoxOctree(childIndex, getBoundingBox());
  }


  /**
   * Returns -1 when the point lies outside this node's bounding box.
   */
  public final int childIndexForPoint_raw(final double x, final double y, final double z) {
    if (getBoundingBox().contains_raw(x, y, z, false))
      return childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z);
    else return -1;
  }

  public final int childIndexForPoint_raw_NOBOUNDSCHECK(final double x, final double y,
      final double z) {
    final Point3d c = getBoundingBoxCenter3d();
    return childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z, c.x, c.y, c.z);
  }

  /**
   * The comparison is strict, so a point exactly on a center plane goes to the lower side.
   * Example: center (0,0,0) and point (1,-1,0) give 1; point (1,1,1) gives 7.
   */
  public static int childIndexForPoint_raw_NOBOUNDSCHECK(final double x, final double y,
      final double z, final double nodeCenterX, final double nodeCenterY,
      final double nodeCenterZ) {
    int index = 0;
    if (x > nodeCenterX) index |= BIGX_BIT;
    if (y > nodeCenterY) index |= BIGY_BIT;
    if (z > nodeCenterZ) index |= BIGZ_BIT;
    return index;
  }

  public Point3d getBoundingBoxCenter3d() {
    return getBoundingBox().center();
  }


  /**
   * The child box is built from the parent center and the parent corner chosen by the index bits.
   * Example: parent [0,2]³ with index 5 gives x 1..2, y 0..1 and z 1..2.
   */
  public final static RvBoundingBox getBoundingBoxOctree(final int childIndex,
      final RvBoundingBox bb) {
    RvBoundingBox bounds = null;

    final Point3d minBB = bb.min();
    final Point3d maxBB = bb.max();

    bounds = new RvBoundingBox();

    bounds.add(bb.center());
    bounds.add(
        getChildDiagonalValueX(childIndex, minBB.x, maxBB.x),
        getChildDiagonalValueY(childIndex, minBB.y, maxBB.y),
        getChildDiagonalValueZ(childIndex, minBB.z, maxBB.z));

    return bounds;
  }

  /**
   * Returns the coordinate of the bounding box diagonal point for the x axis along the octree
   *
   * @param childIndex child index
   * @param min bb.minimum coordinate
   * @param max bb.maximum coordinate
   * @return coordinate of the bounding box diagonal point for the x axis
   */
  private static double getChildDiagonalValueX(final int childIndex, final double min,
      final double max) {
    // Each axis helper returns min when the axis bit is clear and max when it is set.
    return (childIndex & BIGX_BIT) != BIGX_BIT ? min : max;
  }

  private static double getChildDiagonalValueY(final int childIndex, final double min,
      final double max) {
    return (childIndex & BIGY_BIT) != BIGY_BIT ? min : max;
  }

  private static double getChildDiagonalValueZ(final int childIndex, final double min,
      final double max) {
    return (childIndex & BIGZ_BIT) != BIGZ_BIT ? min : max;
  }


  /**
   * Returns the octant indices a point follows from the root box down to depthMaxIncluded. The
   * first entry is 0 for the root level, so the list has depthMaxIncluded + 1 entries. Returns
   * null for an invalid root box or a point outside it. Example: root [0,8]³, point (7,1,5) and
   * depth 2: center (4,4,4) gives 5, the box x 4..8, y 0..4, z 4..8 has center (6,2,6) and gives
   * 1, so the result is [0,5,1].
   */
  public static List<Integer> getPath(double x, double y, double z, RvBoundingBox rootBB,
      final int depthMaxIncluded) {
    if (!RvBoundingBox.isValid(rootBB) || !rootBB.contains_raw(x, y, z)) return null;
    double xmin = rootBB.min().x;
    double ymin = rootBB.min().y;
    double zmin = rootBB.min().z;
    double xmax = rootBB.max().x;
    double ymax = rootBB.max().y;
    double zmax = rootBB.max().z;

    double cx = 0.5 * (xmin + xmax);
    double cy = 0.5 * (ymin + ymax);
    double cz = 0.5 * (zmin + zmax);

    int depthThisLevel = 0;
    final List<Integer> pathAsList = new ArrayList<>();
    pathAsList.add(depthThisLevel);

    boolean bDone = false;
    while (!bDone) {
      // A depth limit of 0 or below returns [0] at once.
      if (depthThisLevel >= depthMaxIncluded) return pathAsList;

      final int childIndex = childIndexForPoint_raw_NOBOUNDSCHECK(x, y, z, cx, cy, cz);
      pathAsList.add(childIndex);

      final double diagX = getChildDiagonalValueX(childIndex, xmin, xmax);
      final double diagY = getChildDiagonalValueY(childIndex, ymin, ymax);
      final double diagZ = getChildDiagonalValueZ(childIndex, zmin, zmax);

      // min and max are needed because the chosen corner can lie on either side of the center on
      // each axis.
      xmin = min(cx, diagX);
      xmax = max(cx, diagX);
      ymin = min(cy, diagY);
      ymax = max(cy, diagY);
      zmin = min(cz, diagZ);
      zmax = max(cz, diagZ);

      cx = 0.5 * (xmin + xmax);
      cy = 0.5 * (ymin + ymax);
      cz = 0.5 * (zmin + zmax);

      depthThisLevel++;
    }

    return null; // never happens.
  }

  /**
   * Returns null when the node has no structure or the structure has no root. Otherwise it returns
   * the local ids from the topmost node reachable through parent links down to this node, so the
   * first entry is that top node's own local id.
   */
  public List<Byte> getPath() {
    final RvOctreeNode root = (getStructure() != null) ? getStructure().getRoot() : null;
    if (root == null) return null;

    final List<Byte> path = new ArrayList<>();

    RvOctreeNode currNode = this;
    while (currNode != null) {
      path.add(0, currNode.getNodeLocalId());
      currNode = currNode.getParent();
    }

    return path;
  }


  public void getConcernedNodes(final RegionContainer aVolume, final Set<RvOctreeNode> nodeList) {
    // fromThisDepth 0 and toThisDepthIncluded -1 mean there is no depth restriction.
    getConcernedNodes(aVolume, 0, -1, nodeList);
  }

  public void getConcernedNodes(final List<RegionContainer> insideTheseVolumes,
      final Set<RvOctreeNode> nodeList) {
    getConcernedNodes(insideTheseVolumes, 0, -1, nodeList);
  }

  /**
   * Subtrees deeper than the limit, or not possibly intersecting the volume, are cut off. Nodes
   * shallower than fromThisDepth are not added but are still descended into.
   */
  public void getConcernedNodes(final RegionContainer aVolume, final int fromThisDepth,
      final int toThisDepthIncluded,
      final Set<RvOctreeNode> nodeList) {
    if (toThisDepthIncluded != -1 && getDepth() > toThisDepthIncluded) return;
    if (!aVolume.intersectsPossibly(getBoundingBox(true), getProject())) return;
    if (getDepth() >= fromThisDepth) nodeList.add(this);

    for (int i = 0; i < NB_CHILDREN; i++)
      if (getChild(i) != null)
        getChild(i).getConcernedNodes(aVolume, fromThisDepth, toThisDepthIncluded, nodeList);
  }

  /**
   * Returns this node and every descendant whose box contains the point, in pre-order. The list is
   * empty when the point is outside this node.
   */
  public List<RvOctreeNode> getConcernedNodes(final double x, final double y, final double z) {
    final List<RvOctreeNode> nodesIncludingThisPoint = new ArrayList<>();
    if (!m_boundingBox.contains_raw(x, y, z)) return nodesIncludingThisPoint;

    nodesIncludingThisPoint.add(this);
    for (int i = 0; i < NB_CHILDREN; i++) {
      if (getChild(i) != null) {
        final List<RvOctreeNode> nodesIncludingThisPointForChild = getChild(i)
            .getConcernedNodes(x, y, z);

        if (RvUtil.isNullOrEmpty(nodesIncludingThisPointForChild)) continue;

        nodesIncludingThisPoint.addAll(nodesIncludingThisPointForChild);
      }
    }
    return nodesIncludingThisPoint;
  }

  /**
   * A node qualifies when any one of the volumes possibly intersects it. A null or empty list adds
   * nothing.
   */
  public void getConcernedNodes(final List<RegionContainer> insideTheseVolumes,
      final int fromThisDepth, final int toThisDepthIncluded, final Set<RvOctreeNode> nodeList) {
    if (toThisDepthIncluded != -1 && m_depth > toThisDepthIncluded) return;
    if (RvUtil.isNullOrEmpty(insideTheseVolumes)) return;

    boolean bPossiblyIntersectsAtLeastOneRequiredVolume = false;

    for (final RegionContainer aVolume : insideTheseVolumes)
      if (aVolume.intersectsPossibly(getBoundingBox(true), getProject())) {
        bPossiblyIntersectsAtLeastOneRequiredVolume = true;
        break;
      }

    if (!bPossiblyIntersectsAtLeastOneRequiredVolume) return;
    if (m_depth >= fromThisDepth) nodeList.add(this);
    for (int i = 0; i < NB_CHILDREN; i++)
      if (getChild(i) != null)
        getChild(i).getConcernedNodes(insideTheseVolumes, fromThisDepth, toThisDepthIncluded,
            nodeList);
  }


  /**
   * Returns false only when both states are equal and neither is PARTIALLY. Examples: INCLUDED and
   * INCLUDED give false; PARTIALLY and PARTIALLY give true; any two different states give true.
   */
  public static boolean statesIncompatible(final IntersectState oldState,
      final IntersectState newState) {
    if (oldState == newState && oldState != PARTIALLY && newState != PARTIALLY) return false;
    return true;
  }

  /**
   * Function that walks the octree from this node according to the default method. The operation
   * will continue, for a parent nodes, only if the function returns true.
   * 
   * This node is included.
   */
  public void walkDescendants(final Predicate<RvOctreeNode> callback) {
    WalkingMethod.DEFAULT.walkTree(this, callback, false);
  }

  /**
   * Function that walks the octree from this node according to the default method. The operation
   * will continue, for a parent nodes, only if the function returns true.
   * 
   * @param callback
   * @param skipSelf
   */
  public void walkDescendants(final Predicate<RvOctreeNode> callback, final boolean skipSelf) {
    WalkingMethod.DEFAULT.walkTree(this, callback, skipSelf);
  }

  /**
   * Function that walks the octree from this node using the defined method. The operation will
   * continue, for a parent nodes, only if the function returns true.
   * 
   * @param method
   * @param callback
   */
  public void walkDescendants(final WalkingMethod method,
      final Predicate<RvOctreeNode> callback) {
    method.walkTree(this, callback, false);
  }

  /**
   * Function that walks the octree from this node using the defined method. The operation will
   * continue, for a parent nodes, only if the function returns true.
   * 
   * @param method
   * @param callback
   * @param skipSelf
   */
  public void walkDescendants(final WalkingMethod method,
      final Predicate<RvOctreeNode> callback,
      final boolean skipSelf) {
    method.walkTree(this, callback, skipSelf);
  }


  /**
   * This variant of the walkDescendants function will walk the tree using the DEFAULT method, but
   * only call the function on nodes with a depth within the supplied range.
   * 
   * @param cbPartake
   * @param range
   */
  public void walkDescendants(final Predicate<RvOctreeNode> cbPartake,
      final IntRange range) {
    walkDescendants(WalkingMethod.DEFAULT, cbPartake, range, false);
  }

  /**
   * This variant of the walkDescendants function will walk the tree using the DEFAULT method, but
   * only call the function on nodes with a depth within the supplied range.
   * 
   * @param callback
   * @param range
   * @param skipSelf
   */
  public void walkDescendants(final Predicate<RvOctreeNode> callback, final IntRange range,
      final boolean skipSelf) {
    walkDescendants(WalkingMethod.DEFAULT, callback, range, skipSelf);
  }

  /**
   * This variant of the walkDescendats function will call the function on nodes with a depth within
   * the supplied range walking the tree using the specified method
   * 
   * @param priority method to be used to walk the tree
   * @param callback
   * @param range
   */
  public void walkDescendants(final WalkingMethod priority,
      final Predicate<RvOctreeNode> callback,
      IntRange range) {
    walkDescendants(priority, callback, range, false);
  }


  /**
   * This variant of the walkDescendats function will call the function on nodes with a depth within
   * the supplied range walking the tree using the specified method. The operation will continue,
   * for a parent nodes, only if the function returns true.
   * 
   * @param priority method to be used to walk the tree
   * @param cbPartake the function to be executed on each descendant node
   * @param range depth range for nodes
   * @param skipSelf do not execute the callback for this node
   */
  public void walkDescendants(final WalkingMethod priority,
      final Predicate<RvOctreeNode> cbPartake,
      final IntRange range, final boolean skipSelf) {
    // Wraps the callback with a depth filter. Nodes shallower than the range pass without calling
    // cbPartake, so the walk continues below them; deeper nodes are pruned. Example: with range
    // 2..3, a depth 1 node is passed through and a depth 4 node returns false without calling
    // cbPartake.
    final Predicate<RvOctreeNode> cbDepthPartake = (node) -> {
      final int depth = node.getDepth();

      if (depth > range.max()) return false;
      else if (depth < range.min()) return true;

      return cbPartake.test(node);
    };

    // A null priority falls back to DEFAULT.
    final WalkingMethod method = priority != null ? priority : WalkingMethod.DEFAULT;
    method.walkTree(this, cbDepthPartake, skipSelf);
  }




  /**
   * @return the number of descendant nodes of this one
   */
  public long countDescendants() {
    // Counts existing descendants, not this node. Example: two children with one child each give
    // 4.
    long nb = 0;
    if (getChildren() == null) return nb;

    for (final RvOctreeNode c : getChildren()) {
      if (c != null) nb += 1 + c.countDescendants();
    }

    return nb;
  }

  /**
   * Transform the ID of the desired node, display as the contents of m_nodeLocalId (each octree
   * number is a byte encoded as a String => 6 -> "6") into a byte[] array.
   * 
   * @param fullId
   * @return
   */
  private byte[] stringToByteID(final String fullId) {
    // Each character is parsed on its own, so ids must be single digits. A '-' or any other
    // non-digit character throws NumberFormatException.
    final byte[] localIds = new byte[fullId.length()];

    for (int i = 0; i < localIds.length; i++)
      localIds[i] = Byte.parseByte(fullId.substring(i, i + 1));

    return localIds;
  }

  /**
   * The digits are child indices starting directly below this node. This node's own id is not
   * included.
   */
  public RvOctreeNode getDescendant(final String fullId) {
    return getDescendant(stringToByteID(fullId));
  }

  /**
   * Get a child of the selected node by giving the numeric children IDs. Traverse the existing
   * subtree collecting the appropriate child index. If within the path, some children are null
   * (doesn't exist), it returns null.
   * 
   * @param localIds
   * @return
   */
  public RvOctreeNode getDescendant(final byte[] localIds) {
    // An empty or null path returns this node itself.
    if (localIds == null || localIds.length == 0) return this;

    try {
      // A missing node along the path makes the next step dereference null. The resulting
      // NullPointerException is turned into a null result, while an index outside 0..7 still
      // throws.
      return getDescendant(localIds, 0);
    } catch (final NullPointerException e) {
      return null;
    }
  }

  private RvOctreeNode getDescendant(final byte[] localIds, final int i) {
    if (i < localIds.length - 1) return getChild(localIds[i]).getDescendant(localIds, i + 1);
    else
      return getChild(localIds[i]);
  }

  /**
   * True when there is no child array or every slot is null.
   */
  public boolean isLeaf() {
    if (getChildren() == null) return true;
    for (final RvOctreeNode c : getChildren()) {
      if (c != null) return false;
    }

    return true;
  }

  /**
   * Adds every leaf whose box possibly intersects the volume. Inner nodes that fail the test cut
   * off their whole subtree.
   */
  public void getConcernedLeafNodes(final RegionContainer aVolume,
      final Set<RvOctreeNode> nodeList) {
    if (aVolume == null) return;

    if (!aVolume.intersectsPossibly(getBoundingBox(true), getProject())) return;

    if (isLeaf()) nodeList.add(this);

    for (int i = 0; i < NB_CHILDREN; i++)
      if (getChild(i) != null) getChild(i).getConcernedLeafNodes(aVolume, nodeList);
  }


  /**
   * Walks with the default method and accepts a node only when its box fully includes bb, so only
   * children of including nodes are tested. The last recorded node wins; with DEPTH_FIRST this is
   * the deepest including node on the last visited branch. Returns startNode for an invalid bb or
   * when no node includes bb.
   */
  public static RvOctreeNode getSmallestEmbeddingNode(final RvBoundingBox bb,
      final RvOctreeNode startNode) {
    if (!RvBoundingBox.isValid(bb)) return startNode;

    final RvOctreeNode[] smallestEmbeddingNode = new RvOctreeNode[1];
    smallestEmbeddingNode[0] = null;

    startNode.walkDescendants(node -> {
      final IntersectState state = node.getBoundingBox().contains3_raw(bb);
      if (state == INCLUDED) {
        smallestEmbeddingNode[0] = node;
        return true;
      }

      return false;
    });

    return smallestEmbeddingNode[0] != null ? smallestEmbeddingNode[0] : startNode;
  }


  public IRvOctree getOctreeStructure() {
    return m_octreeStructure;
  }


  /**
   * Returns the depth of the first node, in walk order, whose granularity is below voxelSize. Once
   * a depth is found, every later test returns false and prunes the walk. Example: a node of size
   * 1 at depth 2 with voxelSize 0.3 gives depth 4, provided grandchildren exist. Without a match,
   * this node's own depth is returned.
   */
  public int getDepth(final double voxelSize) {
    final int[] targetDepth = new int[1];
    targetDepth[0] = Integer.MIN_VALUE;

    walkDescendants(n -> {
      if (targetDepth[0] != Integer.MIN_VALUE) return false;
      if (n.getNodeGranularity() < voxelSize) {
        targetDepth[0] = n.getDepth();
        return false;
      }

      return true;
    });

    int voxelDepth = targetDepth[0];
    if (voxelDepth == Integer.MIN_VALUE) voxelDepth = getDepth();

    return voxelDepth;
  }


  public double distanceTo_raw(final double x, final double y, final double z) {
    final RvBoundingBox bb = getBoundingBox(true);
    // An invalid box gives infinity, so such nodes compare as farthest.
    return RvBoundingBox.isValid(bb) ? bb.distanceTo_raw(x, y, z) : POSITIVE_INFINITY;
  }


  /**
   * Pre-order: the action runs on this node before the recursion through forAllChildrenRecursive.
   */
  public void forAllNodesRecursiveIncludingMe(final Consumer<RvOctreeNode> whatToDo) {
    if (whatToDo == null) return;

    whatToDo.accept(this);
    forAllChildrenRecursive(whatToDo);
  }

  public void forAllChildrenRecursive(final Consumer<RvOctreeNode> whatToDo) {
    if (whatToDo == null || RvUtil.isNullOrEmpty(m_children)) return;

    for (final RvOctreeNode node: m_children) {
      if (node != null) node.forAllNodesRecursiveIncludingMe(whatToDo);
    }
  }

  /**
   * Visits only the keys, which are the stored components.
   */
  public void forAllModels(final Consumer<IRvOctreeComponent> whatToDo) {
    if (whatToDo == null || modelMap == null) return;

    modelMap.keySet().forEach(whatToDo);
  }

  public void forAllChildren(final Consumer<RvOctreeNode> whatToDo) {
    if (whatToDo == null || RvUtil.isNullOrEmpty(m_children)) return;

    for (final RvOctreeNode node: m_children) {
      if (node != null) whatToDo.accept(node);
    }
  }


  /**
   * Collects the components of every node the ray's box test hits, with duplicates across nodes
   * removed by the set. Returns null when the ray misses this node.
   */
  public Set<IRvOctreeComponent> getPossibleRayCastItems(final Point3d eyeInDataSys,
      final Vector3d dirInDataSys) {
    final Set<RvOctreeNode> rayCastedNodes = new HashSet<>();
    getRayCastNodes(eyeInDataSys, dirInDataSys, rayCastedNodes);
    if (RvUtil.isNullOrEmpty(rayCastedNodes)) return null;


    final Set<IRvOctreeComponent> possibleRayCastItems = new HashSet<>();
    for (final RvOctreeNode node: rayCastedNodes) {
      if (node.modelMap.size() == 0) continue;

      for (final IRvOctreeComponent item: node.modelMap.keySet()) {
        if (item != null && !possibleRayCastItems.contains(item)) possibleRayCastItems.add(item);
      }
    }

    return possibleRayCastItems;
  }

  /**
   * Adds this node and recurses into children only when the ray hits this node's box. A zero
   * direction component gives an infinite inverse under IEEE arithmetic rather than an exception.
   */
  public void getRayCastNodes(final Point3d eye, final Vector3d direction,
      final Set<RvOctreeNode> nodeList) {
    final RvBoundingBox myBBToConsider = getBoundingBox(true);
    if (!RvBoundingBox.isValid(myBBToConsider)) return;

    final Vector3d directionInv = new Vector3d(1.0 / direction.x, 1.0 / direction.y,
        1.0 / direction.z);
    if (!myBBToConsider.intersects(eye, direction, directionInv)) return;

    nodeList.add(this);

    if (m_children == null) return;
    for (final RvOctreeNode child: m_children) {
      if (child != null) child.getRayCastNodes(eye, direction, nodeList);
    }
  }


  public void addModel(final IRvOctreeComponent item) {
    // Components without a valid bounding box are ignored, and adding the same component again
    // keeps a single entry.
    if (item == null || !RvBoundingBox.isValid(item.getBoundingBox())) return;

    modelMap.put(item, 0);
  }

  public void removeModel(final IRvOctreeComponent item) {
    modelMap.remove(item);
  }


  /**
   * Picks along the eye ray. It finds the hit nodes, skips nodes that are empty or too small on
   * screen, and ray-casts each component once. With bClosestOnly the current best distance bounds
   * each cast and the list keeps at most one hit. Nodes come from a HashSet, so without
   * bClosestOnly the order of results is unspecified. Returns null when the ray misses this node,
   * or an empty list when nothing is hit.
   */
  public List<RvPickPointInfo> getPickResults(final RvCanvas3DSupportFields supportFields,
      final Predicate<IRvOctreeComponent> pickablePredicate,
      final int forcedDisplayDepth, final Mat4d matrixToApply, final boolean bClosestOnly) {

    final Set<RvOctreeNode> rayCastedNodes = new HashSet<>();

    final Point3d eyeInDataSys = supportFields.getEye();
    final Vector3d dirInDataSys = supportFields.getDirection();

    final Set<IRvOctreeComponent> alreadyCheckedComponents = new HashSet<>();
    final List<RvPickPointInfo> infos = new ArrayList<>();
    final RvMutable.Double closestD = new RvMutable.Double(POSITIVE_INFINITY);

    getRayCastNodes(eyeInDataSys, dirInDataSys, rayCastedNodes);
    if (RvUtil.isNullOrEmpty(rayCastedNodes)) return null;


    for (final RvOctreeNode node: rayCastedNodes) {
      if (!node.hasModels()) continue;
      final boolean bIsVisibleFromHere = supportFields.isVisibleFromHere(node.getBoundingBox(true),
          node.getNodeBoundingRadius(), nbPixelsMinForAnElement);
      if (!bIsVisibleFromHere) continue;

      // Components of nodes at or above this depth skip the per-component size test; the
      // node-level visibility test above still applies.
      final boolean bForceDisplay = node.getDepth() <= forcedDisplayDepth;

      node.forAllModels(comp -> {
        if (comp == null || alreadyCheckedComponents.contains(comp)) return;

        // A component is marked before any test, so one rejected in one node is not retried in
        // another.
        alreadyCheckedComponents.add(comp);
        final RvBoundingBox itemBB = comp.getBoundingInfluence();
        if (!RvBoundingBox.isValid(itemBB)) return;

        if (pickablePredicate != null && !pickablePredicate.test(comp)) return;

        final boolean bConsider = bForceDisplay
            || supportFields.isVisibleFromHere(itemBB, -1.0, nbPixelsMinForAnElement);
        if (!bConsider) return;

        // With bClosestOnly, the best distance so far limits the cast, so farther surfaces can be
        // rejected early.
        final IRvMutableSpatialIndexingRecord surfel = comp.getRayCastedSurfaceElement_raw(
            eyeInDataSys, dirInDataSys, bClosestOnly ? closestD.get() : POSITIVE_INFINITY);
        if (surfel == null) return;

        final RvPickPointInfo pointInfo = new RvPickPointInfo(surfel,
            RvPickPointInfo.PickTypes.MOUSE_ANY);
        pointInfo.setUserData(comp, comp.getUserDataType());

        final double distance = distance(eyeInDataSys, pointInfo.getPoint());

        // closestD is updated in both modes, but only bClosestOnly reads it.
        final boolean bIsClosest = distance < closestD.get();

        if (bIsClosest) closestD.set(distance);

        // Keeps a single entry that is replaced by nearer hits. Example: hits at 5 and then 3
        // leave one entry at 3; a later hit at 7 is ignored.
        if (bClosestOnly) {
          if (bIsClosest) {
            if (infos.size() == 0) infos.add(pointInfo);
            else
              infos.set(0, pointInfo);
          }
        } else
          infos.add(pointInfo);

        // The transform is applied after the distance was measured in data coordinates.
        surfel.applyTransform(matrixToApply);
      });
    }

    return infos;
  }


  @Override
  public String toString() {
    // Shows the box center and the node size.
    final Point3d c = getBoundingBoxCenter3d();
    if (c == null) return "<Invalid>";
    final String cxStr = RvUtil.getStringDistanceNumberOnly(c.x);
    final String cyStr = RvUtil.getStringDistanceNumberOnly(c.y);
    final String czStr = RvUtil.getStringDistanceNumberOnly(c.z);
    final String sStr = RvUtil.getStringDistanceNumberOnly(getNodeSize());
    return "C: " + cxStr + ", " + cyStr + ", " +
        czStr + " - s: " + sStr;
  }


  /**
   * Drops the models and the whole child array. The active-node mask and the children's own parent
   * fields are left unchanged.
   */
  public void clear() {
    modelMap.clear();

    m_children = null;
  }

  public String getMyDescription() {

    String desc = "";
    final List<Byte> path = getPath();
    if (path == null) {
      logger.error("error in getMyDescription : path is null");
      return desc;
    }

    try {
      String prefix = "";
      // Indents two spaces per path entry. Example: a path of length 3 gives six spaces.
      for (int i = 0; i < path.size(); i++)
        prefix = prefix + "  ";

      desc = prefix + "OCTREE NODE : ";
      desc = desc + "path = " + getNodePathString();

      desc = desc + "; nb models = ";
      desc = desc + modelMap.size();

    } catch (final Exception e) {
      logger.error("error in getMyDescription");
      logger.error(Rvlog.toString(e));
    }

    return desc;
  }

  /**
   * Joins the path entries with a slash after each one. Example: path [0, 5, 3] gives "0/5/3/". An
   * empty string is returned when getPath() returns null.
   */
  public String getNodePathString() {

    final List<Byte> path = getPath();
    String pathString = "";
    if (path == null) return pathString;
    for (int i = 0; i < path.size(); i++)
      pathString += path.get(i) + "/";
    return pathString;
  }

}
