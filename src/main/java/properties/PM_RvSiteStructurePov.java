/*
 * Builds the field list of a station: its own property fields, with the LEVEL field swapped for a
 * combo box of the site structure's nodes, followed by the fields PM_Node adds.
 */
package properties;

import java.util.List;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * The property panel of stations: their own properties, then the common fields. The level is
 * chosen among the levels of the station's site structure.
 */
public class PM_RvSiteStructurePov extends PM_Node
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> subs = getOwnPropertyFields(provider);
		// The cast requires the provider to be an RvSiteStructurePov whenever a LEVEL field is
		// present.
		subs.replaceAll(d -> d.getProperty() == RvSiteStructurePov.PovProperty.LEVEL ? levelField((RvSiteStructurePov) provider) : d);
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}

	private static IFieldDescriptor levelField(RvSiteStructurePov pov)
	{
		final RvSiteStructure structure = pov.getRelatedSiteStructure();
		// A missing structure or root yields an empty array, so the combo box is empty and
		// therefore disabled.
		final RvSiteStructureNode[] levels = structure == null || structure.getRoot() == null ? new RvSiteStructureNode[0]
			: structure.getRoot().allSiteNodesFlatList(false).toArray(new RvSiteStructureNode[0]);
		// The field has no toggle property and no toggle features, and each node is shown by its
		// name.
		return new PM_ComboFieldDescriptor<RvSiteStructureNode>(RvSiteStructurePov.PovProperty.LEVEL.getTranslation(), RvSiteStructurePov.PovProperty.LEVEL, null,
			pov, () -> levels, null, RvSiteStructureNode::name, RvUtilComponent.getMigLabel());
	}
}
