package tasks;

import java.util.EventObject;

import util.orga.RvConfigurationManager;

/**
 * Event sent by an {@link RvTask} to its {@link RvTaskListener}s. Its data manager holds the task
 * under the key "TASK".
 */
public class RvTaskEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final RvConfigurationManager m_dataManager;

	public RvTaskEvent(RvConfigurationManager dataManager) {
		super(dataManager);
		m_dataManager = dataManager;
	}

	public RvConfigurationManager dataManager() {
		return m_dataManager;
	}
}
