package properties;

import java.util.List;

/**
 * The property panel of site nodes: their own properties, then the common fields.
 */
public class PM_RvSiteStructureNode extends PM_Node
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> subs = getOwnPropertyFields(provider);
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
