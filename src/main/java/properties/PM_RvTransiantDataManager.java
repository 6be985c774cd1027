package properties;

import java.util.List;

/**
 * The property panel of transient data managers: their own properties, then the common fields.
 */
public class PM_RvTransiantDataManager extends PM_Base
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> subs = getOwnPropertyFields(provider);
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
