package ui.edition;

import util.orga.RvConfigurationManager;

/** What happens to an element being edited, with its data (e.g. "MATRIX" at the start). */
public class RvEditionEvent {

	public enum Type {
		EDITION_START, EDITION_UPDATE, EDITION_END
	}

	private final IRvEditable m_target;
	private final Type m_type;
	private final RvConfigurationManager m_data;

	public RvEditionEvent(IRvEditable target, Type type, RvConfigurationManager data) {
		m_target = target;
		m_type = type;
		m_data = data != null ? data : new RvConfigurationManager();
	}

	public IRvEditable getTarget() { return m_target; }

	public Type getType() { return m_type; }

	public RvConfigurationManager getData() { return m_data; }
}
