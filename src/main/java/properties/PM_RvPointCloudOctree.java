/*
 * Shows a point cloud octree context as five labelled fields: name, acquisition key, root
 * directory, point count and colorized flag, followed by the body fields from PM_Base. The header
 * toggles are cut down to the two visible ones. A static header layout is also defined here.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import octree.RvOctreeContext.PointCloudOctreeProperty;

import properties.IProperty.EditableState;
import properties.RvConstraints.Mig;

import util.RvTranslation;
import util.components.RvUtilComponent;

/** Properties for point cloud context */
public class PM_RvPointCloudOctree extends PM_Base {

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {

		Mig migLabel = RvUtilComponent.getMigLabel();

		List<IFieldDescriptor> subs = new ArrayList<>();

		// The name is bound to the octree's own NAME property, not BaseProperty.NAME.
		subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.NAME"), PointCloudOctreeProperty.NAME, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.ACQUISITION_KEY"), PointCloudOctreeProperty.ACQUISITION_KEY, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.ROOT_DIR"), PointCloudOctreeProperty.ROOT_DIR, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.NB_POINTS"), PointCloudOctreeProperty.NB_POINTS, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("OctreeContext.COLORIZE"), PointCloudOctreeProperty.COLORIZED, provider, migLabel));

		// Base fields are appended after the five octree fields.
		subs.addAll(super.getBodyFields(provider));

		return subs;
	}

	/** Only the second and the fifth header toggles are shown */
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider) {
		// The eight states are positional. The two shown toggles are ENABLED whatever the
		// provider's state, and the other six are HIDDEN.
		return getHeaderToggleFields(provider, EditableState.HIDDEN, EditableState.ENABLED, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.ENABLED,
				EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN);
	}

	/** Uniform layout settings for a property-manager header */
	static RvConstraints s_migHeader = new Mig().gen("wrap 1, ins 0, fillx, gapy 0").horiz("[grow,fill]").vert("").child("");

}
