package octree;

import org.jogamp.java3d.BranchGroup;

import algo.IRvRegion.IntersectState;
import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvPointCloudGeometry;
import view.gen.RvCanvas3D;

/**
 * How one octree node is shown in one canvas for one context: its points, its box, and the
 * clipping state they were made for.
 */
public class NodeRepresentation {

	public final RvPointCloudOctreeNode node;
	public final RvCanvas3D canvas;
	public final RvOctreeContext octreeContext;
	public RvPointCloudGeometry geometry;
	public final RvPointCloudBranchGroup pointsRep;
	public final BranchGroup boxRep;
	private IntersectState m_stateClipping;
	public short m_stateIncrementClipping;

	public NodeRepresentation(RvPointCloudOctreeNode node, RvCanvas3D canvas, RvOctreeContext octreeContext,
			RvPointCloudGeometry geometry, RvPointCloudBranchGroup pointsRep, BranchGroup boxRep,
			IntersectState stateClipping, short stateIncrementClipping) {
		this.node = node;
		this.canvas = canvas;
		this.octreeContext = octreeContext;
		this.geometry = geometry;
		this.pointsRep = pointsRep;
		this.boxRep = boxRep;
		m_stateClipping = stateClipping;
		m_stateIncrementClipping = stateIncrementClipping;
	}

	public IntersectState getStateClipping() {
		return m_stateClipping;
	}

	public void setStateClipping(IntersectState state) {
		m_stateClipping = state;
	}

	/** The points must be made again: the node's clipping state or the context's clipping changed. */
	public boolean isOutOfDate(IntersectState stateNew, short stateIncrementClipping) {
		return stateNew != m_stateClipping || stateIncrementClipping != m_stateIncrementClipping;
	}

	public void display(RvOctreeContextGroup group) {
		if (group == null)
			return;
		group.show(pointsRep);
		group.show(boxRep);
	}

	public void detach(RvOctreeContextGroup group) {
		if (group != null) {
			group.hide(pointsRep);
			group.hide(boxRep);
		} else {
			if (pointsRep != null)
				pointsRep.detach();
			if (boxRep != null)
				boxRep.detach();
		}
	}
}
