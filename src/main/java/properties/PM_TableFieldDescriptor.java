package properties;

import java.util.ArrayList;
import java.util.List;

import util.RvTranslation;

/**
 * A list property shown as a table, with the properties of its entries as columns.
 */
public class PM_TableFieldDescriptor extends PM_FieldDescriptor
{
	private final List<IProperty> m_vColProps;

	public PM_TableFieldDescriptor(RvTranslation sHeader, IProperty eProp, IRvPropertyProvider provider, List<IProperty> vColProps, RvConstraints mig)
	{
		super(sHeader, eProp, provider, mig);
		m_vColProps = vColProps == null ? new ArrayList<>() : vColProps;
	}

	public List<IProperty> getColProps()
	{ return m_vColProps; }
}
