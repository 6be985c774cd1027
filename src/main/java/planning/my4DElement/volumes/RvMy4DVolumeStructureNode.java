package planning.my4DElement.volumes;

import java.util.ArrayList;


import rv3D.Reflect;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

/**
 * Node of the volume tree: the root holds no volume, each child holds one. The tree table
 * shows the node itself and reads its columns through getAttribute.
 */
public class RvMy4DVolumeStructureNode implements IRvTreeTableComponent {
	private RvMy4DVolume m_object = null;
	private RvMy4DVolumeStructure structure;
	private RvMy4DVolumeStructureNode parent;
	private ArrayList<RvMy4DVolumeStructureNode> children;

	public RvMy4DVolumeStructureNode(RvMy4DVolumeStructure structure) {
		this.structure = structure;
	}

	public RvMy4DVolumeStructure structure() {
		return structure;
	}

	public RvMy4DVolume getVolume() {
		return m_object;
	}

	public void setVolume(RvMy4DVolume object) {
		m_object = object;
	}

	/**
	 * Evalue l'attribut (methodNameWithPossibleStringArgument) de l'objet de ce noeud
	 * 
	 * @return l'attribut ou null si pas d'objet
	 */
	@Override
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		if (m_object == null) {
			return null;
		}
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_object);
	}

	@Override
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		return (obj == null) ? "" : obj.toString();
	}

	public boolean isLeafNode() {
		return children == null || children.isEmpty();
	}

	public RvMy4DVolumeStructureNode parent() {
		return parent;
	}

	public void setParent(RvMy4DVolumeStructureNode node) {
		parent = node;
	}

	public ArrayList<RvMy4DVolumeStructureNode> children() {
		return children;
	}

	public void addChild(RvMy4DVolume object) {
		RvMy4DVolumeStructureNode node = new RvMy4DVolumeStructureNode(structure);
		node.setVolume(object);
		addChild(node);
	}

	public void addChild(RvMy4DVolumeStructureNode node) {
		if (children == null) {
			children = new ArrayList<RvMy4DVolumeStructureNode>();
		}
		children.add(node);
		node.setParent(this);
	}

	/**
	 * Searches the descendants (by reference) for the node of this object.
	 */
	public RvMy4DVolumeStructureNode getChild(RvMy4DVolume object) {
		if (children == null) {
			return null;
		}
		for (RvMy4DVolumeStructureNode child : children) {
			if (child.getVolume() == object) {
				return child;
			}
		}
		for (RvMy4DVolumeStructureNode child : children) {
			RvMy4DVolumeStructureNode found = child.getChild(object);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void removeChild(RvMy4DVolume object) {
		RvMy4DVolumeStructureNode node = getChild(object);
		if (node != null && node.parent() != null && node.parent().children() != null) {
			node.parent().children().remove(node);
		}
	}

	/**
	 * Builds the tree table structure of this node: the node itself (nothing for the root), then
	 * one subtree per child.
	 */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure tree = build();
		if (bCalculateSize) {
			tree.calculateSize();
		}
		return tree;
	}

	private RvTreeTableUserObjectStructure build() {
		RvTreeTableUserObjectStructure tree = new RvTreeTableUserObjectStructure();
		tree.setMe(new RvTreeTableUserObject(m_object == null && parent == null ? null : this));
		if (children != null) {
			for (RvMy4DVolumeStructureNode child : children) {
				tree.addSubTree(child.build());
			}
		}
		return tree;
	}

	public ArrayList<RvConfigurationManager> getContextualMenuItems(Object fromThisComponent) {
		return new ArrayList<RvConfigurationManager>();
	}
}
