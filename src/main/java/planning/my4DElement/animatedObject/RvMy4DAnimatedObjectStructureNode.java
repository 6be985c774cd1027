/*
 * Builds the tree of animated objects shown in a tree table: a root with no object, and children
 * that each wrap one IRvElement4D, linked to their parent by addChild. Lookups and removals match
 * objects by reference, and toTreeTableUserObjectStructure turns the hierarchy into the table's
 * structure with the root itself hidden.
 */
package planning.my4DElement.animatedObject;

import java.util.ArrayList;

import algo.IRvElement4D;

import rv3D.Reflect;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

/**
 * Node of the animated object tree: the root holds no animated object, each child holds one. The tree table
 * shows the node itself and reads its columns through getAttribute.
 */
public class RvMy4DAnimatedObjectStructureNode implements IRvTreeTableComponent {
	/**
	 * Stays null on the root; getAttribute then yields null, and build hides the node only if it
	 * also has no parent.
	 */
	private IRvElement4D m_object = null;
	private RvMy4DAnimatedObjectStructure structure;
	private RvMy4DAnimatedObjectStructureNode parent;
	/**
	 * Created on the first addChild, so null and empty both mean a leaf; callers of children()
	 * must handle null.
	 */
	private ArrayList<RvMy4DAnimatedObjectStructureNode> children;

	public RvMy4DAnimatedObjectStructureNode(RvMy4DAnimatedObjectStructure structure) {
		this.structure = structure;
	}

	public RvMy4DAnimatedObjectStructure structure() {
		return structure;
	}

	public IRvElement4D getAnimatedObject() {
		return m_object;
	}

	public void setAnimatedObject(IRvElement4D object) {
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

	public RvMy4DAnimatedObjectStructureNode parent() {
		return parent;
	}

	public void setParent(RvMy4DAnimatedObjectStructureNode node) {
		parent = node;
	}

	public ArrayList<RvMy4DAnimatedObjectStructureNode> children() {
		return children;
	}

	public void addChild(IRvElement4D object) {
		RvMy4DAnimatedObjectStructureNode node = new RvMy4DAnimatedObjectStructureNode(structure);
		node.setAnimatedObject(object);
		addChild(node);
	}

	public void addChild(RvMy4DAnimatedObjectStructureNode node) {
		if (children == null) {
			children = new ArrayList<RvMy4DAnimatedObjectStructureNode>();
		}
		children.add(node);
		// Setting the parent here keeps removeChild working, since it detaches a node through its
		// parent's list.
		node.setParent(this);
	}

	/**
	 * Searches the descendants (by reference) for the node of this object.
	 */
	public RvMy4DAnimatedObjectStructureNode getChild(IRvElement4D object) {
		if (children == null) {
			return null;
		}
		// Direct children are checked before any grandchild, then each child's subtree in list
		// order; the first match wins, even if the same object was added twice.
		for (RvMy4DAnimatedObjectStructureNode child : children) {
			if (child.getAnimatedObject() == object) {
				return child;
			}
		}
		for (RvMy4DAnimatedObjectStructureNode child : children) {
			RvMy4DAnimatedObjectStructureNode found = child.getChild(object);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void removeChild(IRvElement4D object) {
		// Works at any depth, not only on direct children; only the first node found is removed,
		// together with its whole subtree.
		RvMy4DAnimatedObjectStructureNode node = getChild(object);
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
		// Only a node with neither object nor parent, the root, gets a null user object; a child
		// with no object still shows itself.
		tree.setMe(new RvTreeTableUserObject(m_object == null && parent == null ? null : this));
		if (children != null) {
			for (RvMy4DAnimatedObjectStructureNode child : children) {
				tree.addSubTree(child.build());
			}
		}
		return tree;
	}

	public ArrayList<RvConfigurationManager> getContextualMenuItems(Object fromThisComponent) {
		// A fresh empty list each call: these nodes offer no context-menu entries.
		return new ArrayList<RvConfigurationManager>();
	}
}
