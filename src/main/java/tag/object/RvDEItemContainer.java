package tag.object;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.util.List;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;

/**
 * An item holding another one, its reference, whose geometry it shows (when the subclass
 * displays it) and takes its place from. Its description is its matrix, then the reference's
 * class id and description between GEOMDESCRIPTION and GEOMDESCRIPTION_END.
 */
public abstract class RvDEItemContainer extends RvDEItem {

	protected RvDEItem m_itemReference = null;

	protected RvDEItemContainer() {
	}

	protected RvDEItemContainer(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	public RvDEItem getReference() {
		return m_itemReference;
	}

	/** Holds this item, placed where it is. */
	public void setReference(RvDEItem item) {
		m_itemReference = item;
		if (item != null) {
			setTransformationMatrix_DUM(item.getTransformationMatrix());
		}
		calculateInnerFields();
	}

	/** Whether the reference's geometry is shown. */
	protected boolean isDisplayedRefItem() {
		return true;
	}

	@Override
	public void calculateInnerFields() {
		m_BB = new RvBoundingBox();
		m_innerBB = new RvBoundingBox();
		if (m_itemReference == null) return;
		if (m_itemReference.getBoundingBox() != null) m_BB.add(m_itemReference.getBoundingBox());
		if (m_itemReference.getLocalBoundingBox() != null) m_innerBB.add(m_itemReference.getLocalBoundingBox());
		updateModelOctreeLink();
	}

	@Override
	public Object createGeometryInstance() {
		return (m_itemReference != null && isDisplayedRefItem()) ? m_itemReference.getGeometryInstance() : null;
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		return m_itemReference == null ? Double.POSITIVE_INFINITY : m_itemReference.distanceToSigned_raw(x, y, z);
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrix());
		if (m_itemReference != null) {
			lines.add("GEOMDESCRIPTION");
			lines.add(RvDEItem.ASCII_TAG_ITEM_CLASSID + ":: " + m_itemReference.classId());
			lines.addAll(List.of(m_itemReference.getMyDescription().split("\n")));
			lines.add("GEOMDESCRIPTION_END");
		}
		return lines;
	}

	/** The container has no fields of its own: the subclasses read the matrix and the reference. */
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public void setInsertVertexMode(boolean bInsertVertexMode) {
		m_bInsertVertexModeIsOn = bInsertVertexMode;
	}
}
