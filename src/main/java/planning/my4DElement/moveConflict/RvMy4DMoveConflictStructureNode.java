/*
 * Adapts one move conflict element to a tree table row. The node keeps the element and the
 * structure it belongs to, and passes every column lookup on to the element, so a node built with
 * a null element shows null attributes and empty strings.
 */
package planning.my4DElement.moveConflict;

import rv3D.Reflect;

import util.components.treeTable.IRvTreeTableComponent;

/**
 * Row of the move conflict table: wraps one element, whose attributes give the columns.
 */
public class RvMy4DMoveConflictStructureNode implements IRvTreeTableComponent {
	private final RvMy4DMoveConflictStructure m_structure;
	private final RvMy4DMoveConflictElement m_element;

	public RvMy4DMoveConflictStructureNode(RvMy4DMoveConflictStructure structure, RvMy4DMoveConflictElement element) {
		m_structure = structure;
		m_element = element;
	}

	public RvMy4DMoveConflictElement moveConflict() {
		return m_element;
	}

	public RvMy4DMoveConflictStructure structure() {
		return m_structure;
	}

	/**
	 * Evalue l'attribut (methodNameWithPossibleStringArgument) de l'element de ce noeud
	 */
	@Override
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return m_element == null ? null : m_element.getAttribute(methodNameWithPossibleStringArgument);
	}

	@Override
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		// A null attribute becomes the empty string and any other value is shown through toString,
		// so a cell never displays the word null.
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		return (obj == null) ? "" : obj.toString();
	}
}
