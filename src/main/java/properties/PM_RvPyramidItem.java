package properties;

import java.util.List;

/**
 * The property panel of PyramidItem items: their own properties above the common item fields.
 */
public class PM_RvPyramidItem extends PM_RvDEItem
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> subs = getOwnPropertyFields(provider);
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
