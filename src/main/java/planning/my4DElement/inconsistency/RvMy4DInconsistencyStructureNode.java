package planning.my4DElement.inconsistency;

import rv3D.Reflect;

import util.components.treeTable.IRvTreeTableComponent;

/**
 * Row of the inconsistency table: wraps one element, whose attributes give the columns.
 */
public class RvMy4DInconsistencyStructureNode implements IRvTreeTableComponent {
	private final RvMy4DInconsistencyElement m_element;

	public RvMy4DInconsistencyStructureNode(RvMy4DInconsistencyElement element) {
		m_element = element;
	}

	public RvMy4DInconsistencyElement inconsistency() {
		return m_element;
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
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		return (obj == null) ? "" : obj.toString();
	}
}
