/*
 * Builds a tree of nodes that share one structure, where each node may hold a scenario element.
 * addChild keeps the parent links, and getChild and removeChild find a node by the identity of its
 * element. The tree table reads a node's columns through getAttribute, which invokes the named
 * method reflectively on the held element. It gets the displayed tree from
 * toTreeTableUserObjectStructure, which mirrors the node tree depth-first. Child lists are created
 * on the first add, so a node without children has a null list.
 */
package planning.my4DElement.remoteControlObject;

import java.util.ArrayList;

import planning.my4DElement.scenario.My4DynScenarioElement;

import rv3D.Reflect;

import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

/**
 * Node of the remote control object tree: the root holds no remote control object, each child holds one. The tree table
 * shows the node itself and reads its columns through getAttribute.
 */
public class RvMy4DRemoteControlObjectStructureNode implements IRvTreeTableComponent {
	private My4DynScenarioElement m_object = null;
	private RvMy4DRemoteControlObjectStructure structure;
	private RvMy4DRemoteControlObjectStructureNode parent;
	/**
	 * Stays null until the first addChild; isLeafNode treats null and empty alike, but callers of
	 * children() must check for null.
	 */
	private ArrayList<RvMy4DRemoteControlObjectStructureNode> children;

	public RvMy4DRemoteControlObjectStructureNode(RvMy4DRemoteControlObjectStructure structure) {
		this.structure = structure;
	}

	public RvMy4DRemoteControlObjectStructure structure() {
		return structure;
	}

	public My4DynScenarioElement getRemoteControlObject() {
		return m_object;
	}

	public void setRemoteControlObject(My4DynScenarioElement object) {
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
		// With no element, as at the root or on a node whose element was never set, the result is
		// null and nothing is invoked.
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

	public RvMy4DRemoteControlObjectStructureNode parent() {
		return parent;
	}

	public void setParent(RvMy4DRemoteControlObjectStructureNode node) {
		parent = node;
	}

	/**
	 * Returns the list itself, or null before any child was added; removeChild edits this list in
	 * place.
	 */
	public ArrayList<RvMy4DRemoteControlObjectStructureNode> children() {
		return children;
	}

	public void addChild(My4DynScenarioElement object) {
		// The new node shares this node's structure.
		RvMy4DRemoteControlObjectStructureNode node = new RvMy4DRemoteControlObjectStructureNode(structure);
		node.setRemoteControlObject(object);
		addChild(node);
	}

	public void addChild(RvMy4DRemoteControlObjectStructureNode node) {
		if (children == null) {
			children = new ArrayList<RvMy4DRemoteControlObjectStructureNode>();
		}
		children.add(node);
		// Setting the parent is what lets removeChild later reach the list that holds the node.
		node.setParent(this);
	}

	/**
	 * Searches the descendants (by reference) for the node of this object.
	 */
	public RvMy4DRemoteControlObjectStructureNode getChild(My4DynScenarioElement object) {
		// This level is checked before any subtree is searched, and matching uses ==, so an equal
		// but distinct element is not found. A null argument matches the first child that holds no
		// element.
		if (children == null) {
			return null;
		}
		for (RvMy4DRemoteControlObjectStructureNode child : children) {
			if (child.getRemoteControlObject() == object) {
				return child;
			}
		}
		for (RvMy4DRemoteControlObjectStructureNode child : children) {
			RvMy4DRemoteControlObjectStructureNode found = child.getChild(object);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void removeChild(My4DynScenarioElement object) {
		RvMy4DRemoteControlObjectStructureNode node = getChild(object);
		// Only the first node found is removed, and its whole subtree goes with it. An element
		// that is not in the tree changes nothing.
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
		// Only the root, with no element and no parent, gets an empty user object; a child without
		// an element still shows itself.
		tree.setMe(new RvTreeTableUserObject(m_object == null && parent == null ? null : this));
		if (children != null) {
			for (RvMy4DRemoteControlObjectStructureNode child : children) {
				// The recursion calls build rather than the public method, so calculateSize runs
				// once, on the finished tree.
				tree.addSubTree(child.build());
			}
		}
		return tree;
	}

	public ArrayList<RvConfigurationManager> getContextualMenuItems(Object fromThisComponent) {
		// Always a new, empty list, so these nodes offer no contextual menu.
		return new ArrayList<RvConfigurationManager>();
	}
}
