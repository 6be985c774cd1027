/*
 * Models one node of a scenario tree: a node holds an optional scenario, a parent link and a child
 * list that stays null until the first addChild call, and every node made through
 * addChild(scenario) shares its creator's structure. Attribute reads pass a method name and the
 * node's scenario to RvMethodHandler, returning null when no scenario is attached.
 * addChildrenToTreeTableUserObjectStructure walks the tree recursively to build a tree-table
 * model, and getChild and removeChild search the whole subtree below the node they are called on.
 */
package planning.my4DElement.scenario;

import java.util.ArrayList;

import rv3D.Reflect;

import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

public class RvMy4DynScenarioStructureNode {
	private My4DynScenario scenario = null;
	private RvMy4DynScenarioStructure structure;
	private RvMy4DynScenarioStructureNode parent;
	private ArrayList<RvMy4DynScenarioStructureNode> children;

	public RvMy4DynScenarioStructure structure() {
		return structure;
	}

	public ArrayList<My4DynElement> relatedScenarioElements() {
		return scenario != null ? scenario.getChildren() : null;
	}

	/**
	 * Evalue l'attribut (methodNameWithPossibleStringArgument) du scenario de ce noeud
	 * 
	 * @param methodNameWithPossibleStringArgument
	 * @return l'attribut du scenario ou null si pas de scenario
	 */
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// si pas de scenario, inutile d'aller plus loin
		if (scenario == null) {
			return null;
		}

		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, scenario);
	}

	/**
	 * Evalue l'attribut (methodNameWithPossibleStringArgument) du scenario de ce noeud
	 * et le convertit en String
	 * 
	 * @param methodNameWithPossibleStringArgument
	 * @return l'attribut sous forme de String, chaine vide si pas d'attribut
	 */
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		// An attribute that is null, including the case of a node without a scenario, gives an
		// empty string rather than null.
		return (obj == null) ? new String("") : obj.toString();
	}

	public boolean isLeafNode() {
		// A node whose children list was never created and one whose list was emptied by removals
		// both count as leaves.
		return ((children != null) && (children.size() > 0)) ? false : true;
	}

	public RvMy4DynScenarioStructureNode parent() {
		return parent;
	}

	public ArrayList<RvMy4DynScenarioStructureNode> children() {
		return children;
	}

	public void setScenario(My4DynScenario scenario) {
		this.scenario = scenario;
	}

	public void setParent(RvMy4DynScenarioStructureNode node) {
		parent = node;
	}

	public My4DynScenario getScenario() {
		return scenario;
	}

	public RvMy4DynScenarioStructureNode(RvMy4DynScenarioStructure structure) {
		scenario = null;
		children = null;
		parent = null;
		this.structure = structure;
	}

	/**
	 * Ajoute a l'arbre les elements du scenario, puis les noeuds fils de facon recursive
	 */
	public void addChildrenToTreeTableUserObjectStructure(RvTreeTableUserObjectStructure treeTableNode) {
		// The scenario's own elements are added first, each as a subtree with no children, so they
		// appear above the child nodes at this level.
		ArrayList<My4DynElement> relatedScenarioElements = relatedScenarioElements();
		if (relatedScenarioElements != null) {
			for (My4DynElement scenarioElt : relatedScenarioElements) {
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				treeTableNode.addSubTree(subTree);
				RvTreeTableUserObject obj = new RvTreeTableUserObject(scenarioElt);
				subTree.setMe(obj);
			}
		}
		if (children != null) {
			for (RvMy4DynScenarioStructureNode child : children) {
				RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
				treeTableNode.addSubTree(subTree);
				// The child's scenario labels its subtree, and the recursive call then fills that
				// subtree with the child's elements and descendants.
				RvTreeTableUserObject obj = new RvTreeTableUserObject(child.getScenario());
				subTree.setMe(obj);
				child.addChildrenToTreeTableUserObjectStructure(subTree);
			}
		}
	}

	public void addChild(My4DynScenario scenario) {
		// The new node reuses this node's structure rather than starting a separate one.
		RvMy4DynScenarioStructureNode vNode = new RvMy4DynScenarioStructureNode(structure);
		vNode.setScenario(scenario);
		addChild(vNode);
	}

	public void addChild(RvMy4DynScenarioStructureNode node) {
		if (children == null) {
			children = new ArrayList<RvMy4DynScenarioStructureNode>();
		}
		children.add(node);

		// The parent link is what lets removeChild detach a node found at any depth.
		node.setParent(this);
	}

	public RvMy4DynScenarioStructureNode getChild(My4DynScenario scenario) {
		if (children == null) {
			return null;
		}

		// Matching uses reference identity, and direct children are checked before any descent, so
		// with children A and B where B holds the scenario and A's subtree also holds it, B is
		// returned.
		for (RvMy4DynScenarioStructureNode child : children) {
			if (child.getScenario() == scenario) {
				return child;
			}
		}

		// Subtrees are then searched depth-first in insertion order, so the whole of the first
		// child's subtree is searched before the second child's.
		for (RvMy4DynScenarioStructureNode child : children) {
			RvMy4DynScenarioStructureNode found = child.getChild(scenario);
			if (found != null) {
				return found;
			}
		}

		return null;
	}

	public void removeChild(My4DynScenario scenario) {
		if (children == null) {
			return;
		}

		// Only the first match found is detached, from whichever node is its parent, which may lie
		// deep below this one.
		RvMy4DynScenarioStructureNode nodeToRemove = getChild(scenario);
		if (nodeToRemove != null) {
			RvMy4DynScenarioStructureNode parent = nodeToRemove.parent();
			if ((parent != null) && (parent.children() != null)) {
				parent.children().remove(nodeToRemove);
			}
		}
	}

	/**
	 * Menus contextuels associes a ce noeud
	 * 
	 * @param fromThisComponent
	 *            , dans lequel j'ai effectue un clic droit
	 * @return une liste vide
	 */
	public ArrayList<RvConfigurationManager> getContextualMenuItems(Object fromThisComponent) {
		// Each call returns a new empty list.
		ArrayList<RvConfigurationManager> contextualMenuItems = new ArrayList<RvConfigurationManager>();
		return contextualMenuItems;
	}
}
