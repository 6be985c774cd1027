package view.gen;

import app.deitem.RvDEItem;

/**
 * What a canvas holds of one displayed item: the item, the branch group built for it in this
 * canvas and the shape versions it was built from (a newer version means it must be rebuilt).
 */
public class RvDEItemShapeManager {
	public RvDEItem item;
	public RvDEItem.RvDEItemBranchGroup itemBranchGroup;
	public RvCanvas3D canvas;
	public long shapeVersionId;
	public long overlayShapeVersionId;

	/** shape-specific data the item keeps with its branch group */
	private Object m_additionalData;

	public Object getAdditionalData() {
		return m_additionalData;
	}

	public void setAdditionalData(Object data) {
		m_additionalData = data;
	}
}
