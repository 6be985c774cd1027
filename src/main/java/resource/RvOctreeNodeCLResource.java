package resource;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

/**
 * 	Offers an OpenCL buffers to wrap the resources of a point cloud tree node.
 * 	Much like {@link RvOctreeNodeResource}: for a single octree node (common OpenCL API)
 */
public class RvOctreeNodeCLResource extends Resource<RvOctreeNodeCLBuffers> {
	/** Reference to the node which this resource is going to wrap */
	@NotNull
	private final RvPointCloudOctreeNode m_node;

	// <editor-fold defaultstate="collapsed" desc=" Constructors ">
	protected RvOctreeNodeCLResource(RvPointCloudOctreeNode node) {
		this(RvOctreeNodeCLBuffers.class, node);
	}

	protected RvOctreeNodeCLResource(Class<RvOctreeNodeCLBuffers> buffClass, RvPointCloudOctreeNode node)
	{
		// Registered with the OpenCL resource manager rather than the default one.
		super(buffClass, ResourceManager.OPENCL);
		m_node = node;
	}

	/**
	 * Creates a resource for accessing an OpenCL view of an octree node
	 * @param node Node to create this collection of OpenCL resources from
	 * @return New resource for the given node
	 */
	protected static RvOctreeNodeCLResource create(final RvPointCloudOctreeNode node) {
		return new RvOctreeNodeCLResource(node);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Overriding Resource methods">
	/** @return A collection of OpenCL resources representing the contents of an octree-node*/
	@Override
	protected RvOctreeNodeCLBuffers obtainDataSync() {
		// Every load allocates fresh GPU buffers and uploads the node's current points.
		return new RvOctreeNodeCLBuffers(m_node);
	}//end on load method

	@Override
	protected <G> boolean equalsResource(Resource<G> other) {
		// Two resources are equal when they wrap equal nodes, regardless of their loaded buffers.
		if (other instanceof RvOctreeNodeCLResource)
		{
			// Their respective nodes must be equal
			return m_node.equals(((RvOctreeNodeCLResource) other).m_node);
		}
		return false;
	}//end method

	@Override
	public long sizeInRAM(boolean selfOnly) {
		//If no buffers allocated, nothing is on the GPU
		if(data() == null)
			return 0L;

		//Ask the allocated buffers
		return data().memSize(selfOnly);
	}//end method

	@Override
	public String toString() {
		return "CL Node Resource " + super.toString() + " of " + m_node.getDescriptor().toString();
	}//end method

	/**
	 * Existence refers to the node's file on disk, not to any GPU buffers.
	 */
	@Override
	public boolean exists() {
		//A Octree node does not have backing data unless its saved to disk. Check if it exists there
		return m_node.getFile().toFile().exists();
	}//end method

	@Override
	public BackingDataType getBackingType() {return BackingDataType.FILE;}

	@Override
	public SubSourceDescriptor getDescriptor() {
		return m_node.getDescriptor();
	}//end getRepresentation method

	@Override
	void releaseDataAndCleanup() {
		//Release the OpenCL buffers (if they are allocated)
		final RvOctreeNodeCLBuffers data = data();
		// The GPU buffers are released before the base cleanup runs.
		if(data != null)
			data.release();

		//Continue with default cleanup code
		super.releaseDataAndCleanup();
	}//end method
	//</editor-fold>
}//end class
