package tasks.taskmanager;

import java.util.EventObject;

import util.orga.RvConfigurationManager;

/**
 * Event of an {@link RvTaskManager}. Its data manager holds "TASK MANAGER", "EVENT TYPE",
 * "EVENT STATUS" (3 once all is processed), "MILESTONE INDEX" and "GLOBAL PROGRESS" (0 to 1).
 */
public class RvTaskManagerEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final RvConfigurationManager m_dataManager;

	public RvTaskManagerEvent(RvConfigurationManager dataManager) {
		super(dataManager);
		m_dataManager = dataManager;
	}

	public RvConfigurationManager dataManager() {
		return m_dataManager;
	}
}
