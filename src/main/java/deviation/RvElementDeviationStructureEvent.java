package deviation;

import java.util.EventObject;

import util.orga.RvConfigurationManager;

/**
 * Event of a {@link RvElementDeviationStructure}; its data manager holds the item concerned under
 * "ITEM".
 */
public class RvElementDeviationStructureEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final RvConfigurationManager m_dataManager;

	public RvElementDeviationStructureEvent(Object source, RvConfigurationManager dataManager) {
		super(source);
		m_dataManager = dataManager;
	}

	public RvConfigurationManager dataManager() {
		return m_dataManager;
	}
}
