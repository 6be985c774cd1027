package octree;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;

/**
 * The scene group of a canvas under which the nodes of one octree context are shown.
 */
public class RvOctreeContextGroup extends BranchGroup {

	private final RvOctreeContext m_context;

	public RvOctreeContextGroup(RvOctreeContext context) {
		m_context = context;
		setCapability(Group.ALLOW_CHILDREN_EXTEND);
		setCapability(Group.ALLOW_CHILDREN_WRITE);
		setCapability(Group.ALLOW_CHILDREN_READ);
		setCapability(BranchGroup.ALLOW_DETACH);
		setUserData(context);
	}

	public RvOctreeContext getContext() {
		return m_context;
	}

	/** Shows the node's group here unless it already hangs somewhere. */
	public synchronized void show(BranchGroup bg) {
		if (bg != null && bg.getParent() == null)
			addChild(bg);
	}

	/** Takes the node's group away from here. */
	public synchronized void hide(BranchGroup bg) {
		if (bg == null)
			return;
		Node parent = bg.getParent();
		if (parent == this)
			removeChild(bg);
		else if (parent != null)
			bg.detach();
	}
}
