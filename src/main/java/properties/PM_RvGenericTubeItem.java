package properties;

import java.util.List;

/**
 * The property panel of GenericTubeItem items: their own properties above the common item fields.
 */
public class PM_RvGenericTubeItem extends PM_RvDEItem
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> subs = getOwnPropertyFields(provider);
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
