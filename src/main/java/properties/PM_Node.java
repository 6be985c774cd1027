package properties;

import java.util.List;

import app.de.RvDENode;
import util.RvTranslation;
import util.components.RvUtilComponent;

/**
 * The property manager of the nodes of the database that are not elements: their own fields,
 * then their path in the tree.
 */
public abstract class PM_Node extends PM_Base
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		final List<IFieldDescriptor> list = super.getBodyFields(provider);
		if (provider instanceof RvDENode)
			list.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDENode.ttc.path"), RvDENode.NodeProperty.PATH_NAME, provider, RvUtilComponent.getMigLabel()));
		return list;
	}
}
