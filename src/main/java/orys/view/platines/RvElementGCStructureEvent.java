package orys.view.platines;

import java.util.EventObject;

import util.orga.RvConfigurationManager;

/**
 * Event of a {@link RvElementGCStructure}; its data manager holds the element concerned under
 * "ITEM".
 */
public class RvElementGCStructureEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	private final RvConfigurationManager m_dataManager;

	public RvElementGCStructureEvent(Object source, RvConfigurationManager dataManager)
	{
		super(source);
		m_dataManager = dataManager;
	}

	public RvConfigurationManager dataManager()
	{
		return m_dataManager;
	}
}
