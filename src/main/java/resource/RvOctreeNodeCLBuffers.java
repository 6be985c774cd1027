package resource;

import com.jogamp.opencl.CLMemory;

import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import java.nio.FloatBuffer;

import octree.RvPointCloudOctreeNode;

import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/**
 * 	Class to wrap the resources of a point cloud tree node as a combination of OpenCL resources
 */
public class RvOctreeNodeCLBuffers {
	// <editor-fold defaultstate="collapsed" desc=" Variables ">
	/** Device OpenCL memory to hold the points of a node */
	protected RvGPUManager.RvBuffer<FloatBuffer> m_rvbPoints;
	/** Device OpenCL memory to hold flags or indicators per point */
	protected RvGPUManager.RvBuffer<FloatBuffer> m_rvbFlags;
	// </editor-fold>

	/**
	 *
	 * @return Device OpenCL memory to hold the points of a node
	 */
	public RvGPUManager.RvBuffer<FloatBuffer> getRvbPoints() { return m_rvbPoints; }

	/**
	 *
	 * @return Device OpenCL memory to hold the flags of a node.
	 */
	public RvGPUManager.RvBuffer<FloatBuffer> getRvbFlags() { return m_rvbFlags; }

	/**
	 * Copies/uploads a given node to OpenCL
	 * @param node Node to create this collection of OpenCL resources from
	 */
	public RvOctreeNodeCLBuffers(RvPointCloudOctreeNode node) {
		// Uploads immediately, so a new instance already holds GPU memory for the node's points
		// and flags unless allocation failed.
		copyFromNodeToOCL(node);
	}

	// <editor-fold defaultstate="collapsed" desc=" Buffer getters/creation ">
	/**
	 * Copies the given node to the GPU's memory.
	 * @param node Node whose points to copy.
	 */
	protected void copyFromNodeToOCL(RvPointCloudOctreeNode node) {
		// Each call assigns its own field, so a failed upload leaves that field null and the other
		// buffer unaffected.
		createOCLPointBuffer(node);	//TODO: This could be lazy instantiated for not being needed for other operations than linear scan or recolouring...
		createOCLFlagBuffer(node);
	}

	/**
	 * Makes sure that OpenCL buffers are present for the given node. If missing or null, they will be created.
	 *
	 * @param node Node for which the data will be created
	 * @return Returns true, if a new dataset was uploaded, false otherwise.
	 */
	public boolean copyFromNodeIfNeeded(RvPointCloudOctreeNode node)
	{
		//TODO: What happens when disposed/gc?
		if(hasData())
			return false;

		// Only reached when both buffers are null; a node without points leaves both null again.
		copyFromNodeToOCL(node);
		return true;
	}

	/**
	 * Creates the OpenCL buffer needed by the node and uploads the needed data.
	 * @param node Node of which to create the buffer
	 * @return Buffer or null on failure
	 */
	public RvGPUManager.RvBuffer<FloatBuffer> createOCLPointBuffer(RvPointCloudOctreeNode node)
	{
		//Upload points of this node in some form of wrapper, record the amount of points which are in this node
		m_rvbPoints = uploadToOpenCL(node, 4, CLMemory.Mem.READ_ONLY );
		// Null when the node has no points, there is no GPU manager, or allocation threw.
		if (m_rvbPoints == null) return null;

		// The buffer is filled in place with four floats per point: x, y, z, then the colour's int
		// bits reinterpreted as a float.
		FloatBuffer buff = m_rvbPoints.getBuffer();

		//Get the points from the node
		long count = node.stream(1)
				.peek((IRvSpatialIndexingRecord rec) ->
					buff
					.put(rec.getX())	//Push the three coordinates
					.put(rec.getY())
					.put(rec.getZ())
						//FIXME: Use alternative access method:
						//getInteger(RvSpatialIndexingRecordElementEnum, OctreeFeatures feature) or still int?...
					.put(Float.intBitsToFloat(rec.getColor()))	//Push the packed colour as a float
				)
				.count();	//Force evaluation of the stream

		// Resets the position to zero so the filled data is read from the start.
		buff.rewind();

		//Check that the node did not get changed in the process
		if(count != node.getNbEigenPoints()) {
			// The streamed count must equal getNbEigenPoints, the count the buffer was sized for.
			Rvlog.logger.error("getOCLPointBuffer checksum failed. Some octree points were demolished (hidden)?");
			m_rvbPoints = RvGPUManager.getInstance().releaseBuffer(m_rvbPoints);
			return null;
		}

		return m_rvbPoints;
	}//end method

	/**Creates the flag buffer for this octree node*/
	public RvGPUManager.RvBuffer<FloatBuffer> createOCLFlagBuffer(RvPointCloudOctreeNode node)
	{
		// One float per point, allocated without uploading any host data.
		m_rvbFlags = uploadToOpenCL(node, 1, CLMemory.Mem.WRITE_ONLY );
		if (m_rvbFlags == null) return null;
		return m_rvbFlags;
	}//end method


	/**
	 * Releases all OpenCL buffers resources
	 */
	public void release() {
		RvGPUManager hGPUManager = RvGPUManager.getInstance();

		//Release each buffer
		m_rvbPoints = hGPUManager.releaseBuffer(m_rvbPoints);
		// Both fields take whatever releaseBuffer returns.
		m_rvbFlags = hGPUManager.releaseBuffer(m_rvbFlags);
	}


	/**
	 * The buffer holds getNbEigenPoints times iNumberOfChannels floats, e.g. 1000 points with 4
	 * channels give 4000 floats.
	 */
	private RvGPUManager.RvBuffer<FloatBuffer> uploadToOpenCL(RvPointCloudOctreeNode node, int iNumberOfChannels, CLMemory.Mem clMemoryType ) {
		//Don't upload a node without points
		if (node.getNbEigenPoints() <= 0) return null;

		//Check if the compute manager exists
		RvGPUManager hGPUManager = RvGPUManager.getInstance();
		if (hGPUManager == null) return null;

		//Allocate an OpenCL buffer to upload the data
		try {
			return hGPUManager.createFloatBuffer(node.getNbEigenPoints(), RvKernel.CLType.CL_FLOAT, iNumberOfChannels, clMemoryType);
		}catch(Exception ex){
			//Cannot allocate the OpenCL buffer
			Rvlog.logger.error("uploadToOpenCL allocation failed. " + ex.getMessage() + '\n' + Rvlog.toString(ex));
			return null;
		}
	}//uploadToOpenCL

	/**
	 * @param selfOnly Whether only this Octree Node is relevant, or if the whole tree should be traversed, when possible.
	 * @return Size of all OpenCL resources in bytes on the host
	 */
	public long memSize(boolean selfOnly) {
		// A missing buffer counts as zero. Each term is capacity times
		// element size, and the long cast keeps the first product from overflowing int.
		long size = 0;
		if (m_rvbPoints != null) size += (long) m_rvbPoints.capacity() * m_rvbPoints.getElementSize();
		if (m_rvbFlags != null) size += m_rvbFlags.capacity() * m_rvbFlags.getElementSize();
		return size;
	}
	// </editor-fold>

	/**
	 * Checks whether the resource holds data
	 * @return Whether any of the buffers hold data
	 */
	public boolean hasData() {
		// Either buffer alone counts as data, so copyFromNodeIfNeeded will not recreate a missing
		// one.
		return ((m_rvbPoints != null) || (m_rvbFlags != null));
	}
}//end class
