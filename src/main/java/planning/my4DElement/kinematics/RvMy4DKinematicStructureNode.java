package planning.my4DElement.kinematics;

import java.util.ArrayList;


import rv3D.Reflect;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

/**
 * Node of the kinematic tree: the root holds no kinematic, each child holds one. The tree table
 * shows the node itself and reads its columns through getAttribute.
 */
public class RvMy4DKinematicStructureNode implements IRvTreeTableComponent {
	private My4DynKinematic m_object = null;
	private RvMy4DKinematicStructure structure;
	private RvMy4DKinematicStructureNode parent;
	private ArrayList<RvMy4DKinematicStructureNode> children;

	public RvMy4DKinematicStructureNode(RvMy4DKinematicStructure structure) {
		this.structure = structure;
	}

	public RvMy4DKinematicStructure structure() {
		return structure;
	}

	public My4DynKinematic getKinematic() {
		return m_object;
	}

	public void setKinematic(My4DynKinematic object) {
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

	public RvMy4DKinematicStructureNode parent() {
		return parent;
	}

	public void setParent(RvMy4DKinematicStructureNode node) {
		parent = node;
	}

	public ArrayList<RvMy4DKinematicStructureNode> children() {
		return children;
	}

	public void addChild(My4DynKinematic object) {
		RvMy4DKinematicStructureNode node = new RvMy4DKinematicStructureNode(structure);
		node.setKinematic(object);
		addChild(node);
	}

	public void addChild(RvMy4DKinematicStructureNode node) {
		if (children == null) {
			children = new ArrayList<RvMy4DKinematicStructureNode>();
		}
		children.add(node);
		node.setParent(this);
	}

	/**
	 * Searches the descendants (by reference) for the node of this object.
	 */
	public RvMy4DKinematicStructureNode getChild(My4DynKinematic object) {
		if (children == null) {
			return null;
		}
		for (RvMy4DKinematicStructureNode child : children) {
			if (child.getKinematic() == object) {
				return child;
			}
		}
		for (RvMy4DKinematicStructureNode child : children) {
			RvMy4DKinematicStructureNode found = child.getChild(object);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void removeChild(My4DynKinematic object) {
		RvMy4DKinematicStructureNode node = getChild(object);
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
			for (RvMy4DKinematicStructureNode child : children) {
				tree.addSubTree(child.build());
			}
		}
		return tree;
	}

	public ArrayList<RvConfigurationManager> getContextualMenuItems(Object fromThisComponent) {
		return new ArrayList<RvConfigurationManager>();
	}
}
