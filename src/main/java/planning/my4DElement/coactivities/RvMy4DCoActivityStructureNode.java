/*
 * Adapts one co-activity element to the tree table as a row: each column's method expression is
 * forwarded to the element, and the structure is only stored so that callers can reach it through
 * structure().
 */
package planning.my4DElement.coactivities;

import rv3D.Reflect;

import util.components.treeTable.IRvTreeTableComponent;

/**
 * Row of the co-activity table: wraps one element, whose attributes give the columns.
 */
public class RvMy4DCoActivityStructureNode implements IRvTreeTableComponent {
	private final RvMy4DCoActivityStructure m_structure;
	private final RvMy4DCoActivityElement m_element;

	public RvMy4DCoActivityStructureNode(RvMy4DCoActivityStructure structure, RvMy4DCoActivityElement element) {
		m_structure = structure;
		m_element = element;
	}

	public RvMy4DCoActivityElement coactivity() {
		return m_element;
	}

	public RvMy4DCoActivityStructure structure() {
		return m_structure;
	}

	/**
	 * Evalue l'attribut (methodNameWithPossibleStringArgument) de l'element de ce noeud
	 */
	@Override
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// With no element every column reads null, which getAttributeString shows as an empty
		// string.
		return m_element == null ? null : m_element.getAttribute(methodNameWithPossibleStringArgument);
	}

	@Override
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		return (obj == null) ? "" : obj.toString();
	}
}
