package tag.view;

import java.util.EventObject;

import util.orga.RvConfigurationManager;

/**
 * Event of a {@link RvRFStructure}; its data manager holds the tag concerned under "ITEM".
 */
public class RvRFStructureEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final RvConfigurationManager m_dataManager;

	public RvRFStructureEvent(Object source, RvConfigurationManager dataManager)
	{
		super(source);
		m_dataManager = dataManager;
	}

	public RvConfigurationManager dataManager()
	{
		return m_dataManager;
	}
}
