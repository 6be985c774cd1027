package properties;

import java.util.List;

/**
 * The property panel of editable stations: their own properties, then the common fields.
 */
public class PM_RvEditableSiteStructurePov extends PM_Node
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> subs = getOwnPropertyFields(provider);
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
