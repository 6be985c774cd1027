package octree;

import algo.segmentation.IRvVoxel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import util.gen.RvBoundingBox;

/**
 * Octree node that holds voxels keyed by id.
 */
public class RvVoxelOctreeNode extends RvOctreeNode {

	public static final byte[]		BYTES_EMPTY = new byte[0];
	public static final float[]		FLOATS_EMPTY = new float[0];
	protected RvBoundingBox m_nodeEigenBoundingBox;
	
	/* (non-Javadoc)
	 * @see octree.RvOctreeNode#getBoundingBox(boolean)
	 */
	@Override
	public RvBoundingBox getBoundingBox(boolean bPreferEigenWhenAvailable) {
		// The eigen box is used only when asked for and valid. Otherwise the plain node box is
		// returned.
		if (bPreferEigenWhenAvailable && RvBoundingBox.isValid(m_nodeEigenBoundingBox)) {
			return m_nodeEigenBoundingBox;
		}
		return super.getBoundingBox();
	}
	
	private Map<String, IRvVoxel> m_voxelMap = new HashMap<>();

	/**
	 * Returns the live map; changes to it change this node.
	 */
	public Map<String, IRvVoxel> getVoxelMap() {
		return m_voxelMap;
	}
	
	/**
	 * @param voxel the voxel to add
	 */
	public void addVoxel(IRvVoxel voxel) {
		// Null voxels are ignored. A voxel with an existing id replaces the earlier one.
		if (voxel != null) {
			m_voxelMap.put(voxel.getId(), voxel);
		}
	}
	
	/**
	 * @param bb la bounding box de ce noeud.
	 */
	protected RvVoxelOctreeNode(RvBoundingBox bb) {
		super(bb);
	}
	/**
	 * @param nodeSource Un autre noeud
	 */
	public RvVoxelOctreeNode(RvVoxelOctreeNode nodeSource) {
		// The voxel map starts empty; voxels of nodeSource are not copied here.
		super(nodeSource);
	}
	
	/**
	 * @return la factory d'instances de {@link RvVoxelOctreeNode}  
	 */
	public static Function<RvBoundingBox, RvVoxelOctreeNode> getFactory() {
		return (bb) -> new RvVoxelOctreeNode(bb);
	}
}
